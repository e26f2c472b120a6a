/*
 * Plays the local video stream in a full-screen view and layers a remote-control overlay over it.
 * Touches, gestures and keys drive that overlay, which sends infrared button codes through the
 * VideoConnectionController singleton and hides itself after a delay. The activity also handles
 * volume and mute (saved in preferences), client-side recording, and opening the guide, favorites
 * and recordings screens. The controller is handed this activity in onCreate; it is expected to
 * call startPlayback, after which the player's callbacks (onPrepared, onInfo, onBufferingUpdate,
 * onError) update the buffering status. Shared state lives in a few fields: remoteMode, the
 * controlsFlags bits, pendingEpgAction, and the tags on the two recording buttons. Runnables
 * posted on uiHandler refresh the status line, hide the controls and poll buffering.
 */
package com.evnetia.android.havaplayer.video;

import app.hava.KeyState;
import app.hava.ScaledRect;
import app.remote.protocol.EpgInfo;
import app.log.Logger;
import app.upload.AudioEngine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.calvabex.api.ConfigResponse;
import com.calvabex.api.HavaLookupResponse;
import com.calvabex.api.HttpUtils;
import com.calvabex.api.RangeHolder;
import com.calvabex.common.FinishListener;
import com.calvabex.common.HBaseHttpActivity;
import com.calvabex.scheduler.DownloadListManager;
import com.calvabex.scheduler.MyRecordingsActivity;
import com.calvabex.scheduler.StoragePaths;
import com.calvabex.upnpserver.ServerConnector;
import com.evnetia.android.havaplayer.Idle;
import com.evnetia.android.havaplayer.Prefs;
import com.evnetia.android.havaplayer.SdkVersions;
import com.evnetia.android.havaplayer.boxes.RecordingStateListener;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.guide.GuideLauncher;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.havaplayer.storage.ChannelFavourites;
import com.evnetia.android.receiver.MediaBroadcastReceiver;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.android.view.ChannelButtonController;
import com.evnetia.epg.query.EpgClient;

import java.util.Vector;

/**
 * Activity that receives media-player callbacks, seek-bar changes, touches and long clicks on its
 * own controls, and recording-stop notifications. All of these run as methods on this one object,
 * so they share its fields without any locking except controlsLock.
 */
public class Video extends HBaseHttpActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, View.OnLongClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, RecordingStateListener
{
   /**
    * Port number placed into the RTSP URL that startPlayback builds when the controller is not
    * capturing. It is static and public, so a new value only takes effect at the next
    * startPlayback call.
    */
   public static int rtspPort = 4000;
   private RelativeLayout videoViewRoot;
   private RelativeLayout videoFrameLayout;
   private GestureDetector gestureDetector;
   private Handler uiHandler;
   /**
    * The sixteen custom remote buttons. keyCodeToIrButton maps them to codes 100 to 115, and
    * refreshFavoriteButtons labels them with the command string assigned to each. They accept long
    * clicks, so a long press followed by release opens the mapping picker in onTouch.
    */
   private Button[] customButtons;
   /**
    * Values of remoteMode, which decides which single remote panel setRemoteVisibility shows.
    * FAVORITES is handled specially: the tab strip is hidden, the mode it replaced is kept in the
    * favorite_button tag, and ControlsHider does not auto-hide while it is active.
    */
   private static final int REMOTE_MODE_CHANNEL     = 1;
   private static final int REMOTE_MODE_MENU        = 2;
   private static final int REMOTE_MODE_DVR         = 3;
   private static final int REMOTE_MODE_FAVORITES   = 4;
   private static final int REMOTE_MODE_CUSTOM      = 5;

   /**
    * Request code passed to startActivityForResult when the recording request screen opens.
    * onActivityResult matches on it, and onRecordingStopped passes it to finishActivity to close
    * that screen.
    */
   private static final int REQUEST_START_RECORDING_RESULT = 10010;

   /**
    * Dialog id passed to showDialog from onError. onCreateDialog builds a ProgressDialog for any
    * id, but onPrepareDialog only sets a title and message for this one.
    */
   private static final int DIALOG_OPTIMIZING = 12;

   /**
    * Stored in the client_recording_cancel tag when no follow-up action is pending.
    * onRecordingStopped writes it back after reading the tag, so a follow-up action runs at most
    * once per stop.
    */
   private static final int FAVORITES_SAVENOTSET     = 0;

   /**
    * Follow-up actions that showConfirmDialog stores in the client_recording_cancel tag.
    * onRecordingStopped runs the stored action once the recording has stopped.
    * STOP_RECORDINNG_AUTO has no case in that switch, so a plain stop request leads to nothing
    * further.
    */
   private static final int STOP_RECORDINNG_EXIT     = 1;
   private static final int STOP_RECORDINNG_IDLE     = 2;
   private static final int STOP_RECORDINNG_TVGUIDE  = 3;
   private static final int STOP_RECORDINNG_RECORDED = 4;
   private static final int STOP_RECORDINNG_AUTO     = 5;
   private static final int STOP_RECORDINNG_FAVORITE = 6;

   /** actions waiting for the EPG configuration response */
   private static final int EPG_ACTION_NONE      = 0;
   /**
    * Values of pendingEpgAction. A touch sets the value just before resetConnection, and
    * handleEpgResponse chooses its branch by it and then resets it to EPG_ACTION_NONE.
    */
   private static final int EPG_ACTION_FAVORITES = 1;
   private static final int EPG_ACTION_TV_GUIDE  = 2;

   /** flags of the controls state */
   private static final int CONTROLS_DISPLAY = 1;
   /**
    * Bits kept in controlsFlags. CONTROLS_DISPLAY follows the top and bottom panels and
    * CONTROLS_REMOTE follows the remote panel. For example, with both shown the value is 3, and
    * hiding the panels leaves 2. Any nonzero value counts as "controls shown" for the tap toggle
    * and the status line.
    */
   private static final int CONTROLS_REMOTE  = 2;

   /** aspect ratio modes cycled by the resize button */
   private static final int ASPECT_ORIGINAL   = 0;
   /**
    * The resize handler steps through these in order, wrapping from FULLSCREEN back to ORIGINAL.
    * applyAspectRatio maps each one to a scale mode for ScaledRect.fit.
    */
   private static final int ASPECT_SD         = 1;
   private static final int ASPECT_HD         = 2;
   private static final int ASPECT_ZOOM       = 3;
   private static final int ASPECT_FULLSCREEN = 4;

   /** reference to the top status text view */
   private TextView topStatus;

   /** media player being used to buffer the video for rendering */
   private MediaPlayer mediaPlayer;

   /** reference to the video view */
   private VideoView videoView;
   /** the last buffering value we saw */
   private int lastBufferingPosition = 0;

   /** the audio manager for changing volume etc. */
   private AudioManager audioManager;

   /** reference to the volume seek bar */
   private SeekBar volumeSeekBar;

   /** swap volume and mute buttons */
   private ImageButton volumeButton;
   /**
    * Either button may be absent from the inflated layout, so every use is null-checked. When both
    * exist, only one is visible at a time: muteButton while muted, volumeButton otherwise.
    */
   private ImageButton muteButton;

   /** the reference to the top panel linear layout */
   private LinearLayout controlsLayout;

   /** the bottom icon layout */
   private LinearLayout bottomIcons;

   /** channel number buttons */
   private Button [] keypadButtons;
   /**
    * Digit entry for the channel keypad. appendDigit grows channelText to at most four characters,
    * the delete key removes the last one, and the enter key parses the text and sends it as a
    * channel number.
    */
   private Button deleteButton;
   private EditText channelText;
   private Button enterButton;

   /** favorites button */
   private Button favEditButton;

   /** the last playback bitrate for viewing when buffering */
   private double lastBitrate;

   /** the hava controls layout */
   private LinearLayout remoteTabs;
   /**
    * Tab buttons for the remote panels. Touching one sets remoteMode, and setRemoteVisibility then
    * sets each tab's pressed state to match the mode.
    */
   private Button channelTab;
   private Button menuTab;
   private Button dvrTab;
   private Button customRemoteTab;

   /** the remote mode (channel, menu, DVR) */
   private int remoteMode;

   /** true if currently buffering and false otherwise */
   private boolean buffering = false;

   /** time delays for controls */
   private final int controlsHideDelay = 10000;
   /**
    * statusDelay is the period of the repeating StatusUpdater refresh. commandDelay is how long a
    * command or resize message stays on the status line before the next refresh overwrites it.
    */
   private final int statusDelay = 5000;
   private final int commandDelay = 2000;

   /** minimum delay between commands sent to the hava (in ms) */
   private final long minCommandInterval = 0L;
   /**
    * Set on every command attempt, whether or not the status line changed. Because
    * minCommandInterval is 0, the status text is updated whenever the clock has moved past the
    * previous command's time. Two commands within the same millisecond therefore show only the
    * first.
    */
   private long lastCommandTime;

   /** the current command mode state */
   private int controlsFlags = 0;

   /** used to lock the controlsHider */
   private Object controlsLock = new Object();

   /** the current aspect ratio mode */
   private int aspectMode;

   /** the scaled frame the video is fitted into */
   private ScaledRect videoFrame;

   /**
    * Dialog shown while the playback is being optimized
    */
   ProgressDialog progressDialog = null;

   /**
    * Handle to the {@link Dialog} to show when stopping the recording or loading the EPG configuration
    */
   private ProgressDialog waitDialog = null;

   /**
    * handle to the audio volume seek bar's stored value and the mute state
    */
   private boolean muted;
   /**
    * Mirrors the seek-bar progress and the music stream volume index. onStop saves it to
    * preferences together with muted, and onCreate reads both back.
    */
   private int volumeLevel;

   /** true if the stored mute state has to be applied on the next resume */
   private boolean resumeMuteSync;

   /* Handle to the controls hider to allow clearing out the controls */
   private ControlsHider controlsHider;
   /**
    * One poller instance, posted only when the controller is capturing. Both releasePlayer and
    * onDestroy remove it from uiHandler.
    */
   private BufferingPoller bufferingPoller = new BufferingPoller();

   /* clears out the top status view */
   private StatusUpdater statusUpdater;

   /* Handle to the alert dialog displayed by showAlert function */
   AlertDialog alertDialog = null;

   /** the client recording layout, re-added when recording becomes supported */
   View recordingLayout = null;

   /** overlay controller for the channel buttons */
   private ChannelButtonController controlOverlay = null;

   /** favorites list */
   private AdapterView favoritesGallery;
   /**
    * Both are rebuilt each time the favorites button is tapped. The click listener indexes
    * favorites by the adapter position, so the list must stay the one backing the current adapter.
    */
   private ChannelFavourites favoritesStore;
   private Vector<ChannelFavourites.FavouriteItem> favorites;

   /** sends the channel of the tapped favorite to the hava */
   private AdapterView.OnItemClickListener favoriteClickListener = new AdapterView.OnItemClickListener()
   {
      // Sends the tapped favorite's channel number. It needs the controller's IR table to be
      // loaded; without it, an alert is shown and nothing is sent.
      @Override
      public void onItemClick(AdapterView parent, View view, int position, long id)
      {
         if (!VideoConnectionController.getInstance().isIrLoaded())
         {
            showAlert(getString(R.string.msg_ir_not_configured, BrandConfig.getProductName( getApplicationContext() )));
         }
         else
         {
            int channel;
            try
            {
               // The first space-separated token of channelNumbers is parsed. For example, "7 ABC"
               // gives 7. A non-numeric token throws, which shows a toast and leaves channel at
               // -1, so nothing is sent.
               channel = Integer.parseInt(favorites.get(position).channelNumbers.split(" ")[0]);
            }
            catch (Exception ex)
            {
               Toast.makeText(getApplicationContext(), "There was a problem.", Toast.LENGTH_LONG).show();
               channel = -1;
            }

            if (channel >= 0)
            {
               int ret = VideoConnectionController.getInstance().sendIrCommand(channel);
               // The status line shows the command text and a new StatusUpdater is posted after
               // commandDelay. The text therefore stays about 2 s before the periodic refresh
               // replaces it.
               long ct = System.currentTimeMillis();
               if (ct > (lastCommandTime + minCommandInterval))
               {
                  topStatus.setText((BrandConfig.oemBrand) ? "" : getResources().getString(R.string.videoview_sendingcommand, "" + channel));

                  // start the clearing out thread
                  uiHandler.removeCallbacks(statusUpdater);
                  statusUpdater = new StatusUpdater();
                  uiHandler.postDelayed(statusUpdater, commandDelay);
               }
               lastCommandTime = ct;

               if (ret == -1)
                  Logger.error("Failed to send the IR command FIX MEEEEE");
            }
         }
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The layout is chosen by the oemBrand flag. Several lookups below are null-checked so the
      // same setup code works with either layout.
      this.setContentView((!BrandConfig.oemBrand) ? R.layout.video : R.layout.belkin_video);

      // register the gesture detector to handle various gestures on the main screen
      gestureDetector = new GestureDetector(this, new GestureHandler());

      // initialize the context
      logTag = "Video";

      // get handle to the video view and the controls
      videoViewRoot = (RelativeLayout) findViewById(R.id.videoviewroot);
      videoViewRoot.setOnTouchListener(this);

      // keep the screen on during playback
      videoViewRoot.setKeepScreenOn(true);
      videoFrameLayout = (RelativeLayout) findViewById(R.id.videoframelayout);

      // initialize the handler
      uiHandler = new Handler();

      // initialize various elements
      topStatus = (TextView) findViewById(R.id.topStatus);
      topStatus.bringToFront();
      // Overlay of channel buttons. Its button states are reset with setButtonStates(true, false,
      // ...) after dialogs close, on resume and on every tap.
      controlOverlay = new ChannelButtonController(this, videoViewRoot, 1, false);

      // various top level controls
      controlsLayout = (LinearLayout) findViewById(R.id.level1controls);
      controlsLayout.setOnTouchListener(this);

      // initialize the remote tab controls
      remoteTabs = (LinearLayout) findViewById(R.id.remote_tabs);
      channelTab = (Button) findViewById(R.id.channel_tab);
      // Starts pressed to match remoteMode, which is set to REMOTE_MODE_CHANNEL a few lines below.
      channelTab.setPressed(true);
      menuTab = (Button) findViewById(R.id.menu_tab);
      dvrTab = (Button) findViewById(R.id.dvr_tab);
      customRemoteTab = (Button) findViewById(R.id.custom_remote_tab);

      if (findViewById(R.id.fav_btn_close) != null)
      {
         findViewById(R.id.fav_btn_close).setOnTouchListener(this);
      }

      channelTab.setOnTouchListener(this);
      menuTab.setOnTouchListener(this);
      dvrTab.setOnTouchListener(this);
      customRemoteTab.setOnTouchListener(this);

      remoteMode = REMOTE_MODE_CHANNEL;

      // change sets the callbacks (also for disappearing controls etc.)
      bottomIcons = (LinearLayout) findViewById(R.id.bottomIcons);
      bottomIcons.setOnTouchListener(this);
      if (findViewById(R.id.belkin_second_top_panel) != null)
         findViewById(R.id.belkin_second_top_panel).setOnTouchListener(this);
      if (findViewById(R.id.layout_resize) != null)
         findViewById(R.id.layout_resize).setOnTouchListener(this);
      if (findViewById(R.id.resize) != null)
         findViewById(R.id.resize).setOnTouchListener(this);

      // Kept in a field because updateRecordingVisibility may remove this layout from bottomIcons
      // and later has to add the same view back.
      recordingLayout = findViewById(R.id.client_recording_layout);

      ImageButton imgButton = (ImageButton) findViewById(R.id.client_recording);

      // The two recording buttons carry state in their tags. client_recording holds a Boolean
      // meaning "recording in progress", and client_recording_cancel holds a pending follow-up
      // action. Every reader casts these tags directly, so both must be set here before any touch
      // can arrive.
      imgButton.setTag(false);
      imgButton.setOnTouchListener(this);
      imgButton = (ImageButton) findViewById(R.id.client_recording_cancel);
      imgButton.setOnTouchListener(this);
      imgButton.setTag(FAVORITES_SAVENOTSET);

      findViewById(R.id.client_recording_layout).setOnTouchListener(this);

      // Shows the panels and schedules their hiding after 10 s, which sets CONTROLS_DISPLAY. It
      // has to come after the lookups above because setControlsVisibility uses controlsLayout,
      // bottomIcons and topStatus. It also runs before updateRecordingVisibility so that method
      // sees the display bit set.
      showControls();

      updateRecordingVisibility();

      // get reference to the keys and set the callbacks
      deleteButton = (Button) findViewById(R.id.remote_button_delete);
      // Keypad buttons get only touch listeners. Their ids have explicit cases in onTouch that
      // call appendDigit, so they never reach the IR mapping branch.
      keypadButtons = new Button[]{
         (Button) findViewById(R.id.remote_keypad_0),
         (Button) findViewById(R.id.remote_keypad_1),
         (Button) findViewById(R.id.remote_keypad_2),
         (Button) findViewById(R.id.remote_keypad_3),
         (Button) findViewById(R.id.remote_keypad_4),
         (Button) findViewById(R.id.remote_keypad_5),
         (Button) findViewById(R.id.remote_keypad_6),
         (Button) findViewById(R.id.remote_keypad_7),
         (Button) findViewById(R.id.remote_keypad_8),
         (Button) findViewById(R.id.remote_keypad_9),
         (Button) findViewById(R.id.remote_keypad_00)};
      for (Button btn : keypadButtons)
      {
         btn.setOnTouchListener(this);
      }

      // The custom buttons have no explicit case in onTouch and fall into its default branch. That
      // branch sends their mapped command or opens the mapping picker after a long press.
      customButtons = new Button[]{
         (Button) findViewById(R.id.custom_button_0),
         (Button) findViewById(R.id.custom_button_1),
         (Button) findViewById(R.id.custom_button_2),
         (Button) findViewById(R.id.custom_button_3),
         (Button) findViewById(R.id.custom_button_4),
         (Button) findViewById(R.id.custom_button_5),
         (Button) findViewById(R.id.custom_button_6),
         (Button) findViewById(R.id.custom_button_7),
         (Button) findViewById(R.id.custom_button_8),
         (Button) findViewById(R.id.custom_button_9),
         (Button) findViewById(R.id.custom_button_10),
         (Button) findViewById(R.id.custom_button_11),
         (Button) findViewById(R.id.custom_button_12),
         (Button) findViewById(R.id.custom_button_13),
         (Button) findViewById(R.id.custom_button_14),
         (Button) findViewById(R.id.custom_button_15)};
      for (Button btn : customButtons)
      {
         btn.setOnTouchListener(this);
         btn.setOnLongClickListener(this);
         btn.setLongClickable(true);
      }

      channelText = (EditText) findViewById(R.id.remote_channel_text);
      deleteButton.setOnTouchListener(this);

      // setup DVR controls' buttons
      setupButton(R.id.dvr_button_ok);
      setupButton(R.id.dvr_button_ok_down);
      setupButton(R.id.dvr_button_ok_left);
      setupButton(R.id.dvr_button_ok_right);
      setupButton(R.id.dvr_button_ok_up);
      setupButton(R.id.dvr_button_vcr_fastforward);
      setupButton(R.id.dvr_button_vcr_pause);
      setupButton(R.id.dvr_button_vcr_play);
      setupButton(R.id.dvr_button_vcr_rewind);
      setupButton(R.id.dvr_button_vcr_stop);
      setupButton(R.id.dvr_buttonforwardend);
      setupButton(R.id.dvr_buttonlive);
      setupButton(R.id.dvr_buttonrecord);
      setupButton(R.id.dvr_buttonrewindback);

      setupButton(R.id.remote_button_channel_down);
      setupButton(R.id.remote_button_channel_up);
      setupButton(R.id.remote_button_last);

      setupButton(R.id.settop_button_ok);
      setupButton(R.id.settop_button_ok_down);
      setupButton(R.id.settop_button_ok_left);
      setupButton(R.id.settop_button_ok_right);
      setupButton(R.id.settop_button_ok_up);
      setupButton(R.id.settop_button_page_down);
      setupButton(R.id.settop_button_page_up);
      setupButton(R.id.settop_buttonback);
      setupButton(R.id.settop_buttonexit);
      setupButton(R.id.settop_buttonguide);
      setupButton(R.id.settop_buttoninfo);
      setupButton(R.id.settop_buttonlist);
      setupButton(R.id.settop_buttonmenu);
      setupButton(R.id.settop_buttonpower);

      enterButton = (Button) findViewById(R.id.remote_button_enter);
      enterButton.setOnTouchListener(this);
      favEditButton = (Button) findViewById(R.id.fav_btn_edit);
      favEditButton.setOnTouchListener(this);

      // the audio manager (for volume and mute controls)
      audioManager = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);

      // The default volume is half the stream maximum, using integer division. For example, a
      // maximum of 15 gives 7. It applies only when preferences hold no saved level.
      int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      AppPreferences.setDefaultVolume(maxStreamVolume / 2);

      // The saved level is applied to the music stream straight away. The seek bar's maximum is
      // set to the stream maximum, so its progress equals the stream volume index.
      volumeLevel = AppPreferences.getVolume(getApplicationContext());
      muted = AppPreferences.isMuted(getApplicationContext());

      // the stored mute state is applied on the next resume
      resumeMuteSync = true;

      Logger.info("Current Volume Level loaded from Preferences. Value is " + volumeLevel + "; muted = " + muted);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);

      volumeSeekBar = (SeekBar) findViewById(R.id.volumeseekbar);
      // set the maximum and the current progress level
      volumeSeekBar.setMax(maxStreamVolume);
      // The progress is set before the listener is attached at the next line, so onProgressChanged
      // does not fire for this initial value.
      volumeSeekBar.setProgress(volumeLevel);
      volumeSeekBar.setOnSeekBarChangeListener(this);

      volumeSeekBar.setOnTouchListener(this);
      // In offline mode the volume bar and mute toggle are hidden. onStop and onResume also skip
      // their stream-mute calls in that mode.
      volumeSeekBar.setVisibility((BrandConfig.offline) ? View.INVISIBLE : View.VISIBLE);

      findViewById(R.id.layout_mute_unmute).setVisibility((BrandConfig.offline) ? View.INVISIBLE : View.VISIBLE);

      volumeButton = (ImageButton) findViewById(R.id.volume_button);
      findViewById(R.id.layout_mute_unmute).setOnTouchListener(this);
      muteButton = (ImageButton) findViewById(R.id.mute_button);

      if (findViewById(R.id.layout_home_button) != null)
         findViewById(R.id.layout_home_button).setOnTouchListener(this);

      if (findViewById(R.id.home_button) != null)
         findViewById(R.id.home_button).setOnTouchListener(this);

      if (volumeButton != null)
         volumeButton.setOnTouchListener(this);

      if (muteButton != null)
         muteButton.setOnTouchListener(this);

      favoritesGallery = (AdapterView) findViewById(R.id.favorites_gallery);
      favoritesGallery.setOnItemClickListener(favoriteClickListener);

      if (BrandConfig.oemBrand)
      {
         ((ListView) favoritesGallery).setDividerHeight(0);
      }

      // videoView is still null here, so updateBitrateDisplay takes its bitrate branch. It shows
      // the status line because controlsFlags is nonzero after showControls.
      buffering = false;
      updateBitrateDisplay(false);

      // refresh the favorite buttons
      this.refreshFavoriteButtons();

      // Hands this activity to the controller. onDestroy clears the reference again with
      // setVideo(null).
      VideoConnectionController.getInstance().setVideo(this);
   }

   /**
    * Registers touch and long-click handling for one remote button. The label is italicized when
    * the controller reports the button's IR code as enabled. The mapping dialog later switches the
    * typeface to normal on assignment and back to italic on deletion.
    */
   private void setupButton(int resourceId)
   {
      Button curButton = (Button) findViewById(resourceId);
      curButton.setOnTouchListener(this);
      curButton.setOnLongClickListener(this);
      curButton.setLongClickable(true);

      if (VideoConnectionController.getInstance().isIrCommandEnabled( keyCodeToIrButton(resourceId) ) )
      {
         curButton.setTypeface(curButton.getTypeface(), Typeface.ITALIC);
         curButton.setText(curButton.getText());
      }
   }

   /**
    * Creates a new VideoView for the local stream and adds it behind the overlay. Completion and
    * readiness arrive through the listeners set here. When capturing, it also starts the 250 ms
    * buffering poll.
    */
   public final void startPlayback()
   {
      videoView = new VideoView(this)
      {
         @Override
         protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
         {
            // call the base class only if the viewing frame hasn't been initialized yet
            if((videoFrame == null) || (videoFrame.scaledWidth <= 0) || (videoFrame.scaledHeight <= 0))
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
            {
               setMeasuredDimension(videoFrame.scaledWidth, videoFrame.scaledHeight);
            }
         }
      };

      String videoUrl;
      // When capturing, the HLS playlist served on the AudioEngine port is played. Otherwise the
      // RTSP session description on rtspPort is played. Both URLs point at localhost.
      if(VideoConnectionController.getInstance().isCapturing())
      {
         videoUrl = "http://localhost:" + AudioEngine.port + "/prog_index.m3u8";
      }
      else
      {
         videoUrl = "rtsp://localhost:" + rtspPort + "/local.sdp";
      }

      Logger.error("Trying to open URL = " + videoUrl);
      Uri videoUri = Uri.parse(videoUrl);

      videoView.setVideoURI(videoUri);
      videoView.setFocusable(true);
      videoView.setFocusableInTouchMode(true);

      videoView.setOnPreparedListener(this);
      videoView.setOnErrorListener(this);
      videoView.setOnCompletionListener(this);

      // Resets the cached position and the poller's last reading, so the first poll compares
      // against 0.
      playbackPosition = 0;
      lastBufferingPosition = 0;
      // Added at child index 0, so the later children of the frame layout are drawn above the
      // video.
      videoFrameLayout.addView(videoView, 0);

      // Each new stream starts in ASPECT_ORIGINAL. applyAspectRatio also stores that mode in
      // aspectMode, so onPrepared reapplies the same mode.
      applyAspectRatio(ASPECT_ORIGINAL);

      // The first poll runs 250 ms later, and BufferingPoller reposts itself from then on.
      if (VideoConnectionController.getInstance().isCapturing())
      {
         uiHandler.removeCallbacks(bufferingPoller);
         uiHandler.postDelayed(bufferingPoller, 250);
      }
   }

   /**
    * Stops polling, detaches and drops the player, and removes the video view. It then marks the
    * state as buffering so that, until the next prepare, setControlsVisibility keeps the status
    * line shown.
    */
   public final void releasePlayer()
   {
      uiHandler.removeCallbacks(bufferingPoller);
      if (mediaPlayer != null)
      {
         // The buffering listener is detached before the reference is dropped, so the released
         // player no longer reports into this activity.
         mediaPlayer.setOnBufferingUpdateListener(null);
      }
      mediaPlayer = null;

      if(videoView != null){
         // The view is removed from the layout before stopPlayback is called on it, and the field
         // is then cleared.
         videoFrameLayout.removeView(videoView);
         videoView.stopPlayback();
      }

      videoView = null;

      /* Update the top status to display "buffering" */
      Logger.error("Show buffering");
      buffering = true;
      this.updateBitrateDisplay(false);

      playbackPosition = 0;
   }

   @Override
   public void onPause()
   {
      super.onPause();

      videoViewRoot.setKeepScreenOn(false);

      // Cleared here and set again only by onStop. A resume after a plain pause therefore does not
      // reapply the stored mute.
      resumeMuteSync = false;
      if (isFinishing())
      {
         // When the activity is finishing and the controller's quality value is 1, 2 or 3,
         // recording is switched off in the controller.
         int videoState = VideoConnectionController.getInstance().getQuality();
         if ((videoState == 3) || (videoState == 2) || (videoState == 1))
         {
            VideoConnectionController.getInstance().setRecordingActive(false);
         }
      }
   }

   @Override
   public void onRestart()
   {
      super.onRestart();

      // Quality 0 reconnects to the same device through a freshly ensured controller. Quality 2
      // restarts local playback. Any other value leaves things as they are.
      int quality = VideoConnectionController.getInstance().getQuality();
      if (quality == 0)
      {
         Logger.info("Restarting video in the same activity");
         VideoConnectionController.getOrCreate(this);
         VideoConnectionController.getInstance().reconnectToSameDevice();
      }
      else if (quality == 2)
      {
         Logger.info("Starting video playback");

         VideoConnectionController.getInstance().markVideoStarting();

         this.startPlayback();
      }
      else
      {
         Logger.info("Not restarting video since state is " + quality);
      }
   }

   @Override
   public void onStop()
   {
      // Switches recording off for the same quality values as onPause. It then cancels the
      // auto-hide and stops the periodic status refresh; onResume starts that refresh again
      // because statusUpdater is null.
      int currentPlayerState = VideoConnectionController.getInstance().getQuality();
      if ((currentPlayerState == 3) || (currentPlayerState == 2) || (currentPlayerState == 1))
         VideoConnectionController.getInstance().setRecordingActive(false);

      scheduleControlsHide(false);

      if (statusUpdater != null)
         uiHandler.removeCallbacks(statusUpdater);
      statusUpdater = null;

      // The volume and mute state are saved, and then the music stream is unmuted while the
      // activity is stopped. Setting resumeMuteSync afterwards lets onResume reapply the saved
      // mute.
      AppPreferences.saveVolume(getApplicationContext(), volumeLevel, muted);

      if(!BrandConfig.offline)
         audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

      resumeMuteSync = true;
      super.onStop();
   }

   /**
    * Removes the recording controls when the brand does not support them, or adds the saved layout
    * back at index 0 when it does. The bottom strip is then set to GONE if it has no children
    * left. Otherwise it is VISIBLE or INVISIBLE depending on the CONTROLS_DISPLAY bit.
    */
   private void updateRecordingVisibility( )
   {
      if (! BrandConfig.isSupported( getApplicationContext() ))
      {
         //Control is in XML so hide it.
         View v = findViewById(R.id.client_recording_layout);
         if (v != null)
            bottomIcons.removeView(v);

         Logger.error("bottomIcons.getChildCount() = " + bottomIcons.getChildCount());
      }
      else
      {
         if(null == findViewById(R.id.client_recording_layout))
         {
            bottomIcons.addView(recordingLayout, 0);
         }
         Logger.error("bottomIcons.getChildCount() = " + bottomIcons.getChildCount());
      }

      /* handle the remaining icons */
      bottomIcons.setVisibility((bottomIcons.getChildCount() > 0) ? ((controlsFlags & CONTROLS_DISPLAY) != 0) ? View.VISIBLE : View.INVISIBLE : View.GONE);
   }

   @Override
   public void onResume()
   {
      super.onResume();

      // start the handling of transparent image
      if (null == statusUpdater)
      {
         topStatus.setVisibility(View.VISIBLE);
         topStatus.setText((BrandConfig.oemBrand) ? "" : getString(R.string.msg_only_buffering));
         statusUpdater = new StatusUpdater();
         uiHandler.postDelayed(statusUpdater, statusDelay);
      }

      updateRecordingVisibility();

      controlOverlay.updateControlsVisibility();

      // The mute layout may be an ImageButton in one layout. Its icon is chosen from the stored
      // muted flag.
      final View btn = findViewById(R.id.layout_mute_unmute);
      if (btn instanceof ImageButton)
         ((ImageButton) btn).setImageResource( muted ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off );
      // The stored mute is pushed to the audio stream only when resumeMuteSync is set, which
      // happens after onCreate or onStop. The flag is then cleared.
      if (!BrandConfig.offline && resumeMuteSync)
         audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);

      resumeMuteSync = false;

      if (null != volumeButton && null != muteButton)
      {
         if (muted)
         {
            volumeButton.setVisibility(View.INVISIBLE);
            muteButton.setVisibility(View.VISIBLE);
         }
         else
         {
            volumeButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.INVISIBLE);
         }
      }

      videoViewRoot.setKeepScreenOn(true);
      // Restores the aspect mode that applyAspectRatio stored in the controller, since the
      // controller outlives this activity's fields.
      applyAspectRatio(VideoConnectionController.getInstance().getAspectRatio());

      this.controlOverlay.setButtonStates(true, false, false, false, false, false);
   }

   @Override
   public void onDestroy()
   {
      // The poller is removed first, and stopClientRecording unregisters the recording receiver
      // before the views are released.
      uiHandler.removeCallbacks(bufferingPoller);

      this.stopClientRecording();

      // stop the alert dialog if it was showing
      dismissAlert();
      progressDialog = null;

      // release the drawable callbacks and listeners of the individual elements
      channelText.getBackground().setCallback(null);
      deleteButton.getBackground().setCallback(null);
      enterButton.getBackground().setCallback(null);
      channelTab.getBackground().setCallback(null);
      menuTab.getBackground().setCallback(null);
      dvrTab.getBackground().setCallback(null);
      customRemoteTab.getBackground().setCallback(null);
      channelTab.setOnTouchListener(null);
      menuTab.setOnTouchListener(null);
      dvrTab.setOnTouchListener(null);
      customRemoteTab.setOnTouchListener(null);
      menuTab.getBackground().setCallback(null);
      channelTab.getBackground().setCallback(null);
      dvrTab.getBackground().setCallback(null);
      customRemoteTab.getBackground().setCallback(null);

      favoritesGallery.setOnItemClickListener(null);
      favoriteClickListener = null;

      // main video controls
      videoViewRoot.setOnTouchListener(null);
      bottomIcons.setOnTouchListener(null);

      if (null != volumeButton)
         volumeButton.setOnTouchListener(null);
      if (null != muteButton)
         muteButton.setOnTouchListener(null);

      // Clears the controller's reference to this activity.
      VideoConnectionController.getInstance().setVideo(null);

      // Clears listener and drawable callback for each keypad button and empties its array slot
      // before the array itself is dropped.
      for(int i=0; i<keypadButtons.length; i++)
      {
         keypadButtons[i].setOnTouchListener(null);
         keypadButtons[i].getBackground().setCallback(null);
         keypadButtons[ i ] = null;
      }
      keypadButtons = null;

      deleteButton.setOnTouchListener(null);

      // stop the DVR Buttons event callbacks
      Button btn = (Button) findViewById(R.id.dvr_button_ok);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_button_ok_down);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_button_ok_left);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_button_ok_right);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_button_ok_up);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_button_vcr_fastforward);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_button_vcr_pause);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_button_vcr_play);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_button_vcr_rewind);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_button_vcr_stop);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_buttonforwardend);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_buttonlive);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_buttonrecord);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.dvr_buttonrewindback);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);

      // stop channel and menu button event callbacks
      btn = (Button) findViewById(R.id.remote_button_channel_down);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.remote_button_channel_up);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.remote_button_last);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_button_ok);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_button_ok_down);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_button_ok_left);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_button_ok_right);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_button_ok_up);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_button_page_down);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_button_page_up);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);

      btn = (Button) findViewById(R.id.settop_buttonback);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_buttonexit);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_buttonguide);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_buttoninfo);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_buttonlist);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_buttonmenu);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);
      btn = (Button) findViewById(R.id.settop_buttonpower);
      btn.setOnTouchListener(null);
      btn.getBackground().setCallback(null);

      enterButton.setOnTouchListener(null);

      favEditButton.setOnTouchListener(null);
      favEditButton.setBackgroundResource(0);

      /* the volume button listeners and references */
      this.volumeSeekBar.setOnTouchListener(null);
      this.volumeSeekBar.setOnSeekBarChangeListener(null);

      videoFrameLayout = null;

      audioManager = null;

      volumeSeekBar = null;

      /* clear all the references to let the GC take care of them.*/
      videoViewRoot = null;
      controlsLayout = null;
      bottomIcons = null;
      muteButton  = null;
      volumeButton = null;
      channelText = null;
      enterButton = null;
      favEditButton = null;
      deleteButton = null;
      topStatus = null;

      // Passing false only cancels a pending ControlsHider. If none exists yet, an instance is
      // created but not posted.
      scheduleControlsHide(false);
      if (statusUpdater != null)
         uiHandler.removeCallbacks(statusUpdater);
      statusUpdater = null;

      videoFrame = null;

      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
   {
      switch (paramInt)
      {
         case KeyEvent.KEYCODE_BACK:
            // The recording flag comes from the client_recording tag. It stays false if that
            // button is not in the layout.
            ImageButton imgRecording = (ImageButton) findViewById(R.id.client_recording);
            boolean recording = false;
            if(null != imgRecording)
            {
               recording = (Boolean) imgRecording.getTag();
            }
            if (!recording)
            {
               // No recording is in progress, so playback is torn down and the break reaches
               // super.onKeyDown for the platform's default back handling.
               exitPlayback();
               break;
            }
            else
            {
               // ask before stopping the recording in progress
               showConfirmDialog( getString(R.string.force_recording_stop), STOP_RECORDINNG_EXIT);
               // Returning true keeps the activity open. After the user confirms,
               // onRecordingStopped reads STOP_RECORDINNG_EXIT and calls finish.
               return true;//skip super
            }
         case KeyEvent.KEYCODE_VOLUME_DOWN:
            // Volume keys step the level by one within 0 and the bar maximum. Setting the progress
            // fires onProgressChanged, which applies the volume. Returning true keeps the system
            // volume handling from acting as well.
            if (volumeLevel > 0)
               volumeSeekBar.setProgress(--volumeLevel);
            return true;

         case KeyEvent.KEYCODE_VOLUME_UP:
            if (volumeLevel < volumeSeekBar.getMax())
               volumeSeekBar.setProgress(++volumeLevel);
            return true;
      }

      return super.onKeyDown(paramInt, paramKeyEvent);
   }

   /**
    * Handles exiting while in the player: stops the controls and status updates and
    * releases the device
    */
   private void exitPlayback()
   {
      // encourage the GC to take it if needs to
      System.gc();

      // stop the hiding of controls, if it is scheduled to be hidden.
      scheduleControlsHide(false);
      // Stops the periodic status refresh after the hide was cancelled. exitPlayback does not
      // finish the activity; its callers do that or let the back key do it.
      if (statusUpdater != null)
         uiHandler.removeCallbacks(statusUpdater);
      statusUpdater = null;

      VideoConnectionController.getInstance().setRecordingActive(false);
   }

   /**
    * With a signal, the no-signal text is hidden and the recording buttons and their layout are
    * enabled. Without one, they are disabled and the no-signal text is shown. Each recording view
    * is null-checked because it may be absent or removed.
    */
   private void updateSignalStatus(boolean signalFound)
   {
      TextView tv = (TextView)findViewById(R.id.videoSignal);
      View clientRecording = findViewById(R.id.client_recording);
      View clientRecordingCancel = findViewById(R.id.client_recording_cancel);
      View recordingLayout = findViewById(R.id.client_recording_layout);

      if(signalFound)
      {
         tv.setVisibility(View.INVISIBLE);
         if (null != clientRecording)
         {
            clientRecording.setEnabled(true);
         }
         if (null != clientRecordingCancel)
         {
            clientRecordingCancel.setEnabled(true);
         }
         if (null != recordingLayout)
         {
            recordingLayout.setEnabled(true);
         }
      }
      else
      {
         if (null != clientRecording)
         {
            clientRecording.setEnabled(false);
         }
         if (null != clientRecordingCancel)
         {
            clientRecordingCancel.setEnabled(false);
         }
         if (null != recordingLayout)
         {
            recordingLayout.setEnabled(false);
         }
         tv.setVisibility(View.VISIBLE);
         tv.setText(getString(R.string.no_video_signal));
      }
   }

   /**
    * Resets the aspect mode to ASPECT_ORIGINAL, which also stores it in the controller, and then
    * updates the signal indicators.
    */
   public final void resetStatus(boolean signalFound)
   {
      aspectMode = ASPECT_ORIGINAL;
      applyAspectRatio(aspectMode);
      updateSignalStatus(signalFound);
   }

   /**
    * Public entry point that hides the panels through hideControls.
    */
   public final void closeControls()
   {
      hideControls();
   }

   /**
    * handles hiding of the floating and other controls
    */
   public final void hideControls()
   {
      // cancel the hiding thread if scheduled
      scheduleControlsHide(false);

      // set controls visibility
      setControlsVisibility(View.INVISIBLE);
   }

   /**
    * Cancels any pending hide, and with true posts a new one after controlsHideDelay. Calling it
    * with true on every touch means the controls disappear 10 s after the last interaction. The
    * lock only serializes creating and reposting the shared ControlsHider.
    */
   public final void scheduleControlsHide(boolean relativePositionChanged)
   {
      synchronized(controlsLock)
      {
         if (controlsHider != null )
            uiHandler.removeCallbacks(controlsHider);
         else
            controlsHider = new ControlsHider();

         if (relativePositionChanged)
            uiHandler.postDelayed(controlsHider , controlsHideDelay);
      }
   }

   /**
    * handles showing of the controls
    */
   public final void showControls()
   {
      // schedule the hiding of the controls
      scheduleControlsHide(true);

      // set controls visibility
      this.setControlsVisibility(View.VISIBLE);
   }

   /**
    * sets the visibility of the top and bottom control panels
    * @param newVisibility the new visibility of the controls
    */
   private void setControlsVisibility(int newVisibility)
   {
      // bottomIcons follows the new visibility only when it has children. An empty strip keeps the
      // GONE that updateRecordingVisibility gave it. While buffering, the status line stays
      // visible regardless.
      this.controlsLayout.setVisibility(newVisibility);

      if (bottomIcons.getChildCount() > 0)
         bottomIcons.setVisibility(newVisibility);

      if (findViewById(R.id.belkin_second_top_panel) != null)
         findViewById(R.id.belkin_second_top_panel).setVisibility(newVisibility);

      if(buffering)
         topStatus.setVisibility(View.VISIBLE);
      else
         topStatus.setVisibility(newVisibility);

      if (newVisibility == View.VISIBLE)
      {
         controlsFlags |= CONTROLS_DISPLAY;
      }
      else
      {
         controlsFlags &= ~(CONTROLS_DISPLAY);
      }
   }

   /**
    * Shows or hides the status line together with the remote panel, setting or clearing
    * CONTROLS_REMOTE. Showing it also restarts the 10 s hide timer.
    */
   private void setTopStatusVisibility(int newVisibility)
   {
      topStatus.setVisibility(newVisibility);

      if (newVisibility == View.VISIBLE)
      {
         controlsFlags |= CONTROLS_REMOTE;
         scheduleControlsHide(true);
      }
      else
      {
         controlsFlags &= ~(CONTROLS_REMOTE);
      }

      setRemoteVisibility(newVisibility);
   }

   /**
    * Returns GONE unless the remote bit is set and the panel belongs to the current mode. For
    * example, with the remote shown in DVR mode, the DVR panel gets newVisibility and the channel
    * panel gets GONE.
    */
   private int visibilityFor(int remoteModeValue, int newVisibility)
   {
      // hide irrespective of whether other buttons are visible or not
      if((controlsFlags & CONTROLS_REMOTE) == 0)
         return View.GONE;
      // hide for other interface only
      else if(remoteMode != remoteModeValue)
         return View.GONE;

      return newVisibility;
   }

   /**
    * All five panels are recomputed on every call, so at most one of them is visible. The tab
    * strip is hidden in favorites mode.
    */
   private void setRemoteVisibility(int newVisibility)
   {
      // hide the remote options tab
      remoteTabs.setVisibility((remoteMode != REMOTE_MODE_FAVORITES) ? newVisibility : View.GONE);

      findViewById(R.id.remotecontrols). setVisibility(visibilityFor(REMOTE_MODE_CHANNEL, newVisibility));
      findViewById(R.id.settopcontrols). setVisibility(visibilityFor(REMOTE_MODE_MENU, newVisibility));
      findViewById(R.id.dvrcontrols). setVisibility(visibilityFor(REMOTE_MODE_DVR, newVisibility));
      findViewById(R.id.favcontrols_new).setVisibility(visibilityFor(REMOTE_MODE_FAVORITES, newVisibility));
      findViewById(R.id.custom_remote). setVisibility(visibilityFor(REMOTE_MODE_CUSTOM, newVisibility));

      channelTab.setPressed(remoteMode == REMOTE_MODE_CHANNEL);
      menuTab.setPressed(remoteMode == REMOTE_MODE_MENU);
      dvrTab.setPressed(remoteMode == REMOTE_MODE_DVR);
      customRemoteTab.setPressed(remoteMode == REMOTE_MODE_CUSTOM);
   }

   @Override
   public boolean onInfo(MediaPlayer arg0, final int info, final int extra)
   {
      // disconnect on the specific info type 14
      if ((10 <= extra && extra <= 100) && (extra == 14))
      {
         // Only an extra value of 14 passes the condition. It disconnects through the controller
         // directly in the callback; the UI updates below are handed to runOnUiThread.
         VideoConnectionController.getInstance().disconnectAll(false);
      }

      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            Logger.error("Info Event in media playback : info/warning = " + info + " specific type = " + extra);

            switch (info)
            {
               // When buffering starts, the controller's segment duration is stored as the lower
               // threshold. onPrepared hands that stored value back to the controller through
               // setSegmentIndex on the next preparation.
               case MediaPlayer.MEDIA_INFO_BUFFERING_START:
               {
                  Logger.error("Android Player Buffering update :: Show buffering");
                  buffering = true;
                  updateBitrateDisplay(false);

                  // if the buffering event occurs then save the current threshold
                  long approxSegmentDuration = VideoConnectionController.getInstance().getSegmentDuration(true);

                  // save the threshold value as preferences
                  AppPreferences.saveLowerThreshold(getApplicationContext(), approxSegmentDuration);
               }
               break;
               // When buffering ends, the status line returns to the bitrate display and the
               // controller's segment duration is read again.
               case MediaPlayer.MEDIA_INFO_BUFFERING_END:
               {
                  Logger.error("Android Player Buffering update :: Hide buffering");

                  buffering = false;
                  updateBitrateDisplay(false);

                  VideoConnectionController.getInstance().getSegmentDuration(false);
               }
               break;
            }
         }
      });

      return true;
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      // One ProgressDialog is built for any id. It is cancelable by the back key but not by
      // touches outside it. The field keeps it so onPrepared and onError can dismiss or show it
      // again.
      progressDialog = new ProgressDialog(this);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setCancelable(true);
      return progressDialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      switch(id)
      {
         case DIALOG_OPTIMIZING:
            // Title and message are set to the same string resource for the optimizing dialog.
            dialog.setTitle(R.string.optimizing_dialog);
            ((ProgressDialog)dialog).setMessage(getResources().getString(R.string.optimizing_dialog));
            break;
      }
   }

   /**
    * Buffering is tracked by edge: 0 while playing starts it, and 100 while buffering ends it.
    * Other percentages, and repeats of the current edge, are ignored. On the start edge it also
    * saves the threshold and asks the controller to clear the stream.
    */
   @Override
   public void onBufferingUpdate(MediaPlayer arg0, int bufferPercent)
   {
      // detect only when the buffering percentage == 0
      if ((bufferPercent == 0) && !buffering)
      {
         Logger.error("Android PV Player Buffering update :: Show buffering");
         buffering = true;
         updateBitrateDisplay(false);

         // if the buffering event occurs then save the current threshold
         long approxSegmentDuration = VideoConnectionController.getInstance().getSegmentDuration(true);

         // save the threshold value as preferences
         AppPreferences.saveLowerThreshold(getApplicationContext(), approxSegmentDuration);

         // flush the streams if buffering occurs
         VideoConnectionController.getInstance().clearStream();
      }

      // detect only if the buffering percentage == 100
      else if (bufferPercent == 100 && buffering)
      {
         Logger.error("Android PV Player Buffering update :: hide buffering");
         buffering = false;
         updateBitrateDisplay(false);

         VideoConnectionController.getInstance().getSegmentDuration(false);
      }
   }

   @Override
   public void onPrepared(MediaPlayer mp)
   {
      // Preparation ends any buffering state, and the player reference is kept for position
      // queries and later release.
      buffering = false;
      updateBitrateDisplay(false);

      mediaPlayer = mp;

      // In offline mode no buffering listener is attached, so only onInfo events (where supported)
      // update the buffering state.
      if (!BrandConfig.offline)
         mp.setOnBufferingUpdateListener(this);

      // Dismisses the optimizing dialog that onError may have shown.
      if (progressDialog != null && progressDialog.isShowing())
      {
         progressDialog.dismiss();
      }

      Logger.info("Media Playback Prepared");

      // register this activity as a listener for info events
      if(!SdkVersions.isPreGingerbread())
         mp.setOnInfoListener(this);

      // set the aspect ratio conserving the last state
      applyAspectRatio(aspectMode);

      // set the segment index from the stored threshold
      VideoConnectionController.getInstance().setSegmentIndex( AppPreferences.getLowerThreshold(getApplicationContext()) );

      VideoConnectionController.getInstance().getSegmentDuration(false);

      // The controller is told playback is starting before the player starts, and only afterwards
      // is its progress display dismissed.
      VideoConnectionController.getInstance().markVideoStarting();

      mp.start();

      VideoConnectionController.getInstance().dismissProgress(true);
      updateRecordingVisibility();
   }

   @Override
   public void onCompletion(MediaPlayer mp)
   {
      Logger.info("Media Playback finished");
      // Playback ending disconnects everything through the controller.
      VideoConnectionController.getInstance().disconnectAll(true);
   }

   @Override
   public boolean onError(MediaPlayer mp, int error, int extra)
   {
      // Before Gingerbread, only extra codes from -100 to -1 are acted on. Unlisted codes in that
      // range disconnect and show the optimizing dialog. On later versions every error configures
      // the controller's callback. Returning true tells the framework the error was handled, so no
      // completion callback follows it.
      Logger.error("Error in media playback : error = " + error + " specific type = " + extra);

      if(SdkVersions.isPreGingerbread())
      {
         // only errors reported through a negative extra code are handled
         if((-100 <= extra) && (extra < 0))
         {
            // Listed codes skip the disconnect and go to reconfiguration instead. Reconfiguration
            // passes 0 when the capabilities report the main profile as unsupported, and -1
            // otherwise.
            boolean knownErrors = (extra == -10 ||
                                   extra == -4 ||
                                   extra == -15 ||
                                   extra == -17 ||
                                   extra == -18 ||
                                   extra == -16);
            if (!knownErrors)
            {
               VideoConnectionController.getInstance().disconnectAll(false);
               // The first time, showDialog creates the dialog through onCreateDialog. After that
               // the stored dialog is shown directly.
               if (progressDialog == null)
               {
                  showDialog(DIALOG_OPTIMIZING);
               }
               else
               {
                  progressDialog.show();
               }
            }
            else if (VideoConnectionController.connectionContext.capabilities.isMainProfileUnsupported())
            {
               showOnceDialog( getString( R.string.local_unsupported_h264_main_profile_unsupported),
                               "local_unsupported_because_main_profile_unsupported",
                               (FinishListener)null );
               VideoConnectionController.connectionContext.callback.configure(false, 0);
            }
            else
            {
               VideoConnectionController.connectionContext.callback.configure(false, -1);
            }
         }
      }
      else
      {
         switch (error)
         {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
               break;

            default:
               if (VideoConnectionController.connectionContext.capabilities.isMainProfileUnsupported())
               {
                  // The message depends on whether the stream is ready. The dialog is keyed by the
                  // given name, and the early return skips the -1 reconfiguration below.
                  showOnceDialog( VideoConnectionController.getInstance().isStreamReady()
                     ? getString( R.string.high_resolution_hd_unsupported, HavaManager.getInstance(getApplicationContext()).getSelectedEntry().getName())
                     : getString( R.string.local_unsupported_h264_main_profile_unsupported),
                                 "local_unsupported_because_main_profile_unsupported",
                                 (FinishListener)null );
                  VideoConnectionController.connectionContext.callback.configure(false, 0);
                  return true;
               }
               break;
         }
         // Reached for MEDIA_ERROR_SERVER_DIED and for every other error when the main profile is
         // supported.
         VideoConnectionController.connectionContext.callback.configure(false, -1);
      }

      return true;
   }

   private void showProgressDialog(String title, String message, boolean cancelTo)
   {
      // A single wait dialog is created lazily and reused for stopping a recording and for loading
      // the EPG configuration. Each call updates its title, message and cancelability, and shows
      // it only if it is not already showing.
      if (waitDialog == null)
      {
         waitDialog = new ProgressDialog(Video.this);
         waitDialog.setCanceledOnTouchOutside(false);
         waitDialog.setOnCancelListener(cancelListener);
      }

      /* enable the cancel button only if asked for */
      waitDialog.setCancelable(cancelTo);
      waitDialog.setTitle(title);
      waitDialog.setMessage(message);
      if(!waitDialog.isShowing())
         waitDialog.show();
   }

   //--- full cancel
   private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
   {
      // Runs whenever the wait dialog is cancelled, whether by the user or by the cancel() calls
      // in handleEpgResponse and onRecordingStopped, and resets the overlay buttons.
      @Override
      public void onCancel(DialogInterface dialog)
      {
         controlOverlay.setButtonStates(true, false, false, false, false, false);
      }
   };

   private void goIdle()
   {
      // Recording is switched off in the controller first. CLEAR_TOP then returns to the Idle
      // activity, finishing the activities above it if it is already in the task.
      VideoConnectionController.getInstance().setRecordingActive( false );

      Intent intent = new Intent(Video.this, Idle.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
   }

   /**
    * Asks whether to stop the running recording. Yes stores the follow-up action in the cancel
    * button's tag, shows the non-cancelable wait dialog and requests the stop; onRecordingStopped
    * later closes the dialog and runs the action. No leaves the recording running and only resets
    * the overlay buttons.
    */
   private void showConfirmDialog(String message, final int action)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(Video.this);

      builder.setMessage(message)
            .setCancelable(true)
            .setPositiveButton(getResources().getString(R.string.delete_confirmation_yes), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int id)
               {
                  ImageButton imgButton = (ImageButton) findViewById(R.id.client_recording_cancel);
                  // The tag is written before the stop is requested, so it is already in place
                  // when onRecordingStopped reads it.
                  imgButton.setTag(action);

                  showProgressDialog(Video.this.getString(R.string.progress_stopping_recording), Video.this.getString(R.string.progress_please_wait), false);
                  stopClientRecording();
                  VideoConnectionController.getInstance().setStreamMode(0);
               }
            })
            .setNegativeButton(getResources().getString(R.string.delete_confirmation_no), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int id)
               {
                  controlOverlay.setButtonStates(true, false, false, false, false, false);
               }
            });

      AlertDialog alert = builder.create();
      alert.setOwnerActivity(Video.this);

      alert.show();
   }

   /**
    * @see View.OnTouchListener
    */
   @Override
   public boolean onTouch(View v, MotionEvent event)
   {
      boolean handled =  false;
      boolean pressed = false;

      // Every touch event of any action restarts the 10 s hide timer, even on views whose action
      // is taken only on release.
      scheduleControlsHide(true);

      // Actions are taken only on ACTION_UP. The consume and pressed-state logic after the switch
      // runs for every action.
      if(event.getAction() == MotionEvent.ACTION_UP)
      {
         switch(v.getId())
         {
            case R.id.live_tv_button:
            {
               hideControls();

               /* hide the TopStatus */
               setTopStatusVisibility(View.GONE);
               break;
            }

            // When a recording is running, the guide opens only after the confirmed stop, through
            // STOP_RECORDINNG_TVGUIDE. Otherwise the pending action is recorded before
            // resetConnection, and handleEpgResponse continues the flow when the configuration
            // arrives.
            case R.id.tv_guide_button:
            {
               // ask before stopping the recording in progress
               ImageButton imgRecording = (ImageButton) findViewById(R.id.client_recording);
               boolean recording = false;
               if(null != imgRecording)
               {
                  recording = (Boolean) imgRecording.getTag();
               }
               if(recording)
               {
                  showConfirmDialog( getString(R.string.force_recording_stop), STOP_RECORDINNG_TVGUIDE);
               }
               else
               {
                  // get the EPG server settings which decides the execution flow henceforth
                  this.pendingEpgAction = EPG_ACTION_TV_GUIDE;
                  VideoConnectionController.getInstance().resetConnection();

                  // Open the Loading Dialog Here
                  showProgressDialog(getString(R.string.progress_tv_guide), getString(R.string.progress_getting_epg_configuration), true);
               }
               break;
            }

            case R.id.remote_button:
            {
               // Favorites mode is left by restoring the saved mode before the remote panel is
               // shown, so the panel for that mode appears.
               if (VideoConnectionController.getInstance().isIrLoaded())
               {
                  if (remoteMode == REMOTE_MODE_FAVORITES)
                  {
                     remoteMode = (Integer) findViewById(R.id.favorite_button).getTag();
                  }

                  /* hide the level1 controls */
                  hideControls();

                  /* show the TopStatus */
                  setTopStatusVisibility(View.VISIBLE);
               }
               else
               {
                  this.showAlert(getString(R.string.msg_ir_not_configured, BrandConfig.getProductName( getApplicationContext() ) ));
               }
               break;
            }

            // Opens the recordings list at once, or after a confirmed stop through
            // STOP_RECORDINNG_RECORDED.
            case R.id.recorded_tv_button:
            {
               // ask before stopping the recording in progress
               ImageButton imgRecording = (ImageButton) findViewById(R.id.client_recording);
               boolean recording = false;
               if(null != imgRecording)
               {
                  recording = (Boolean) imgRecording.getTag();
               }
               if(recording)
               {
                  showConfirmDialog( getString(R.string.force_recording_stop), STOP_RECORDINNG_RECORDED);
               }
               else
               {
                  openRecordings();
               }
               break;
            }

            case R.id.favorite_button:
            {
               // hide the controls
               hideControls();

               // Favorites are reloaded from the app's files directory on every tap, for the
               // current device name and the controller's server status value.
               favoritesStore = new ChannelFavourites(getApplicationContext().getFilesDir().getAbsolutePath());
               favorites = favoritesStore.loadFavourites(havaName, VideoConnectionController.getInstance().getServerStatus());

               // custom adapter to handle the favorite image layout
               FavoriteAdapter favoriteAdapter = new FavoriteAdapter(this, favorites);
               favoritesGallery.setAdapter(favoriteAdapter);

               // remember the remote mode to return to
               if (remoteMode != REMOTE_MODE_FAVORITES)
               {
                  findViewById(R.id.favorite_button).setTag(remoteMode);
               }

               remoteMode = REMOTE_MODE_FAVORITES;

               // show the TopStatus
               setTopStatusVisibility(View.VISIBLE);

               this.controlsLayout.setVisibility(View.VISIBLE);
               break;
            }

            // The settings screen receives the recording flag. SINGLE_TOP reuses it if it is
            // already on top.
            case R.id.settings:
            case R.id.layout_settings:
            {
               ImageButton imgRecording = (ImageButton) findViewById(R.id.client_recording);
               boolean recording = false;
               if(null != imgRecording)
               {
                  recording = (Boolean) imgRecording.getTag();
               }
               Intent prefIntent = new Intent(Video.this, Prefs.class);
               prefIntent.putExtra("calling_activity", "Video");
               prefIntent.putExtra("client_recording", recording);
               prefIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
               startActivity(prefIntent);
               break;
            }

            // Nothing is done on release here. Root touches reach the gesture detector after the
            // switch.
            case R.id.videoviewroot:
            case R.id.volumeseekbar:
               break;

            // Touching a panel's background re-shows the panels and restarts the hide timer.
            case R.id.level1controls:
            case R.id.belkin_second_top_panel:
            case R.id.bottomIcons:
              showControls();
              break;

            // Steps to the next mode and wraps after ASPECT_FULLSCREEN. For example, aspectMode 4
            // gives 5, which is greater than ASPECT_FULLSCREEN, so the next mode is 0. The mode's
            // name is then shown for commandDelay.
            case R.id.resize:
            case R.id.layout_resize:
            {
               int nextAspectRatio = aspectMode + 1;

               // loop back around the size of the enumeration
               if(nextAspectRatio > ASPECT_FULLSCREEN)
                  nextAspectRatio = ASPECT_ORIGINAL;

               applyAspectRatio(nextAspectRatio);

               switch(nextAspectRatio)
               {
                  case ASPECT_ORIGINAL:
                     showMessage(getResources().getString(R.string.aspectratio_original));
                     break;

                  case ASPECT_SD:
                     showMessage(getResources().getString(R.string.aspectratio_sd));
                     break;

                  case ASPECT_HD:
                     showMessage(getResources().getString(R.string.aspectratio_hd));
                     break;

                  case ASPECT_ZOOM:
                     showMessage(getResources().getString(R.string.aspectratio_zoom));
                     break;

                  case ASPECT_FULLSCREEN:
                     showMessage(getResources().getString(R.string.aspectratio_fullscreen));
                     break;
               }

               break;
            }

            case R.id.layout_mute_unmute:
            {
                  // Toggles the stream mute and updates the icon and the button pair. The new
                  // state is saved only by onStop.
                  muted = !muted;
                  Logger.error("Got the mute unmute touch event Muted = " + muted);
                  audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);

                  final View btn = findViewById(R.id.layout_mute_unmute);
                  if (btn instanceof ImageButton)
                     ((ImageButton) btn).setImageResource( muted ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off );
                  if (null != volumeButton)
                     volumeButton.setVisibility(muted ? View.INVISIBLE : View.VISIBLE);
                  if (null != muteButton)
                     muteButton.setVisibility(muted ? View.VISIBLE : View.INVISIBLE);
               break;
            }

            case R.id.fav_btn_edit:
            {
               // get the original tag from the favorites setting and reset the current mode
               remoteMode = (Integer) findViewById(R.id.favorite_button).getTag();

               // hide the top status
               hideControls();
               setTopStatusVisibility(View.GONE);

               // ask before stopping the recording in progress
               ImageButton imgRecording = (ImageButton) findViewById(R.id.client_recording);
               boolean recording = false;
               if(null != imgRecording)
               {
                  recording = (Boolean) imgRecording.getTag();
               }
               if(recording)
               {
                  showConfirmDialog( getString(R.string.force_recording_stop), STOP_RECORDINNG_FAVORITE);
               }
               else
               {
                  // handler for parallel execution flow
                  pendingEpgAction = EPG_ACTION_FAVORITES;
                  VideoConnectionController.getInstance().resetConnection();

                  // a loading dialog as well
                  showProgressDialog(getResources().getString(R.string.fav_title), getString(R.string.progress_getting_epg_configuration), true);
               }
               break;
            }

            // Any of the three recording views toggles recording. Starting needs mounted external
            // storage and at least 11534336 bytes available. Stopping always asks for confirmation
            // first.
            case R.id.client_recording_layout:
            case R.id.client_recording:
            case R.id.client_recording_cancel:
            {
               ImageButton btn = (ImageButton) findViewById(R.id.client_recording);
               boolean isClientRecordingOn = (Boolean) btn.getTag();
               if (!isClientRecordingOn)
               {
                  if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                  {
                     showAlert(getString(R.string.sd_card_absent_client_recording));
                  }
                  else if (HttpUtils.getAvailableStorage() < 11534336L)
                  {
                     showAlert(getString(R.string.NotSufficientForLocalRecording));
                  }
                  else
                  {
                     // The profile switch is requested before the request screen opens. Its result
                     // arrives in onActivityResult under REQUEST_START_RECORDING_RESULT.
                     VideoConnectionController.getInstance().requestProfileSwitch(this, this.getPackageName(), telephonyManager.getDeviceId());
                     Intent clientStartRecordingIntent = new Intent(Video.this, ClientRecordingRequest.class);
                     startActivityForResult(clientStartRecordingIntent, REQUEST_START_RECORDING_RESULT);

                     // The receiver is created once and kept until stopClientRecording unregisters
                     // it and sets the field back to null.
                     if(null == recordingReceiver)
                     {
                        recordingReceiver = new MediaBroadcastReceiver(this);
                     }
                  }
               }
               else
               {
                  String dialogMSG = getString(R.string.stop_recording_confirmation);
                  // Uses STOP_RECORDINNG_AUTO, for which onRecordingStopped runs no follow-up
                  // action.
                  showConfirmDialog(dialogMSG, STOP_RECORDINNG_AUTO);
               }
               break;
            }

            // Each tab only changes the mode and redraws the remote panels; the status line and
            // flags stay as they are.
            case R.id.channel_tab:
            {
               remoteMode = REMOTE_MODE_CHANNEL;
               setRemoteVisibility(View.VISIBLE);
               break;
            }

            case R.id.menu_tab:
            {
               remoteMode = REMOTE_MODE_MENU;
               setRemoteVisibility(View.VISIBLE);
               break;
            }

            case R.id.dvr_tab:
            {
               remoteMode = REMOTE_MODE_DVR;
               setRemoteVisibility(View.VISIBLE);
               break;
            }

            case R.id.custom_remote_tab:
            {
               remoteMode = REMOTE_MODE_CUSTOM;
               setRemoteVisibility(View.VISIBLE);
               break;
            }

            case R.id.remote_button_delete:
            {
               // Removes the last character, for example "123" becomes "12". On empty text it
               // returns false at once, which also skips the pressed-state handling below.
               String ct = channelText.getEditableText().toString();
               int length = ct.length();
               if (length == 0)
                  return false;
               ct = ct.substring(0, length - 1);
               channelText.setText(ct);
               break;
            }

            // Each keypad key appends through appendDigit, which applies the four-character limit.
            case R.id.remote_keypad_1:
               appendDigit("1");
               break;

            case R.id.remote_keypad_2:
               appendDigit("2");
               break;

            case R.id.remote_keypad_3:
               appendDigit("3");
               break;

            case R.id.remote_keypad_4:
               appendDigit("4");
               break;

            case R.id.remote_keypad_5:
               appendDigit("5");
               break;

            case R.id.remote_keypad_6:
               appendDigit("6");
               break;

            case R.id.remote_keypad_7:
               appendDigit("7");
               break;

            case R.id.remote_keypad_8:
               appendDigit("8");
               break;

            case R.id.remote_keypad_9:
               appendDigit("9");
               break;

            // Adds two characters at once, so it is rejected when three are already entered.
            case R.id.remote_keypad_00:
               appendDigit("00");
               break;

            case R.id.remote_keypad_0:
               appendDigit("0");
               break;

            case R.id.remote_button_enter:
            {
               // The entered digits are parsed as a channel number. For example, "0042" sends 42.
               // The status line changes only when the controller reports ready, and the entry is
               // cleared afterwards in every case.
               String channelCode = channelText.getEditableText().toString();
               if (VideoConnectionController.getInstance().isIrLoaded() && channelCode.length() > 0)
               {
                  int command = Integer.parseInt(channelCode);
                  if (command >= 0)
                  {
                     int ret = VideoConnectionController.getInstance().sendIrCommand(command);

                     /**
                      * show message on the top status frame and clear it out after
                      * commandDelay millis, if current time > lastCommandTime + minCommandInterval
                      */
                     if(VideoConnectionController.getInstance().isReady())
                     {
                        long ct = System.currentTimeMillis();
                        if (ct > (lastCommandTime + minCommandInterval))
                        {
                           topStatus.setText((BrandConfig.oemBrand) ? "" : getResources().getString(R.string.videoview_sendingcommand, "" + command));

                           // start the clearing out thread
                           if (statusUpdater != null)
                              uiHandler.removeCallbacks(statusUpdater);
                           statusUpdater = new StatusUpdater();
                           uiHandler.postDelayed(statusUpdater, commandDelay);
                        }
                        lastCommandTime = ct;
                     }

                     if (ret == -1)
                        Logger.error("Failed to send the IR command FIX MEEEEE");
                  }
               }
               else if (!VideoConnectionController.getInstance().isIrLoaded())
               {
                  this.showAlert(getString(R.string.msg_ir_not_configured, BrandConfig.getProductName( getApplicationContext() )));
               }
               // Reset the buffer
               channelText.setText(null);
            }
            break;

            // Leaves favorites mode by restoring the saved mode, and then hides the panels and the
            // remote.
            case R.id.fav_btn_close:
            {
               /* get the original tag from the favorites setting and reset the current mode */
               remoteMode = (Integer) findViewById(R.id.favorite_button).getTag();

               hideControls();

               /* hide the TopStatus */
               setTopStatusVisibility(View.GONE);
               break;
            }

            // Mutes the stream and swaps the pair of buttons. The muted flag is saved later in
            // onStop.
            case R.id.volume_button:
               Logger.error("Volume buttton is pressed");
               audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
               if (null != volumeButton)
                  volumeButton.setVisibility(View.INVISIBLE);
               if (null != muteButton)
                  muteButton.setVisibility(View.VISIBLE);
               muted = true;
               break;

            case R.id.mute_button:
               Logger.error("Mute buttton is pressed");
               audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

               if (null != muteButton)
                  muteButton.setVisibility(View.INVISIBLE);
               if (null != volumeButton)
                  volumeButton.setVisibility(View.VISIBLE);
               muted = false;
               break;

            // Goes to the idle screen at once, or after a confirmed stop through
            // STOP_RECORDINNG_IDLE.
            case R.id.layout_home_button:
            case R.id.home_button:
            {
               // ask before stopping the recording in progress
               ImageButton imgRecording = (ImageButton) findViewById(R.id.client_recording);
               boolean recording = false;
               if(null != imgRecording)
               {
                  recording = (Boolean) imgRecording.getTag();
               }
               if(!recording)
               {
                  this.goIdle();
               }
               else
               {
                  showConfirmDialog( getString(R.string.force_recording_stop), STOP_RECORDINNG_IDLE);
               }
               break;
            }

           default:
           {
              // handle all the IR commands/buttons
              final int task = v.getId();
              // Every other view is treated as an IR button. An id that keyCodeToIrButton does not
              // know gives -1.
              final int command = Video.keyCodeToIrButton(v.getId());

              if (VideoConnectionController.getInstance().isIrLoaded())
              {
                 // A long-pressed button that already has a command goes straight to the mapping
                 // picker without querying. Any other button is queried, and a result of 1 also
                 // opens the picker. Otherwise the command's text is shown on the status line for
                 // commandDelay.
                 Logger.verbose("Inside onTouch for button " + command);

                 // send the command unless the button was long pressed for remapping or is not mapped
                 if(!((longPressId == v.getId()) && VideoConnectionController.getInstance().hasIrCommand(command)) && (1 != VideoConnectionController.getInstance().queryIrCommand(command)))
                 {
                    String msg = VideoConnectionController.getInstance().getCommandString(command);
                    if(null != msg && msg.length() > 0)
                    {
                       long ct = System.currentTimeMillis();
                       if (ct > (lastCommandTime + minCommandInterval))
                       {
                          topStatus.setText((BrandConfig.oemBrand) ? "" : getResources().getString(R.string.videoview_sendingcommand, msg));

                          // start the clearing out thread
                          if (statusUpdater != null)
                             uiHandler.removeCallbacks(statusUpdater);
                          statusUpdater = new StatusUpdater();
                          uiHandler.postDelayed(statusUpdater, commandDelay);
                       }
                       lastCommandTime = ct;
                    }
                 }

                 /* inflate the drop-down to map the button */
                 else
                 {
                     Logger.warning("Button either not mapped or is asked to map again. Long press");
                     // Clears the long-press marker so the next normal tap on the same button
                     // sends again.
                     longPressId = 0; //-- clear the value

                     //-- prompt for the mapping
                     final Spinner sp = new Spinner(Video.this);
                     // The map holds parallel arrays: the spinner shows names, and the positive
                     // button stores codes at the selected position.
                     final VideoConnectionController.IrCommandMap map = VideoConnectionController.getInstance().getCommandMap (VideoConnectionController.getInstance().getCommandStrings());
                     final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Video.this, android.R.layout.simple_dropdown_item_1line, map.names);
                     sp.setAdapter(adapter);
                     final KeyState ks = VideoConnectionController.getInstance().getIrCommand(command);
                     // A learned state on a custom code from 100 to 148 counts as unassigned (-1).
                     // In that case the negative button reads Cancel rather than Delete.
                     final int tempCommandCode = ((ks.learned) && command >= 100 && command < 149) ? -1 : ks.code;

                     // Preselects the entry whose code equals the current one. For example, if
                     // ks.code matches codes[3], the spinner opens at position 3; with no match or
                     // no code, it opens at position 0.
                     int pos = 0;
                     if (ks.code >= 0)
                     {
                        //-- set to current
                        for (int j = 0; j < map.codes.length; j++) if (ks.code == map.codes[j]) { pos = j; break; }
                     }
                     sp.setSelection(pos);
                     adapter.notifyDataSetChanged();

                     /* keep the controls shown while the picker is open */
                     scheduleControlsHide(false);

                     // Auto-hide is off while the picker is open. Every way of closing it, whether
                     // cancel, OK or the negative button, redraws the remote and restarts the hide
                     // timer.
                     AlertDialog.Builder mapBuilder = new AlertDialog.Builder(Video.this).setTitle(R.string.select_ir_command).setView(sp).setCancelable(true).
                           setOnCancelListener(new DialogInterface.OnCancelListener()
                           {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                 /* show the remote only if the controls were visible */
                                 setRemoteVisibility(controlsFlags != 0 ? View.VISIBLE : View.GONE);

                                 /* schedule the hiding of the controls */
                                 scheduleControlsHide(true);
                              }
                           }).
                           setPositiveButton(R.string.edithava_dialog_ok, new DialogInterface.OnClickListener()
                           {
                              @Override
                              public void onClick(DialogInterface dialog, int id)
                              {
                                 // Assigns the selected code and switches the button label to
                                 // normal type. Custom buttons (100 to 148) are relabelled with
                                 // the command string; other buttons keep their text.
                                 int position = sp.getSelectedItemPosition();
                                 Logger.error("Position = " + position + " Value Assgned = " + map.codes[position]);
                                 VideoConnectionController.getInstance().setIrCommand(command, map.codes[position]);

                                 Button ctrl = (Button)findViewById(task);
                                 ctrl.setTypeface(ctrl.getTypeface(), Typeface.NORMAL);

                                 if (command >= 100 && command < 149) ctrl.setText(VideoConnectionController.getInstance().getCommandString(command));
                                 else  ctrl.setText(ctrl.getText());

                                 /* show the remote only if the controls were visible */
                                 setRemoteVisibility(controlsFlags != 0 ? View.VISIBLE : View.GONE);

                                 /* schedule the hiding of the controls */
                                 scheduleControlsHide(true);
                              }
                           });

                     // cancel if the command is not assigned, delete otherwise
                     mapBuilder.setNegativeButton( (tempCommandCode < 0) ? R.string.edithava_dialog_cancel : R.string.hava_actions_delete, new DialogInterface.OnClickListener()
                     {
                         @Override
                         public void onClick(DialogInterface dialog, int x)
                         {
                             // Delete clears the mapping to -1 and switches the label back to
                             // italic. dialog.cancel() then also runs the cancel listener above.
                             if (tempCommandCode >= 0)
                             {
                                 VideoConnectionController.getInstance().setIrCommand(command, -1);
                                 Button ctrl = (Button)findViewById(task);
                                 ctrl.setTypeface(ctrl.getTypeface(), Typeface.ITALIC);
                                 if (command >= 100 && command < 149) ctrl.setText(VideoConnectionController.getInstance().getCommandString(command));
                                 else  ctrl.setText(ctrl.getText());
                             }

                             dialog.cancel();

                             /* show the remote only if the controls were visible */
                             setRemoteVisibility(controlsFlags != 0 ? View.VISIBLE : View.GONE);

                             /* schedule the hiding of the controls */
                             scheduleControlsHide(true);
                         }
                     }).create().show();
                  }
              }
              else
              {
                 this.showAlert(getString(R.string.msg_ir_not_configured, BrandConfig.getProductName( getApplicationContext() )));
              }
              break;
           }
         }
      }

      // consume the event if it is any of the non-video controls
      if (v.getId() == R.id.favorite_button            ||
          v.getId() == R.id.live_tv_button             ||
          v.getId() == R.id.remote_button              ||
          v.getId() == R.id.recorded_tv_button         ||
          v.getId() == R.id.tv_guide_button            ||
          v.getId() == R.id.bottomIcons                ||
          v.getId() == R.id.level1controls             ||
          v.getId() == R.id.channel_tab                ||
          v.getId() == R.id.menu_tab                   ||
          v.getId() == R.id.dvr_tab                    ||
          v.getId() == R.id.custom_remote_tab          ||
          v.getId() == R.id.client_recording_layout    ||
          v.getId() == R.id.client_recording           ||
          v.getId() == R.id.client_recording_cancel    ||
          v.getId() == R.id.layout_mute_unmute         ||
          v.getId() == R.id.volume_button              ||
          v.getId() == R.id.mute_button                ||
          v.getId() == R.id.resize                     ||
          v.getId() == R.id.settings                   ||
          v.getId() == R.id.home_button                ||
          v.getId() == R.id.belkin_second_top_panel )
      {
         // The pressed state is set only for consumed views other than the tabs and the bottom
         // strip. ACTION_DOWN presses them and every other action releases them.
         if (v.getId() != R.id.channel_tab && v.getId() != R.id.menu_tab && v.getId() != R.id.dvr_tab && v.getId() != R.id.bottomIcons && v.getId() != R.id.custom_remote_tab)
         {
            pressed = (event.getAction() == MotionEvent.ACTION_DOWN);
            v.setPressed(pressed);
         }
         // Consuming the event keeps these controls from also running their default touch
         // handling.
         handled =  true;
      }

      // Root touches go to the gesture detector, and onTouch returns false for them.
      if (v.getId() == R.id.videoviewroot)
         gestureDetector.onTouchEvent(event);

      return handled;
   }

   /**
    * appends digits to the channel number entry
    * @param digit the digits to append
    */
   private void appendDigit(String digit)
   {
      // Appends only while the IR table is loaded and the result fits in four characters. For
      // example, "12" plus "00" gives "1200", but "123" plus "00" would be five characters and is
      // ignored.
      if (VideoConnectionController.getInstance().isIrLoaded())
      {
         String cc = channelText.getText().toString();
         int requested = cc.length() + digit.length();
         if (requested <= 4)
         {
            cc = cc.concat(digit);
            channelText.setText(cc);
         }
      }
   }

   /**
    * Measures the visible size of the root, selects a scale mode, and fits the source width and
    * height from the controller into it through ScaledRect.fit. The frame layout is then inset by
    * the resulting offsets, and the VideoView's onMeasure uses the scaled size.
    */
   private void applyAspectRatio(int aspectRatio)
   {
      RelativeLayout videoViewRoot = (RelativeLayout) findViewById(R.id.videoviewroot);

      Rect frame = new Rect();
      videoViewRoot.getGlobalVisibleRect(frame);

      // The root's visible width and height are stored first, because ScaledRect.fit takes its
      // bounds from RangeHolder.getMax and getMin.
      RangeHolder.setRange(frame.right - frame.left, frame.bottom - frame.top);

      // scale mode of the scaled frame for the aspect ratio
      int scaleMode;
      // ASPECT_ZOOM uses the same scale mode as ASPECT_ORIGINAL and differs only through the zoom
      // flag passed to fit. Unknown values also use mode 0, but the raw value is still stored as
      // aspectMode.
      switch(aspectRatio)
      {
         case ASPECT_ORIGINAL:
            scaleMode = 0;
            break;

         case ASPECT_SD:
            scaleMode = 1;
            break;

         case ASPECT_HD:
            scaleMode = 2;
            break;

         case ASPECT_ZOOM:
            scaleMode = 0;
            break;

         case ASPECT_FULLSCREEN:
            scaleMode = 3;
            break;

         default:
            scaleMode = 0;
            break;
      }

      // update the flags
      this.aspectMode = aspectRatio;
      // Stored in the controller so onResume can restore the mode after the activity was stopped.
      VideoConnectionController.getInstance().setAspectRatio(aspectRatio);

      /* construct the new scaled layout and fit it within the video view root */
      this.videoFrame = ScaledRect.fit(scaleMode, RangeHolder.getMax(), RangeHolder.getMin(), VideoConnectionController.getInstance().getWidth(), VideoConnectionController.getInstance().getHeight(), (this.aspectMode == ASPECT_ZOOM));

      /* position the video frame layout at the centre of the root */
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      // Equal margins on opposite sides keep the frame centred in the root.
      layoutParams.setMargins(videoFrame.offsetX, videoFrame.offsetY, videoFrame.offsetX, videoFrame.offsetY);

      videoFrameLayout.setLayoutParams(layoutParams);
      videoFrameLayout.requestLayout();
   }

   private void showMessage(String msg)
   {
      // Replaces the periodic refresh with one posted after commandDelay, so the message stays for
      // about 2 s before the bitrate display returns.
      topStatus.setText((BrandConfig.oemBrand) ? "" : msg);

      uiHandler.removeCallbacks(statusUpdater);
      statusUpdater = new StatusUpdater();
      uiHandler.postDelayed(statusUpdater, commandDelay);
   }

   /**
    * Update the top status frame bitrate display
    * @param force is set to true to show the current bitrate even if it is 0
    */
   private void updateBitrateDisplay(boolean force)
   {
      // The value shown as the bitrate comes from the controller's getPlaybackPosition. The
      // buffering text wins only while a video view exists.
      double newBitrate = VideoConnectionController.getInstance().getPlaybackPosition();

      // update the top status if the buffering status changes in the handler
      if (buffering == true && videoView != null)
      {
         topStatus.setVisibility(View.VISIBLE);
         topStatus.setText((BrandConfig.oemBrand) ? "" : getString(R.string.msg_only_buffering));
      }
      else
      {
         // set the top status visibility based on the current control's state
         if(controlsFlags != 0)
            topStatus.setVisibility(View.VISIBLE);
         else
            topStatus.setVisibility(View.INVISIBLE);

         /* show the last bitrate if no bitrate is available */
         if ((newBitrate == 0) && (!force))
            topStatus.setText((BrandConfig.oemBrand) ? "" : lastBitrate + " " + getString(R.string.bitrate_unit_string));
         else
         {
            topStatus.setText((BrandConfig.oemBrand) ? "" : newBitrate + " " + getString(R.string.bitrate_unit_string));
            lastBitrate = newBitrate;
         }
      }
   }

   /**
    * Translates a button's view id into the IR button code used by the controller. Unknown ids log
    * a warning and return -1, so the initial 52 is always overwritten.
    */
   public static int keyCodeToIrButton(int button)
   {
      int irButton = 52;

      switch(button)
      {
         case R.id.remote_button_channel_up:          irButton = 22; break;
         case R.id.remote_button_channel_down:        irButton = 23; break;
         case R.id.remote_button_last:                irButton = 45; break;

         case R.id.remote_keypad_1:                   irButton = 10; break;
         case R.id.remote_keypad_2:                   irButton = 11; break;
         case R.id.remote_keypad_3:                   irButton = 12; break;
         case R.id.remote_keypad_4:                   irButton = 13; break;
         case R.id.remote_keypad_5:                   irButton = 14; break;
         case R.id.remote_keypad_6:                   irButton = 15; break;
         case R.id.remote_keypad_7:                   irButton = 16; break;
         case R.id.remote_keypad_8:                   irButton = 17; break;
         case R.id.remote_keypad_9:                   irButton = 18; break;
         // Both zero keys share code 19.
         case R.id.remote_keypad_00:
         case R.id.remote_keypad_0:                   irButton = 19; break;

         case R.id.settop_buttonpower:                irButton = 0; break;
         case R.id.settop_buttonmenu:                 irButton = 40; break;
         case R.id.settop_buttoninfo:                 irButton = 44; break;
         case R.id.settop_buttonback:                 irButton = 54; break;
         case R.id.settop_buttonexit:                 irButton = 46; break;

         // The OK and arrow keys of the set-top panel and the DVR panel map to the same codes (48
         // to 52).
         case R.id.settop_button_ok:
         case R.id.dvr_button_ok:                     irButton = 52; break;

         case R.id.settop_button_ok_left:             irButton = 50; break;
         case R.id.settop_button_ok_right:            irButton = 51; break;
         case R.id.settop_button_ok_up:               irButton = 48; break;
         case R.id.settop_button_ok_down:             irButton = 49; break;

         case R.id.settop_button_page_up:             irButton = 42; break;
         case R.id.settop_button_page_down:           irButton = 43; break;

         case R.id.settop_buttonguide:                irButton = 41; break;
         case R.id.settop_buttonlist:                 irButton = 47; break;
         case R.id.dvr_buttonlive:                    irButton = 72; break;

         case R.id.dvr_button_ok_up:                  irButton = 48; break;
         case R.id.dvr_button_ok_left:                irButton = 50; break;
         case R.id.dvr_button_ok_right:               irButton = 51; break;
         case R.id.dvr_button_ok_down:                irButton = 49; break;

         case R.id.dvr_button_vcr_pause:              irButton = 79; break;
         case R.id.dvr_button_vcr_rewind:             irButton = 77; break;
         case R.id.dvr_button_vcr_play:               irButton = 78; break;
         case R.id.dvr_button_vcr_fastforward:        irButton = 76; break;
         case R.id.dvr_button_vcr_stop:               irButton = 80; break;

         case R.id.dvr_buttonrewindback:              irButton = 74; break;
         case R.id.dvr_buttonrecord:                  irButton = 75; break;
         case R.id.dvr_buttonforwardend:              irButton = 73; break;

         // The custom buttons get codes 100 to 115. The mapping dialog treats codes from 100 to
         // 148 as custom, relabelling those buttons by command string.
         case R.id.custom_button_0:                   irButton = 100; break;
         case R.id.custom_button_1:                   irButton = 101; break;
         case R.id.custom_button_2:                   irButton = 102; break;
         case R.id.custom_button_3:                   irButton = 103; break;
         case R.id.custom_button_4:                   irButton = 104; break;
         case R.id.custom_button_5:                   irButton = 105; break;
         case R.id.custom_button_6:                   irButton = 106; break;
         case R.id.custom_button_7:                   irButton = 107; break;
         case R.id.custom_button_8:                   irButton = 108; break;
         case R.id.custom_button_9:                   irButton = 109; break;
         case R.id.custom_button_10:                  irButton = 110; break;
         case R.id.custom_button_11:                  irButton = 111; break;
         case R.id.custom_button_12:                  irButton = 112; break;
         case R.id.custom_button_13:                  irButton = 113; break;
         case R.id.custom_button_14:                  irButton = 114; break;
         case R.id.custom_button_15:                  irButton = 115; break;

         default:
            Logger.warning("This case has no mapping");
            irButton = -1;
            break;
      }

      return irButton;
   }

   /**
    * displays the alert, dismissing the previous alert if it is currently showing
    * @param msg to show in the alert dialog box
    */
   private void showAlert(String msg)
   {
      // Only one alert is kept; a previous one is dismissed before the new one is built. The alert
      // closes only through its OK button.
      if(alertDialog != null)
         alertDialog.dismiss();

      AlertDialog.Builder builder = new AlertDialog.Builder(Video.this);
      builder.setMessage(msg);
      builder.setPositiveButton(getResources().getString(R.string.ok), null);

      alertDialog = builder.create();
      alertDialog.setCanceledOnTouchOutside(false);

      // While the activity is finishing, the built dialog is not shown and the field is cleared.
      if(!isFinishing())
         alertDialog.show();
      // the activity is finishing, so the alert is not shown
      else
         alertDialog = null;
   }

   private void dismissAlert()
   {
      // Dismisses and forgets the current alert, if there is one.
      if(alertDialog != null)
      {
         alertDialog.dismiss();
         alertDialog = null;
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
     // Configuration changes are passed to the superclass without further handling.
     super.onConfigurationChanged(newConfig);
   }

  /**
   * Handles the gestures on the video view
   * @see GestureDetector.OnGestureListener
   */
   final class GestureHandler extends GestureDetector.SimpleOnGestureListener
   {
      /**
       * Returning false from onDown is all this listener does for the initial touch.
       */
      @Override
      public boolean onDown(MotionEvent e)
      {
         return false;
      }

      /**
       * A fling counts only past 120 pixels. For example, a downward drag from y 100 to y 300 (200
       * > 120) shows the remote. Otherwise, a leftward drag from x 400 to x 200 queries the
       * channel-down button and a rightward drag queries channel-up. A fling that does nothing is
       * handled as a tap.
       */
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
      {
         try
         {
            boolean applied;

            // a top to bottom swipe shows the remote, left and right swipes send
            // channel down/up commands.
            if (VideoConnectionController.getInstance().isIrLoaded())
            {
               // swipe from top to bottom
               if((e2.getY() - e1.getY()) > 120)
               {
                  /* get the original tag from the favorites setting and reset the current mode */
                  if(remoteMode == REMOTE_MODE_FAVORITES)
                  {
                     // Favorites mode is left by restoring the saved mode before the remote is
                     // shown.
                     remoteMode = (Integer) findViewById(R.id.favorite_button).getTag();
                  }

                  /* hide the level1controls */
                  hideControls();

                  /* show the TopStatus */
                  setTopStatusVisibility(View.VISIBLE);
                  applied = true;
               }
               else
               {
                  String msg;

                  // swipe from right to left
                  if((e1.getX() - e2.getX()) > 120)
                  {
                     int command = keyCodeToIrButton(R.id.remote_button_channel_down);
                     // Counts as applied unless the query returns 1, the same test onTouch uses.
                     // The remote panel is redrawn only if it was already shown.
                     applied = (1 != VideoConnectionController.getInstance().queryIrCommand(command));
                     msg = VideoConnectionController.getInstance().getCommandString(command);
                     setRemoteVisibility((controlsFlags & CONTROLS_REMOTE) != 0 ? View.VISIBLE : View.GONE);
                  }

                  // swipe from left to right
                  else if((e2.getX() - e1.getX()) > 120)
                  {
                     int command = keyCodeToIrButton(R.id.remote_button_channel_up);
                     applied = (1 != VideoConnectionController.getInstance().queryIrCommand(command));
                     msg = VideoConnectionController.getInstance().getCommandString(command);
                     setRemoteVisibility((controlsFlags & CONTROLS_REMOTE) != 0 ? View.VISIBLE : View.GONE);
                  }
                  else
                  {
                     msg = null;
                     applied = false;
                  }

                  // A command text is shown on the status line for commandDelay, under the same
                  // time rule as onTouch.
                  if(applied && null != msg && msg.length() > 0)
                  {
                     long ct = System.currentTimeMillis();
                     if (ct > (lastCommandTime + minCommandInterval))
                     {
                        topStatus.setVisibility(View.VISIBLE);
                        topStatus.setText((BrandConfig.oemBrand) ? "" : getResources().getString(R.string.videoview_sendingcommand, msg));

                        // start the clearing out thread
                        uiHandler.removeCallbacks(statusUpdater);
                        statusUpdater = new StatusUpdater();
                        uiHandler.postDelayed(statusUpdater, commandDelay);
                     }
                     lastCommandTime = ct;
                  }
               }
            }
            else
            {
               showAlert(getString(R.string.msg_ir_not_configured, BrandConfig.getProductName( getApplicationContext() )));
               applied = false;
            }

            // if no usable swipe has been done, handle it as a tap
            if(!applied)
               onSingleTapUp(e2);
         }
         catch(Exception ex) { }

         // Any exception raised while handling the fling is swallowed by the empty catch above,
         // and false is returned in every case.
         return false;
      }

      @Override
      public void onLongPress(MotionEvent e)
      {
         // A long press on the video behaves like a tap.
         onSingleTapUp(e);
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e)
      {
         // re-apply the current aspect ratio
         applyAspectRatio(aspectMode);
         controlOverlay.setButtonStates(true, false, false, false, false, false);

         if(remoteMode == REMOTE_MODE_FAVORITES)
         {
            remoteMode = (Integer) findViewById(R.id.favorite_button).getTag();
         }

         // toggle the display of controls
         if(controlsFlags != 0)
         {
            // hide the level1controls
            hideControls();

            // hide the TopStatus
            setTopStatusVisibility(View.GONE);
         }
         else
         {
            // Shows only the top and bottom panels; the remote panel stays hidden until opened.
            showControls();
         }

         return false;
      }

      /**
       * No feedback is given for a press held before it turns into a gesture.
       */
      @Override
      public void onShowPress(MotionEvent e)
      {

      }

      /**
       * Scrolls are not handled; only completed flings are acted on.
       */
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
      {
         return false;
      }
   }

   /**
    * Periodic status refresh. Each run forces a bitrate update and reposts a new instance after
    * statusDelay, so the refresh continues every 5 s until removed from uiHandler.
    */
   final class StatusUpdater implements Runnable
   {
      @Override
      public void run()
      {
         updateBitrateDisplay(true);

         // start the clearing out thread
         uiHandler.removeCallbacks(statusUpdater);
         statusUpdater = new StatusUpdater();
         uiHandler.postDelayed(statusUpdater, statusDelay);
      }
   }

   /**
    * Stands in for buffering reports while capturing. Every 250 ms it compares the playback
    * position with the previous reading. For example, 1000 then 1250 reports 100 (playing), while
    * 1250 then 1250 reports 0 (buffering). It reposts itself first, so polling continues until
    * removeCallbacks.
    */
   private final class BufferingPoller implements Runnable
   {
      @Override
      public void run()
      {
         uiHandler.postDelayed(bufferingPoller, 250);
         int position = getPlaybackPosition();
         if (lastBufferingPosition >= position) onBufferingUpdate(mediaPlayer, 0);
         else onBufferingUpdate(mediaPlayer, 100);
         lastBufferingPosition = position;
      }
   }

   /**
    * Hides the panels and the remote when the timer fires, except in favorites mode, which stays
    * open until closed explicitly.
    */
   final class ControlsHider implements Runnable
   {
      @Override
      public void run()
      {
         if(remoteMode != REMOTE_MODE_FAVORITES)
         {
            // hide the level1controls
            hideControls();

            // hide the TopStatus
            setTopStatusVisibility(View.GONE);
         }
      }
   }

   /**
    * Records the id of the long-pressed view. The touch-up that normally follows reaches onTouch's
    * default branch, which opens the mapping picker for it. Returning true consumes the long
    * click.
    */
   @Override
   public boolean onLongClick(View v)
   {
      Logger.error("Long press called with ID = " + v.getId());
      longPressId = v.getId();
      return true;
   }

   /** id of the last long pressed button, remapped on the next touch */
   private int longPressId = 0;

   /**
    * Labels each custom button with its current command string in italic type. customButtons must
    * already be populated, as it is after onCreate.
    */
   public final void refreshFavoriteButtons()
   {
      for(Button btn: customButtons)
      {
         String msg = VideoConnectionController.getInstance().getCommandString(keyCodeToIrButton(btn.getId()));
         btn.setTypeface(btn.getTypeface(), Typeface.ITALIC);
         btn.setText(msg);
      }
   }

   /**
    * Runs for drags and for setProgress calls from the volume keys alike. It stores the level,
    * applies it to the music stream and restarts the hide timer.
    */
   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
   {
      AudioManager am = this.audioManager;

      // update the progress bar
      this.volumeLevel = progress;

      am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
      scheduleControlsHide(true);
   }

   /**
    * Drag start needs no handling; each change is applied in onProgressChanged.
    */
   @Override
   public void onStartTrackingTouch(SeekBar seekBar)
   {
   }

   /**
    * Drag end needs no handling, since the volume was applied during the drag.
    */
   @Override
   public void onStopTrackingTouch(SeekBar seekBar)
   {
   }

   private void openRecordings()
   {
      // feed the Hava configuration to the recordings screen
      ConfigResponse config = new ConfigResponse();

      // The EPG info, when present, supplies three fields and a time offset. Without it, flags of
      // the selected device entry are used and the offset is 0. currentTime is in seconds: for
      // example, 5000 ms plus a 2000 ms offset gives 7.
      EpgInfo epg = VideoConnectionController.getInstance().getEpgConfig();

      HavaEntry hava = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();

      config.lastInputId = VideoConnectionController.getInstance().getServerStatus();

      config.dvrDisabled = (epg != null) ? epg.flagK : hava.isAslLocal();
      config.epgDisabled = (epg != null) ? epg.epgDisabled : hava.isAutoSideload();
      config.feature8Enabled = hava.isRemote();

      // copy the input IDs
      int [] inputIds = VideoConnectionController.getInstance().getChannelList();
      // The first numInputs channel ids, counted by getActiveIndex, are copied into the
      // configuration.
      int numInputs = VideoConnectionController.getInstance().getActiveIndex();

      config.inputIds = new int[numInputs];
      for (int i = 0; i < numInputs; i ++)
         config.inputIds[i] = inputIds[i];

      // set the device time in the configuration
      long deviceTime = System.currentTimeMillis();

      // update the config with the offset-adjusted time
      config.currentTime = (deviceTime + ((epg != null) ? epg.flagL : 0L)) / 1000L;

      Logger.info("IP Address is " + VideoConnectionController.getInstance().getServerName());

      // Start the MyRecordingsActivity directly using a custom baked config and a lookup response
      Intent newRecordingsIntent = new Intent();
      newRecordingsIntent.setClass(this, MyRecordingsActivity.class);
      newRecordingsIntent.putExtra("hava_name", hava.getName());
      newRecordingsIntent.putExtra("is_video", true);

      // The configuration and lookup data are passed through static fields of
      // MyRecordingsActivity. They are set before the activity starts so they are in place when it
      // reads them.
      MyRecordingsActivity.havaConfig = config;

      // update the host entry object
      if (MyRecordingsActivity.discoveredHava == null)
         MyRecordingsActivity.discoveredHava = new HavaLookupResponse();

      // Both address lists are replaced, and only the server name is added, so earlier addresses
      // do not carry over.
      MyRecordingsActivity.discoveredHava.localIpAddresses = new Vector<>();
      MyRecordingsActivity.discoveredHava.ipAddresses = new Vector<>();
      MyRecordingsActivity.discoveredHava.havaName = hava.getName();
      MyRecordingsActivity.discoveredHava.timestamp = System.currentTimeMillis();
      MyRecordingsActivity.discoveredHava.ipAddresses.addElement(VideoConnectionController.getInstance().getServerName());

      // SINGLE_TOP together with CLEAR_TOP reuses an existing recordings screen and finishes the
      // activities above it.
      newRecordingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(newRecordingsIntent);
   }

   // handler for parallel execution flow
   private int pendingEpgAction = EPG_ACTION_NONE;

   /**
    * Continues the flow recorded in pendingEpgAction once the EPG configuration arrives. If the
    * settings validate and the server is ready, it opens the favorite editor or the guide.
    * Otherwise it resets the settings and opens the guide configuration for the current input. It
    * does nothing but reset the pending action when none is set.
    */
   public final void handleEpgResponse(Vector channels, EpgInfo epg)
   {
      // switch the epg handling according to the pending action
      if(pendingEpgAction == EPG_ACTION_FAVORITES)
      {
         // Cancelling the wait dialog also runs cancelListener, which resets the overlay buttons.
         if (waitDialog != null)
            waitDialog.cancel();

         if (epg != null)
         {
            int[] inputIDs = VideoConnectionController.getInstance().getChannelList();
            int numOfInput = VideoConnectionController.getInstance().getActiveIndex();

            int currentInput = VideoConnectionController.getInstance().getServerStatus();
            // A server status of -1 is treated as input 1.
            currentInput = (currentInput == -1) ? 1 : currentInput;

            // force the input of the response to the video input
            if (epg.inputId != -1 || epg.inputId != currentInput)
            {
               Logger.error("Why we are here ::: epgInfo.input = " + epg.inputId + " currentInput = " + currentInput);
               epg.inputId = currentInput;
            }
            this.videoInput = currentInput;

            Logger.error("epgInfo.isEpgDisabled = " + epg.epgDisabled + " current input = " + currentInput);
            // Favorites are refused when the EPG is disabled. The guide branch below silently does
            // nothing in that case.
            if (epg.epgDisabled == true)
            {
               Toast.makeText(getApplicationContext(), getResources().getString(R.string.favorites_not_supported), Toast.LENGTH_LONG).show();
            }
            else
            {
               // The EPG manager is paused before its settings are changed.
               EpgManager.getInstance().pause();
               boolean statusConfig = false;
               // The settings are initialized from the response only when it validates. The
               // server-ready check on the resulting settings then decides between the editor and
               // configuration.
               if (epg.validate(BrandConfig.trial))
               {
                  Logger.info("Guide :: ITS ITS A VALID RESPONSE   lets set the EPG config for the i/p = " + epg.inputId);
                  EpgClient settings = EpgManager.getInstance().getSettings();
                  settings.initialize(epg.headEndId, epg.description, (int) epg.tiers, (int) epg.devType, (int) epg.provider, epg.zipCode, (int) epg.inputId, epg.countryCode , inputIDs, numOfInput);
                  settings.setChannelList( channels );
                  EpgManager.getInstance().setSettings ( settings );

                  statusConfig = (EpgManager.getInstance().getSettings().isServerReady());
               }

               if(statusConfig)
               {
                  final String entryName = HavaManager.getInstance(this.getApplicationContext()).getSelectedEntry().getName();
                  final String devName = VideoConnectionController.getInstance().getServerName();

                  GuideLauncher.openFavoriteEditor(this, entryName, devName, currentInput);
               }
               else
               {
                  // configure the EPG for this input from the player
                  final HavaEntry entry = HavaManager.getInstance(this.getApplicationContext()).getSelectedEntry();
                  Logger.error("HAVA EPG is not configured for this input so lets configure it from player");
                  Logger.error("inputIDs[0] = " + inputIDs[0] +" numOfInput = " + numOfInput+" videoInput = "+ epg.inputId);
                  // The settings are reset and given only the source parameters and channel list
                  // before the configuration screen opens for this input.
                  EpgClient settings = EpgManager.getInstance().getSettings();
                  settings.reset();
                  settings.setSourceParams(epg.countryCode, inputIDs, numOfInput, (int) epg.inputId);
                  settings.setChannelList( channels );
                  EpgManager.getInstance().setSettings ( settings );

                  final String entryName = entry.getName();
                  final String devName = VideoConnectionController.getInstance().getServerName();
                  GuideLauncher.openConfiguration(this, entryName, devName, (int) epg.inputId, 4, null, null, null, 0, 0);
               }
            }
         }
         else
         {
            // A null response only shows an error toast.
            Toast.makeText(getApplicationContext(), getString(R.string.msg_error_get_epg_config, BrandConfig.getProductName( getApplicationContext() )), Toast.LENGTH_LONG).show();
         }
      }

      else if(pendingEpgAction == EPG_ACTION_TV_GUIDE)
      {
         // Guide flow: the same input handling as favorites, but the channel list is set on the
         // settings before initialization, and the configuration screen is opened with a different
         // mode argument.
         if (waitDialog != null)
         {
            waitDialog.cancel();
         }

         if (epg != null)
         {
            HavaEntry entry = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
            String devName = VideoConnectionController.getInstance().getServerName();
            int[] inputIDs = VideoConnectionController.getInstance().getChannelList();
            int numOfInput = VideoConnectionController.getInstance().getActiveIndex();

            int currentInput = VideoConnectionController.getInstance().getServerStatus();
            currentInput = (currentInput == -1) ? 1 : currentInput;

            if (epg.inputId == -1 || epg.inputId != currentInput)
            {
               Logger.error("Why we are here ::: epgInfo.input = " + epg.inputId + " currentInput = " + currentInput);
               epg.inputId = currentInput;
            }
            this.videoInput = currentInput;


            Logger.error("currentInput = " + currentInput + " epgInfo.isEpgDisabled = " + epg.epgDisabled +" epgInfo.isValid = " +epg.validate(BrandConfig.trial));

            // With the EPG disabled, the guide flow ends after closing the wait dialog, without
            // any message.
            if (epg.epgDisabled == false)
            {
               EpgManager.getInstance().pause();

               EpgClient settings = EpgManager.getInstance().getSettings();
               settings.setChannelList( channels );
               boolean statusConfig = false;

               if (epg.validate(BrandConfig.trial))
               {
                  Logger.info("Guide :: ITS ITS A VALID RESPONSE   lets set the EPG config for the i/p = " + epg.inputId);
                  settings.initialize(epg.headEndId, epg.description, (int) epg.tiers, (int) epg.devType, (int) epg.provider, epg.zipCode, (int) epg.inputId, epg.countryCode , inputIDs, numOfInput);
                  EpgManager.getInstance().setSettings ( settings );

                  statusConfig = (EpgManager.getInstance().getSettings().isServerReady());
               }

               if(statusConfig)
               {
                  //--- open the EPG guide
                  GuideLauncher.openEpg(this, entry.getName(), devName, (int) epg.inputId);
               }
               else
               {
                  //--- configure the EPG for this input first
                  settings.reset();
                  // The reset here clears the channel list set earlier, and it is not set again
                  // before configuration.
                  Logger.error("HAVA EPG is not configured for this input so lets configure it from player");
                  Logger.error("inputIDs[0] = " + inputIDs[0] +" numOfInput = " + numOfInput+" videoInput = "+ epg.inputId);
                  settings.setSourceParams(epg.countryCode, inputIDs, numOfInput, (int) epg.inputId);
                  EpgManager.getInstance().setSettings ( settings );

                  GuideLauncher.openConfiguration(this, entry.getName(), devName, (int) epg.inputId, 0, null, null, null, 0, 0);
               }
            }
         }
         else
         {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_error_get_epg_config, BrandConfig.getProductName( getApplicationContext() )), Toast.LENGTH_LONG).show();
         }
      }

      // Cleared in every case, so a later response without a new request does nothing.
      pendingEpgAction = EPG_ACTION_NONE;
   }

   public final void refreshOverlay()
   {
      // Public hook that refreshes the overlay's top-level controls.
      controlOverlay.updateLevel1Controls();
   }

   @Override
   public final void onRecordingStopped(final DownloadListManager.DownloadItem item, final int state)
   {
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            ImageButton imgButton = (ImageButton) findViewById(R.id.client_recording);

            if (state != 9)
            {
               // finish off the activity waiting for the recording result
               finishActivity(REQUEST_START_RECORDING_RESULT);

               // unregister
               stopClientRecording();
               imgButton.setTag(false);
            }

            // States 3 and 4 have their own alerts; any other unlisted state shows a generic
            // error.
            if (state != 0 && state != 2 && state != 1 && state != 6 && state != 7 && state != 8 && state != 9 && state != 12)
            {
               switch (state)
               {
                  case 3:
                     showAlert(getString(R.string.sd_card_removed_you_will_lose_recorded_so_far));
                     break;

                  case 4:
                     showAlert(getString(R.string.sd_card_absent_client_recording));
                     break;

                  default:
                     showAlert(getString(R.string.http_unknown_error));
                     break;
               }
            }
            else
            {
               // add the recorded clip to the download list
               if (item != null)
               {
                  // A copy is saved. When item.state is greater than 0, the part number is
                  // appended to the title and the id; for example, state 2 turns id "abc" into
                  // "abc_2".
                  DownloadListManager.DownloadItem downloadItem = item.copy();

                  if (item.state > 0)
                  {
                     // mark the item as a part of the recording
                     downloadItem.fileTitle = item.fileTitle + "_" + getResources().getString(R.string.recording_part_suffix) + "_" + item.state;
                     downloadItem.fileId = item.fileId + "_" + item.state;
                  }

                  HavaEntry hava = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
                  final DownloadListManager downloadList = new DownloadListManager(StoragePaths.getVideoDirectory(getApplicationContext()), hava.getName(), false);
                  downloadList.loadItems(true);

                  // Success is judged by the saved count growing past the count before adding.
                  // Otherwise an error is only logged.
                  int countBefore = downloadList.items.size();
                  downloadList.addItem(downloadItem);

                  int saveCount = downloadList.saveItems(hava.getName(), ServerConnector.connect(getApplicationContext(), false));
                  if (saveCount <= countBefore)
                  {
                     Logger.error("Error: Could not add downloaded clip to XML.");
                  }
               }

               switch (state)
               {
                  case 1:
                     showAlert(getString(R.string.MemoryISNotSufficientForLocalRecordingForcedClose));
                     break;

                  case 2:
                     showAlert(getString(R.string.MAXDurationForRecordingReached));
                     break;

                  case 6:
                     showAlert(getString(R.string.recording_stop_due_to_config_change));
                     break;

                  case 7:
                     showAlert(getString(R.string.recording_stopped_due_to_input_change, BrandConfig.getProductName(getApplicationContext())));
                     break;

                  case 8:
                     showAlert(getString(R.string.recording_completed_successfully));
                     break;

                  case 12:
                     showAlert(getString(R.string.file_size_exceed_4GB_limit));
                     break;

                  default:
                     break;
               }

               // Except for state 9, an open recordings screen is asked to stop refreshing, the
               // alert just shown is dismissed, and the static instance is cleared.
               if (MyRecordingsActivity.instance != null && state != 9)
               {
                  MyRecordingsActivity.instance.requestRefreshStop();
                  dismissAlert();
                  MyRecordingsActivity.instance = null;
               }
            }

            if (waitDialog != null)
            {
               waitDialog.cancel();
            }

            // Except for state 9, the buffers are cleared, the start button is shown again, and
            // the follow-up action stored by showConfirmDialog is read once and reset.
            if(state != 9)
            {
               VideoConnectionController.getInstance().clearBuffers();

               View cancel = findViewById(R.id.client_recording_cancel);
               cancel.setVisibility(View.INVISIBLE);
               imgButton.setVisibility(View.VISIBLE);

               int stopRecordingNext = (Integer) cancel.getTag();
               cancel.setTag(FAVORITES_SAVENOTSET);

               switch(stopRecordingNext)
               {
                  // The back key was held off while recording; playback is now torn down and the
                  // activity finishes.
                  case STOP_RECORDINNG_EXIT : // handle exit request from the back button
                     exitPlayback();
                     finish();
                     break;

                  case STOP_RECORDINNG_IDLE : // handle request from the home button
                     goIdle();
                     break;

                  // Repeats the guide request that was deferred while the recording was running.
                  case STOP_RECORDINNG_TVGUIDE: // load the EPG configuration for the TV guide
                     pendingEpgAction = EPG_ACTION_TV_GUIDE;
                     VideoConnectionController.getInstance().resetConnection();

                     // Open the Loading Dialog Here
                     showProgressDialog(getString(R.string.progress_tv_guide), getString(R.string.progress_getting_epg_configuration), true);
                     break;

                  case STOP_RECORDINNG_RECORDED:
                     openRecordings();
                     break;

                  // Repeats the favorites request that was deferred while the recording was
                  // running.
                  case STOP_RECORDINNG_FAVORITE:
                     // handler for parallel execution flow
                     pendingEpgAction = EPG_ACTION_FAVORITES;
                     VideoConnectionController.getInstance().resetConnection();

                     // a loading dialog as well
                     showProgressDialog(getResources().getString(R.string.fav_title), getString(R.string.progress_getting_epg_configuration), true);
                     break;

                  default:
                     break;
               }
            }
         }
      });
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      switch(requestCode)
      {
         // Result 2 marks the recording as running and shows the cancel button. Result 4 shows the
         // wait dialog until onRecordingStopped closes it. Any other result unregisters the
         // receiver and restores the idle button state.
         case REQUEST_START_RECORDING_RESULT :
            View recording = findViewById(R.id.client_recording);
            View cancel = findViewById(R.id.client_recording_cancel);

            switch(resultCode)
            {
               // recording started
               case 2:
                  recording.setTag(true);
                  cancel.setVisibility(View.VISIBLE);
                  recording.setVisibility(View.INVISIBLE);
                  break;

               // recording is being stopped, show a loading indicator until it is done
               case 4:
                  showProgressDialog(getString(R.string.progress_stopping_recording), getString(R.string.progress_please_wait), false);
                  break;

               default:
                  stopClientRecording();
                  recording.setTag(false);
                  cancel.setVisibility(View.INVISIBLE);
                  recording.setVisibility(View.VISIBLE);
                  break;
            }
            break;

         default:
            break;
      }
   }

   /**
    * Receiver created when a recording request starts. Only stopClientRecording unregisters it and
    * sets it back to null.
    */
   private MediaBroadcastReceiver recordingReceiver;
   private void stopClientRecording()
   {
      // Safe to call repeatedly: it does nothing when no receiver is registered.
      if (recordingReceiver != null)
      {
         recordingReceiver.unregister(this);
         recordingReceiver = null;
      }
   }

   public final void notifyMediaState(boolean mediaPresent)
   {
      // will notify the video player of the media state
      final boolean presenceState = mediaPresent;
      // Only removal of the media acts: the controller's stream mode is set to 3. Insertion does
      // nothing.
      this.runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            if(!presenceState)
            {
               Logger.info("Media EJECTED lets stop client recording if in progress");
               VideoConnectionController.getInstance().setStreamMode(3);
            }
         }
      });
   }

   // last known playback position of the media player
   private int playbackPosition = 0;

   /**
    * Returns the last positive position read while the player was playing. The cache is not
    * updated when there is no player or it is not playing, or when the query throws, so the
    * previous value is returned. startPlayback and releasePlayer reset the cache to 0.
    */
   public final int getPlaybackPosition()
   {
      try
      {
         if(mediaPlayer!=null && mediaPlayer.isPlaying())
         {
            int position = mediaPlayer.getCurrentPosition();
            // Zero or negative readings are ignored. A stalled stream therefore keeps returning
            // the same value, which BufferingPoller reads as buffering.
            if (position > 0) playbackPosition = position;
         }
      }
      catch (Exception ex) { }

      return playbackPosition;
   }
}
