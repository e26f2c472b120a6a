/*
 * Lists the programs of the channel stored in Session. onCreate reads that channel, titles the
 * screen with its first channel number and name, shows progress dialog 1 and requests the
 * channel's guide data. onResponse (type 1) shows the programs through an EventListAdapter, or
 * shows a toast and finishes when nothing comes back; onError and a cancelled dialog also close
 * the screen. Tapping a program puts it and its channel into Session and starts ShowInfoDetails. A
 * back press clears that shared Session state.
 */
package com.evnetia.epg.android.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.log.Logger;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.EpgListener;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.EpgResponse;
import com.evnetia.epg.android.view.adapter.EventListAdapter;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.cache.Session;

import java.util.List;
import java.util.Vector;

public class EventBrowser extends HBaseHttpActivity implements EpgListener {
	private TextView summaryView;
	private ListView eventList;
	/**
	 * Taken from Session in onCreate and dereferenced right away, so a channel must be set there
	 * before this screen starts.
	 */
	private Channel eventData;
	/**
	 * Set in onCreate so the first onResume skips refreshing the list. Later resumes, such as
	 * returning from ShowInfoDetails, redraw the rows.
	 */
	private boolean skipNextResume;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_browser);
		logTag = "Event Browser";

		this.eventData = Session.getInstance().getChannel();
		eventList = (ListView) findViewById(R.id.eventList);

		summaryView = (TextView) findViewById(R.id.channel_info_summary);
		summaryView.setText(this.getString(R.string.progress_tv_guide) + " - " + eventData.getChannelNumbers()[0] + " "
                + eventData.getSourceName());

		showDialog(1);

		eventList.setOnItemClickListener(itemClickListener);

		// The result comes back through onResponse or onError, and each of them dismisses
		// progressDialog.
		EpgManager.getInstance().requestChannelEpg(this, havaIp, eventData);

		skipNextResume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!skipNextResume) {
			// The adapter is still null if the guide data has not arrived yet.
			BaseAdapter b = (BaseAdapter) eventList.getAdapter();
			if (b != null)
				b.notifyDataSetChanged();
		}

		skipNextResume = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Clears the channel's program list and the shared Session entries so they are not
			// held after leaving.
			eventData.setSiblings((Vector) null);
			Session.getInstance().setProgram(null);
			Session.getInstance().setChannel(null);
			System.gc();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final void onResponse(int requestType, EpgResponse response) {
		switch (requestType) {
		case 1:
			Vector channelEpg = (Vector) response.payload;
			if (channelEpg != null && channelEpg.size() != 0) {
				// Expected payload shape: a Vector whose first element is a Vector whose first
				// element is the Channel; that channel's siblings are the programs.
				final Vector programs = ((Channel) ((Vector) channelEpg.elementAt(0)).elementAt(0)).getSiblings();

				runOnUiThread(new Runnable() {
					public void run() {
						showEvents(programs);

						//
						// kill progress dialog as soon as the data is loaded
						//
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//
						// Kill progress dialog
						//
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}

						//
						// let user know we couldn't load events
						//
						String emptyResponse = EventBrowser.this.getResources().getString(
								R.string.event_browser_empty_response);
						Toast.makeText(getApplicationContext(), emptyResponse, Toast.LENGTH_LONG).show();
						// An empty result leaves nothing to show, so the screen closes after the
						// toast.
						EventBrowser.this.finish();
					}
				});
			}

			break;
		}
	}

	@Override
	public final void onError(int requestType, EpgResponse response) {
		Logger.error("EPG server query FAILED FAILED");

		// post to UI thread so we update UI components safely
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Kill progress dialog
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				// Display error to the user
				Toast.makeText(getApplicationContext(), R.string.epg_error_response, Toast.LENGTH_LONG).show();
				EventBrowser.this.finish();
			}
		});

	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
			// Rows map straight to adapter items; a null item is ignored.
			Program p = (Program) eventList.getAdapter().getItem(row);
			if (p != null) {
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.setClass(EventBrowser.this, ShowInfoDetails.class);
				// The device details go in the intent extras, while the program and channel go
				// through the Session singleton.
				intent.putExtra("hava_name", EventBrowser.this.havaName);
                intent.putExtra("hava_ip", EventBrowser.this.havaIp);
                intent.putExtra("video_input", EventBrowser.this.videoInput);


				Session.getInstance().setProgram(p);
				Session.getInstance().setChannel(EventBrowser.this.eventData);

				EventBrowser.this.startActivity(intent);
			}
		}
	};

	protected final EventListAdapter showEvents(List<Program> programs) {
		// Each call replaces the list's adapter with a new one built on the given programs.
		EventListAdapter eventListAdapter = new EventListAdapter(getApplicationContext(), programs);
		eventList.setAdapter(eventListAdapter);
		return eventListAdapter;
	}

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		// Backing out of the loading dialog disables EpgManager and closes the screen.
		public void onCancel(DialogInterface dialog) {
			Logger.error("Cancel any pending requests");
			EpgManager.getInstance().disable();
			EventBrowser.this.finish();
		}
	};

    /**
     * Created in onCreateDialog and set back to null after each dismiss.
     */
    ProgressDialog progressDialog;


    @Override
	protected Dialog onCreateDialog(int id) {
        // Built the same way for any id. Touching outside is ignored, so only a back press cancels
        // it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(cancelListener);
		return progressDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1:
			dialog.setTitle(R.string.fetch_data_message);
			((ProgressDialog) dialog).setMessage(getResources().getString(R.string.fetch_events_data_message));
			break;
		}
	}
}
