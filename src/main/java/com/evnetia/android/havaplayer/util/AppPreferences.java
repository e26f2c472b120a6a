package com.evnetia.android.havaplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.log.Logger;

import app.hava.RecordingProfile;

import com.calvabex.api.RangeHolder;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.androidplayer.R;

/**
 * AppPreferences contains helper functions to retrieve user preferences.
 */
public final class AppPreferences {

    /** The default volume. */
    private static int defaultVolume = 8;

    /**
     * Sets the default volume.
     *
     * @param volume the new default volume
     */
    public static void setDefaultVolume(int volume) {
        // Changes the fallback volume used when none has been saved yet.
        defaultVolume = volume;
    }

    /**
     * Gets the volume.
     *
     * @param context the context
     * @return the volume
     */
    public static int getVolume(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Default volume applies only when no value was saved.
        int volumeValue = prefs.getInt("player_volume", defaultVolume);
        return volumeValue;
    }

    /**
     * Save volume.
     *
     * @param context the context
     * @param volumeValue the volume value
     * @param mute the mute
     */
    public static void saveVolume(Context context, int volumeValue, boolean mute) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("player_volume", volumeValue);
        ed.putBoolean("player_mute", mute);
        // commit writes synchronously, blocking the caller until stored.
        ed.commit();

        // Log it!
        Logger.info("Current Volume Level saved to Preferences. Value is " + volumeValue);

    }

    /**
     * Checks if is muted.
     *
     * @param context the context
     * @return true, if is muted
     */
    public static boolean isMuted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean muted = prefs.getBoolean("player_mute", false);
        return muted;
    }

    /**
     * Save lower threshold.
     *
     * @param context the context
     * @param lowerThresholdValue the lower threshold value
     */
    public static void saveLowerThreshold(Context context, long lowerThresholdValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("lower_threshold", lowerThresholdValue);
        ed.commit();
    }

    /**
     * Gets the lower threshold.
     *
     * @param context the context
     * @return the lower threshold
     */
    public static long getLowerThreshold(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Default threshold is 1500 when nothing is stored.
        long lowerThresholdValue = prefs.getLong("lower_threshold", 1500);
        return lowerThresholdValue;
    }

    /**
     * Save ir xml version.
     *
     * @param context the context
     * @param version the version
     */
    public static void saveIrXmlVersion(Context context, long version) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("ir_xml_version", version);
        ed.commit();
    }

    /**
     * Gets the ir xml version.
     *
     * @param context the context
     * @return the ir xml version
     */
    public static long getIrXmlVersion(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 stands for no version saved yet.
        long irXmlVersion = prefs.getLong("ir_xml_version", -1);
        return irXmlVersion;
    }

    /**
     * Save ir xml download time.
     *
     * @param context the context
     */
    public static void saveIrXmlDownloadTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        // Stored as milliseconds since the epoch; 0 is returned when never saved.
        long current_time = System.currentTimeMillis();
        ed.putLong("ir_xml_download_time", current_time);
        ed.commit();
    }

    /**
     * Gets the ir xml download time.
     *
     * @param context the context
     * @return the ir xml download time
     */
    public static long getIrXmlDownloadTime(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long irXmlDownloadTime = prefs.getLong("ir_xml_download_time", 0);
        return irXmlDownloadTime;
    }

    /**
     * Returns the name of the currently active Hava source.
     * This is based on the selected Hava Entry and the side-load selection.
     *
     * @param context the context
     * @return The String active source, empty if none.
     */
    public static String getActiveSource(Context context) {
        // Returns the entry name only for a non-local entry with a nonzero side-load mode,
        // otherwise an empty string.
        HavaEntry havaEntry = HavaManager.getInstance(context).getSelectedEntry();
        String activeHavaSource = "";

        if (havaEntry != null) {
            if (havaEntry.isAslLocal() == false) {
                // The entry name is shown only when a side-load selection other than 0 is set.
                boolean sideloadSelected = (getAutoSideloadMode(context.getApplicationContext()) == 0) ? false : true;
                if (sideloadSelected == true) {
                    activeHavaSource = havaEntry.getName();
                } else {
                    activeHavaSource = "";
                }
            }
        }

        return activeHavaSource;
    }

    /**
     * Gets the 'Always Side-loading' preference.
     *
     * @param context the context
     * @return true, if the side-load selection is 1
     */
    public static boolean isSideloadEnabled(Context context) {
        // Only mode 1 counts as enabled; other nonzero modes return false.
        return getAutoSideloadMode(context.getApplicationContext()) == 1;
    }

    /**
     * Gets the 'Live Streaming Profile' option.
     *
     * @param context the context
     * @return liveStreamingProfile
     */
    public static int getLiveStreamingProfile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pref_liveStreamingProfile = prefs.getString("live_streaming_profile", "1");
        // Integer.parseInt throws NumberFormatException if the stored string is not a number.
        int liveStreamingProfile = Integer.parseInt(pref_liveStreamingProfile);
        Logger.error("Value read from the pref = "+ liveStreamingProfile);
        return liveStreamingProfile;
    }

    /**
     * Returns whether this message should be hidden
     *
     * @param context
     * @return true, if the message is not to be shown.
     */
    public static boolean isMessageHidden(Context context, String messageType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The message type itself is the preference key, so it must not collide with other keys.
        boolean msgDoNotShow = prefs.getBoolean(messageType, false);
        return msgDoNotShow;
    }

    public static void hideMessage(Context context, String messageType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(messageType, true);
        editor.commit();
        // Log it!
        Logger.info("Do not show message for messagetype = "+ messageType + " Value = " + "true");
    }

    /**
     * Gets the UPnP server preference.
     *
     * @param context the context
     * @return upnpServer
     */
    public static String getUpnpServer(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String upnpServer = prefs.getString("upnp_server", "0");
        return upnpServer;
    }

    /**
     * Gets the 'Optimize Channel Change' option preference.
     *
     * @param context the context
     * @return optimizeChannelChange
     */
    public static String getOptimizeChannelChange(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String optimizeChannelChange = prefs.getString("optimize_channel_change", "1");
        return optimizeChannelChange;
    }


    /**
     * Gets the 'File Size Limit Option' option preference.
     *
     * @param context the context
     * @return fileSizeLimit option
     */
    public static String getFileSizeLimitOption(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String fileSizeLimitOption = prefs.getString("file_size_limit_option", "0");
        return fileSizeLimitOption;
    }

    /**
     * Gets the 'Side-load' option preference.
     *
     * @param context the context
     * @return side-load option
     */
    public static String getAutoSideloadSelection(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sideLoadOption = prefs.getString("autosideload_selection", "0");
        return sideLoadOption;
    }

    /**
     * Gets the 'Always Side-loading' preference.
     *
     * @param context the context
     * @return the side-load selection as a number
     */
    public static int getAutoSideloadMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sideloadMode = prefs.getString("autosideload_selection", "0");
        // Throws NumberFormatException for a non-numeric stored value.
        return Integer.parseInt(sideloadMode);
    }

    /**
     * Gets the last played media clip path
     *
     * @param context
     * @return
     */
    public static String getLastMediaClip(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no clip has been saved.
        String path = prefs.getString("last_media_clip", null);
        return path;
    }

    /**
     * Gets the position of last played media clip
     *
     * @param context
     * @return
     */
    public static int getLastMediaClipPosition(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int position = prefs.getInt("last_media_clip_position", 0);
        return position;
    }

    /**
     * Save the last played media clip path
     *
     * @param context
     * @param clip
     * @param position
     */
    public static void saveLastMediaClip(Context context, String clip, int position) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("last_media_clip", clip);
        ed.putInt("last_media_clip_position", position);
        ed.commit();

        // Log it!
        Logger.info("Media Clip Position saved to Preferences. Value is " + position);
    }

    /**
     * Get the ROVI preferences
     *
     * @param context
     * @param key
     * @return
     */
    public static String getRoviValue(Context context, String key) {
        // Keys are prefixed "rovi_" so they stay apart from other preferences.
        String roviKey = "rovi" + "_" + key;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString(roviKey, "");
        return value;
    }

    /**
     * Save the ROVI preferences
     *
     * @param context
     * @param key
     * @param value
     */
    public static void saveRoviValue(Context context, String key, String value) {
        String roviKey = "rovi" + "_" + key;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(roviKey, value);
        ed.commit();
    }

    /**
     * Gets the recording profile preferences
     *
     * @param context
     * @return
     */
    public static int getRecordingProfile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Default profile 3 when none has been saved.
        int value = prefs.getInt("recording_profile_selected", 3);
        return value;
    }

    /**
     * Gets the recording quality preferences
     *
     * @param context
     * @return
     */
    public static int getRecordingQuality(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int value = prefs.getInt("recording_quality_selected", 1);
        return value;
    }

    /**
     * Overwritten on each call to buildRecordingSummary.
     */
    private static String [] qualityStrings = null;
    private static String [] formatStrings = null;

    /**
     * Get the recording profile, quality, and other formatting
     *
     * @param context
     * @param resolutionEx
     * @return
     */
    public static String getRecordingProfileSummary(Context context, String resolutionEx)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to resolutionEx when no summary has been saved.
        String value = prefs.getString("recording_profile_final_summary", resolutionEx);
        return value;
    }

    /**
     * Build the recording profile summary string, based on the profile and quality numbers.
     *
     * @param context
     * @param recordingProfile
     * @param recordingQuality
     * @param selectPhoneIndex
     * @param phonesList
     * @return
     */
    public static String buildRecordingSummary(Context context, int recordingProfile, int recordingQuality, int selectPhoneIndex, String[] phonesList)
    {
        // Non-HD profiles get no phone part; profile 3 uses the android list, other HD profiles
        // the blackberry list.
        if (!RecordingProfile.isHdFormat(recordingProfile))
            selectPhoneIndex = -1;
        else if (recordingProfile == 3)// android recording
            phonesList = context.getResources().getStringArray(R.array.android_phones_list);
        else
            phonesList = context.getResources().getStringArray(R.array.blackberry_phones_list);

        qualityStrings = context.getResources().getStringArray(R.array.recprofile_quality_strings);
        formatStrings = context.getResources().getStringArray(R.array.recprofile_format_strings);

        // recordingProfile and recordingQuality index straight into resource arrays and must be
        // within their length.
        String formatString = formatStrings[recordingProfile] + ", ";
        // A phone index of -1 omits the phone part; any other index must be inside phonesList.
        String phoneString = ((selectPhoneIndex == -1) ? "" : "(" + phonesList[selectPhoneIndex] + "), ");
        String qualityString = qualityStrings[recordingQuality];

        // Example layout: format, phone in parentheses, quality, each joined by ", ".
        String summaryString = formatString + phoneString + qualityString;
        return summaryString;
    }

    /**
     * Get the recording profile, quality, and other formatting
     *
     * @param context
     * @return
     */
    public static String getRecordingSummary(Context context)
    {
        int recordingProfile = getRecordingProfile(context);
        int recordingQuality = getRecordingQuality(context);
        // The profile is read again here rather than reusing recordingProfile.
        int selectPhoneIndex = getPhoneListIndex(context, getRecordingProfile(context));

        return buildRecordingSummary(context, recordingProfile, recordingQuality, selectPhoneIndex, null);
    }

    /**
     * Gets the recording phone list preferences
     *
     * @param context
     * @return
     */
    public static int getPhoneListIndex(Context context, int profile)
    {
        // The default index comes from the supported resolution range; profiles other than 3 and 4
        // get -1.
        int maxResolution = RangeHolder.getMax();
        int minResolution = RangeHolder.getMin();
        int phoneResIndex;

        // Pick the default phone list entry from the supported resolution range
        switch (profile)
        {
            case 3:

                // Checks from the largest size down; the first whose max and min both fit picks
                // the index.
                if (maxResolution < 852 || minResolution < 480)
                {
                    if (maxResolution < 800 || minResolution < 480)
                    {
                        if (maxResolution < 640 || minResolution < 480)
                        {
                            if (maxResolution < 480 || minResolution < 320)
                                phoneResIndex = 5;
                            else
                                phoneResIndex = 2;
                        }
                        else
                            phoneResIndex = 3;
                    }
                    else
                        phoneResIndex = 1;
                }
                else
                    phoneResIndex = 0;

                break;

            case 4:
                if (maxResolution < 640 || minResolution < 480)
                {
                    if (maxResolution < 480 || minResolution < 320)
                        phoneResIndex = 2;
                    else
                        phoneResIndex = 1;
                }
                else
                    phoneResIndex = 0;

                break;

            default:
                phoneResIndex = -1;
                break;
        }

        // if the profile is the one saved in settings, use it!
        if (profile == getRecordingProfile(context)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int selectedPhoneIndex = prefs.getInt("select_phone_from_list", phoneResIndex);
            return (selectedPhoneIndex != -1) ? selectedPhoneIndex : phoneResIndex;
        }

        return phoneResIndex;
    }

    /**
     * Save the recording profile preferences
     *
     * @param context
     * @param profile
     * @param quality
     * @param phoneIndex
     * @param summary
     */
    public static void saveRecordingProfile(Context context, int profile, int quality, int phoneIndex, String summary)
    {
        // Non-HD profiles always save -1 as the phone index.
        if (!RecordingProfile.isHdFormat(profile))
            phoneIndex = -1;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("recording_profile_selected", profile);
        ed.putInt("recording_quality_selected", quality);
        ed.putInt("select_phone_from_list", phoneIndex);
        ed.putString("recording_profile_final_summary", summary);
        ed.commit();
    }

    /**
     * Get/save the trial session count
     *
     * @param context
     * @return
     */
    public static int getTrialSessionCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int value = prefs.getInt("trial_session_count", 0);
        return value;
    }

    public static void saveTrialSessionCount(Context context, int sessionCount) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("trial_session_count", sessionCount);
        ed.commit();
    }
}
