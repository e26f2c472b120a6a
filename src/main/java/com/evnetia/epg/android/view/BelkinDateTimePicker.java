/*
 * Lets the user pick a date and time for a channel guide query, limited to a window running from
 * the server's current time to five days later. onCreate shows progress dialog 9 and asks
 * EpgManager for the current time. The type-3 reply fills currentCalendar and lastCalendar, seeds
 * both pickers on the UI thread and installs listeners that pull any change back into that window.
 * Releasing the Get Listings button formats the picked time, the window start and the window end
 * as text and passes them, with the zone offset, to GuideLauncher. An EPG error or cancelling the
 * progress dialog closes the activity.
 */
package com.evnetia.epg.android.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.log.Logger;
import com.calvabex.common.FontHelper;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.guide.GuideLauncher;
import com.evnetia.android.havaplayer.video.VideoActionListener;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.EpgListener;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.EpgResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**********************************************************************
 * 
 * Displays a date and time picker for channel epg queries
 *
 **********************************************************************/
public class BelkinDateTimePicker extends HBaseHttpActivity implements VideoActionListener, EpgListener {
	private TimePicker timePicker = null;
	private DatePicker datePicker = null;
	/**
	 * Earliest selectable moment: the server time shifted by the local zone offset. Null until the
	 * type-3 response arrives.
	 */
	private Calendar currentCalendar = null;
	/**
	 * Latest selectable moment, five days after currentCalendar. Also null until the response
	 * arrives.
	 */
	private Calendar lastCalendar = null;
	private ChannelButtonController topPanel = null;

	/**********************************************************************
	 * 
	 * Resets the top panel buttons
	 *
	 **********************************************************************/
	@Override
	public final void onFinished() {
		topPanel.resetButtonStates();
	}


	/**********************************************************************
	 * 
	 * onCreate
	 *
	 **********************************************************************/
	@Override protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Initialize layout		
		setContentView(R.layout.belkin_datetime_picker);
		// Only the OEM brand applies the regular font to the title and the button, and removes the
		// title's font padding.
		if (BrandConfig.oemBrand) {
			// Use belkin fonts
			FontHelper.applyRegular((TextView)findViewById(R.id.title_date_time));
			((TextView)findViewById(R.id.title_date_time)).setIncludeFontPadding(false);
			FontHelper.applyRegular((TextView)findViewById(R.id.getlistings_button));
		}
		logTag = "Datetime Channel Browser";
		// A touch listener is used, so the query fires on the ACTION_UP that ends a touch on the
		// button; see getListingsTouchListener.
		findViewById(R.id.getlistings_button).setOnTouchListener(getListingsTouchListener);

		// Setup date and time pickers
		timePicker = (TimePicker)findViewById(R.id.timepicker);
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS); // Disable keyboard entry
		datePicker = (DatePicker)findViewById(R.id.datepicker);
		datePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS); // Disable keyboard entry
		// 24-hour mode keeps getCurrentHour in 0–23, the same range as Calendar.HOUR_OF_DAY, which
		// is used for clamping and for the query strings.
		timePicker.setIs24HourView(true);

		// Show progress dialog
		showDialog(9);

		// Request the current date and time from the server
		EpgManager.getInstance().requestCurrentTime(this);

		// Top panel
		topPanel = new ChannelButtonController(this, findViewById(R.id.top_panel), 0, false);
	}
	
	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		// On every resume, only the third of the six top panel flags is set.
		topPanel.setButtonStates(false, false, true, false, false, false);
	}

	@Override protected void onDestroy() {
		// Removes this activity from EpgManager's listeners before teardown.
		EpgManager.getInstance().unregisterListener(this);
		super.onDestroy();
	}


	/**********************************************************************
	 * 
	 * GetListings button's onclick
	 *
	 **********************************************************************/
	View.OnTouchListener getListingsTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {		
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP: {
				// Gives the zone offset in whole minutes, split into hours and remaining minutes.
				// For example, +5:30 is 19,800,000 ms, which becomes 330 min, so hourOffSet is 5
				// and minuteOffSet is 30. For −3:30 the result is −210, which gives −3 and −30,
				// because integer division truncates toward zero.
				int offset = TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000 / 60;
				int hourOffSet = offset/60;
				int minuteOffSet = offset - hourOffSet * 60;
				// Builds year-month-day,hour:minute with no zero padding. DatePicker months are
				// 0-based, hence the +1, so month index 0 with 9:05 picked is written as
				// "…-1-…,9:5".
				StringBuffer currentbuff = new StringBuffer();
				currentbuff.append(datePicker.getYear()); 
				currentbuff.append("-"); 
				currentbuff.append(datePicker.getMonth() + 1); 
				currentbuff.append("-");
				currentbuff.append(datePicker.getDayOfMonth());
				currentbuff.append(",");
				currentbuff.append(timePicker.getCurrentHour());
				currentbuff.append(":");
				currentbuff.append(timePicker.getCurrentMinute());
				String currentdatetime = currentbuff.toString();
				StringBuffer firstbuff = new StringBuffer();
				// Reads currentCalendar and lastCalendar, so this relies on the type-3 response
				// having arrived. It writes the same unpadded format as the picked time.
				firstbuff.append(currentCalendar.get(Calendar.YEAR)); 
				firstbuff.append("-"); 
				firstbuff.append(currentCalendar.get(Calendar.MONTH) + 1); 
				firstbuff.append("-");
				firstbuff.append(currentCalendar.get(Calendar.DAY_OF_MONTH));
				firstbuff.append(",");
				firstbuff.append(currentCalendar.get(Calendar.HOUR_OF_DAY));
				firstbuff.append(":");
				firstbuff.append(currentCalendar.get(Calendar.MINUTE));
				String firstdatetime = firstbuff.toString();
				StringBuffer lastbuff = new StringBuffer();
				lastbuff.append(lastCalendar.get(Calendar.YEAR)); 
				lastbuff.append("-"); 
				lastbuff.append(lastCalendar.get(Calendar.MONTH) + 1); 
				lastbuff.append("-");
				lastbuff.append(lastCalendar.get(Calendar.DAY_OF_MONTH));
				lastbuff.append(",");
				lastbuff.append(lastCalendar.get(Calendar.HOUR_OF_DAY));
				lastbuff.append(":");
				lastbuff.append(lastCalendar.get(Calendar.MINUTE));
				String lastdatetime = lastbuff.toString();
				Logger.error("datetimeStr = " + currentdatetime);
				Logger.info("hourOffset = " + hourOffSet + " minOffset = " + minuteOffSet);
				Logger.warning("firstdatetimeStr = " + firstdatetime + " lastdatetimeStr = " + lastdatetime);
				// Hands the picked time, the window's start and end, and both offset parts to the
				// guide. The three log calls above only trace these values.
				GuideLauncher.openChannelBrowserDatetime(BelkinDateTimePicker.this, havaName, havaIp, videoInput, currentdatetime, firstdatetime, lastdatetime, hourOffSet, minuteOffSet);
			}
			// ACTION_UP falls through to this break, and every other action does nothing.
			default: {
				break;
			}
			}
			// Returning false leaves the touch event unconsumed by this listener.
			return false;
		}
	};

	
	/**********************************************************************
	 * 
	 * Handles incoming callbacks from the EPG backend
	 *
	 **********************************************************************/
	@Override
	public final void onResponse(int type, EpgResponse response) {
		Calendar c;
		switch (type) {
		// Type 3 is the reply to requestCurrentTime in onCreate.
		case 3: // Current date and time
			// For this type, payload is cast to a Calendar.
			c = (Calendar)response.payload;

			// Offset date and time by local time zone
			int timeZoneOffset = (TimeZone.getDefault().getOffset((new Date()).getTime())) / 1000;
			currentCalendar = Calendar.getInstance();
			// Copies the server's date and time fields into a Calendar in the default zone, then
			// shifts it by the offset. For example, with an offset of 3600 s, a server time of
			// 10:15 becomes 11:15.
			currentCalendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			currentCalendar.add(Calendar.SECOND, timeZoneOffset);
			lastCalendar = (Calendar)currentCalendar.clone();
			// The upper bound is exactly five days after the start, at the same hour and minute.
			lastCalendar.add(Calendar.DATE, 5);
			// Posts the picker updates with runOnUiThread so they run on the UI thread, whichever
			// thread delivered the response.
			runOnUiThread(new Runnable() {
				// A scratch Calendar reused for every bounds check in adjustTime.
				Calendar checkCalendar = Calendar.getInstance();
				// Guards against re-entry. The setCurrentHour, setCurrentMinute and updateDate
				// calls in adjustTime fire the change listeners again, which would otherwise call
				// adjustTime recursively.
				boolean adjusting = false;
				public void run() {
					// Set time
					timePicker.setCurrentHour(currentCalendar.get(Calendar.HOUR_OF_DAY));
					timePicker.setCurrentMinute(currentCalendar.get(Calendar.MINUTE));
					timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
						public void onTimeChanged(TimePicker view,
								int hourOfDay, int minute) {
							// Combines the newly chosen time with the date the picker currently
							// shows.
							adjustTime(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hourOfDay, minute);
						}
					});

					// Set date
					datePicker.init(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH), 
							new DatePicker.OnDateChangedListener() {
						@Override public void onDateChanged(DatePicker view,
								int year, int monthOfYear, int dayOfMonth) {
							// Combines the newly chosen date with the time the picker currently
							// shows.
							adjustTime(year, monthOfYear, dayOfMonth, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
						}
					}
					);

					// Dismiss progress
					if (progressDialog != null) {
						progressDialog.dismiss();
						// The field is nulled so a later response or onError skips the dismiss.
						progressDialog = null;
					}
				}


				/**********************************************************************
				 * 
				 * Constrain the selectable date/time
				 * 
				 **********************************************************************/
				public void adjustTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
					if (!adjusting) {
						adjusting = true;
						// Only year to minute are set on the scratch calendar before it is
						// compared against the window bounds.
						checkCalendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
						// A value before the start snaps both pickers to the start, and a value
						// after the end snaps both to the end. Anything inside the window is left
						// as chosen. For example, with a window from 11:15 on day D to 11:15 on
						// day D+5, choosing 10:00 on D resets to 11:15 on D, and choosing 12:00 on
						// D+5 resets to 11:15 on D+5.
						if (checkCalendar.before(currentCalendar)) { 
							timePicker.setCurrentHour(currentCalendar.get(Calendar.HOUR_OF_DAY));
							timePicker.setCurrentMinute(currentCalendar.get(Calendar.MINUTE));
							datePicker.updateDate(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));
						}
						else if (checkCalendar.after(lastCalendar)) {
							timePicker.setCurrentHour(lastCalendar.get(Calendar.HOUR_OF_DAY));
							timePicker.setCurrentMinute(lastCalendar.get(Calendar.MINUTE));
							datePicker.updateDate(lastCalendar.get(Calendar.YEAR), lastCalendar.get(Calendar.MONTH), lastCalendar.get(Calendar.DAY_OF_MONTH));
						}
						// Cleared only after all three picker updates, so their nested callbacks
						// are ignored.
						adjusting = false;
					}
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public final void onError(int type, EpgResponse response) {
		Logger.error("EPG server query FAILED FAILED");
		// Any failure type dismisses the progress dialog, shows the error toast and closes the
		// picker.
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(getApplicationContext(), R.string.epg_error_response, Toast.LENGTH_LONG).show();
				BelkinDateTimePicker.this.finish();
			}
		});
	}
	
	/**
	 * Created in onCreateDialog and set back to null once dismissed.
	 */
	private ProgressDialog progressDialog;
	
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog){
			Logger.error("Cancel any pending requests");
			// Cancelling the progress dialog calls EpgManager.disable() and then closes the
			// activity.
			EpgManager.getInstance().disable();
			BelkinDateTimePicker.this.finish();
		}
	};


	/**********************************************************************
	 * 
	 * onKeyDown
	 * 
	 **********************************************************************/	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Back only requests a garbage collection; the super call still performs the default
			// Back handling.
			System.gc();
		}
		break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, msg);
	}
	

	/**********************************************************************
	 * 
	 * onConfigurationChanged
	 * 
	 **********************************************************************/	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
	}


	/**********************************************************************
	 * 
	 * onCreateDialog
	 * 
	 **********************************************************************/	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ignores id and always builds the progress dialog. Back cancels it, which routes to
		// cancelListener, but touches outside it do not.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(cancelListener);
        return progressDialog;
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		// Only id 9, the one shown from onCreate, gets the fetching title and message.
		switch (id) {
		case 9: // Progress dialog
			dialog.setTitle(R.string.fetching_epg_information);
			((ProgressDialog)dialog).setMessage(getResources().getString(R.string.fetching_epg_information));
			break;
		default:
			break;
		}
	}
}
