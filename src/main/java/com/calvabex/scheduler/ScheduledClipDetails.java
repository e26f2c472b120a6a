/*
 * Shows one scheduled recording's details from the launching intent's extras and lets the user
 * stop or delete it on the server. The scheduled_state extra chooses the state icon and button
 * labels and also what confirming the cancel button does: state 1 sends a stop request through
 * stopCallback, states 2 and 3 send a delete request through deleteCallback. Each callback fills
 * its request with the file id and device id. On a zero response code it returns the list index
 * with result 102 or 101 and finishes; otherwise it shows a toast and stays open.
 */
package com.calvabex.scheduler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.api.FileDeleteRequest;
import com.calvabex.api.RequestCallback;
import com.calvabex.api.ServerRequest;
import com.calvabex.api.ServerRequestTask;
import com.calvabex.api.ServerResponse;
import com.calvabex.api.StopRecordingRequest;
import com.calvabex.common.ErrorMessages;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.androidplayer.R;

/**
 * This is the Activity class to show the details of a particular Scheduled Recording
 * @see {@link HBaseHttpActivity}
 * 
 */
public class ScheduledClipDetails extends HBaseHttpActivity {	
	Button recordButton;
	Button cancelButton;
	
	TextView titleView;
	TextView channelNameView;
	TextView timeOfShowView;
	TextView durationView;
	TextView ratingView;
	TextView summaryView;
	TextView descriptionView;
	
	private TextView genreView = null;
    private TextView profileView;
    
	/**
	 * Read in onCreate with -1 as default; only 1, 2 and 3 have behaviour, so any other value
	 * gives a blank dialog whose Yes does nothing.
	 */
	int scheduledState;
	private String fileId;
	/**
	 * Read from the intent with -1 as default and echoed back unchanged in the success result.
	 */
	private int index;

	private OnClickListener recordClickListener = new OnClickListener() {
		@Override
		public final void onClick(View v) {
			// No result is set here, so the activity closes with whatever result is already set.
			finish();
		}
	};

    private OnClickListener cancelClickListener = new OnClickListener() {
    	@Override
    	public final void onClick(View v) {
	    	final AlertDialog alertDialog = new AlertDialog.Builder(ScheduledClipDetails.this).create();
	    	
	    	// Titles and messages are chosen by state; states 2 and 3 share the same texts.
	    	if(scheduledState == 1) {
		    	alertDialog.setTitle(getString(R.string.stop_confirmation));
		    	alertDialog.setMessage(getString(R.string.stop_recording_confirmation));	    		
	    	} else if(scheduledState == 2) {
		    	alertDialog.setTitle(getString(R.string.delete_confirmation));
		    	alertDialog.setMessage(getString(R.string.delete_schedule_confirmation));	    		
	    	} else if(scheduledState == 3) {
		    	alertDialog.setTitle(getString(R.string.delete_confirmation));
		    	alertDialog.setMessage(getString(R.string.delete_schedule_confirmation));
	    	}
	    	
	    	alertDialog.setButton(getString(R.string.delete_confirmation_yes), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int choice) {
					// Posting defers the request until the click callback has returned.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public final void run() {
							if(scheduledState == 1) {
								// The two calls differ in request kind, callback and progress
								// text; downloadTask and havaIp are inherited fields.
								downloadTask = new ServerRequestTask(5, "http://" + havaIp + ":49177", stopCallback, ScheduledClipDetails.this, getString(R.string.progress_please_wait), getString(R.string.progress_stopping_recording));
								downloadTask.execute();
							} else if(scheduledState == 2 || scheduledState == 3) {
								downloadTask = new ServerRequestTask(4, "http://" + havaIp + ":49177", deleteCallback, ScheduledClipDetails.this, getString(R.string.progress_please_wait), getString(R.string.progress_deleting_schedule));
								downloadTask.execute();
							}
						}
					});
				}
			});
	    	
	    	alertDialog.setButton2(getString(R.string.delete_confirmation_no), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int choice) {
				}
			});
	    
	    	alertDialog.show();
        }
    };
	
	/**
	 * startRequest fills the request before it is sent and handleResponse receives the reply; the
	 * cast means the task must pass a FileDeleteRequest.
	 */
	RequestCallback deleteCallback = new RequestCallback() {
		@Override
		public final int startRequest(ServerRequest request) {
			setCancelled(false);
			setDownloading(true);

			// A null device id is replaced by an empty string so userId is never null.
			String userId = telephonyManager.getDeviceId();

			if(userId == null) {
				userId = "";
			}

			((FileDeleteRequest) request).fileId = fileId;
			((FileDeleteRequest) request).userId = userId;
			// The request carries cancelFlag as its session value.
			request.session = cancelFlag;

			return 0;
		}

		@Override
		public final void cancel() {

		}
		
		@Override
		public final int handleResponse(final ServerResponse response) {
			// A null response posts nothing; only the downloading flag is cleared below.
			if(response != null) {
				if(response.responseCode == 0) {
					// The no-argument Handler binds to the calling thread's Looper, so
					// handleResponse must be called on a thread that has one.
					Handler handler = new Handler();
					
					handler.post(new Runnable() {
						@Override
						public final void run() {	
							Intent intent = new Intent();
							intent.putExtra("index", index);
							// Result 101 plus the original index tells the caller which entry was
							// deleted.
							setResult(101, intent);
							
							finish();
						}
					});
				} else {
					Handler handler = new Handler();
					
					handler.post(new Runnable() {
						@Override
						public final void run() {
							String erroCodeText = ErrorMessages.getErrorMessage(getApplicationContext(), response.responseCode);
							// An empty error text drops the hyphen; otherwise the toast reads the
							// failure message, the hyphen and the error text.
							Toast.makeText(getApplicationContext(), getString(R.string.unable_to_delete_schedule) + (erroCodeText.length() > 0 ? getString(R.string.hyphen) + erroCodeText : ""), Toast.LENGTH_LONG).show();
							// Result 0 is set but the activity stays open so the user can retry.
							setResult(0);
						}
					});
				}
			}
			
			// Cleared right away, before the posted runnable has run.
			setDownloading(false);
			
			return 0;
		}
	};

	/**
	 * Mirrors deleteCallback but expects a StopRecordingRequest, uses result 102 and shows a
	 * notice before finishing.
	 */
	RequestCallback stopCallback = new RequestCallback() {
		@Override
		public final int startRequest(ServerRequest request) {
			setCancelled(false);
			setDownloading(true);

			String userId = telephonyManager.getDeviceId();

			if(userId == null) {
				userId = "";
			}

			((StopRecordingRequest) request).fileId = fileId;
			((StopRecordingRequest) request).userId = userId;
			request.session = cancelFlag;

			return 0;
		}

		@Override
		public final void cancel() {

		}
		
		@Override
		public final int handleResponse(final ServerResponse response) {
			if(response != null) {
				if(response.responseCode == 0) {
					Handler handler = new Handler();
					
					handler.post(new Runnable() {
						@Override
						public final void run() {
							// The notice is shown before finish so it outlives this screen.
							Toast.makeText(getApplicationContext(), getString(R.string.stopping_recording_takes_time), Toast.LENGTH_LONG).show();
							
							Intent intent = new Intent();
							intent.putExtra("index", index);
							setResult(102, intent);
							
							finish();
						}
					});
				} else {
					Handler handler = new Handler();
					
					handler.post(new Runnable() {
						@Override
						public final void run() {
							String erroCodeText = ErrorMessages.getErrorMessage(getApplicationContext(), response.responseCode);
							Toast.makeText(getApplicationContext(), getString(R.string.unable_to_stop_recording) + (erroCodeText.length() > 0 ? getString(R.string.hyphen) + erroCodeText : ""), Toast.LENGTH_LONG).show();
							// Result 0 with the screen still open, as in the delete path.
							setResult(0);
						}
					});
				}
			}
			
			setDownloading(false);
			
			return 0;
		}
	};
	
    /** 
     * Called when the activity is first created 
     * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scheduled_clip_detail);
		Drawable d = getResources().getDrawable(R.drawable.activity_background_grey);
		getWindow().setBackgroundDrawable(d);
		
		logTag = "Scheduled Clip Details";
		
		recordButton = (Button)findViewById(R.id.record_button);
		recordButton.setOnClickListener(recordClickListener);
		
		cancelButton = (Button)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelClickListener);
		 
		titleView = (TextView)findViewById(R.id.title);
		channelNameView = (TextView)findViewById(R.id.channel_name);
		ratingView = (TextView)findViewById(R.id.ratingBar);
		timeOfShowView = (TextView)findViewById(R.id.timeofshow);
		durationView = (TextView)findViewById(R.id.duration);
		summaryView = (TextView)findViewById(R.id.summary);
		descriptionView = (TextView)findViewById(R.id.description);		
		genreView = (TextView)findViewById(R.id.genre);
		profileView = (TextView)findViewById(R.id.profile);
		
		Intent i = getIntent();
		
		String title = i.getStringExtra("title");
		fileId = i.getStringExtra("file_id");
		// Stored for the result intents; -1 if the caller gave none.
		index = i.getIntExtra("index", -1);
		
		profileView.setText(i.getStringExtra("recording_summary"));
		
		// An absent or empty title falls back to the file_id extra.
		if(title == null || title.equals("")) {
			title = i.getStringExtra("file_id");
		}
		
		titleView.setText(title);
		channelNameView.setText(i.getStringExtra("channel_name"));
		ratingView.setText(i.getStringExtra("rating"));
		timeOfShowView.setText(i.getStringExtra("time_of_show"));
		durationView.setText(i.getStringExtra("duration"));
		summaryView.setText(i.getStringExtra("summary"));
		descriptionView.setText(i.getStringExtra("description"));
        genreView.setText(i.getStringExtra("genre"));
                		
		showLogoOrFallback(findViewById(R.id.channel_icon), findViewById(R.id.channel_icon_text), i.getStringExtra("imageID"), i.getStringExtra("prgsvcid"), i.getStringExtra("callLetter"), AppPreferences.getRoviValue(getApplicationContext(), i.getStringExtra("regionCode")), i.getStringExtra("regionCode"));
	
		// Read after the buttons are bound, since each case relabels or hides them.
		scheduledState = i.getIntExtra("scheduled_state", -1);
		ImageView imageView = (ImageView)findViewById(R.id.scheduling_state);
		switch(scheduledState) {
			case 1:			
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_nowrecording));
				recordButton.setText(R.string.continuerecording);
				cancelButton.setText(R.string.stoprecording);
				break;
			case 2:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_scheduledrecording));
				recordButton.setText(R.string.recordasscheduled);				
				cancelButton.setText(R.string.cancelrecording);
				break;
			case 3:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_failed_recording));
				// The failed state hides only the record button; the cancel button keeps its
				// layout label and still offers delete.
				recordButton.setVisibility(View.INVISIBLE);
				break;
			default:
				// Unknown states show no icon and leave both buttons as laid out.
				imageView.setImageDrawable(null);
				break;				
		}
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
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back still reaches the superclass, so navigation is unchanged.
				System.gc();
				break;
		}
		
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
