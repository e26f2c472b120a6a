/*
 * Collects a title and a stop option for a client-side recording, checks them, and passes a
 * DownloadItem to the VideoConnectionController singleton through setSchedule before the screen
 * closes. onCreate picks the OEM or default layout, keeps the duration row detached until the
 * fixed-duration option is checked, and wires the Record button. The Record handler checks the
 * title first, then the duration range, then compares the requested span with the controller's
 * getBufferedBytes value. That comparison decides whether the recording is scheduled at once
 * (result 2) or only after a confirmation dialog (result 4, with streaming mode reset). The back
 * key resets stream mode, clears buffers and reports result 3.
 */
package com.evnetia.android.havaplayer.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.log.Logger;

import com.calvabex.common.FontHelper;
import com.calvabex.common.HBaseHttpActivity;
import com.calvabex.scheduler.DownloadListManager;
import com.calvabex.scheduler.StoragePaths;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;

import java.util.Random;

/**
 * The Class ClientRecordingRequest is the Activity used to enter the
 * recording options of a client recording.
 */
public class ClientRecordingRequest extends HBaseHttpActivity {

    /** The durationLayout Layout. */
    private LinearLayout durationLayout = null;

    /** The stopOptionGroup Radio Group. */
    private RadioGroup stopOptionGroup = null;

    /** The fixedDurationOption Radio Button. */
    private RadioButton fixedDurationOption = null;

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // OEM builds drop the title bar and use their own layout, while other builds show the
        // recording details title; requestWindowFeature has to run before setContentView below.
        if (BrandConfig.oemBrand) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(R.string.recording_details_title);
        }
        setContentView(BrandConfig.oemBrand ? R.layout.belkin_client_recording_request_dialog
                : R.layout.client_recording_request_dialog);

        // Only OEM builds do this: each label in that layout gets a regular or bold font, and its
        // font padding is turned off.
        if (BrandConfig.oemBrand) {
            TextView tv = (TextView) findViewById(R.id.client_recording_request_top_title);
            FontHelper.applyRegular(tv);
            tv.setIncludeFontPadding(false);

            tv = (TextView) findViewById(R.id.recording_title);
            FontHelper.applyBold(tv);
            tv.setIncludeFontPadding(false);

            tv = (TextView) findViewById(R.id.recording_title_edit);
            FontHelper.applyRegular(tv);
            tv.setIncludeFontPadding(false);

            tv = (TextView) findViewById(R.id.stop_recording_after);
            FontHelper.applyBold(tv);
            tv.setIncludeFontPadding(false);

            tv = (TextView) findViewById(R.id.fixed_duration_option);
            FontHelper.applyRegular(tv);
            tv.setIncludeFontPadding(false);

            tv = (TextView) findViewById(R.id.stop_button_option);
            FontHelper.applyRegular(tv);
            tv.setIncludeFontPadding(false);

            tv = (TextView) findViewById(R.id.enter_duration_title);
            FontHelper.applyBold(tv);
            tv.setIncludeFontPadding(false);

            tv = (TextView) findViewById(R.id.enter_duration_edit);
            FontHelper.applyRegular(tv);
            tv.setIncludeFontPadding(false);

            tv = (TextView) findViewById(R.id.record_button);
            FontHelper.applyRegular(tv);
            tv.setIncludeFontPadding(false);

        }

        // The duration row starts detached from the main group and is attached only while the
        // fixed-duration option is checked; the durationLayout field keeps the reference so the
        // row can be added back.
        durationLayout = (LinearLayout) findViewById(R.id.enter_duration_layout);
        final LinearLayout mainViewGroup = (LinearLayout) findViewById(R.id.main_view_client_recording_request);
        mainViewGroup.removeView(durationLayout);
        // Keeps the display awake while this view is shown.
        mainViewGroup.setKeepScreenOn(true);

        stopOptionGroup = (RadioGroup) findViewById(R.id.stop_recording_option_group);
        fixedDurationOption = (RadioButton) findViewById(R.id.fixed_duration_option);
        // Stop-by-button is the default. These checked states are set before the listener is
        // attached, so they do not add the duration row.
        fixedDurationOption.setChecked(false);
        RadioButton stopOptionButton = (RadioButton) findViewById(R.id.stop_button_option);
        stopOptionButton.setChecked(true);

        stopOptionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup StopOptionGroup, final int checkedId) {

                // A checkedId of -1 means the group was cleared, and the layout is left as it is.
                if (checkedId == -1) {
                    return;
                } else {
                    if (checkedId == R.id.fixed_duration_option) {
                        LinearLayout mainViewGroup
                        = (LinearLayout) findViewById(R.id.main_view_client_recording_request);
                        // Inserts the row at index childCount - 1, just ahead of the last child;
                        // for example, with 4 children it goes to index 3.
                        mainViewGroup.addView(durationLayout, mainViewGroup.getChildCount() - 1);
                        EditText textEntryView = (EditText) findViewById(R.id.recording_title_edit);
                        // Focus returns to the title field in both branches.
                        textEntryView.requestFocus();
                    } else {
                        LinearLayout mainViewGroup
                        = (LinearLayout) findViewById(R.id.main_view_client_recording_request);
                        mainViewGroup.removeView(durationLayout);
                        EditText textEntryView = (EditText) findViewById(R.id.recording_title_edit);
                        textEntryView.requestFocus();
                    }
                }
            }
        });

        Button btn = (Button) findViewById(R.id.record_button);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                final EditText recordingTitleText = (EditText) findViewById(R.id.recording_title_edit);
                String recordingTitle = recordingTitleText.getText().toString();

                // A title only has to be non-empty, so whitespace alone still passes. An empty
                // title shows a toast, and nothing is scheduled.
                if (recordingTitle != null && !recordingTitle.equalsIgnoreCase("")) {
                    boolean untilStop = false;
                    long fixedDuration = 0;
                    // untilStop becomes true only when the fixed-duration option is checked, and
                    // it then gates the buffered-time check below.
                    if (fixedDurationOption.isChecked()) {
                        untilStop = true;
                        final EditText durationText
                        = (EditText) findViewById(R.id.enter_duration_edit);
                        String durationStr = durationText.getText().toString();
                        // An empty duration field is treated as "0", which then falls into the
                        // invalid-duration toast.
                        if (durationStr == null || durationStr.equalsIgnoreCase("")) {
                            durationStr = "0";
                        }
                        fixedDuration = Long.parseLong(durationStr);
                        // The accepted range is 1 to 180 minutes inclusive. For example, 0 shows
                        // please_enter_valid_duration and 181 shows duration_overlimit, and both
                        // return without scheduling.
                        if (fixedDuration > 0 && fixedDuration <= 180) {
                        } else if (fixedDuration <= 0) {
                            Toast.makeText(getApplicationContext(),
                                    getResources()
                                    .getString(R.string.please_enter_valid_duration),
                                    Toast.LENGTH_LONG)
                                    .show();
                            return;
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getResources()
                                    .getString(R.string.duration_overlimit),
                                    Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }

                    if (untilStop) {
                        VideoConnectionController videoController = VideoConnectionController
                                .getInstance();
                        // The getBufferedBytes value is held as timeTobufferInMinutes and compared
                        // with fixedDuration * 60. For example, 5 minutes gives 300, so a value of
                        // 300 or more takes the dialog path and anything smaller schedules
                        // directly.
                        long timeTobufferInMinutes = videoController.getBufferedBytes();
                        if (fixedDuration * 60 <= timeTobufferInMinutes) {
                            // Entered duration is In Past - Already
                            // Buffered Point
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ClientRecordingRequest.this);
                            // The message shows that value divided by 60 with integer division;
                            // for example, 450 is shown as 7.
                            builder.setMessage(getString(R.string.entered_duration_already_elapsed,
                                    (timeTobufferInMinutes / 60) + ""));
                            // The positive button has no listener, so it only dismisses the dialog
                            // and leaves this screen open to change the entries.
                            builder.setPositiveButton(getResources()
                                    .getString(R.string.change_schedule), null);
                            builder.setNegativeButton(
                                    getString(R.string.recording_status_list_stop),
                                    new DialogInterface.OnClickListener() {
                                // Schedules the recording, returns to streaming
                                // mode and closes the screen
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Result 4 marks scheduling from the dialog. Unlike the other
                                    // two paths, this one also sets stream mode 0 before
                                    // finishing.
                                    setResult(4);
                                    long currentTime = System.currentTimeMillis();
                                    DownloadListManager.DownloadItem metaData
                                    = new DownloadListManager.DownloadItem();
                                    long durationInSeconds = 0;
                                    if (fixedDurationOption.isChecked()) {

                                        // The duration text is parsed again and converted to
                                        // seconds; for example, "90" becomes 5400, and
                                        // stop-by-button gives 0.
                                        durationInSeconds = Long.parseLong(((EditText) findViewById(
                                                R.id.enter_duration_edit)).getText().toString())
                                                * 60;
                                    } else {
                                        durationInSeconds = 0;
                                    }
                                    // The duration is stored as a decimal string of seconds.
                                    metaData.duration = durationInSeconds + "";
                                    metaData.fileTitle
                                    = ((EditText) findViewById(R.id.recording_title_edit))
                                    .getText().toString();
                                    Logger.error("metaData.duration = "
                                    + metaData.duration + " metaData.fileTitle = "
                                    + metaData.fileTitle);
                                    metaData.fileSize = "";
                                    metaData.searchTime = currentTime + "";
                                    // folderId is the encoded name of the entry currently selected
                                    // in HavaManager, and filePath is the video directory followed
                                    // by that folder and a slash.
                                    metaData.folderId = DownloadListManager
                                    .encodeName(HavaManager.getInstance(getApplicationContext())
                                    .getSelectedEntry().getName());
                                    metaData.filePath
                                    = StoragePaths.getVideoDirectory(getApplicationContext())
                                    + metaData.folderId + "/";
                                    metaData.episodeTitle = "";
                                    metaData.shortDescription = "";
                                    metaData.channelId = "";
                                    // sequence is a fresh random int over the full int range,
                                    // negatives included.
                                    metaData.sequence = new Random().nextInt();
                                    metaData.showCardId = null;
                                    metaData.genre = null;
                                    metaData.rating = null;
                                    metaData.prgSvcId = null;
                                    metaData.recordingSummary = null;
                                    VideoConnectionController videoController = VideoConnectionController
                                            .getInstance();
                                    // setSchedule receives the filled item. Fields with no source
                                    // here are left as empty strings or null.
                                    videoController.setSchedule(metaData);

                                    // Hides the keyboard from the title field before the activity
                                    // finishes.
                                    hideKeyboard((EditText) findViewById(R.id.recording_title_edit));
                                    VideoConnectionController videoController1
                                    = VideoConnectionController
                                    .getInstance();
                                    videoController1.setStreamMode(0);
                                    finish();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                          } else {
                              // Result 2 means the requested span exceeds the buffered value. The
                              // item is built with the same fields as in the dialog path and
                              // scheduled at once, and the screen closes without changing stream
                              // mode.
                              setResult(2);

                              long currentTime = System.currentTimeMillis();
                              DownloadListManager.DownloadItem metaData
                              = new DownloadListManager.DownloadItem();
                              long durationInSeconds = 0;
                              if (fixedDurationOption.isChecked()) {

                                  durationInSeconds = Long.parseLong(((EditText) findViewById(R.id.enter_duration_edit))
                                          .getText().toString()) * 60;
                              } else {
                                  durationInSeconds = 0;
                              }
                              metaData.duration = durationInSeconds + "";
                              metaData.fileTitle
                              = ((EditText) findViewById(R.id.recording_title_edit))
                              .getText().toString();
                              Logger.error("metaData.duration = " + metaData.duration
                              + " metaData.fileTitle = " + metaData.fileTitle);
                              metaData.fileSize = "";
                              metaData.searchTime = currentTime + "";
                              metaData.folderId = DownloadListManager
                              .encodeName(HavaManager.getInstance(getApplicationContext())
                              .getSelectedEntry().getName());
                              metaData.filePath = StoragePaths.getVideoDirectory(
                              getApplicationContext()) + metaData.folderId + "/";
                              metaData.episodeTitle = "";
                              metaData.shortDescription = "";
                              metaData.channelId = "";
                              metaData.sequence = new Random().nextInt();
                              metaData.showCardId = null;
                              metaData.genre = null;
                              metaData.rating = null;
                              metaData.prgSvcId = null;
                              metaData.recordingSummary = null;
                              VideoConnectionController videoController1 = VideoConnectionController
                                      .getInstance();
                              videoController1.setSchedule(metaData);

                              hideKeyboard((EditText) findViewById(R.id.recording_title_edit));
                              finish(); }
                        } else {
                        // Stop-by-button path: no range or buffer check applies, the duration is
                        // recorded as 0 seconds, and the result is again 2.
                        setResult(2);
                        long currentTime = System.currentTimeMillis();
                        DownloadListManager.DownloadItem metaData = new DownloadListManager.DownloadItem();
                        long durationInSeconds = 0;
                        if (fixedDurationOption.isChecked()) {

                            durationInSeconds = Long.parseLong(
                                    ((EditText) findViewById(R.id.enter_duration_edit)).getText()
                                    .toString()) * 60;
                        } else {
                            durationInSeconds = 0;
                        }
                        metaData.duration = durationInSeconds + "";
                        metaData.fileTitle
                        = ((EditText) findViewById(R.id.recording_title_edit))
                        .getText()
                        .toString();
                        Logger.error("metaData.duration = " + metaData.duration
                        + " metaData.fileTitle = " + metaData.fileTitle);
                        metaData.fileSize = "";
                        metaData.searchTime = currentTime + "";
                        metaData.folderId = DownloadListManager
                        .encodeName(HavaManager.getInstance(getApplicationContext())
                        .getSelectedEntry().getName());
                        metaData.filePath = StoragePaths.getVideoDirectory(getApplicationContext())
                        + metaData.folderId + "/";
                        metaData.episodeTitle = "";
                        metaData.shortDescription = "";
                        metaData.channelId = "";
                        metaData.sequence = new Random().nextInt();
                        metaData.showCardId = null;
                        metaData.genre = null;
                        metaData.rating = null;
                        metaData.prgSvcId = null;
                        metaData.recordingSummary = null;
                        VideoConnectionController videoController = VideoConnectionController
                                .getInstance();
                        videoController.setSchedule(metaData);

                        hideKeyboard((EditText) findViewById(R.id.recording_title_edit));
                        finish();
                          }
                } else {
                    // Shown for an empty title; the screen stays open so the user can retry.
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.please_enter_valid_title),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
        });

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Clears the keep-screen-on flag through durationLayout before the superclass teardown.
        LinearLayout mainViewGroup = durationLayout;
        mainViewGroup.setKeepScreenOn(false);
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back leaves the recording screen: stream mode is reset to 0, the controller's buffers
        // are cleared, and result 3 is set before super handles the key. Other keys go straight to
        // super.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            System.gc();
            VideoConnectionController controller = VideoConnectionController.getInstance();
            controller.setStreamMode(0);
            controller = VideoConnectionController.getInstance();
            controller.clearBuffers();
            setResult(3);
        }
        return super.onKeyDown(keyCode, event);
    }
}
