/*
 * Entry screen of the TV guide: sets up the guide buttons and fetches the server time before
 * loading guide data. When the service is enabled it clears havaIp and asks EpgManager for the
 * time right away. Otherwise a ServerRequestTask runs discoveryCallback, which fills a lookup for
 * the selected device and, on a usable IP, asks for the time. onResponse turns the server time
 * into a clock offset in EpgManager settings and then calls downloadEpg on the UI thread.
 * Discovery failures and time errors show a toast and finish. setupViews binds the buttons to
 * NavigationListeners and creates topPanel, which onResume, reloadData and onFinished use.
 */
package com.evnetia.epg.android.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.log.Logger;
import app.netaddr.TextTruncator;
import com.calvabex.api.HavaLookupRequest;
import com.calvabex.api.HavaLookupResponse;
import com.calvabex.api.RequestCallback;
import com.calvabex.api.ServerRequest;
import com.calvabex.api.ServerRequestTask;
import com.calvabex.api.ServerResponse;
import com.calvabex.common.ErrorMessages;
import com.calvabex.common.FontHelper;
import com.evnetia.android.havaplayer.guide.GuideLauncher;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.video.VideoActionListener;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.EpgListener;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.EpgResponse;
import com.evnetia.epg.android.view.actions.NavigationListeners;

import java.util.Calendar;
import java.util.Vector;

public class EPG extends MenuActivity implements VideoActionListener, EpgListener {

	/**
	 * Application context kept in a static field while this screen exists; assigned in onCreate
	 * and set back to null in onDestroy.
	 */
	public static Context appContext;

	/**
	 * Created in setupViews; onResume, reloadData and onFinished dereference it, so setupViews
	 * must run before them.
	 */
	private ChannelButtonController topPanel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		if (BrandConfig.getServiceEnabled()) {
			// In service mode no device is discovered, so havaIp stays empty.
			havaIp = "";
			showProgress(getString(R.string.progress_tv_guide),
					getResources().getString(R.string.fetching_epg_information), cancelListener);
			EpgManager.getInstance().requestCurrentTime(this);
		} else {
			HavaEntry h = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
			this.havaName = h.getName();
			// Request type 0 matches the expectedType check in discoveryCallback.handleResponse.
			downloadTask = new ServerRequestTask(0, null, discoveryCallback, this,
					getResources().getString(R.string.progress_tv_guide),
					getResources().getString(R.string.progress_discovering, TextTruncator.truncate(h.getName())));
			downloadTask.setUseWakeLock(false);
			showProgress(getString(R.string.progress_tv_guide),
					getResources().getString(R.string.progress_discovering, TextTruncator.truncate(h.getName())),
					cancelListener);
			downloadTask.execute();
		}

	}

	@Override
	public final void setupViews() {
		// The OEM brand uses its own layout, which also gets its fonts and padding adjusted below.
		setContentView(BrandConfig.oemBrand ? R.layout.belkin_epg : R.layout.epg);

		if (BrandConfig.oemBrand) {
			FontHelper.applyRegular((TextView) findViewById(R.id.guide_text));
			((TextView) findViewById(R.id.guide_text)).setIncludeFontPadding(false);

			Button searchButton = (Button) findViewById(R.id.search_button);
			searchButton.setIncludeFontPadding(false);
			FontHelper.applyRegular(searchButton);

			Button channelBrowserButton = (Button) findViewById(R.id.channel_browser_button);
			channelBrowserButton.setIncludeFontPadding(false);
			FontHelper.applyRegular(channelBrowserButton);

			Button channelBrowserDatetimeButton = (Button) findViewById(R.id.channel_browser_datetime_button);
			channelBrowserDatetimeButton.setIncludeFontPadding(false);
			FontHelper.applyRegular(channelBrowserDatetimeButton);

		}

		// Listeners are bound for both layouts, so each must define these button ids.
		Button channelBrowserButton = (Button) findViewById(R.id.channel_browser_button);
		channelBrowserButton.setOnClickListener(new NavigationListeners.ChannelBrowserClickListener(this));
		channelBrowserButton.setOnTouchListener(new NavigationListeners.ChannelBrowserTouchListener(this));

		Button channelBrowserDatetimeButton = (Button) findViewById(R.id.channel_browser_datetime_button);
		channelBrowserDatetimeButton.setOnClickListener(new NavigationListeners.DatetimePickerClickListener(this));
		channelBrowserDatetimeButton.setOnTouchListener(new NavigationListeners.DatetimePickerTouchListener(this));

		Button searchButton = (Button) findViewById(R.id.search_button);
		searchButton.setOnTouchListener(new NavigationListeners.SearchTouchListener(this));

		TextView tv = (TextView) findViewById(R.id.guide_text);
		tv.requestFocus();

		topPanel = new ChannelButtonController(this, findViewById(R.id.top_panel), 0,
				false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// add a menu item to open the configuration
		menu.add(getString(R.string.progress_configuration));
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only one menu item exists, so any selection opens the configuration screen.
		GuideLauncher.openConfiguration(this, havaName, havaIp, videoInput, -1, null, null, null, 0, 0);

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Uses the same button-state pattern as reloadData.
		topPanel.setButtonStates(false, false, true, false, false, false);
	}

	@Override
	public final void reloadData() {
		setupViews();
		topPanel.setButtonStates(false, false, true, false, false, false);
	}

	@Override
	public void onDestroy() {
		// Release the background drawables of the layout and the buttons

		View mainLayout = findViewById(R.id.epg);
		mainLayout.getBackground().setCallback(null);
		mainLayout.setBackgroundDrawable(null);

		Button channelBrowserButton = (Button) findViewById(R.id.channel_browser_button);
		channelBrowserButton.getBackground().setCallback(null);
		channelBrowserButton.setBackgroundDrawable(null);

		Button channelBrowserDatetimeButton = (Button) findViewById(R.id.channel_browser_datetime_button);
		channelBrowserDatetimeButton.getBackground().setCallback(null);
		channelBrowserDatetimeButton.setBackgroundDrawable(null);

		Button searchButton = (Button) findViewById(R.id.search_button);
		searchButton.getBackground().setCallback(null);
		searchButton.setBackgroundDrawable(null);

		appContext = null;

		super.onDestroy();
	}

	/**
	 * Controls the cancel button on progress dialog
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Stops discovery if it is still running.
			if (downloadTask != null) {
				downloadTask.cancel(true);
			}
			// Finishes only while refreshEnabled holds. onResponse clears it before calling
			// downloadEpg, so a later cancel stops the task but keeps the screen.
			if (refreshEnabled) {
				EPG.this.finish();
			}
		}
	};

	private RequestCallback discoveryCallback = new RequestCallback() {
		@Override
		public void cancel() {
		}

		@Override
		public int handleResponse(ServerResponse response) {
			// Success needs a lookup-type response with a non-empty IP. The cast assumes type 0
			// always carries a HavaLookupResponse.
			if (response != null && response.expectedType == 0
					&& ((HavaLookupResponse) response).ip.length() > 0) {
				// The discovered address becomes havaIp, which the later guide requests and
				// launches use.
				EPG.this.havaIp = ((HavaLookupResponse) response).ip;
				setDownloading(false);

				showProgress(getString(R.string.progress_tv_guide), getResources().getString(
						R.string.fetching_epg_information), cancelListener);
				EpgManager.getInstance().requestCurrentTime(EPG.this);
			} else {
				final String unableToConnectString = EPG.this.getResources().getString(
						R.string.msg_error_hava_discovery, BrandConfig.getProductName(getApplicationContext()));
				String errMsg = "";
				if (response != null) {
					errMsg = ErrorMessages.getErrorMessage(getApplicationContext(), response.responseCode);
				}

				// Example: with an error text the toast reads base message, hyphen string, error
				// text; with no response or an empty error text it is the base message alone.
				Toast.makeText(
						EPG.this.getApplicationContext(),
						unableToConnectString
								+ (errMsg.length() > 0 ? getString(R.string.hyphen) + errMsg : ""),
						Toast.LENGTH_LONG).show();

				setDownloading(false);
				hideProgress();
				EPG.this.finish();
			}
			// Both paths return 0, whether discovery succeeded or not.
			return 0;
		}

		@Override
		public int startRequest(ServerRequest request) {
			// Runs before the lookup is sent. It marks the task as downloading and fills in the
			// selected device's name.
			HavaEntry e = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();

			setCancelled(false);
			setDownloading(true);

			// fill in the lookup request
			((HavaLookupRequest) request).havaName = e.getName();
			// Seeds the request with a lookup response holding the current havaIp as its only
			// address and a fresh timestamp.
			HavaLookupResponse newRsp = new HavaLookupResponse();
			newRsp.localIpAddresses = new Vector<String>();
			newRsp.ipAddresses = new Vector<String>();
			newRsp.havaName = e.getName();
			newRsp.timestamp = System.currentTimeMillis();

			newRsp.ipAddresses.addElement(EPG.this.havaIp);

			((HavaLookupRequest) request).currentHava = newRsp;

			// Shares the activity's cancel flag with the request.
			request.session = EPG.this.cancelFlag;

			return 0;
		}
	};

	@Override
	public final void onResponse(int requestType, EpgResponse response) {
		switch (requestType) {
		case 3:
			Calendar current = Calendar.getInstance();
			long serverTime = ((Calendar) response.payload).getTimeInMillis();
			long clientTime = System.currentTimeMillis();
			// The offset is clock skew plus the local zone offset. getTimezoneOffset gives
			// minutes, positive west of UTC. With matching clocks at UTC-5 it returns 300, so
			// offset = -300 * 60000 = -18,000,000 ms; at UTC+2 it becomes +7,200,000 ms.
			long offset = serverTime - clientTime - current.getTime().getTimezoneOffset() * 60000;

			EpgManager.getInstance().getSettings().setTimeOffset(offset);

			// Post call into UI handling
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Kick off a new request to get the EPG data from the
					// server.
					refreshEnabled = false;

					// Skips the download if the screen is already closing, for example after a
					// cancel.
					if (!EPG.this.isFinishing()) {
						downloadEpg(null, cancelListener, false);
					}
				}
			});
		}
	}

	@Override
	public final void onError(int requestType, EpgResponse response) {
		Logger.error("EPG server query FAILED FAILED");

		// Zero out time offset (couldn't get the current time from server).
		EpgManager.getInstance().getSettings().setTimeOffset(0);

		// Call over to UI thread to update UI elements
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Hide the progress meter
				hideProgress();

				// Display error to the user
				Toast.makeText(getApplicationContext(), R.string.epg_error_response, Toast.LENGTH_LONG).show();
				EPG.this.finish();
			}
		});
	}

	@Override
	public final void onFinished() {
		// Called when the guide work ends; it returns the top panel buttons to their default
		// state.
		topPanel.resetButtonStates();
	}
}
