package com.evnetia.android.havaplayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.log.ClientInfoProvider;
import app.remote.protocol.EpgInfo;

import com.calvabex.common.HomeBaseActivity;
import com.calvabex.scheduler.AutoSideloaderService;
import com.calvabex.scheduler.MyRecordingsActivity;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.guide.GuideLauncher;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.query.EpgClient;

import java.util.Vector;

/**
 * The home screen and launcher: Live TV, TV Guide, Recorded TV and Settings for the selected
 * device. Other screens come back here with "called_activity" naming the screen to open.
 */
public class Idle extends HomeBaseActivity implements View.OnClickListener {
	private View liveTvButton;
	private View guideButton;
	private View recordedTvButton;
	private View settingsButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.idle);
		setTitle(BrandConfig.getAppTitle(getApplicationContext()));
		ClientInfoProvider.getInstance().setActivity(this);
		AutoSideloaderService.setRangeFromDisplay(this);

		liveTvButton = findViewById(R.id.live_tv_button);
		guideButton = findViewById(R.id.tv_guide_button);
		recordedTvButton = findViewById(R.id.recorded_tv_button);
		settingsButton = findViewById(R.id.settings);
		liveTvButton.setOnClickListener(this);
		guideButton.setOnClickListener(this);
		recordedTvButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);

		String called = getIntent().getStringExtra("called_activity");
		if ("SHOW_TRIAL_EXPIRY_MSG".equals(called)) {
			new AlertDialog.Builder(this).setMessage(R.string.idle_trial_expired)
					.setPositiveButton(R.string.ok, null).show();
		} else if (HavaManager.getInstance(getApplicationContext()).getSelectedEntry() == null) {
			openDevices(called);
		} else if ("LiveTV".equals(called)) {
			onClick(liveTvButton);
		} else if ("Guide".equals(called)) {
			onClick(guideButton);
		} else if ("RecordedTV".equals(called)) {
			onClick(recordedTvButton);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		HavaEntry entry = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
		((TextView) findViewById(R.id.idle_device_name)).setText(entry != null ? entry.getName() : "");
		guideButton.setVisibility(BrandConfig.getMobileEnabled() ? View.GONE : View.VISIBLE);
		recordedTvButton.setVisibility(BrandConfig.getServiceEnabled() && entry != null && entry.isRemote()
				? View.GONE : View.VISIBLE);
		applyWindowBackground(true);
		// Back from a connection (Video, or one that ended) with no attempt showing its progress here: ready again.
		VideoConnectionController controller = VideoConnectionController.getInstance();
		if ((controller == null) || !controller.isConnecting()) {
			setButtonsEnabled(true);
			findViewById(R.id.text_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.progress_dialog_view).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == settingsButton) {
			Intent intent = new Intent(this, Prefs.class);
			intent.putExtra("calling_activity", "Idle");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			return;
		}
		HavaEntry entry = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
		if (v == liveTvButton) {
			if (entry == null) {
				openDevices("LiveTV");
			} else {
				VideoConnectionController.getOrCreate(this).startRecording(entry, null, -1,
						AppPreferences.getLiveStreamingProfile(getApplicationContext()));
			}
		} else if (v == guideButton) {
			if (entry == null) {
				openDevices("Guide");
			} else {
				VideoConnectionController.getOrCreate(this).switchInput(entry, false);
			}
		} else if (v == recordedTvButton) {
			if (entry == null) {
				openDevices("RecordedTV");
			} else {
				Intent intent = new Intent(this, MyRecordingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}

	/** With no saved device, Devices asks for one and then opens the given screen. */
	private void openDevices(String screen) {
		Intent intent = new Intent(this, Devices.class);
		intent.putExtra("showAddDialogIfNoHavaExists", true);
		intent.putExtra("openActivity", screen);
		startActivity(intent);
	}

	/** Buttons are disabled while a connection shows its progress here. */
	public final void setButtonsEnabled(boolean enabled) {
		liveTvButton.setEnabled(enabled);
		guideButton.setEnabled(enabled);
		recordedTvButton.setEnabled(enabled);
		settingsButton.setEnabled(enabled);
	}

	/** Shows the selected device's background; false (a guide configuration request) keeps it. */
	public final void applyWindowBackground(boolean deviceBackground) {
		HavaEntry entry = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
		if (deviceBackground && entry != null) {
			getWindow().setBackgroundDrawableResource(BrandConfig.getBackgroundResource(entry));
		}
	}

	/** The device's guide configuration arrived (null on failure): opens the guide or its set-up. */
	public final void startEpgPlayback(Vector epgList, EpgInfo epgInfo) {
		if (epgInfo == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_error_get_epg_config,
					BrandConfig.getProductName(getApplicationContext())), Toast.LENGTH_LONG).show();
			return;
		}
		VideoConnectionController controller = VideoConnectionController.getInstance();
		int[] sources = controller.getChannelList();
		int inputs = controller.getActiveIndex();
		int input = controller.getServerStatus();
		input = (input == -1) ? 1 : input;
		epgInfo.inputId = input;
		if (epgInfo.epgDisabled) {
			return;
		}
		String name = HavaManager.getInstance(getApplicationContext()).getSelectedEntry().getName();
		String host = controller.getServerName();
		EpgManager.getInstance().pause();
		EpgClient client = EpgManager.getInstance().getSettings();
		if (epgInfo.validate(BrandConfig.trial)) {
			client.initialize(epgInfo.headEndId, epgInfo.description, (int) epgInfo.tiers, (int) epgInfo.devType,
					(int) epgInfo.provider, epgInfo.zipCode, (int) epgInfo.inputId, epgInfo.countryCode, sources, inputs);
			client.setChannelList(epgList);
			EpgManager.getInstance().setSettings(client);
			if (EpgManager.getInstance().getSettings().isServerReady()) {
				GuideLauncher.openEpg(this, name, host, input);
				return;
			}
		}
		client.reset();
		client.setSourceParams(epgInfo.countryCode, sources, inputs, (int) epgInfo.inputId);
		client.setChannelList(epgList);
		EpgManager.getInstance().setSettings(client);
		GuideLauncher.openConfiguration(this, name, host, input, 0, null, null, null, 0, 0);
	}

	/** The id ClientInfoProvider sends for this phone. */
	public final String getClientDeviceId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
