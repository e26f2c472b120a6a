/*
 * Drives the six-button channel toolbar (live TV, remote, guide, recorded TV, favorite, settings)
 * found under a root view, and starts the playback, guide and settings screens those buttons lead
 * to. The constructor looks up the buttons, sets their enabled and highlight state from the
 * starting mode, and registers itself as each button's touch listener. Touches flow into onTouch,
 * which highlights the touched button and, on release, either forwards the touch to the Video
 * activity (mode 1), opens another activity, or calls startPlayback. Guide and favorite taps in
 * mode 2 store pendingAction before starting playback. A later handleEpgResponse call reads
 * pendingAction, decides whether to open the guide, the favorite editor or guide configuration,
 * and then clears it.
 */
package com.evnetia.epg.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.hava.HavaSession;
import app.log.Logger;
import com.calvabex.api.RequestCallback;
import com.calvabex.api.ServerRequest;
import com.calvabex.api.ServerRequestTask;
import com.calvabex.api.ServerResponse;
import com.calvabex.api.VulkanoListResponse;
import com.calvabex.common.FinishListener;
import com.calvabex.common.HBaseActivity;
import com.calvabex.common.HBaseHttpActivity;
import com.calvabex.scheduler.MyRecordingsActivity;
import com.evnetia.android.havaplayer.Prefs;
import com.evnetia.android.havaplayer.SdkVersions;
import com.evnetia.android.havaplayer.guide.GuideLauncher;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.havaplayer.video.Video;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.query.EpgClient;
import com.evnetia.androidplayer.R;
import p2p.session.Protocol;
import app.remote.protocol.EpgInfo;

import java.util.Vector;

public final class ChannelButtonController implements View.OnTouchListener
{
    /**
     * Fixed by the constructor and never changed afterwards. -1 disables every button, 0 and 2
     * share most button behaviour, and 1 forwards taps to the Video activity.
     */
    private int mode = -1;
    private View liveTvButton = null;
    private View remoteButton = null;
    private View tvGuideButton = null;
    private View recordedTvButton = null;
    private View favoriteButton = null;
    private View settingsButton = null;
    private View rootView = null;
    private Activity activity = null;
    /**
     * In mode 0 this gates the guide and favorite actions. In modes 0 and 2 it is also the
     * favorite button's initial enabled state.
     */
    private boolean favoriteEnabled = false;
    /**
     * 0 means nothing is pending, 1 means the favorite editor, and 2 means the guide. It is set by
     * mode-2 taps just before startPlayback and reset to 0 at the end of every handleEpgResponse
     * call.
     */
    private int pendingAction = 0;

    public ChannelButtonController(Activity inActivity, View inRootView, int inInitialMode, boolean inFavoriteEnabled)
    {
        favoriteEnabled = inFavoriteEnabled;
        mode = inInitialMode;
        rootView = inRootView;
        activity = inActivity;
        // With a null root view the buttons stay null and no listener is registered. The public
        // methods other than setButtonStates use rootView without a null check.
        if (rootView != null ) {
            liveTvButton = rootView.findViewById(R.id.live_tv_button);
            remoteButton = rootView.findViewById(R.id.remote_button);
            tvGuideButton = rootView.findViewById(R.id.tv_guide_button);
            recordedTvButton = rootView.findViewById(R.id.recorded_tv_button);
            favoriteButton = rootView.findViewById(R.id.favorite_button);
            settingsButton = rootView.findViewById(R.id.settings);
            // If any one of the six ids is missing, no button gets its state set or a listener.
            if (liveTvButton != null && remoteButton != null && tvGuideButton != null && recordedTvButton != null && favoriteButton != null && settingsButton != null) {
                switch (inInitialMode) {
                    case -1:
                        liveTvButton.setEnabled(false);
                        remoteButton.setEnabled(false);
                        tvGuideButton.setEnabled(false);
                        recordedTvButton.setEnabled(false);
                        favoriteButton.setEnabled(false);
                        settingsButton.setEnabled(false);
                        break;
                    // Remote is disabled. The guide button is highlighted in mode 0 and the
                    // recorded-TV button in mode 2, though highlighting only shows on oemBrand
                    // builds.
                    case 0:
                    case 2:
                        remoteButton.setEnabled(false);
                        favoriteButton.setEnabled(favoriteEnabled);
                        setButtonStates(false, false, inInitialMode == 0, inInitialMode == 2, false, false);
                        break;
                    // Only the highlight changes here; every button keeps its layout-defined
                    // enabled state.
                    case 1:
                        setButtonStates(true, false, false, false, false, false);
                        break;
                }//switch ends.

                // All six share this listener, and onTouch tells them apart by view id.
                liveTvButton.setOnTouchListener(this);
                remoteButton.setOnTouchListener(this);
                tvGuideButton.setOnTouchListener(this);
                recordedTvButton.setOnTouchListener(this);
                favoriteButton.setOnTouchListener(this);
                settingsButton.setOnTouchListener(this);
            }
        }
    }

    /**
     * Swaps each button's background between the selected and normal drawables, so at most the
     * buttons passed as true look selected. On non-oemBrand builds it changes nothing. It expects
     * the six buttons to have been found by the constructor.
     */
    public final void setButtonStates(boolean isLiveTv, boolean isRemote, boolean isEpg, boolean isRecordedTv, boolean isFavorite, boolean isSettings)
    {
        if ( (rootView != null) && BrandConfig.oemBrand)
       {
            liveTvButton.setBackgroundResource(isLiveTv ? R.drawable.belkin_video_button_background_selected : R.drawable.belkin_video_button_background_normal);
            remoteButton.setBackgroundResource(isRemote ? R.drawable.belkin_video_button_background_selected : R.drawable.belkin_video_button_background_normal);
            tvGuideButton.setBackgroundResource(isEpg ? R.drawable.belkin_video_button_background_selected : R.drawable.belkin_video_button_background_normal);
            recordedTvButton.setBackgroundResource(isRecordedTv ? R.drawable.belkin_video_button_background_selected : R.drawable.belkin_video_button_background_normal);
            favoriteButton.setBackgroundResource(isFavorite ? R.drawable.belkin_video_button_background_selected : R.drawable.belkin_video_button_background_normal);
            settingsButton.setBackgroundResource(isSettings ? R.drawable.belkin_video_button_background_selected : R.drawable.belkin_video_button_background_normal);
        }
    }


    /**
     * The activity must be an HBaseHttpActivity. With forRecord set, it records or connects to a
     * channel on the entry; without it, it switches input. havas is read only on debug builds and
     * must then be a Vector of VulkanoListResponse.Vulkano.
     */
    public final void startPlayback(final HavaEntry entry, String channelID, boolean forRecord, Vector havas, boolean forStartup)
    {
        ((HBaseHttpActivity)activity).checkIrXmlUpdate();
        try {
            // This lookup only feeds the version log lines; a NameNotFoundException just skips
            // them.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            Logger.info("Vulkano Android client version :: " + pInfo.versionName + " Version Code :: " + pInfo.versionCode + " Brand = " + Build.BRAND);
            Logger.info("Android API level = " + Build.VERSION.SDK + " Android release version = " + Build.VERSION.RELEASE);

        } catch (PackageManager.NameNotFoundException e) {
        }

        // A null entry counts as enabled, so the protocol sub-version flag becomes true.
        Protocol.setSubVersion(entry==null? true:entry.isEnabled());

        // "connectivity" is the ConnectivityManager service name. With no service, or no connected
        // active network, the code falls through to the error dialog and starts nothing.
        ConnectivityManager connectivityManager = (ConnectivityManager) (activity.getSystemService("connectivity"));
        NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;

        if(networkInfo != null && networkInfo.isConnected()) {
            // The screen stays on from here until release() clears the flag.
            rootView.setKeepScreenOn(true);
            final VideoConnectionController connectionController = VideoConnectionController.getOrCreate(activity);

            if (forRecord) {
                if (BrandConfig.debug) {
                    // An empty list is only logged, so no connection is attempted.
                    if (havas.isEmpty() == true) {
                        Logger.error("Empty Vulkano List");
                    } else {
                        // Each device is copied into a candidate, with name becoming havaId and
                        // password becoming havaKey, in list order.
                        Vector candidates = new Vector();
                        for (int i = 0; i < havas.size(); i++) {
                            HavaSession.HavaCandidate candidate = new HavaSession.HavaCandidate();
                            VulkanoListResponse.Vulkano vulkano = ((VulkanoListResponse.Vulkano) havas.elementAt(i));
                            candidate.havaId = vulkano.name;
                            candidate.havaKey = vulkano.password;
                            candidates.addElement(candidate);
                        }
                        connectionController.connectWithCommands(candidates, channelID);
                    }
                } else {
                    final int inputID = AppPreferences.getLiveStreamingProfile(activity.getApplicationContext());
                    // The dialog is shown only on Gingerbread or later, with a streaming profile
                    // of 1 or less, and when the entry can record. The same startRecording call
                    // then runs from the dialog's finish callback instead of right away.
                    if (!SdkVersions.isPreGingerbread() && (inputID <= 1) && connectionController.canRecord(entry)) {
                        ((HBaseActivity) activity).showOnceDialog(activity.getString(R.string.please_change_setting_to_enable_in_home_streaming), "local_disabled_as_normal_profile_set", new FinishListener() {
                            @Override
                            public void onFinished() {
                                connectionController.startRecording(entry, channelID, -1, inputID);

                            }
                        });
                    } else {
                        connectionController.startRecording(entry, channelID, -1, inputID);
                    }
                }
            } else {
                // Playback paths other than recording end here. forStartup is passed through
                // unchanged.
                connectionController.switchInput(entry, forStartup);
            }
        } else{
            // This is reached whenever no active network is connected.
            showErrorDialog(activity.getString(R.string.http_network_connection_error));
        }
    }

    /**
     * Fetches the trial device list and then starts playback with it; a failed fetch gives an
     * empty list.
     */
    private void fetchTrialList(final HavaEntry entry)
    {
        new ServerRequestTask(16, "", new RequestCallback() {
            // This resets the activity's cancelled flag and hands the request the activity's
            // cancelFlag as its session.
            public int startRequest(ServerRequest request) {
                ((HBaseHttpActivity) activity).setCancelled(false);
                request.session = ((HBaseHttpActivity) activity).cancelFlag;
                return 0;
            }

            public int handleResponse(ServerResponse response) {
                // A response of any other type, including a failure, becomes an empty Vector.
                // startPlayback then logs "Empty Vulkano List" on debug builds.
                startPlayback(entry, null, true, response instanceof VulkanoListResponse ? ((VulkanoListResponse) response).vulkanos : new Vector(), false);
                return 0;
            }

            public void cancel() {
            }
        }, activity, activity.getString(R.string.progress_live_tv), activity.getString(R.string.msg_only_locating)).execute();
    }

    /**
     * This undoes the keep-screen-on flag from startPlayback and clears recording-active on the
     * shared VideoConnectionController.
     */
    public final void release()
    {
       rootView.setKeepScreenOn(false);
       VideoConnectionController.getInstance().setRecordingActive(false);
    }

    /**
     * Both the OK and cancel handlers are empty, so either one only dismisses the dialog.
     */
    public final void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        builder.setMessage(message);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        builder.setPositiveButton(rootView.getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    // *** View.OnTouch handler *** //
    public boolean onTouch(View v, MotionEvent event) {

       // This runs for every touch event, down and move included, so the touched button is
       // highlighted as soon as it is pressed.
       setButtonStates((v.getId() == R.id.live_tv_button),
            (v.getId() == R.id.remote_button),
            (v.getId() == R.id.tv_guide_button),
            (v.getId() == R.id.recorded_tv_button),
            (v.getId() == R.id.favorite_button),
            (v.getId() == R.id.settings));
        // Actions fire only on ACTION_UP, once per tap.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            HavaEntry entry = null;
            switch (v.getId()) {

                case R.id.live_tv_button:
                    switch (mode) {
                        case 0:
                        case 2:
                            // This takes the entry currently selected in HavaManager. The entry is
                            // passed on as is.
                            entry = HavaManager.getInstance(rootView.getContext().getApplicationContext()).getSelectedEntry();
                            // In modes 0 and 2 live TV opens a recording-path playback on the
                            // selected entry with no channel. Debug (trial) builds first fetch the
                            // trial device list (request type 16) that startPlayback connects to.
                            if (BrandConfig.debug) {
                                fetchTrialList(entry);
                            } else {
                                startPlayback(entry, null, true, null, false);
                            }
                            break;
                        case 1:
                            ((Video) activity).onTouch(v, event);
                            break;
                    }
                    break;

                case R.id.remote_button:
                    // On release the highlight moves to the live TV button, whatever the mode.
                    setButtonStates(true, false, false, false, false, false);
                    switch (mode) {
                        case 1:
                            ((Video) activity).onTouch(v, event);
                            break;
                    }
                    break;

                case R.id.tv_guide_button:
                    switch (mode) {
                        case 0:
                            if (favoriteEnabled) {
                                // This uses the guide target fields held by the activity, which
                                // must be an HBaseActivity.
                                GuideLauncher.openEpg((HBaseHttpActivity)activity, ((HBaseActivity)activity).havaName,
                                 ((HBaseActivity)activity).havaIp, ((HBaseActivity)activity).videoInput);
                            }
                            break;
                        case 1:
                            ((Video) activity).onTouch(v, event);
                            break;
                        case 2:
                            pendingAction = 2;
                            entry = HavaManager.getInstance(rootView.getContext().getApplicationContext()).getSelectedEntry();
                            // forRecord is false, so this becomes switchInput(entry, false). The
                            // guide opens later, from handleEpgResponse when pendingAction is 2.
                            startPlayback(entry, null, false, null, false);
                            break;
                    }
                    break;

                case R.id.recorded_tv_button:
                    switch (mode) {
                        case 0:
                          Intent intent = new Intent(rootView.getContext(), MyRecordingsActivity.class);
                          // SINGLE_TOP together with CLEAR_TOP brings an existing
                          // MyRecordingsActivity to the front instead of stacking a new one.
                          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                          rootView.getContext().startActivity(intent);
                        break;
                        case 1:
                            ((Video) activity).onTouch(v, event);
                            break;
                    }
                    break;

                case R.id.favorite_button:
                    switch (mode) {
                        case 0:
                             // The favorite adder opens only when favorites are enabled, the
                             // same test as the guide button.
                             if (favoriteEnabled)
                             {
                               Intent favoriteEditIntent = new Intent("android.intent.action.MAIN", null);
                               favoriteEditIntent.putExtra("hava_name", ((HBaseActivity)activity).havaName);
                               favoriteEditIntent.putExtra("hava_ip",((HBaseActivity)activity).havaIp);
                               favoriteEditIntent.putExtra("video_input", ((HBaseActivity)activity).videoInput);
                               favoriteEditIntent.putExtra("is_favorite_adder", true);
                               // setClass makes the intent explicit, so it goes to ChannelBrowser
                               // despite its MAIN action.
                               favoriteEditIntent.setClass(activity, ChannelBrowser.class);
                               favoriteEditIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                               activity.startActivity(favoriteEditIntent);
                             }
                            break;
                        case 1:
                            ((Video) activity).onTouch(v, event);
                            break;
                        case 2:
                            pendingAction = 1;
                            entry = HavaManager.getInstance(rootView.getContext().getApplicationContext()).getSelectedEntry();
                            // This is the same as the guide path, but with forStartup true.
                            // handleEpgResponse then opens the favorite editor or guide
                            // configuration because pendingAction is 1.
                            startPlayback(entry, null, false, null, true);
                            break;
                    }
                    break;

                case R.id.settings:
                    switch (mode) {
                        case 1:
                            ((Video) activity).onTouch(v, event);
                            break;
                        case 0:
                        case 2:
                            Intent myIntent = new Intent(rootView.getContext(), Prefs.class);
                            myIntent.putExtra("calling_activity", "Idle");
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            rootView.getContext().startActivity(myIntent);
                        break;
                    }
                    break;
                }
        }//if action up ends
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
    }

    public final void updateControlsVisibility()
    {
      // When the service is enabled, the selected entry must be non-null, because isRemote is
      // called on it.
      final HavaEntry entry = HavaManager.getInstance(rootView.getContext().getApplicationContext()).getSelectedEntry();
      final LinearLayout level1ControlsLayout = (LinearLayout)rootView.findViewById(R.id.level1controls);
      // Update Recordings menu Enabled/Disabled
      if (BrandConfig.getServiceEnabled())
      {
        // OEM builds keep the button but grey it out; other builds take it out of level1controls.
        // Nothing here puts it back; updateLevel1Controls does that.
        if (entry.isRemote() == true)
        {
           if(BrandConfig.oemBrand)
           {
                recordedTvButton.setEnabled(false);
            }
            else
            {
                level1ControlsLayout.removeView(recordedTvButton);
            }
        }
      }

      // This hides guide and favorite, using the same grey-out-or-remove choice.
      if (BrandConfig.getMobileEnabled())
      {
        if(BrandConfig.oemBrand)
        {
          tvGuideButton.setEnabled(false);
          favoriteButton.setEnabled(false);
        }
        else
        {
          level1ControlsLayout.removeView(tvGuideButton);
          level1ControlsLayout.removeView(favoriteButton);
        }
      }
    }

    /**
     * This brings level1controls in line with the current mobile and service flags. Unlike
     * updateControlsVisibility, it also restores buttons when a flag is off: OEM builds re-enable
     * them, and other builds re-insert the removed views.
     */
    public final void updateLevel1Controls()
    {
            final LinearLayout level1ControlsLayout = (LinearLayout)this.rootView.findViewById(R.id.level1controls);

            if (BrandConfig.getMobileEnabled())
            {
                if(BrandConfig.oemBrand)
                {
                    this.favoriteButton.setEnabled(false);
                    this.tvGuideButton.setEnabled(false);
                 }
                else
                {
                    if (level1ControlsLayout.findViewById(R.id.favorite_button) != null)
                    {
                        level1ControlsLayout.removeView(this.favoriteButton);
                    }

                    if (level1ControlsLayout.findViewById(R.id.tv_guide_button) != null)
                    {
                       level1ControlsLayout.removeView(this.tvGuideButton);
                    }
                }
            }
            else
            {
               if(BrandConfig.oemBrand)
               {
                    this.tvGuideButton.setEnabled(true);
                    this.favoriteButton.setEnabled(true);
               }
               else
               {
                   // The presence check matters because addView throws IllegalStateException for a
                   // view that already has a parent.
                   if (level1ControlsLayout.findViewById(R.id.tv_guide_button) == null)
                   {
                       level1ControlsLayout.addView(this.tvGuideButton, 1);
                   }

                    // Favorite goes after recorded TV when that is present (index 3) and in its
                    // place when not (index 2). Example: start from [live, guide] with service
                    // disabled. Favorite goes to 2, giving [live, guide, favorite]. Recorded is
                    // then inserted at 2, giving [live, guide, recorded, favorite], the same order
                    // as the index-3 case.
                    int index = 3;
                    if (level1ControlsLayout.findViewById(R.id.recorded_tv_button) == null)
                    {
                        index = 2;
                    }

                    if (level1ControlsLayout.findViewById(R.id.favorite_button) == null)
                    {
                       level1ControlsLayout.addView(this.favoriteButton, index);
                    }
                }
            }

            // The service flag is checked here for every entry, without updateControlsVisibility's
            // isRemote test.
            if (BrandConfig.getServiceEnabled())
            {
                if(BrandConfig.oemBrand)
                {
                    this.recordedTvButton.setEnabled(false);
                 }
                else
                {
                     if (level1ControlsLayout.findViewById(R.id.recorded_tv_button) != null)
                     {
                       level1ControlsLayout.removeView(this.recordedTvButton);
                     }
                }
            }
            else
            {
                if(BrandConfig.oemBrand)
                {
                    this.recordedTvButton.setEnabled(true);
                }
                else
                {
                    if (level1ControlsLayout.findViewById(R.id.recorded_tv_button) == null)
                    {
                        // Recorded TV goes right after the guide button when the guide is shown
                        // (index 2), otherwise at index 1.
                        if (level1ControlsLayout.findViewById(R.id.tv_guide_button) != null)
                        {
                          level1ControlsLayout.addView(this.recordedTvButton, 2);
                        }
                        else
                        {
                          level1ControlsLayout.addView(this.recordedTvButton, 1);
                        }
                    }
                }
            }
    }

    /**
     * This restores the highlight the constructor set for the current mode. Mode -1 matches no
     * case and leaves backgrounds as they are.
     */
    public final void resetButtonStates()
    {
       switch (mode) {
                        case 0:
                        case 2:
                            setButtonStates(false, false,  (mode == 0), (mode == 2), false, false);
                            break;
                        case 1:
                           setButtonStates(true, false, false, false, false, false);
                            break;
          }
    }

    /**
     * The outcome depends on pendingAction: 1 gives favorite handling, 2 gives guide handling, and
     * any other value only resets it to 0. A null epgInfo shows the config-error toast in both the
     * favorite and guide branches.
     */
    public final void handleEpgResponse(Vector responseChannels, EpgInfo epgInfo)
    {
      if (pendingAction == 1) { // FAVORITE
        if (epgInfo != null)
        {
                int[] sources = VideoConnectionController.getInstance().getChannelList();
                int inputs = VideoConnectionController.getInstance().getActiveIndex();
                int currentInput = VideoConnectionController.getInstance().getServerStatus();
                // A server status of -1 is read as input 1. Example: status -1 and epgInfo.inputId
                // 3 give currentInput 1, and the check below then overwrites inputId with 1.
                currentInput = (currentInput == -1 ? 1 : currentInput);
                if (epgInfo.inputId == -1L || epgInfo.inputId != currentInput) {
                    Logger.error("Why we are here ::: epgInfo.input = " + epgInfo.inputId + " currentInput = " + currentInput);
                    epgInfo.inputId = currentInput;
                }
                ((HBaseActivity)activity).videoInput = currentInput;
                Logger.error("epgInfo.isEpgDisabled = " + epgInfo.epgDisabled + " current input = " + currentInput);
               // Favorites report "not supported" by toast when the guide is disabled for this
               // input.
               if (epgInfo.epgDisabled) {
                  Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.favorites_not_supported), Toast.LENGTH_LONG).show();
               } else {
                // 0 = guide settings are ready, 1 = guide must be configured first
                int epgState = 1;
                // EpgManager is paused before its settings are replaced below.
                EpgManager.getInstance().pause();
                // Only a response that passes validate(BrandConfig.trial) initialises the client.
                // epgState becomes 0 only if the stored settings then report isServerReady.
                if (epgInfo.validate(BrandConfig.trial)) {
                    Logger.info("Guide :: ITS ITS A VALID RESPONSE   lets set the EPG config for the i/p = " + epgInfo.inputId);
                    EpgClient client = EpgManager.getInstance().getSettings();
                    client.initialize(epgInfo.headEndId, epgInfo.description, (int) epgInfo.tiers, (int) epgInfo.devType, (int) epgInfo.provider, epgInfo.zipCode, (int) epgInfo.inputId, epgInfo.countryCode, sources, inputs);
                    client.setChannelList(responseChannels);
                    EpgManager.getInstance().setSettings(client);
                    epgState = (EpgManager.getInstance().getSettings().isServerReady() ? 0 : 1);
                }

                if (epgState == 0) {
                    HavaEntry entry = HavaManager.getInstance(activity.getApplicationContext()).getSelectedEntry();
                    // Ready settings open the favorite editor on the current input.
                    GuideLauncher.openFavoriteEditor((HBaseHttpActivity) activity, entry.getName(), VideoConnectionController.getInstance().getServerName(), currentInput);
                } else {
                    HavaEntry entry = HavaManager.getInstance(activity.getApplicationContext()).getSelectedEntry();
                    Logger.error("HAVA EPG is not configured for this input so lets configure it from player");
                    Logger.error("inputIDs[0] = " + sources[0] + " numOfInput = " + inputs + " videoInput = " + epgInfo.inputId);
                    EpgClient client = EpgManager.getInstance().getSettings();
                    // Otherwise the client is reset to just the source parameters and channel
                    // list. Guide configuration then opens with mode argument 4, where the guide
                    // branch passes 0.
                    client.reset();
                    client.setSourceParams(epgInfo.countryCode, sources, inputs, (int) epgInfo.inputId);
                    client.setChannelList(responseChannels);
                    EpgManager.getInstance().setSettings(client);
                    GuideLauncher.openConfiguration((HBaseHttpActivity) activity, entry.getName(), VideoConnectionController.getInstance().getServerName(), (int) epgInfo.inputId, 4, null, null, null, 0, 0);
                }
            }
        } else {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_error_get_epg_config, BrandConfig.getProductName(activity.getApplicationContext())), Toast.LENGTH_LONG).show();
        }
      } else if (pendingAction == 2) { //EPG
        if (epgInfo != null) {
            HavaEntry entry = HavaManager.getInstance(activity.getApplicationContext()).getSelectedEntry();
            String havaHost = VideoConnectionController.getInstance().getServerName();
            int[] sources = VideoConnectionController.getInstance().getChannelList();
            int inputs = VideoConnectionController.getInstance().getActiveIndex();
            int currentInput = VideoConnectionController.getInstance().getServerStatus();
            currentInput = (currentInput == -1 ? 1 : currentInput);
            if (epgInfo.inputId == -1L || epgInfo.inputId != currentInput) {
                    Logger.error("Why we are here ::: epgInfo.input = " + epgInfo.inputId + " currentInput = " + currentInput);
                    epgInfo.inputId = currentInput;
            }
            ((HBaseActivity)activity).videoInput = currentInput;
            Logger.error("currentInput = " + currentInput + " epgInfo.isEpgDisabled = " + epgInfo.epgDisabled + " epgInfo.isValid = " + epgInfo.validate(BrandConfig.trial));
            // When the guide is disabled for this input, this branch shows nothing at all.
            if (!epgInfo.epgDisabled) {
                // 0 = guide settings are ready, 1 = guide must be configured first
                int epgState = 1;
                EpgManager.getInstance().pause();
                if (epgInfo.validate(BrandConfig.trial)) {
                    Logger.info("Guide :: ITS ITS A VALID RESPONSE   lets set the EPG config for the i/p = " + epgInfo.inputId);
                    EpgClient client = EpgManager.getInstance().getSettings();
                    client.initialize(epgInfo.headEndId, epgInfo.description, (int) epgInfo.tiers, (int) epgInfo.devType, (int) epgInfo.provider, epgInfo.zipCode, (int) epgInfo.inputId, epgInfo.countryCode, sources, inputs);
                    client.setChannelList(responseChannels);
                    EpgManager.getInstance().setSettings(client);
                    epgState = (EpgManager.getInstance().getSettings().isServerReady() ? 0 : 1);
                }

                if (epgState == 0) {
                    // The guide opens on currentInput, which already equals epgInfo.inputId after
                    // the correction above.
                    GuideLauncher.openEpg((HBaseHttpActivity)activity, entry.getName(), havaHost, currentInput);
                } else {
                    Logger.error("HAVA EPG is not configured for this input so lets configure it from player");
                    Logger.error("inputIDs[0] = " + sources[0] + " numOfInput = " + inputs + " videoInput = " + currentInput);
                    EpgClient client = EpgManager.getInstance().getSettings();
                    client.reset();
                    client.setSourceParams(epgInfo.countryCode, sources, inputs, (int) epgInfo.inputId);
                    client.setChannelList(responseChannels);
                    EpgManager.getInstance().setSettings(client);
                    GuideLauncher.openConfiguration((HBaseHttpActivity)activity, entry.getName(), havaHost, currentInput, 0, null, null, null, 0, 0);
                }
            }//if !epgInfo.isEpgDisabled ends
      } else {//epgInfo !=null ends
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_error_get_epg_config, BrandConfig.getProductName(activity.getApplicationContext())), Toast.LENGTH_LONG).show();
      } //else epgInfo == null ends
    }//else if EPG ends
    // This is cleared on every call, so a second response does nothing until another mode-2 tap
    // sets a new action.
    pendingAction =0;
    }//handleEpgResponse end
}//class end
