/*
 * Abstract base for menu screens. onCreate calls the subclass's setupViews, and reloadData runs on
 * a resume only if a pause came before it, so the first resume after creation skips it. On pause,
 * recording is turned off when the player reports quality 1. It also supplies a progress dialog
 * whose title and message are chosen by dialog id.
 */
package com.evnetia.epg.android.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.video.PlaybackController;
import com.evnetia.androidplayer.R;

public abstract class MenuActivity extends HBaseHttpActivity{

	/**
	 * Shows a long toast saying the service is unavailable. It touches the UI, so it must run on
	 * the main thread, the thread the handler field is created on.
	 */
	protected final class ServiceUnavailableRunnable implements Runnable{

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "Service unavailable for the moment. Please try later", Toast.LENGTH_LONG).show();
		}

	}

	public abstract void setupViews();
	public abstract void reloadData();
	public PlaybackController player;
	protected Handler handler = new Handler();
	protected ServiceUnavailableRunnable unavailableToast = new ServiceUnavailableRunnable();
	/**
	 * Set in onPause and cleared in onResume or onDestroy; it decides whether onResume calls
	 * reloadData.
	 */
	protected boolean wasPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wasPaused = true;
		if(player != null && player.getQuality() == 1) {
			player.setRecordingActive(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(wasPaused) {
			wasPaused = false;
			reloadData();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		wasPaused = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			System.gc();
		}

		return super.onKeyDown(keyCode, event);
	}

	private ProgressDialog progressDialog;

	@Override
	protected Dialog onCreateDialog(int id) {	
		// Each id gets a new cancelable dialog that ignores touches outside it; its text is filled
		// in onPrepareDialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);

		return progressDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Ids 0 to 5 and 8 take their text from string resources, except that id 8 uses a literal
		// message; any other id leaves the dialog unchanged.
		switch(id) {

		case 0:
			dialog.setTitle(R.string.fetch_data_message);
			((ProgressDialog)dialog).setMessage(getResources().getString(R.string.fetch_channel_data_message));
			break;
		case 1:
			dialog.setTitle(R.string.fetch_data_message);
			((ProgressDialog)dialog).setMessage(getResources().getString(R.string.fetch_events_data_message));		
			break;
		case 2:
			dialog.setTitle(R.string.insert_data_message);
			((ProgressDialog)dialog).setMessage(getResources().getString(R.string.insert_fav_message));
			break;
		case 3:
			dialog.setTitle(R.string.fetch_data_message);
			((ProgressDialog)dialog).setMessage(getResources().getString(R.string.fetch_fav_data_message));
			break;
		case 4:
			dialog.setTitle(R.string.delete_data_message);
			((ProgressDialog)dialog).setMessage(getResources().getString(R.string.delete_fav_message));
			break;
		case 5:
			dialog.setTitle(R.string.fetch_data_message);
			((ProgressDialog)dialog).setMessage(getResources().getString(R.string.fetch_program_data_message));
			break;
		case 8:
			dialog.setTitle(R.string.fetch_data_message);
			((ProgressDialog)dialog).setMessage("Searching Programs");
			break;

		}
	}
}
