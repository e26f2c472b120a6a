/*
 * Base activity that reads the hava_name, hava_ip and video_input extras from the launching
 * intent. It keeps a call-state listener registered with TelephonyManager only between onStart and
 * onStop. It also offers a touch listener that hides the soft keyboard, and a dialog helper whose
 * message can be suppressed through AppPreferences. onCreate must run before onStart, because it
 * creates the manager and the listener that onStart and onStop use.
 */
package com.calvabex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;

import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.androidplayer.R;

/**
 * Base Activity class for some common tasks.
 */
public class HBaseActivity extends Activity {
	/* Marker interface for activities */
	public interface Marker {};

	public String logTag = "HBaseActivity";
	public TelephonyManager telephonyManager = null;
	protected CallStateListener phoneListener = null;
	public String havaName = null;
	public String havaIp = null;
	public int videoInput = -1;

	/**
	 * Returning false leaves the touch unconsumed, so the touched view still receives it after the
	 * keyboard is hidden.
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public final boolean onTouch(final View view, final MotionEvent event) {
			hideKeyboard(view);
			return false;
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The window's pixel format is set before the base onCreate runs.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		super.onCreate(savedInstanceState);

		Bundle params = getIntent().getExtras();

		if (params != null) {
			havaName = params.getString("hava_name");
			havaIp = params.getString("hava_ip");
			// Bundle.getInt returns 0 for a missing key, so videoInput becomes 0 when extras exist
			// without video_input, and stays -1 when there are no extras at all.
			videoInput = params.getInt("video_input");
		}

		telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		phoneListener = new CallStateListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Unregisters call-state monitoring and then detaches the listener from this activity;
		// onStart reverses both steps in the opposite order.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		phoneListener.setActivity(null);
	}

	@Override
	protected void onStart() {
		super.onStart();

		phoneListener.setActivity(this);
		// register to monitor call state
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	protected void onDestroy() {
		telephonyManager = null;
		phoneListener = null;

		havaName = null;
		havaIp = null;

		System.gc();

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(final Configuration config) {
		super.onConfigurationChanged(config);
	}

	/**
	 * Hide software keyboard with relative view.
	 * @param view view relative to which keyboard is currently visible.
	 */
	public final void hideKeyboard(final View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Display a dialog with given message that stays hidden if asked. */
	public final void showOnceDialog(final String message, final String key, final FinishListener listener) {
		// isShown is true when the message was marked hidden under key; in that case no dialog
		// appears and the listener fires at once.
		boolean isShown = AppPreferences.isMessageHidden(getApplicationContext(), key);

		// Check if app message was asked to be ignored later
		if (isShown == false) {
			// If no, display dialog and mark record
			final CheckBox checkBox = new CheckBox(getApplicationContext());
			checkBox.setText(getString(R.string.do_not_show_this_message_again));
			checkBox.setGravity(Gravity.CENTER_VERTICAL);

			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setView(checkBox)
			.setCancelable(true)
			.setMessage(message)
			.setPositiveButton(R.string.ok,
					new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					// Only the OK button stores the hide flag; cancelling the dialog calls the
					// listener but ignores the checkbox.
					if (checkBox.isChecked() == true) {
						AppPreferences.hideMessage(getApplicationContext(), key);
					}
					if (listener != null) {
						listener.onFinished();
					}
				}
			});
			dialog.setOnCancelListener(new AlertDialog.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (listener != null) {
						listener.onFinished();
					}
				}
			});
			AlertDialog dialogUi = dialog.create();
			dialogUi.show();
		} else {
			if (listener != null) {
				listener.onFinished();
			}
		}
	}
}
