/*
 * Coordinates one device streaming session with the Android screens that start and show it,
 * through a single controller instance and static fields that the static accessors read. A connect
 * call builds the device's network name and asks the shared StreamSession to open a stream or a
 * trial connection, then shows progress either inline on an Idle screen or in a ProgressDialog.
 * The interface overrides react to connection events: they update progress text, show error
 * dialogs or reconnect, launch and drive the Video activity, deliver EPG results and keep the IR
 * key tables and their string labels current. A second group of overrides writes, serves, sizes
 * and deletes .ts segment files in app or external storage. getOrCreate must run before any static
 * accessor, because those dereference connectionContext, irCommandManager or instance, which only
 * the constructor and getOrCreate set.
 */
package com.evnetia.android.havaplayer.video;

import app.hava.HavaSession;
import app.hava.IrKeyMap;
import app.hava.KeyState;
import app.hava.Transport;
import app.log.Logger;
import app.log.StreamSession;
import app.netaddr.BufferedRandomAccessFile;
import app.netaddr.StringUtils;
import app.netaddr.TextTruncator;
import app.remote.protocol.EpgInfo;
import app.remote.protocol.KeyMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.api.KeyFileParser;
import com.calvabex.scheduler.DownloadListManager;
import com.calvabex.scheduler.MyRecordingsActivity;
import com.evnetia.android.havaplayer.Idle;
import com.evnetia.android.havaplayer.SdkVersions;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.boxes.RecordingStateListener;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.havaplayer.util.InputValidator;
import com.evnetia.android.havaplayer.storage.FavoritesStore;
import com.evnetia.config.BrandConfig;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.android.view.Configuration;
import com.evnetia.epg.query.EpgClient;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

public class VideoConnectionController implements Transport, PlaybackController {

	/**
	 * Values of videoState. connect and connectWithCommands set CONNECTING, tick sets CONNECTED,
	 * stop and markVideoStarting set PLAYING, resume and setRecordingActive set STOPPING, and
	 * reconnect turns STOPPING back to IDLE. Errors reported through setMode or configure also
	 * reset to IDLE. getQuality hands out the raw number, so callers compare against these values.
	 */
	private static final int IDLE        = 0;
	private static final int CONNECTING  = 1;
	private static final int CONNECTED   = 2;
	private static final int PLAYING     = 3;
	private static final int STOPPING    = 4;

	/**
	 * Shared session that every static accessor below dereferences. The private constructor
	 * assigns it, and getOrCreate runs that constructor only once, so until the first getOrCreate
	 * these statics are null and the accessors throw NullPointerException.
	 */
	static StreamSession connectionContext = null;
	/**
	 * IR key table created together with connectionContext. setListener fills it and reconnect
	 * resets it.
	 */
	static IrKeyMap irCommandManager = null;

	/**
	 * Singleton set once by getOrCreate. sendIrCommand, queryIrCommand and isSwitchingProfile read
	 * instance.videoState or its flags directly, so they also need getOrCreate to have run.
	 */
	private static VideoConnectionController instance = null;

	private Context appContext = null;
	private Activity parentActivity = null;
	/**
	 * Label arrays filled lazily by loadCommandStrings, one for remote mode 1 and one for every
	 * other mode. setListener sets both back to null, so the next lookup reloads them for the
	 * newly connected device type.
	 */
	private String[] axumStrings = null;
	private String[] gondarStrings = null;
	/**
	 * Passed to openStream and used to pick the connect path. The inline names give 0 as video, 1
	 * as guide, 2 as guide with config and 3 as live. switchInput and switchInputWithEpg set it,
	 * and teardown or an error puts it back to 0.
	 */
	private int connectMode = 0;/*HAVA_VIDEO_SWITCH_MODE_TO_VIDEO*/
	/**
	 * EPG settings that switchInputWithEpg asks the device to apply. setEnabled copies them into
	 * the EpgManager settings only after a successful set.
	 */
	private EpgInfo pendingEpgConfig = null;

	public static Video videoActivity = null;
	/**
	 * Channel text waiting to be tuned. open() tunes it once IR keys are loaded and then clears
	 * it. null or "" means no tuning.
	 */
	private String pendingChannel = null;
	/**
	 * Raw device name, not URL-encoded. It is shown in messages, used for findEntryByName lookups,
	 * and forms the per-input favorites file name in setListener and reconnect.
	 */
	private String havaName = null;
	private int videoState = IDLE;
	private boolean irLoaded = false;
	/**
	 * Set when the user cancels the progress dialog. While true, tick does not open the Video
	 * screen and stop does not start playback. Each new connect clears it.
	 */
	private boolean cancelled = false;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private TextView bufferingText = null;
	private LinearLayout panelView = null;
	private LinearLayout progressView = null;
	private LinearLayout textLayout = null;
	private ProgressDialog inputDialog = null;
	private ProgressDialog progressDialog = null;

	public static boolean useExternalStorage = false;
	/**
	 * Copy buffer shared by every download call, allocated on first use and kept for later calls.
	 */
	private static byte[] copyBuffer = null;

	/**
	 * Segment file currently being written. writeRecord opens it, readBytes appends to it and send
	 * closes it. It is null between segments.
	 */
	private BufferedRandomAccessFile outputFile = null;
	private String segmentUri = null;
	/**
	 * Index and URI of the segment writeRecord last opened. send compares them with its own
	 * arguments and only logs a mismatch. -1 means no segment has started yet.
	 */
	private long segmentIndex = -1;

	/**
	 * Muxer request deferred by requestProfileSwitch until setLevel answers. The flag below is
	 * true from setProfileSwitch until that answer arrives.
	 */
	private PendingProfileSwitch pendingProfileSwitch = null;
	private boolean profileSwitchRequested = false;

	/**
	 * Cached result of getCommandMap. reconnect clears it, so the next stream builds a fresh one.
	 */
	IrCommandMap commandMap = null;

	/**
	 * Private so that instances come only from getOrCreate. Constructing one replaces the static
	 * session and IR table with new objects bound to this controller.
	 */
	private VideoConnectionController(Activity activity) {
		if (activity == null) {
			throw new RuntimeException ("Parent activity cannot be null");
		}

		appContext		= activity.getApplicationContext();
		parentActivity	= activity;

		connectionContext = new StreamSession(this);
		irCommandManager = new IrKeyMap();

		videoState = IDLE;
	}

	/**
	 * Returns null until getOrCreate has run once. It never creates the controller.
	 */
	public static VideoConnectionController getInstance() {
		return instance;
	}

	public static Video getVideoActivity() {
		return videoActivity;
	}

	/**
	 * First call builds the controller and resets the session engine. A later call from a
	 * different activity only rebinds parentActivity and forces videoState back to IDLE, keeping
	 * the existing session. For example, returning from a settings screen to the home screen makes
	 * the home screen the parent of the next connect. A call from the same activity changes
	 * nothing.
	 */
	public static VideoConnectionController getOrCreate(Activity activity) {
		if (null == instance) {
			synchronized (VideoConnectionController.class) {
				// Double-checked locking pattern
				if (null == instance) {
					instance = new VideoConnectionController(activity);
					connectionContext.engine.reset();
				}
			}
		} else if (activity != instance.parentActivity)  {
			synchronized (VideoConnectionController.class) {
				instance.parentActivity = activity;
				instance.videoState = IDLE;
			}
		}

		return instance;
	}

	/**
	 * True for CONNECTING, CONNECTED and PLAYING. It is false only while idle or stopping.
	 */
	public final boolean isConnecting() {
		if ((videoState == IDLE) || (videoState == STOPPING)) {
			return false;
		} else {
			return true;
		}
	}

	static void setVideo(Video videoActivity2) {
		videoActivity = videoActivity2;
	}

	private int aspectRatio = 0;

	public final int getAspectRatio() {
		return aspectRatio;
	}

	final void setAspectRatio(int aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public final Context getAppContext() {
		return appContext;
	}

	/**
	 * Starts a normal connection. EPG support is requested only when the entry is visible and the
	 * active network is not mobile. startup is false, so the progress title never shows the
	 * favorite text here.
	 */
	@Override
	public final void startRecording(HavaEntry theHava, String channelNumber, int queueSize, int volume) {
		connect(theHava, channelNumber, queueSize, theHava.isVisible() && !isOnMobileNetwork(), volume, false);
	}

	/**
	 * Opens a session to theHava. With BrandConfig.debug on, it may instead refuse because of the
	 * trial limit or divert to connectWithCommands. Otherwise it URL-encodes the name, resets the
	 * per-connection flags, moves to CONNECTING, asks the session to open the stream and shows
	 * progress. Throws if the static session is missing.
	 */
	private void connect(HavaEntry theHava, String channelNumber, int queueSize, boolean supportEpg, int volume, boolean startup) {
		if (connectionContext == null) {
			throw new RuntimeException("Start error: Connection Context already destroyed or not created.");
		}

		if (BrandConfig.debug) {

			// Trial limit check. The count grows in onTrialFinished, and once it reaches 5 the
			// Idle screen is opened with the expiry extras and no connection is attempted. With a
			// count of 4, the attempt goes ahead.
			if (AppPreferences.getTrialSessionCount(appContext) >= 5) {
				Logger.note("NUm Trial Attempts Exhausted..");

				Intent intent = new Intent((videoActivity != null ? (Context) videoActivity : (Context) parentActivity), Idle.class);
				intent.putExtra("calling_activity", "VideoController");
				intent.putExtra("called_activity", "SHOW_TRIAL_EXPIRY_MSG");
				(videoActivity != null ? videoActivity : parentActivity).startActivity(intent);
				return;
			}

			// In modes 0 and 3 the debug build connects through connectWithCommands with one
			// candidate built from the currently selected entry (name as id, IP as key). The
			// theHava argument is ignored on this path.
			if ((connectMode == 0/*HAVA_VIDEO_SWITCH_MODE_TO_VIDEO*/) || (connectMode == 3/*HAVA_VIDEO_SWITCH_MODE_TOLIVE*/)) {
				Vector tHavaArray = new Vector();
				HavaSession.HavaCandidate candidate = new HavaSession.HavaCandidate();
				HavaEntry selectedEntry = HavaManager.getInstance(appContext).getSelectedEntry();
				candidate.havaId = selectedEntry.getName();
				candidate.havaKey = selectedEntry.getIp();
				tHavaArray.addElement(candidate);
				connectWithCommands(tHavaArray, channelNumber);
				return;
			}
		}

		pendingChannel = channelNumber;

		String hava = null;

		// A name that passes isHex32 is treated as an id and lowercased before encoding. Any other
		// name keeps its case.
		boolean isVulkano = InputValidator.isHex32(theHava.getName());
		if (isVulkano) {
			hava = theHava.getName().toLowerCase();
		} else {
			hava = theHava.getName();
		}

		try {
			// URLEncoder turns spaces into '+', so they are rewritten as %20. For example "Den TV"
			// becomes "Den%20TV". If encoding throws, the unencoded name is sent.
			hava = StringUtils.replace(URLEncoder.encode(hava, "UTF-8"), "+", "%20");
		} catch (UnsupportedEncodingException e) {
			Logger.error("Encoding of hava name failed. Passing unencoded string and hoping it works");
		}

		havaName = theHava.getName();
		irLoaded = false;
		cancelled = false;

		Logger.info("Initiating connect to server encoded name " + hava + " isID = " + isVulkano);
		// State is set before openStream so that isConnecting already reports true while the
		// session starts.
		videoState = CONNECTING;
		connectionContext.openStream(hava, theHava.getIp(), isVulkano, queueSize, volume, 
				BrandConfig.paidApp || BrandConfig.oemBrand, connectMode, pendingEpgConfig, supportEpg);
		// Progress goes to parentActivity when it exists, otherwise to videoActivity. startup is
		// passed as showFav to choose the dialog title.
		showProgress((parentActivity != null ? parentActivity : videoActivity),
				appContext.getString(R.string.msg_locating, TextTruncator.truncate(havaName)), startup);
	}

	/**
	 * Returns false when there is no ConnectivityManager or no active network. It returns true
	 * only for a connected network of TYPE_MOBILE.
	 */
	private boolean isOnMobileNetwork() {
		ConnectivityManager mgr = (ConnectivityManager) (videoActivity != null ? (Context) videoActivity : (Context) parentActivity).getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = null;
		if (mgr != null) {
			net = mgr.getActiveNetworkInfo();
		}
		if (net == null) {
			return false;
		}
		return (net.isConnected() && (net.getType() == ConnectivityManager.TYPE_MOBILE));
	}

	/**
	 * Trial-style connect over a list of candidates. It uses a placeholder display name from
	 * resources and the saved live streaming profile as the session's connect mode. Progress
	 * always goes to parentActivity and the favorite title is never used.
	 */
	public final void connectWithCommands(Vector trailHavaCandidates, String channelNumber) {
		if (connectionContext == null) {
			throw new RuntimeException("Start error: Connection Context already destroyed or not created.");
		}
		
		pendingChannel = channelNumber;
		havaName = appContext.getString(R.string.dummy_vulkano_name);
		irLoaded = false;
		cancelled = false;
		
		videoState = CONNECTING;

		int armoreConnectMode	= AppPreferences.getLiveStreamingProfile(appContext);
		connectionContext.connectTrialHavas(trailHavaCandidates, armoreConnectMode);
		showProgress(parentActivity,
				appContext.getResources().getString(R.string.msg_only_locating), false);
	}

	/**
	 * Does nothing while a ProgressDialog is already showing. An Idle activity gets inline
	 * progress in its own views, with its buttons disabled. Any other activity gets a
	 * ProgressDialog. The inline path does not set progressDialog, so later calls look the views
	 * up again.
	 */
	private void showProgress(Activity activity, String message, boolean showFav) {
		if (progressDialog == null) {
			if (activity instanceof Idle) {
				panelView		= (LinearLayout)	activity.findViewById(R.id.panel_view);
				progressView	= (LinearLayout)	activity.findViewById(R.id.progress_dialog_view);
				textLayout		= (LinearLayout)	activity.findViewById(R.id.text_layout);
				bufferingText	= (TextView)		activity.findViewById(R.id.msg_buffering);

				((Idle)activity).setButtonsEnabled(false);
				if (textLayout != null) {
					textLayout.setVisibility(View.INVISIBLE);
				}
				if (progressView != null) {
					progressView.setVisibility(View.VISIBLE);
				}

				if (bufferingText != null) {
					bufferingText.setText(message);
				}
			} else {

				progressDialog = new ProgressDialog(activity);
				// Title choice: requestMode 0 or 3 gives the live TV title. Otherwise showFav true
				// gives the favorite text, and false gives the TV guide text.
				progressDialog.setTitle(
						(((connectionContext.requestMode == 0) ||
								(connectionContext.requestMode == 3))) ? appContext.getResources().getString(R.string.progress_live_tv) :
						(showFav == true ? appContext.getResources().getString(R.string.home_favorite_text_vulkano) : 
						appContext.getResources().getString(R.string.progress_tv_guide)));
				progressDialog.setMessage(message);
				// An activity that implements OnDismissListener is told when the dialog closes,
				// whatever the reason.
				if (activity instanceof DialogInterface.OnDismissListener) {
					progressDialog.setOnDismissListener((DialogInterface.OnDismissListener) activity);
				}
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final synchronized void onCancel(DialogInterface dialog) {
						// Marks the attempt cancelled first so that a later tick or stop does
						// nothing. It then tears the session down, finishing the Video screen, and
						// notifies a VideoActionListener parent.
						cancelled = true;
						setRecordingActive(true);
						if ((activity != null) && (activity instanceof VideoActionListener)) {
							((VideoActionListener) activity).onFinished();
						}
					}
				});
				progressDialog.show();
			}
		}
	}

	@Override
	public final void setRecordingActive(boolean tear) {
		if (connectionContext == null) {
			throw new RuntimeException("Stop error: Connection Context already destroyed or not created.");
		}

		Logger.info("Sending disconnect message to Server");
		videoState = STOPPING;
		connectionContext.disconnect();

		if (BrandConfig.debug) {
			if ((connectionContext.requestMode == 0) ||
					(connectionContext.requestMode == 3)) {
				onTrialFinished(0);
			}
		}

		dismissProgress(false);
		if (tear && (videoActivity != null)) {
			videoActivity.finish();
			videoActivity = null;
		}
		parentActivity = null;
		connectMode = 0;/*HAVA_VIDEO_SWITCH_MODE_TO_VIDEO*/
	}

	/**
	 * Reconnects to the device named by havaName with no channel to tune, queue size -1 and the
	 * saved live profile as volume. EPG is requested only if the entry is visible and the network
	 * is not mobile. It needs findEntryByName to find the name, because the result is
	 * dereferenced.
	 */
	final void reconnectToSameDevice() {
		HavaEntry selectedEntry = HavaManager.getInstance(appContext).findEntryByName(havaName);
		connect(selectedEntry, null, -1, selectedEntry.isVisible() && !isOnMobileNetwork(),
				AppPreferences.getLiveStreamingProfile(appContext), false);
	}

	final void markVideoStarting() {
		videoState = PLAYING;
	}

	@Override
	public final int getQuality() {
		return videoState;
	}

	public final boolean isIrLoaded() {
		return irLoaded;
	}

	public static boolean isReady() {
		return connectionContext.isEngineReady();
	}

	public final int getHeight() {
		return videoHeight;
	}

	public final int getWidth() {
		return videoWidth;
	}

	public final String[] getCommandStrings() {
		// Makes sure the label array for the current remote mode is loaded, then returns the mode
		// 1 array or the other one. The returned array is the cached one itself.
		loadCommandStrings();
		return (connectionContext.remoteState.mode == 1/*CHANNEL_CAPTURE_MODE_AXUM*/) ? axumStrings : gondarStrings;
	}

	public final String getCommandString(int keyIndex) {
		// Key codes are 1-based indexes into the label array. For example, code 3 returns element
		// 2. A code of 0 or below yields "" instead of a label.
		loadCommandStrings();
		int commandId = irCommandManager.getCode(keyIndex);
		String tipString = null;
		if (commandId > 0) {
			tipString = (connectionContext.remoteState.mode == 1/*CHANNEL_CAPTURE_MODE_AXUM*/) ? axumStrings[commandId - 1] : gondarStrings[commandId - 1];
		}
		return (tipString != null) ? tipString : "";
	}

	public static int sendIrCommand(int commandId) {
		// Sends the key only while PLAYING. In any other state it returns 0 without contacting the
		// device. A -1 result from the session is logged and returned.
		int result = 0;
		if (instance.videoState == PLAYING) {
			result = connectionContext.sendKey(commandId, true);
			if (result == -1) {
				Logger.error("Failed to send the IR command FIX MEEEEE");
			}
		}
		return result;
	}

	public static int getDeviceType() {
		return connectionContext.deviceType;
	}

	public static byte[] getServerInfoBytesI() {
		return connectionContext.versionInfo.deviceInfo.name;
	}

	public static byte[] getServerInfoBytesJ() {
		return connectionContext.versionInfo.deviceInfo.description;
	}

	/**
	 * Returns inputTypeCount, the same value as getActiveIndex.
	 */
	public static int getCurrentIndex() {
		return connectionContext.engine.inputTypeCount;
	}

	public static int[] getChannelList() {
		return connectionContext.engine.inputTypes;
	}

	public static int getServerStatus() {
		return connectionContext.tunerState.videoInput;
	}

	public static int getActiveIndex() {
		return connectionContext.engine.inputTypeCount;
	}

	/**
	 * Returns the engine's getBitrateKbps value.
	 */
	public static double getPlaybackPosition() {
		return connectionContext.engine.getBitrateKbps();
	}

	public static String getServerName() {
		return connectionContext.engine.getLabel();
	}

	/**
	 * Returns the device's firmware version string.
	 */
	public static String getServerAddress() {
		return connectionContext.versionInfo.firmwareVersion;
	}

	/**
	 * Returns the sessionId from the version info.
	 */
	public static int getServerFlags() {		
		return connectionContext.versionInfo.sessionId;		
	}

	public static EpgInfo getEpgConfig() {
		return connectionContext.findEpgChannel();		
	}

	public static void resetConnection() {
		connectionContext.requestEpgInfo(true);		
	}

	/**
	 * Chooses the IR label array resource from the session's device type. The axumMode flag
	 * selects the pl_ or pk_ family. An unknown device type falls back to the dss_sat arrays, and
	 * in pk_ mode so do types 3 and 8.
	 */
	private static int getIrStringsResource(boolean axumMode) { 
		int timxlResource		= (axumMode ? R.array.pl_ir_strings_dss_sat : R.array.pk_ir_strings_dss_sat);
		int resourceToSend	= (axumMode ? R.array.pl_ir_strings_dss_sat : R.array.pk_ir_strings_dss_sat);

		switch (connectionContext.deviceType) {
		case 0/*DEVICE_TYPE_TV_HDTV*/:
			resourceToSend = (axumMode ? R.array.pl_ir_strings_tv_hdtv : R.array.pk_ir_strings_tv);
			break;

		case 1/*DEVICE_TYPE_CABLE*/:
			resourceToSend = (axumMode ? R.array.pl_ir_strings_cable : R.array.pk_ir_strings_cable);
			break;

		case 2/*DEVICE_TYPE_VIDEO_ACCESSORY*/:
			resourceToSend = (axumMode ? R.array.pl_ir_strings_video_accessory : R.array.pk_ir_strings_video_accessory);
			break;

		case 3/*DEVICE_TYPE_DIGITAL_SATELLITE_SYSTEM*/:
			resourceToSend = (axumMode ? timxlResource : R.array.pk_ir_strings_dss_sat);
			break;

		case 4/*DEVICE_TYPE_VCR_PVR*/:
			resourceToSend = (axumMode ? R.array.pl_ir_strings_vcr_pvr : R.array.pk_ir_strings_vcr);
			break;

		case 5/*DEVICE_TYPE_LASER_DISC*/:
			resourceToSend = (axumMode ? R.array.pl_ir_strings_laser_disk : R.array.pk_ir_strings_laser);
			break;

		case 6/*DEVICE_TYPE_DVD*/:
			resourceToSend = (axumMode ? R.array.pl_ir_strings_dvd : R.array.pk_ir_strings_dvd);
			break;

		case 7/*DEVICE_TYPE_RECEIVER*/:
			resourceToSend = (axumMode ? R.array.pl_ir_strings_receiver : R.array.pk_ir_strings_receiver);
			break;

		case 8/*DEVICE_TYPE_AMP_MISC*/:
			resourceToSend = (axumMode ? R.array.pl_ir_strings_amplifier_misc : R.array.pk_ir_strings_dss_sat);
			break;

		case 9/*DEVICE_TYPE_CD_CDR*/:
			resourceToSend = (axumMode ? R.array.pl_ir_strings_cd_cdr : R.array.pk_ir_strings_cd_cdr);
			break;

		case 10/*DEVICE_TYPE_HOME_MEDIA*/:
			resourceToSend = (axumMode ? R.array.pl_ir_strings_home_media : R.array.pk_ir_strings_home);
			break;

		default:
			break;
		}

		return resourceToSend;
	}

	private void loadCommandStrings() {
		// Loads each mode's array only while its cache is null. It checks the expected size (80
		// for mode 1, 46 otherwise) through Logger.checkCondition. Learned key bindings then
		// overwrite default labels: mode 1 uses each entry's modifiers value and other modes its
		// keyCode, both as 1-based indexes. Values outside 1..length are skipped, so keyCode 5
		// replaces element 4 and keyCode 0 changes nothing.
		if (connectionContext.remoteState.mode == 1/*CHANNEL_CAPTURE_MODE_AXUM*/) {
			if (axumStrings == null) {
				axumStrings = (videoActivity != null ? videoActivity : parentActivity).getResources().getStringArray(getIrStringsResource(true));
				Logger.checkCondition((axumStrings.length != 80),
						"Axum strings array length does not matches total Axum command count");
				
				Vector commandBindings = irCommandManager.getBindings();
				
				for (int i = 0; (commandBindings != null) && (i < commandBindings.size()); i++) {
					if ((((KeyFileParser.KeyEntry) commandBindings.elementAt(i)).modifiers > 0) && (((KeyFileParser.KeyEntry) commandBindings.elementAt(i)).modifiers <= axumStrings.length)) {
						axumStrings[((KeyFileParser.KeyEntry) commandBindings.elementAt(i)).modifiers - 1] = ((KeyFileParser.KeyEntry) commandBindings.elementAt(i)).label;
					}
				}
			}
		} else {
			if (gondarStrings == null) {
				gondarStrings = (videoActivity != null ? videoActivity : parentActivity).getResources().getStringArray(getIrStringsResource(false));
				Logger.checkCondition((gondarStrings.length != 46),
						"Gondar strings array length does not matches total Gondar command count");
				
				Vector commandBindings = irCommandManager.getBindings();
				
				for (int i = 0; (commandBindings != null) && (i < commandBindings.size()); i++) {
					if ((((KeyFileParser.KeyEntry) commandBindings.elementAt(i)).keyCode > 0) && (((KeyFileParser.KeyEntry) commandBindings.elementAt(i)).keyCode <= gondarStrings.length)) {
						gondarStrings[((KeyFileParser.KeyEntry) commandBindings.elementAt(i)).keyCode - 1] = ((KeyFileParser.KeyEntry) commandBindings.elementAt(i)).label;
					}
				}
			}
		}
	}

	public static void setChannelNumber(int newChannelNumber) {
		// Stages the new video input on the engine and then sends it. The staged value does not
		// reach the device until sendPendingCommand runs.
		connectionContext.engine.setVideoInput(newChannelNumber);
		connectionContext.engine.sendPendingCommand();
	}

	public static KeyState getIrCommand(int keyIndex) {
		return irCommandManager.GetKey(keyIndex);
	}

	public static boolean hasIrCommand(int commandId) {
		return irCommandManager.IsUnmapped(commandId);
	}

	public static boolean isIrCommandEnabled(int keyIndex) {
		return irCommandManager.isFree(keyIndex);
	}

	public static int queryIrCommand(int commandId) {
		// Only while PLAYING is the key passed to the IR table for sending. Otherwise 0 is
		// returned.
		int result = 0;
		if (instance.videoState == PLAYING) {
			result = irCommandManager.SendKey(connectionContext, commandId);
		}
		return result;
	}

	public static void setIrCommand(int commandId, int keyIndex) {
		irCommandManager.AssignCode(commandId, keyIndex);
	}

	@Override
	public final void setMode(int mode) {
		Logger.info("UI Callback locatedHava invoked");
		String errorStr = "";

		if (mode == 6/*UT_DEV_CON_SERVER_FOUND*/) {
			String msg = null;

			if (BrandConfig.debug) {
				msg = appContext.getResources().getString(R.string.msg_only_connecting);
			} else {
				msg = appContext.getResources().getString(R.string.msg_connecting, TextTruncator.truncate(havaName));
			}

			// Text goes to the dialog when one exists, otherwise to the inline buffering text of
			// the Idle screen.
			if (progressDialog != null) {
				progressDialog.setMessage(msg);
			} else {
				if (bufferingText != null) {
					bufferingText.setText(msg);
				}
			}
		} else {
			if (connectionContext.requestMode == 1) {
				errorStr = appContext.getResources().getString(R.string.unable_to_get_epg_info) + " ";
			} else if (connectionContext.requestMode == 2) {
				errorStr = appContext.getResources().getString(R.string.unable_to_set_epg_info) + " ";
			}

			if (mode == 7/*UT_DEV_CON_SERVER_NOTFOUND*/) {
				errorStr += appContext.getResources().getString(R.string.msg_devicenotfound, BrandConfig.getProductName(appContext));
			} else if (mode == 8) {
				errorStr += appContext.getResources().getString(R.string.msg_centralserverunreachable);
			} else if (mode == 13) {/*UT_DEV_CON_SERVER_BUSY_ERR*/
				errorStr += appContext.getResources().getString(R.string.trial_hava_busy);				
			}

			showErrorDialog(errorStr);
			videoState = IDLE;
			connectMode = 0;/*HAVA_VIDEO_SWITCH_MODE_TO_VIDEO*/
		}
	}

	/**
	 * Restores the inline Idle UI before alerting. It shows nothing when neither activity is
	 * known. Both cancel and OK finish the Video screen and drop the parent link.
	 */
	private void showErrorDialog(String message) {
		dismissProgress(true);
		if ((videoActivity != null) || (parentActivity != null)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(videoActivity != null ? videoActivity : parentActivity);
			alert.setMessage(message);
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (videoActivity != null) {
						videoActivity.finish();
						videoActivity = null;
					}
					parentActivity = null;
				}
			});
			alert.setPositiveButton(appContext.getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					if (videoActivity != null) {
						videoActivity.finish();
						videoActivity = null;
					}
					parentActivity = null;
				}
			});

			alert.show();
		}
	}

	@Override
	public final void configure(boolean status, int errorId) {
		Logger.error("UI Callback setConnected invoked with " + status);
		String errorStr = "";
		boolean reconnectNeeded = false;

		if (status == true) {/*Connected*/
			if (connectionContext.requestMode == 0) {/*Mode streaming*/
				String msg =appContext.getResources().getString(R.string.msg_buffering, TextTruncator.truncate(havaName));
				if (progressDialog != null) {
					progressDialog.setMessage(msg);
				} else {
					if (bufferingText != null) {
						bufferingText.setText(msg);
					}
				}
			} else if (connectionContext.requestMode == 1) {/*GET EPG Config*/
				String msg = appContext.getResources().getString(R.string.progress_getting_epg_configuration, TextTruncator.truncate(havaName));
				if (progressDialog != null) {
					progressDialog.setMessage(msg);
				} else {
					if (bufferingText != null) {
						bufferingText.setText(msg);
					}
				}
			} else if (connectionContext.requestMode == 2) {/*SET EPG Config*/
				String msg = appContext.getResources().getString(R.string.progress_setting_epg_configuration, TextTruncator.truncate(havaName));
				if (progressDialog != null) {
					progressDialog.setMessage(msg);
				} else {
					if (bufferingText != null) {
						bufferingText.setText(msg);
					}
				}
			} else if (connectionContext.requestMode == 3) {/*Mode streaming*/
				String msg  = appContext.getResources().getString(R.string.msg_only_buffering);
				if (progressDialog != null) {
					progressDialog.setMessage(msg);
				} else {
					if (bufferingText != null) {
						bufferingText.setText(msg);
					}
				}

				// In a debug build the device name becomes the trial candidate's id. If the
				// selected entry has another name, entries are removed by index and the candidate
				// is added as a new entry, and the method returns. With no selected entry, the
				// candidate is simply added.
				if (BrandConfig.debug) {
					HavaSession.HavaCandidate trialHavaCandidate = connectionContext.getTrialHava();
					havaName = trialHavaCandidate.havaId;
					HavaEntry havaEntry = HavaManager.getInstance(appContext).getSelectedEntry();
					if ((havaEntry != null) && (!trialHavaCandidate.havaId.equals(havaEntry.getName()))) {
						List<HavaEntry> entries = HavaManager.getInstance(appContext).getEntries();
						for (int index = 0; index < entries.size(); index++) {
							HavaManager.getInstance(appContext).removeEntry(index);
						}
						HavaManager.getInstance(appContext).addEntry(trialHavaCandidate.havaId, trialHavaCandidate.havaKey);
						return;
					} else {
						if (havaEntry == null) {
							HavaManager.getInstance(appContext).addEntry(trialHavaCandidate.havaId, trialHavaCandidate.havaKey);
						}			
					}
				}
			}
		} else {
			/*Not Connected*/
			if (connectionContext.requestMode == 1) {/*GET Config*/
				errorStr = appContext.getResources().getString(R.string.unable_to_get_epg_info) + " ";
			} else if (connectionContext.requestMode == 2) {/*SET Config*/
				errorStr = appContext.getResources().getString(R.string.unable_to_set_epg_info) + " ";
			}

			// errorId 0 and 17 produce no message and set reconnectNeeded instead. Any id above 18
			// falls to the generic invalid stream text.
			switch (errorId) {
			case 0:
				Logger.error("FIXME: No error: not expected");
				reconnectNeeded = true;
				break;
			case 1/*ERR_NETWORK_DOWN*/ :
				errorStr += appContext.getResources().getString(R.string.msg_networkdown);
				break;
			case 2/*ERR_DEVICE_NOT_RESPONDING*/:
				errorStr += appContext.getResources().getString(R.string.msg_notresponding, TextTruncator.ellipsize(havaName), TextTruncator.ellipsize(havaName));
				break;
			case 3/*ERR_AUTHENTICATION_FAILED*/:
				errorStr += appContext.getResources().getString(R.string.msg_authfailed);
				break;
			case 4/*ERR_LOGIN_FAILED*/:
				errorStr += appContext.getResources().getString(R.string.msg_loginfailed);
				break;
			case 5/*ERR_P2P_SERVER_NOT_RESPONDING*/:
				errorStr += appContext.getResources().getString(R.string.msg_p2pnotresponding);
				break;
			case 6/*ERR_DEVICE_UNREACHABLE*/:
				errorStr += appContext.getResources().getString(R.string.msg_unreachable, TextTruncator.ellipsize(havaName), TextTruncator.ellipsize(havaName), BrandConfig.getProductName(appContext));
				break;
			case 7/*ERR_CONNECTION_LOST*/: 
				errorStr += appContext.getResources().getString(R.string.msg_connectionlost, TextTruncator.ellipsize(havaName));
				break;
			case 8/*ERR_CONNECTION_CLOSED_BY_PEER*/: 
				errorStr += appContext.getResources().getString(R.string.msg_closedbypeer);
				break;
			case 9/*ERR_ACCESS_DENIED_BY_PEER*/: 
				errorStr += appContext.getResources().getString(R.string.msg_accessdenied, TextTruncator.ellipsize(havaName));
				break;
			case 10/*ERR_PEER_UNKNOWN*/: 
				errorStr += appContext.getResources().getString(R.string.msg_peer_unknown,  BrandConfig.getProductName(appContext));
				break;
			case 11: 
				Logger.error("Server BUSY BUSY BUSY connectionContext.serverInfo.genInfo.sw_cap = " + connectionContext.versionInfo.generalInfo.permissions);

				// Bit 0x1 of the permission flags picks the busy-in-local-or-recording text.
				// Otherwise the engine's live state chooses between the local and remote busy
				// texts.
				errorStr += (connectionContext.versionInfo.generalInfo.permissions & 0x1) != 0
				? appContext.getResources().getString(R.string.msg_server_busy_in_local_or_recording)
				: (connectionContext.engine.isInLiveState())
				? appContext.getResources().getString(R.string.msg_server_busy_in_local)
				: appContext.getResources().getString(R.string.msg_server_busy_in_remote);
				break;
			case 12/*ERR_INAPPROPRIATE_STATE*/: 
				errorStr += appContext.getResources().getString(R.string.msg_erroneousstate, TextTruncator.ellipsize(havaName));
				break;
			case 13/*UT_DEV_CON_SERVER_BUSY_ERR*/:
				errorStr += appContext.getResources().getString(R.string.msg_server_busy_in_recording);
				break;

			case 14/*ERROR_CONNECTION_DENIED*/: 
				errorStr += appContext.getResources().getString(R.string.msg_connection_denied,  BrandConfig.getProductName(appContext));
				break;

			case 15:/*UT_DEV_CON_TRIAL_END_TIME*/
				errorStr += appContext.getResources().getString(R.string.trial_session_time_out);
				break;

			case 16:
				errorStr += appContext.getResources().getString(R.string.trial_hava_busy);
				break;

			case 17/*Nack Reset Hava*/:
				// Marks the named entry invisible and reselects it before reconnecting. The entry
				// must exist, because it is dereferenced.
				HavaEntry entry = HavaManager.getInstance(appContext).findEntryByName(havaName);
				entry.setVisible(false);
				HavaManager.getInstance(appContext).selectEntry(entry);
				reconnectNeeded = true;
				break;

			case 18/*OEM Id Mismatch*/:
				errorStr += appContext.getResources().getString(R.string.incompatible_oem_unsupported, TextTruncator.ellipsize(havaName));
				break;

			default:
				errorStr += appContext.getResources().getString(R.string.msg_invalid_stream);
				break;
			}

			// When reconnecting, the logged message is null because no error text was built.
			Logger.info("Got error in setConnected when connecting to : " + havaName + ", Error (" + errorId + " ): " + (reconnectNeeded ? null : errorStr));
			if (BrandConfig.debug) {
				if ((connectionContext.requestMode == 0) ||
						(connectionContext.requestMode == 3)) {
					onTrialFinished(errorId);
				}
			}

			connectionContext.disconnect();
			videoState = IDLE;

			if (inputDialog != null) {
				inputDialog.dismiss();
				inputDialog = null;
			}

			if (reconnectNeeded == false) {
				connectMode = 0;/*HAVA_VIDEO_SWITCH_MODE_TO_VIDEO*/
				showErrorDialog(errorStr);
				Activity tActivity = videoActivity != null ? videoActivity : parentActivity;
				if ((tActivity != null) && (tActivity instanceof VideoActionListener)) {
					((VideoActionListener) tActivity).onFinished();
				}
			} else {
				HavaEntry selectedEntry = HavaManager.getInstance(appContext).findEntryByName(havaName);
				int profile = AppPreferences.getLiveStreamingProfile(appContext);
				// The reconnect volume is the live profile capped at 3. For example, a saved
				// profile of 5 reconnects with 3. EPG support is always off on this path.
				if (profile > 3) {
					profile = 3;
				}
				connect(selectedEntry, null, -1, false, profile, false);
			}
		}
	}

	@Override
	public final void setRange(int width, int height, boolean status) {
		videoWidth = width;
		this.videoHeight = height;

		Logger.info("New Width = " + width + ", New Height = " + height + " videoConnected = " + status);
		if (videoActivity != null) {
			videoActivity.resetStatus(status);
		}
	}

	@Override
	public final void disconnect() {
		Logger.info("UI Callback inputChanged invoked");
		if (videoActivity != null) {
			videoActivity.closeControls();
		}
	}

	@Override
	public final void setListener(StreamSession streamContext) {
		Vector parsedKeys = null;

		gondarStrings = null;
		axumStrings = null;

		KeyState[] result = irCommandManager.resetLearnedKeys();

		String uniqueName = havaName + "-" + streamContext.tunerState.videoInput + ".xml";

		FavoritesStore xmlParser = new FavoritesStore(uniqueName);
		xmlParser.loadChannelMap(appContext, result);

		Logger.info("UI Callback setIRCommandCodes (from file '" + uniqueName + "')");

		if (streamContext.remoteState.mode != 1/*CHANNEL_CAPTURE_MODE_AXUM*/) {
			try {
				// Needs one of the two activities. With both null, the NullPointerException is
				// caught by the handler below and only logged.
				Context context = (videoActivity != null) 
				? videoActivity.getApplicationContext() : parentActivity.getApplicationContext();
				File baseDirectory = context.getDir("irxmls_" + AppPreferences.getIrXmlVersion(context), 0);
				File irMapFile = new File(baseDirectory, "IRxml/" + streamContext.buildDeviceId() + ".xml");

				Logger.error("BIN CODE = " +  streamContext.buildDeviceId());

				KeyFileParser IRParser = new KeyFileParser(new FileInputStream(irMapFile));
				parsedKeys = IRParser.getEntries();

			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		irCommandManager.applyMapping(streamContext, parsedKeys);
		irLoaded = true;
		if (videoActivity != null) {
			videoActivity.refreshFavoriteButtons(); 
		}
	}

	@Override
	public final void open() {
		Logger.info("UI Callback streamingStarted invoked");
		if (irLoaded && (pendingChannel != null) && (pendingChannel.length() > 0)) {

			Logger.info("Channel number to set is " + pendingChannel);
			int channelNumber = Integer.parseInt(pendingChannel);

			StreamSession streamContext = connectionContext;
			// With the tuner active the mode argument is 0. Otherwise the device's deviceId is
			// passed.
			int mode = streamContext.tunerState.isActive() ? 0 : streamContext.versionInfo.deviceInfo.deviceId;
			streamContext.remoteState.tune(channelNumber, streamContext.tunerState.isActive(), 
					true, streamContext.streamReady, mode, streamContext.tunerState.videoInput, streamContext.engine);
			streamContext.engine.sendPendingCommand();

			pendingChannel = null;
		}

		if (inputDialog != null) {
			Logger.info("Input changed successfully. Canceling dialog ... ");
			inputDialog.cancel();
			inputDialog = null;
		}
	}

	/**
	 * Closes the progress dialog if one is open. restoreUI re-enables the Idle buttons (only when
	 * its panel view was found), shows the text area and hides the inline progress. The cached
	 * view references are always cleared, so the next showProgress looks them up again.
	 */
	public final void dismissProgress(boolean restoreUI) {
		if (progressDialog != null) {
			synchronized(progressDialog) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}

		if (restoreUI == true) {
			if (bufferingText != null) {
				bufferingText.setText("");
			}
			if ((panelView != null) && (parentActivity != null) && (parentActivity instanceof Idle)) {
				((Idle) parentActivity).setButtonsEnabled(true);
			}
			if (textLayout != null) {
				textLayout.setVisibility(View.VISIBLE);
			}
			if (progressView != null) {
				progressView.setVisibility(View.INVISIBLE);
			}
		}

		bufferingText = null;
		panelView = null;
		textLayout = null;
		progressView = null;
	}

	@Override
	public final void tick() {
		if ((cancelled == false) && (inputDialog == null)) {
			videoState = CONNECTED;

			if (parentActivity != null) {
				Intent intent = new Intent(parentActivity, Video.class);
				intent.putExtra("hava_name", havaName);
				parentActivity.startActivity(intent);
				dismissProgress(false);
			}
		}
	}

	@Override
	public final void pause() {
		connectionContext.setPaused(true);
	}

	@Override
	public final void stop() {
		Logger.info("UI Callback startPlayback invoked videoState = " + videoState
				+ " cancelled = " + cancelled + " videoActivity = " + videoActivity);
		Logger.checkCondition(videoState != PLAYING, "Invalid Video state");
		if ((cancelled == false) && (videoActivity != null) && (videoState != PLAYING)) {
			videoActivity.startPlayback();
			videoState = PLAYING;
		} 
	}

	@Override
	public final void resume() {
		Logger.info("UI Callback stopPlayback invoked videoState = " + videoState
				+ " cancelled = " + cancelled + " videoActivity = " + videoActivity);
		Logger.checkCondition(videoState == PLAYING, "Invalid Video state");
		if (videoActivity != null) {
			videoState = STOPPING;
			videoActivity.releasePlayer();
		}
	}

	@Override
	public final void reconnect() {
		Logger.info("UI Callback streamingStopped invoked");
		if (irLoaded) {
			KeyState[] keys = irCommandManager.resetLearnedKeys();

			String uniqueName = havaName + "-" + connectionContext.tunerState.videoInput + ".xml";

			FavoritesStore xmlParser = new FavoritesStore(uniqueName);
			Logger.info("UI Callback streamingStopped: Going to save custom IR map to file " + uniqueName);
			xmlParser.saveChannelMap(appContext, keys);		
		}

		commandMap = null;
		irCommandManager.reset();
		irLoaded = false;

		if (videoState == STOPPING) {
			videoState = IDLE;
		}
	}

	/**
	 * While a dialog is set, tick will not launch the Video screen. open, release and configure's
	 * error path close it and clear it.
	 */
	public final void setInputDialog(ProgressDialog dialog) {
		inputDialog = dialog;
	}

	public static void disconnectAll(boolean forceRefresh) {
		connectionContext.setPaused(forceRefresh);
	}

	@Override
	public final void sendList(boolean is_avail, Vector epgList) {
		EpgInfo primaryEvent = connectionContext.findEpgChannel();
		if ((is_avail) == true) {
			if ((connectionContext.requestMode == 1) || (connectionContext.requestMode == 2)) {
				if (parentActivity != null) {
					if (parentActivity instanceof Idle) {
						((Idle)parentActivity).startEpgPlayback(epgList, primaryEvent);					
					} else if (parentActivity instanceof MyRecordingsActivity) {
						((MyRecordingsActivity)parentActivity).updateTopPanel(epgList, primaryEvent);
					}

				}
				parentActivity = null;
			} else {
				if (videoActivity != null) {
					videoActivity.handleEpgResponse(epgList, primaryEvent);
				}
			}
		} else {
			if ((connectionContext.requestMode == 1) || (connectionContext.requestMode == 2)) {
				if (parentActivity != null) {
					if (parentActivity instanceof Idle) {
						((Idle)parentActivity).startEpgPlayback(null, null);
					} else if (parentActivity instanceof MyRecordingsActivity) {
						((MyRecordingsActivity)parentActivity).updateTopPanel((Vector)null,
								(EpgInfo)null);
					}
				}
				parentActivity = null;
			} else {
				if (videoActivity != null) {
					videoActivity.handleEpgResponse(null, null);
				}
			}
		}

		if (connectionContext.requestMode == 1) {
			setRecordingActive(false);
		}
	}

	@Override
	public  final void setEnabled(boolean is_error) {
		Logger.error("success = " + is_error);
		if (connectionContext.requestMode == 2) { 
			if (is_error == true) {
				EpgClient epgClient = EpgManager.getInstance().getSettings();
				epgClient.initialize(pendingEpgConfig.headEndId, pendingEpgConfig.description, (int)pendingEpgConfig.tiers, (int)pendingEpgConfig.devType, (int)pendingEpgConfig.provider,
						pendingEpgConfig.zipCode, (int)pendingEpgConfig.inputId, pendingEpgConfig.countryCode, epgClient.inputIds, epgClient.inputCount);

				EpgManager.getInstance().setSettings(epgClient);
				Vector chList = epgClient.getChannelList();
				// Replaces only the first channel whose inputId matches, keeping its position in
				// the list.
				for (int j = 0; j < chList.size(); j++) {
					if (((EpgInfo)chList.elementAt(j)).inputId == pendingEpgConfig.inputId) {
						chList.removeElementAt(j);						
						chList.add(j, pendingEpgConfig);
						break;
					}
				}

				// Lets a Configuration screen close itself, then clears the pending settings and
				// the parent link.
				if (parentActivity != null) {
					if (parentActivity instanceof Configuration) {
						((Configuration)parentActivity).finishConfiguration();
					}
				}

				pendingEpgConfig = null;
				parentActivity = null;
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(videoActivity != null ? videoActivity : parentActivity);
				alert.setMessage((videoActivity != null ? videoActivity : parentActivity).getString(R.string.msg_error_set_epg_config, BrandConfig.getProductName(appContext)));
				alert.setPositiveButton(appContext.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				alert.show();
			}
		}
		setRecordingActive(false);
	}

	/**
	 * Connects in guide mode with no EPG settings. The "" channel means open() will not tune. The
	 * value 3 is passed as volume, and showFav chooses the progress title.
	 */
	public final void switchInput(HavaEntry selectedEntry, boolean showFav) {
		connectMode = 1;/*HAVA_VIDEO_SWITCH_MODE_TOGUIDE*/
		pendingEpgConfig = null;
		connect(selectedEntry, "", -1, selectedEntry.isVisible() && !isOnMobileNetwork(), 3, showFav);
	}

	public final void switchInputWithEpg(HavaEntry selectedEntry,  EpgInfo epgConfig) {
		// Like switchInput, but in mode 2 and carrying the settings that setEnabled later commits.
		connectMode = 2;/*HAVA_VIDEO_SWITCH_MODE_TOGUIDEWITHCONFIG*/
		pendingEpgConfig = epgConfig;
		connect(selectedEntry, "", -1, selectedEntry.isVisible() && !isOnMobileNetwork(), 3, false);		
	}

	@Override
	public final void release() {
		Logger.error("IR SENDING or VIDEO input change FAILED CALLBACK INVOKED");
		Activity activity = videoActivity != null ? videoActivity : parentActivity;
		Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.ir_change_failed), Toast.LENGTH_LONG).show();

		if (inputDialog != null) {
			Logger.info("Input changed successfully. Canceling dialog ... ");
			inputDialog.cancel();
			inputDialog = null;
		}
	}

	@Override
	public final void sendFrame(boolean autoSideload, boolean aslLocal, boolean remote, byte[] oemID, boolean encrypted, boolean hidden) {
		int li = 0;
		while ((li < oemID.length) && (oemID[li] != 0)) {
			li++;
		}

		String str = new String(oemID, 0, li);
		Logger.error("oemIDStr = oemIDStr = oemIDStr = " + str);
		if (BrandConfig.oemBrand && !"BELKIN".equals(str)) {
			configure(false, 18);
		} else {
			HavaEntry havaEntry = HavaManager.getInstance(appContext).getSelectedEntry();
			// Any flag or description change (the description compared ignoring case) rewrites
			// every property, reselects the entry and refreshes the Idle background and Video
			// overlay. The background flag is false for EPG modes 1 and 2. When only the encrypted
			// flag differs, just that flag is stored.
			if (!((havaEntry.isAutoSideload() == autoSideload) && (havaEntry.isAslLocal() == aslLocal)
					&& (havaEntry.isRemote() == remote) && (hidden == havaEntry.isHidden()) 
					&& str.equalsIgnoreCase(havaEntry.getDescription()))) {
				havaEntry.setAutoSideload(autoSideload);
				havaEntry.setHidden(hidden);
				havaEntry.setAslLocal(aslLocal);
				havaEntry.setRemote(remote);
				havaEntry.setDescription(str);
				havaEntry.setEnabled(encrypted);
				HavaManager.getInstance(appContext).selectEntry(havaEntry);
				if ((parentActivity != null) && (parentActivity instanceof Idle)) {
					((Idle) parentActivity).applyWindowBackground(
							(connectionContext.requestMode == 1) || 
							(connectionContext.requestMode == 2) ? false : true);
				}

				if (videoActivity != null) {
					videoActivity.refreshOverlay();
				}
			} else if (havaEntry.isEnabled() != encrypted) {
				havaEntry.setEnabled(encrypted);
				HavaManager.getInstance(appContext).selectEntry(havaEntry);
			}
		}
	}

	/**
	 * On Honeycomb MR1 or later the muxer request is stored and profile switching is enabled on
	 * the device, and setLevel creates the muxer when the answer comes. Earlier versions create it
	 * at once. fileName is kept only as profileExtra.
	 */
	public final void requestProfileSwitch(RecordingStateListener profile, String tUri, String fileName) {
		if (SdkVersions.isHoneycombMr1OrLater()) {
			pendingProfileSwitch = new PendingProfileSwitch(profile, tUri, fileName);
			setProfileSwitch(true);
		} else {
			connectionContext.createMuxer(profile, tUri);	
		}
	}

	public static void setStreamMode(int streamMode) {
		connectionContext.setMuxerState(streamMode);
	}

	public static void setSchedule(DownloadListManager.DownloadItem info) {
		connectionContext.stampPacket(info);
	}

	public static long getBufferedBytes() {
		return connectionContext.getRecordedDuration();
	}

	public static void clearBuffers() {
		connectionContext.configureStream();
	}

	public static boolean isBufferIdle() {
		return !connectionContext.isEngineReady();
	}

	@Override
	public final long getTimestamp() {
		return ((videoActivity != null) ? videoActivity.getPlaybackPosition() : 0);
	}

	public static long getSegmentDuration(boolean video) {
		return connectionContext.getBufferLevel(video);
	}

	/**
	 * Marks a switch as outstanding before sending, so setLevel knows the answer belongs to this
	 * request.
	 */
	public final void setProfileSwitch(boolean autoProfile) {
		Logger.info("SPW:: Setting profile switch functionality " + autoProfile);

		profileSwitchRequested = true;
		connectionContext.engine.setProfileSwitching(autoProfile);
		connectionContext.engine.sendPendingCommand();
	}

	@Override
	public final void setLevel(int userData) {
		Logger.note("SPW:: Profile Switch Functionality Response " + userData);

		if (profileSwitchRequested == true) {
			if ((pendingProfileSwitch != null)) {
				connectionContext.createMuxer(pendingProfileSwitch.profile,
						pendingProfileSwitch.profileName);
			}
		}

		profileSwitchRequested = false;
		pendingProfileSwitch = null;
	}

	public static void setSegmentIndex(long segmentIndex) {
		connectionContext.seekTo(segmentIndex);
	}

	public static boolean isSwitchingProfile() {
		// True from setProfileSwitch until setLevel runs.
		return instance.profileSwitchRequested;
	}

	/**
	 * Holds a deferred muxer request: the listener, the URI passed to createMuxer and an extra
	 * file name.
	 */
	private final class PendingProfileSwitch {
		public RecordingStateListener profile;
		public String profileName;
		public String profileExtra;

		public PendingProfileSwitch(RecordingStateListener profile, String name, String extra) {
			this.profile = profile;
			this.profileName = name;
			this.profileExtra = extra;
		}
	}

	/**
	 * Only errorId 0 (normal teardown passes 0) and 15 use up a trial. For example, a count of 4
	 * becomes 5, and connect then refuses further trials.
	 */
	private void onTrialFinished(int errorId) {
		Logger.note("Trial Session Finished....");

		if ((errorId == 0 ) || (errorId == 15)) {
			int attemptsCount = AppPreferences.getTrialSessionCount(appContext);
			++attemptsCount;
			AppPreferences.saveTrialSessionCount(appContext, attemptsCount);
		}
	}

	public final IrCommandMap getCommandMap(String[] commandTips) {
		// The first call's tips and the current channel map are fixed until reconnect clears the
		// cache. Later calls ignore their commandTips argument.
		IrCommandMap tCommandMap = commandMap != null ? commandMap :
			new IrCommandMap(commandTips, connectionContext.remoteState.channelMap);
		commandMap = tCommandMap;
		return tCommandMap;
	}

	/**
	 * Parallel arrays of valid key codes and their labels, in keyMap order.
	 */
	public final class IrCommandMap {
		public String[] names = null;
		public int[]  codes = null;

		public IrCommandMap(String[] tips, KeyMap keyMap) {
			// Two passes: the first counts codes in 1..tips.length to size the arrays, and the
			// second fills them. For example, table {0,3,99,1} with 46 tips gives codes {3,1} and
			// names {tips[2], tips[0]}.
			int count = 0;
			for (int i = 0; i < keyMap.length; i++) {
				if ((keyMap.table[i] > 0) && (keyMap.table[i] <= tips.length)) {
					count++;
				}
			}

			names = new String[count];
			codes = new int[count];

			count = 0;
			for (int i = 0; i < keyMap.length; i++) {
				if ((keyMap.table[i] > 0) && (keyMap.table[i] <= tips.length)) {
					count++;
					codes[count - 1] = keyMap.table[i];
					names[count - 1] = tips[keyMap.table[i] - 1];
				}
			}
		}
	}

	public static boolean canRecordTrial() {
		// Returns true when the engine is not live or permission bit 0x10 is set. Otherwise it
		// returns true only if the engine is not connected.
		StreamSession streamContext = connectionContext;
		boolean busy = !streamContext.engine.isInLiveState()
				|| ((streamContext.versionInfo.generalInfo.permissions & 0x10) != 0);
		return (busy) ? true : !streamContext.engine.connected;
	}

	@Override
	public final boolean canRecord(HavaEntry havaEntry) {
		StreamSession streamContext = connectionContext;
		String name = havaEntry.getName();
		return streamContext.engine.session.handler.matchesServer(name);
	}

	public static boolean isCapturing() {
		return connectionContext.isM2tsRequested();
	}

	@Override
	public final void writeRecord(long segmentIndex, String segmentUri) throws IOException {
		Logger.checkCondition((outputFile == null), "We must not have open handle here segmentIndex = " + segmentIndex + " URI = " + segmentUri);

		this.segmentUri = segmentUri;
		this.segmentIndex = segmentIndex;

		if (useExternalStorage) {
			outputFile = new BufferedRandomAccessFile(Environment.getExternalStorageDirectory().getPath() +
                                          File.separator + segmentUri, "rw");
		} else {
			Context context = (videoActivity != null ? (Context) videoActivity : (Context) parentActivity).getApplicationContext();
			File segmentDirectory = context.getFilesDir();
			segmentDirectory.mkdirs();
			outputFile = new BufferedRandomAccessFile(segmentDirectory.getPath() + File.separator + segmentUri, "rw");
		}
	}

	@Override
	public final void send(long segmentIndex, String segmentUri) throws IOException {
		if ((this.segmentIndex == -1) || (this.segmentUri == null) 
				|| (!this.segmentUri.equals(segmentUri)) || (segmentIndex != this.segmentIndex)) {
			Logger.error("Segment started with URI = " + this.segmentUri + " End caled with URI = " + segmentUri + "... FIXMEEEE");
			Logger.error("Segment started with index = " + this.segmentIndex + " End called with index = " + segmentIndex);
		}

		if (outputFile != null) {
			outputFile.addPending(true, 0);
			outputFile.close();
		} else {
			Logger.error("End segment called without starting new segment. FIXME??????");
		}
		// Always cleared, so the next writeRecord starts with no open handle even if none was open
		// here.
		outputFile = null;
		// The first closed segment starts HLS playback, as the live buffer's result does for RTSP.
		if (isCapturing() && videoState != PLAYING) {
			connectionContext.sendStop();
		}
	}

	@Override
	public final int readBytes(byte[] bytes, int count) throws IOException {
		if (outputFile != null) {
			outputFile.write(bytes, 0, count);
		}
		return count;
	}

	@Override
	public final boolean sendRecord(long segmentIndex, String segmentUri, boolean endSegment) throws IOException {
		if (endSegment) {
			send(segmentIndex, segmentUri);
		}

		if (useExternalStorage) {
			File segmentFile = new File(Environment.getExternalStorageDirectory().getPath() +
                                          File.separator + segmentUri);
			return segmentFile.delete();
		}
		Context context = (videoActivity != null ? (Context) videoActivity : (Context) parentActivity).getApplicationContext();
		return context.deleteFile(segmentUri);
	}

	@Override
	public final boolean download(OutputStream outputStream,
			String fileName, long startPosition, long endPosition) throws IOException {
		int bytesToWrite = 0;
		FileInputStream fileStream = null;
		try {
			if (copyBuffer == null) {
				copyBuffer = new byte[524288];
			}

			if (fileName.contains("/")) {
				fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length()); 
			}

			if (useExternalStorage) {
				fileStream = new FileInputStream(Environment.getExternalStorageDirectory().getPath() +
		                                  File.separator + fileName );
			} else {
				Context context = (videoActivity != null ? (Context) videoActivity : (Context) parentActivity).getApplicationContext();
				fileStream = context.openFileInput(fileName);
			}
			
			long skipped = 0;
			// skip may move less than asked, so it is retried until the start is reached. A result
			// of 0 or less is treated as failure.
			while (skipped < startPosition) {
				long n = fileStream.skip(startPosition - skipped);
				if (n <= 0) {
					return false;
				}
				skipped += n;
			}

			// Reads in chunks of at most the buffer size. For example, 600000 bytes go as 524288
			// and then 75712. Short reads just advance startPosition by what was read.
			while (startPosition < endPosition) {
				bytesToWrite = (int) (endPosition - startPosition);
				if (bytesToWrite >= copyBuffer.length) {
					bytesToWrite = copyBuffer.length;
				}
				int bytesRead = fileStream.read(copyBuffer, 0, bytesToWrite);
				if (bytesRead < 0) {
					return false;
				}
				outputStream.write(copyBuffer, 0, bytesRead);					
				startPosition += bytesRead;
			}
		} catch (Exception e) {
			Logger.logException(e);
			Logger.error("Failed to open file or write to output stream. Critical...");
			return false;
		} finally {
			if (fileStream != null) {
				fileStream.close();
			}
			outputStream.flush();
		}
		return true;
	}

	@Override
	public final long parseId(String hlsUri) {
		if (hlsUri.contains("/")) {
			hlsUri = hlsUri.substring(hlsUri.lastIndexOf("/") + 1, hlsUri.length()); 
		}

		File file = null;
		if (useExternalStorage) {
			file = new File(Environment.getExternalStorageDirectory().getPath() +
	                          File.separator + hlsUri);	
		} else {
			Context context = (videoActivity != null ? (Context) videoActivity : (Context) parentActivity).getApplicationContext();
			file = new File(context.getFilesDir(), hlsUri);
		}
		return file.length();
	}

	@Override
	public final void clear() {
		File recordingDirectory = null;

		if (useExternalStorage) {
			recordingDirectory = Environment.getExternalStorageDirectory();
		} else {
			Context context = (videoActivity != null ? (Context) videoActivity : (Context) parentActivity).getApplicationContext();
			recordingDirectory = context.getFilesDir();
		}

		File[] files = recordingDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().endsWith(".ts");
			}
		});

		for (int cur = 0; (files != null) && (cur < files.length); cur++) {
			if(files[cur].delete() != true) {
				Logger.error("Failed::: Deleting file with name " + files[cur].getName());
			}
		}
	}

	public static void clearStream() {
		connectionContext.engine.clearNetwork();
	}

	public static boolean isStreamReady() {
		return connectionContext.streamReady;
	}
}
