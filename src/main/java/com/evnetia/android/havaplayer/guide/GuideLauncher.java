/*
 * Opens one of several guide screens for a device name, IP and video input, each screen reached
 * through its own static open method. When BrandConfig.trial is set and EpgClient reports no
 * servers, the method instead builds a launcher holding its arguments and calls startDiscovery,
 * which shows a progress dialog and runs a ServerRequestTask of type 14 against the country-config
 * URL. The callback's handleResponse stores the returned countries as EPG servers, then starts the
 * screen chosen by launchTarget and launchActivity with the same extras the direct path uses.
 * Screen codes are 0 for EPG, 1 for the channel browser, 3 for the date-time browser and 4 for the
 * favorite editor.
 */
package com.evnetia.android.havaplayer.guide;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import app.log.Logger;
import app.netaddr.TextTruncator;

import com.calvabex.api.CountryConfigResponse;
import com.calvabex.api.RequestCallback;
import com.calvabex.api.ServerRequest;
import com.calvabex.api.ServerRequestTask;
import com.calvabex.api.ServerResponse;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.android.view.ChannelBrowser;
import com.evnetia.epg.android.view.ChannelBrowserDatetime;
import com.evnetia.epg.android.view.Configuration;
import com.evnetia.epg.android.view.EPG;
import com.evnetia.epg.android.view.FavoriteEditor;
import com.evnetia.epg.query.EpgClient;

public final class GuideLauncher {
    /**
     * The host activity; its downloadTask field and its flag setters are shared with the callback
     * and the cancel listener below.
     */
    private HBaseHttpActivity activity = null;
    private String deviceName = null;
    private String ip = null;
    private int videoInput = -1;
    private ProgressDialog progressDialog;
    /**
     * These five time-range fields are filled only on the date-time browser and configuration
     * paths, and they go out as the datetime, firstdatetime, lastdatetime, hourOffset and
     * minOffset extras.
     */
    private String datetime = null;
    private String firstDatetime = null;
    private String lastDatetime = null;
    private int minOffset = 0;
    private int hourOffset = 0;
    /**
     * Screen code from the list above; on the configuration path it is also sent as
     * launch_activity.
     */
    private int launchActivity = -1;
    // 2 opens the configuration screen, anything else opens the screen chosen by launchActivity
    private int launchTarget = -1;

    private GuideLauncher(HBaseHttpActivity activity) {
        this.activity = activity;
    }

    private void setTimeRange(String datetime, String firstDatetime, String lastDatetime, int hourOffset, int minsOffset) {
        this.datetime = datetime;
        this.firstDatetime = firstDatetime;
        this.lastDatetime = lastDatetime;
        this.hourOffset = hourOffset;
        this.minOffset = minsOffset;
    }

    private void setLaunchActivity(int activity) {
        this.launchActivity = activity;
        // Resetting the target makes the callback go by launchActivity. openConfiguration sets
        // both fields directly because this method would clear its target of 2.
        this.launchTarget = -1;
    }

    public static void openEpg(HBaseHttpActivity activity, String name, String ip, int input) {
        // Discovery runs only in trial mode with no server list. The return means the screen then
        // starts from handleResponse, not here.
        if (BrandConfig.trial) {
            EpgManager.getInstance().getSettings();
            if (EpgClient.getServers() == null) {
                // Each call makes a fresh launcher, so the dialog and stored arguments of one
                // launch are not reused by another.
                GuideLauncher launcher = new GuideLauncher(activity);
                launcher.deviceName = name;
                launcher.ip = ip;
                launcher.videoInput = input;
                launcher.setLaunchActivity(0);
                launcher.startDiscovery();
                return;
            }
        }
        Logger.info("Opening Guide with input " + input + " ip " + ip + " device " + name);
        // hava_name, hava_ip and video_input are the keys handleResponse also fills, so both paths
        // hand the screen the same values.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.putExtra("hava_name", name);
        intent.putExtra("hava_ip", ip);
        intent.putExtra("video_input", input);
        intent.setClass(activity, EPG.class);
        activity.startActivity(intent);
    }

    public static void openFavoriteEditor(HBaseHttpActivity activity, String name, String ip, int input) {
        if (BrandConfig.trial) {
            EpgManager.getInstance().getSettings();
            if (EpgClient.getServers() == null) {
                GuideLauncher launcher = new GuideLauncher(activity);
                launcher.deviceName = name;
                launcher.ip = ip;
                launcher.videoInput = input;
                launcher.setLaunchActivity(4);
                launcher.startDiscovery();
                return;
            }
        }
        Logger.info("Opening FAV editor with input " + input + " ip " + ip + " device " + name);
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.putExtra("hava_name", name);
        intent.putExtra("hava_ip", ip);
        intent.putExtra("video_input", input);
        intent.setClass(activity, FavoriteEditor.class);
        // If a FavoriteEditor is already in the task, FLAG_ACTIVITY_CLEAR_TOP makes Android close
        // the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void openChannelBrowser(HBaseHttpActivity activity, String name, String ip, int input) {
        if (BrandConfig.trial) {
            EpgManager.getInstance().getSettings();
            if (EpgClient.getServers() == null) {
                GuideLauncher launcher = new GuideLauncher(activity);
                launcher.deviceName = name;
                launcher.ip = ip;
                launcher.videoInput = input;
                launcher.setLaunchActivity(1);
                launcher.startDiscovery();
                return;
            }
        }
        Logger.info("Opening Favorites Adder (Channel Browser) with input " + input + " ip " + ip + " device " + name);
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.putExtra("hava_name", name);
        intent.putExtra("hava_ip", ip);
        intent.putExtra("video_input", input);
        // The discovery path for code 1 sets the same is_favorite_adder extra and clear-top flag.
        intent.putExtra("is_favorite_adder", true);
        intent.setClass(activity, ChannelBrowser.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void openChannelBrowserDatetime(HBaseHttpActivity activity, String name, String ip, int input,
                                                  String datetime, String firstDatetime,
                                                  String lastDatetime, int hours, int mins) {
        if (BrandConfig.trial) {
            EpgManager.getInstance().getSettings();
            if (EpgClient.getServers() == null) {
                GuideLauncher launcher = new GuideLauncher(activity);
                launcher.deviceName = name;
                launcher.ip = ip;
                launcher.videoInput = input;
                // The time range is kept on the launcher so handleResponse can send it with code 3
                // once discovery finishes.
                launcher.setTimeRange(datetime, firstDatetime, lastDatetime, hours, mins);
                launcher.setLaunchActivity(3);
                launcher.startDiscovery();
                return;
            }
        }
        Logger.info("Opening Favorites Adder (Channel Browser) with input " + input + " ip " + ip + " device " + name);
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.putExtra("hava_name", name);
        intent.putExtra("hava_ip", ip);
        intent.putExtra("video_input", input);
        intent.putExtra("datetime", datetime);
        // hours and mins travel under the keys hourOffset and minOffset.
        intent.putExtra("hourOffset", hours);
        intent.putExtra("minOffset", mins);
        intent.putExtra("firstdatetime", firstDatetime);
        intent.putExtra("lastdatetime", lastDatetime);
        intent.setClass(activity, ChannelBrowserDatetime.class);
        activity.startActivity(intent);
    }

    public static void openConfiguration(HBaseHttpActivity activity, String name, String ip, int input, int launchActivity,
                                         String datetime, String firstDatetime, String lastDatetime, int hours, int mins) {
        if (BrandConfig.trial) {
            EpgManager.getInstance().getSettings();
            if (EpgClient.getServers() == null) {
                GuideLauncher launcher = new GuideLauncher(activity);
                launcher.deviceName = name;
                launcher.ip = ip;
                launcher.videoInput = input;
                launcher.setTimeRange(datetime, firstDatetime, lastDatetime, hours, mins);
                // These fields are set directly rather than through setLaunchActivity, which would
                // reset launchTarget. Target 2 sends handleResponse to Configuration, and
                // launchActivity still goes along as launch_activity.
                launcher.launchActivity = launchActivity;
                launcher.launchTarget = 2;
                launcher.startDiscovery();
                return;
            }
        }
        Logger.info("Opening Configuration Editor with input " + input + " ip " + ip + " device " + name);
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.putExtra("hava_name", name);
        intent.putExtra("hava_ip", ip);
        intent.putExtra("video_input", input);
        intent.putExtra("datetime", datetime);
        intent.putExtra("hourOffset", hours);
        intent.putExtra("minOffset", mins);
        intent.putExtra("firstdatetime", firstDatetime);
        intent.putExtra("lastdatetime", lastDatetime);
        intent.putExtra("launch_activity", launchActivity);
        intent.setClass(activity, Configuration.class);
        activity.startActivity(intent);
    }

    private DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                // Runs when the progress dialog is cancelled. It cancels the discovery task if
                // there is one and finishes the host activity, so cancelling leaves the screen
                // rather than only the dialog.
                public void onCancel(DialogInterface iface) {
                    if (activity.downloadTask != null) {
                        activity.downloadTask.cancel(true);
                    }
                    activity.finish();
                }
            };

    private RequestCallback callback = new RequestCallback() {

        @Override
        public int startRequest(ServerRequest request) {
            // Clears the activity's cancelled mark, marks it downloading, and gives the request
            // the activity's cancelFlag as its session.
            activity.setCancelled(false);
            activity.setDownloading(true);
            request.session = activity.cancelFlag;
            return 0;
        }

        @Override
        public int handleResponse(ServerResponse response) {
            // The dialog is dismissed before either outcome, so a failed lookup also removes it.
            dismissProgress();
            // Type 14 matches the request type startDiscovery creates; a null response or any
            // other type falls to the toast below, and no screen starts.
            if (response != null && response.expectedType == 14) {
                activity.setDownloading(false);
                CountryConfigResponse countryConfigResponse = (CountryConfigResponse) response;
                // The returned countries become the EPG settings' server list before the screen is
                // chosen.
                EpgManager.getInstance().getSettings().setServers(countryConfigResponse.countries);
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.putExtra("hava_name", deviceName);
                intent.putExtra("hava_ip", ip);
                intent.putExtra("video_input", videoInput);
                // When EPG is unsupported, every code goes to Configuration; for example,
                // openEpg's code 0 then opens Configuration carrying launch_activity 0.
                if (!EpgManager.getInstance().getSettings().isEpgSupported()) {
                    launchTarget = 2;
                }
                switch(launchTarget) {
                    case 2:
                        intent.putExtra("launch_activity", launchActivity);
                        intent.putExtra("datetime", datetime);
                        intent.putExtra("hourOffset", hourOffset);
                        intent.putExtra("minOffset", minOffset);
                        intent.putExtra("firstdatetime", firstDatetime);
                        intent.putExtra("lastdatetime", lastDatetime);
                        intent.setClass(activity, Configuration.class);
                        break;
                    default:
                        // Each case mirrors one direct open method, with the same extras and
                        // flags.
                        switch(launchActivity) {
                            case 0:
                                intent.setClass(activity, EPG.class);
                                break;
                            case 1:
                                intent.putExtra("is_favorite_adder", true);
                                intent.setClass(activity, ChannelBrowser.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                break;
                            case 3:
                                intent.putExtra("datetime", datetime);
                                intent.putExtra("hourOffset", hourOffset);
                                intent.putExtra("minOffset", minOffset);
                                intent.putExtra("firstdatetime", firstDatetime);
                                intent.putExtra("lastdatetime", lastDatetime);
                                intent.setClass(activity, ChannelBrowserDatetime.class);
                                break;
                            case 4:
                                intent.setClass(activity, FavoriteEditor.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                break;
                        }
                }
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_to_locate_epg_servers),
                        Toast.LENGTH_LONG).show();
                // On failure the downloading flag is cleared as well, and the host activity stays
                // open with the toast shown.
                activity.setDownloading(false);
            }
            return 0;
        }

        @Override
        public void cancel() {
        }
    };

    public void dismissProgress() {
        // progressDialog exists only once startDiscovery has run, so calling this earlier throws
        // NullPointerException.
        progressDialog.dismiss();
    }

    private void startDiscovery() {
        HavaManager manager = HavaManager.getInstance(activity.getApplicationContext());
        // The dialog message names HavaManager's selected entry, not deviceName, so a selected
        // entry must exist here.
        HavaEntry entry = manager.getSelectedEntry();
        // Stored on the activity so cancelListener can cancel it; the callback above receives its
        // start and its response.
        activity.downloadTask = new ServerRequestTask(14, BrandConfig.getCountryConfigUrl(), callback, activity, "", "");
        activity.downloadTask.setUseWakeLock(false);

        String message = activity.getString(R.string.progress_discovering, TextTruncator.truncate(entry.getName()));
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            // Only cancelling, such as with the back button, reaches cancelListener; taps outside
            // the dialog are ignored.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(cancelListener);
        }
        // Code 4 gets the favorite title, and every other code gets the TV guide title.
        progressDialog.setTitle(launchActivity == 4 ? activity.getString(R.string.home_favorite_text_vulkano) :
                activity.getString(R.string.progress_tv_guide));
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Executed last, once the dialog exists and shows, so handleResponse always has a dialog
        // to dismiss.
        activity.downloadTask.execute();
    }
}
