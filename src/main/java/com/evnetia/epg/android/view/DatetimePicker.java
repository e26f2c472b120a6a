/*
 * Lets the user pick a date (today plus the next four days) and a half-hour start time, then opens
 * the channel browser for that moment. onCreate shows progress dialog 9 and asks EpgManager for
 * the current time. onResponse (request type 3) shifts that time by the local zone offset, builds
 * the date and time arrays, fills both lists on the UI thread and dismisses the dialog. A date
 * click switches the time list between the remaining slots of today and the full day. The button's
 * touch listener combines the two checked rows into a date-time string for GuideLauncher, and an
 * error or a cancelled dialog finishes the activity.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import app.log.Logger;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.guide.GuideLauncher;
import com.evnetia.android.havaplayer.util.DateUtils;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.EpgListener;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.EpgResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatetimePicker extends HBaseHttpActivity implements EpgListener {
	private ListView timePickerList;
	private ListView datePickerList;
	private Button getListingsButton;
	/**
	 * ISO dates for five consecutive days, starting at today's shifted server date; index-parallel
	 * to dateLabels, whose weekday names are what the date list shows.
	 */
	String dateValues[];
	String dateLabels[];
	/**
	 * Local zone offset split into whole hours and leftover minutes; both parts carry the same
	 * sign. Set in onResponse and passed on to GuideLauncher.
	 */
	private int timeOffsetHours;
	private int timeOffsetMinutes;
	private ProgressDialog progressDialog;
	/**
	 * Half-hour slots left in today, from the current half hour onward; allTimes holds all 48
	 * slots of a day, "0:00" through "23:30", with hours not zero-padded.
	 */
	String startingTimes[];
	String allTimes[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datetime_picker);
		logTag = "Datetime Channel Browser";

		getListingsButton = (Button) this.findViewById(R.id.getlistings_button);
		getListingsButton.setOnTouchListener(getListingsTouchListener);

		datePickerList = (ListView) findViewById(R.id.date_picker_list);
		timePickerList = (ListView) findViewById(R.id.time_picker_list);

		datePickerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		timePickerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		datePickerList.setOnItemClickListener(itemClickListener);

		// showDialog runs onCreateDialog and onPrepareDialog with id 9, so progressDialog is set
		// before the time request below can answer.
		showDialog(9);

		// The answer arrives through onResponse or onError, and each of them dismisses
		// progressDialog.
		EpgManager.getInstance().requestCurrentTime(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops EpgManager from calling back into this activity after it is gone.
		EpgManager.getInstance().unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public final void onResponse(int requestType, EpgResponse response) {
		switch (requestType) {
		case 3:
			final Calendar calendar = (Calendar) response.payload;

			Date date = new Date();
			// getOffset covers daylight saving at this instant and is converted from milliseconds
			// to minutes. Example: UTC-3:30 gives -210, so hours = -3 (integer division truncates
			// toward zero) and minutes = -210 + 180 = -30.
			timeOffsetMinutes = TimeZone.getDefault().getOffset(date.getTime()) / 1000 / 60;

			timeOffsetHours = timeOffsetMinutes / 60;
			timeOffsetMinutes -= timeOffsetHours * 60;

			// The server time is moved by the local offset, and its HOUR_OF_DAY and MINUTE then
			// decide where the time lists start.
			calendar.add(Calendar.HOUR_OF_DAY, timeOffsetHours);
			calendar.add(Calendar.MINUTE, timeOffsetMinutes);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
					int startTimeArraySize;
					int indexOffset = 0;

					// Before half past, both slots of the current hour are still open. At 14:10
					// the size is 48 - 28 = 20: "14:00" and "14:30", then two slots for each of
					// hours 15 to 23.
					if (calendar.get(Calendar.MINUTE) < 30) {

						startTimeArraySize = 48 - currentHour * 2;
						startingTimes = new String[startTimeArraySize];

						startingTimes[indexOffset++] = String.valueOf(currentHour) + ":00";
						startingTimes[indexOffset++] = String.valueOf(currentHour) + ":30";
					} else {
						// already past the half hour, start at :30
						startTimeArraySize = 48 - currentHour * 2 - 1;
						// At 14:45 the size is 48 - 28 - 1 = 19, starting at "14:30".
						startingTimes = new String[startTimeArraySize];

						startingTimes[indexOffset++] = String.valueOf(currentHour) + ":30";
					}

					// add rest of the day
					for (int i = currentHour + 1; i < 24; i++) {
						// indexOffset (1 or 2) is the count of slots already written, so hour
						// currentHour+1 lands right after them. At hour 23 the loop does not run
						// and only the one or two slots above remain.
						startingTimes[indexOffset + (i - currentHour - 1) * 2] = String.valueOf(i) + ":00";
						startingTimes[indexOffset + (i - currentHour - 1) * 2 + 1] = String.valueOf(i) + ":30";
					}

					// Each pass advances the same calendar by one day, so entry 0 is today and
					// entry 4 is four days later.
					dateValues = new String[5];
					dateLabels = new String[5];
					for (int i = 0; i < dateValues.length; i++) {
						dateValues[i] = DateUtils.formatIsoDate(calendar);
						dateLabels[i] = DateUtils.formatWeekday(calendar);
						calendar.add(Calendar.DATE, 1);
					}

					allTimes = new String[48];
					for (int i = 0; i < 24; i++) {
						allTimes[i * 2] = String.valueOf(i) + ":00";
						allTimes[i * 2 + 1] = String.valueOf(i) + ":30";
					}

					// The list shows dateLabels, but a row's position indexes dateValues when the
					// user confirms.
					datePickerList.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.datetime_item,
							dateLabels));

					//
					// Force focus onto the data list
					//
					datePickerList.requestFocus();

					//
					// Load time pickers with today's values
					//
					timePickerList.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.datetime_item,
							startingTimes));

					//
					// Hide progress indicator
					//
					if (progressDialog != null) {
						// Set to null after dismissing, so that onError and the cancel path do not
						// dismiss the same dialog again.
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
			break;
		}
	}

	@Override
	public final void onError(int requestType, EpgResponse response) {
		Logger.error("EPG server query FAILED FAILED");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(getApplicationContext(), R.string.epg_error_response, Toast.LENGTH_LONG).show();
				// The picker cannot work without the server time, so it closes after showing the
				// error.
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A back press requests a collection, then falls through to the normal key handling.
			System.gc();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Fires when the user backs out of the progress dialog. It disables EpgManager and closes the
	 * picker, since nothing can be shown without the time.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			Logger.error("Cancel any pending requests");
			EpgManager.getInstance().disable();
			finish();
		}
	};

	// Handles presses of the get-listings button
	View.OnTouchListener getListingsTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// In the case where the only action is the finger is raised back
			// up, handle the click as a user clicking on the button
			if (event.getAction() == MotionEvent.ACTION_UP) {
				getListingsButton.setPressed(false);

				// Both positions are -1 until a row has been checked in that list.
				final int j = datePickerList.getCheckedItemPosition();
				final int i = timePickerList.getCheckedItemPosition();

				if (j != -1 && i != -1) // valid selection
				{
					// earliest selectable date and time
					String shouldMinus = dateValues[0];
					shouldMinus += ",";
					shouldMinus += startingTimes[0];

					// latest selectable date and time
					String shouldAdd = dateValues[dateValues.length - 1];
					shouldAdd += ",";
					shouldAdd += allTimes[allTimes.length - 1];

					String num = dateValues[datePickerList.getCheckedItemPosition()];

					String dateTime = num;
					dateTime += ",";

					final String time;

					// Row 0 is today, and the time list then holds startingTimes (see
					// itemClickListener), so the same array must decode the checked time row.
					if (datePickerList.getCheckedItemPosition() == 0) {
						time = startingTimes[timePickerList.getCheckedItemPosition()];
					} else {
						time = allTimes[timePickerList.getCheckedItemPosition()];
					}

					dateTime += time;

					Logger.info("Sending datetime " + dateTime);

					// Passing in datetime
					GuideLauncher.openChannelBrowserDatetime(DatetimePicker.this, havaName, havaIp, videoInput,
							dateTime, shouldMinus, shouldAdd, timeOffsetHours, timeOffsetMinutes);
				}
			}

			// Set the button's appearance depending on if the button
			// is currently pressed
			v.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);

			// Returning true consumes every touch event, so the button's press state and the
			// launch are handled here only.
			return true;
		}
	};

	/**
	 * Keeps the time list matched to the chosen date: today offers only the remaining slots, every
	 * later day offers all 48.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			if (pos == 0) {
				timePickerList.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.datetime_item,
						startingTimes));
			} else {
				timePickerList.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.datetime_item,
						allTimes));
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the same cancelable ProgressDialog for any id. Touching outside is ignored, so
		// only a back press cancels it and reaches cancelListener.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(cancelListener);
		return progressDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 9:
			// Only id 9 gets its title and message here.
			dialog.setTitle(R.string.fetching_epg_information);
			((ProgressDialog) dialog).setMessage(getResources().getString(R.string.fetching_epg_information));
			break;
		}
	}
}
