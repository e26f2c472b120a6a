/*
 * Shows the details of one recording, taken entirely from intent extras, and offers Transfer and
 * Delete. Transfer finishes at once with result 105 and the recording's list index. Delete asks
 * for confirmation and then runs a ServerRequestTask against the device address in havaIp on port
 * 49177. transferCallback fills in the delete request and, on success, finishes with result 101
 * and the same index. On failure it shows a toast and sets result 0, and the screen stays open.
 */
package com.calvabex.scheduler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.log.Logger;

import com.calvabex.api.DeleteRecordingRequest;
import com.calvabex.api.RequestCallback;
import com.calvabex.api.ServerRequest;
import com.calvabex.api.ServerRequestTask;
import com.calvabex.api.ServerResponse;
import com.calvabex.common.ErrorMessages;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.androidplayer.R;

public class ReadyToTransferClipDetails
extends HBaseHttpActivity {
    TextView titleView;
    TextView channelNameView;
    TextView ratingView;
    TextView timeOfShowView;
    TextView durationView;
    TextView summaryView;
    TextView descriptionView;
    private TextView genreView = null;
    Button deleteButton;
    /**
     * File id from the "file_id" extra; the delete request sends it to the device.
     */
    private String fileId;
    /**
     * Position of this recording in the caller's list, taken from the "index" extra (-1 if
     * absent). Both result 105 and result 101 echo it back.
     */
    private int selectedIndex;
    /**
     * compatible and transferred together decide whether the Transfer button is visible.
     */
    private boolean compatible = false;
    private boolean transferred = false;
    private Button transferButton;
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            AlertDialog alertDialog = new AlertDialog.Builder(ReadyToTransferClipDetails.this).create();
            alertDialog.setTitle(ReadyToTransferClipDetails.this.getString(R.string.delete_confirmation));
            alertDialog.setMessage(ReadyToTransferClipDetails.this.getString(R.string.delete_recording_confirmation));
            alertDialog.setButton(ReadyToTransferClipDetails.this.getString(R.string.delete_confirmation_yes), new DialogInterface.OnClickListener(){

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // The Handler belongs to the thread running this click, and the task is built
                    // and started in a later message on that thread's queue.
                    Handler h = new Handler();
                    h.post(new Runnable() {

                        @Override
                        public final void run() {
                            // Asks the device to delete the recording
                            downloadTask = new ServerRequestTask(6, "http://" + havaIp + ":49177", transferCallback, ReadyToTransferClipDetails.this, getString(R.string.progress_please_wait), getString(R.string.progress_deleting_recording));
                            downloadTask.execute(new Void[0]);
                        }
                    });
                }
            });
            // The No button has an empty listener, so pressing it only closes the confirmation
            // dialog.
            alertDialog.setButton2(ReadyToTransferClipDetails.this.getString(R.string.delete_confirmation_no), new DialogInterface.OnClickListener(){

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            alertDialog.show();
        }
    };
    private View.OnClickListener transferClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The index goes back with result 105, so the caller can tell which recording to
            // transfer.
            Intent i = new Intent();
            i.putExtra("index", selectedIndex);
            ReadyToTransferClipDetails.this.setResult(105, i);
            ReadyToTransferClipDetails.this.finish();
        }
    };
    RequestCallback transferCallback = new RequestCallback(){

        @Override
        public final int startRequest(ServerRequest request) {
            setCancelled(false);
            setDownloading(true);
            String userId = telephonyManager.getDeviceId();
            DeleteRecordingRequest model = (DeleteRecordingRequest)request;
            model.fileId = fileId;
            // getDeviceId can return null, and an empty string is sent in that case.
            model.userId = userId == null ? "" : userId;
            // Gives the request the activity's cancel flag as its session.
            request.session = cancelFlag;
            return 0;
        }

        @Override
        public final int handleResponse(final ServerResponse response) {
            if (response != null) {
                if (response.responseCode == 0) {
                    new Handler().post(new Runnable(){
                        @Override
                        public final void run() {
                            Intent i = new Intent();
                            i.putExtra("index", selectedIndex);
                            ReadyToTransferClipDetails.this.setResult(101, i);
                            ReadyToTransferClipDetails.this.finish();
                        }
                    });
                } else {
                    new Handler().post(new Runnable(){
                        @Override
                        public final void run() {
                            int responseError = response.responseCode;
                            String errorMsg = ErrorMessages.getErrorMessage(getApplicationContext(), responseError);
                            // The error text is appended after a hyphen only when ErrorMessages
                            // returns something non-empty. Otherwise the toast shows just the
                            // "unable to delete" text.
                            Toast.makeText(getApplicationContext(), String.valueOf(getString(R.string.unable_to_delete_recording)) + (errorMsg.length() > 0 ? String.valueOf(getString(R.string.hyphen)) + errorMsg : ""), 1).show();
                            // The activity is not finished, so the user stays on the details
                            // screen after a failed delete.
                            ReadyToTransferClipDetails.this.setResult(0);
                        }
                    });
                }
            }
            // Runs for every response, including null, so the downloading state never stays set.
            setDownloading(false);
            return 0;
        }

        @Override
        public final void cancel() {
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.readytotransfer_clip_detail);
        this.getWindow().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.activity_background_grey));
        this.logTag = "Ready to transfer Clip Details";
        this.titleView = (TextView)this.findViewById(R.id.title);
        this.channelNameView = (TextView)this.findViewById(R.id.channel_name);
        this.ratingView = (TextView)this.findViewById(R.id.ratingBar);
        this.timeOfShowView = (TextView)this.findViewById(R.id.timeofshow);
        this.durationView = (TextView)this.findViewById(R.id.duration);
        this.summaryView = (TextView)this.findViewById(R.id.summary);
        this.descriptionView = (TextView)this.findViewById(R.id.description);
        this.genreView = (TextView)this.findViewById(R.id.genre);
        this.transferButton = (Button)this.findViewById(R.id.transfer_button);
        TextView profileView = (TextView)this.findViewById(R.id.profile);
        Intent intent = this.getIntent();
        String title = intent.getStringExtra("title");
        this.fileId = intent.getStringExtra("file_id");
        // A missing or empty title falls back to the file id, so the title line is not left blank.
        if (title == null || title.equals("")) {
            title = intent.getStringExtra("file_id");
        }
        this.titleView.setText(title);
        this.channelNameView.setText(intent.getStringExtra("channel_name"));
        this.ratingView.setText(intent.getStringExtra("rating"));
        this.timeOfShowView.setText(intent.getStringExtra("time_of_show"));
        this.durationView.setText(intent.getStringExtra("duration"));
        this.summaryView.setText(intent.getStringExtra("summary"));
        this.compatible = intent.getBooleanExtra("is_compatible", false);
        this.transferred = intent.getBooleanExtra("transferred", false);
        Button button = this.transferButton;
        // 0 is View.VISIBLE and 4 is View.INVISIBLE. The button is shown only for a compatible
        // recording that has not been transferred yet, and when hidden it still takes its space in
        // the layout.
        int visibility = this.compatible && !this.transferred ? 0 : 4;
        button.setVisibility(visibility);
        this.transferButton.setOnClickListener(this.transferClickListener);
        this.descriptionView.setText(intent.getStringExtra("description"));
        this.genreView.setText(intent.getStringExtra("genre"));
        profileView.setText(intent.getStringExtra("recording_summary"));
        String imageId = intent.getStringExtra("imageID");
        String prgsvcid = intent.getStringExtra("prgsvcid");
        String channelName = intent.getStringExtra("callLetter");
        // The station value is looked up in AppPreferences by the region code; the raw region code
        // is also passed on separately as country.
        String station = AppPreferences.getRoviValue(this.getApplicationContext(), intent.getStringExtra("regionCode"));
        String country = intent.getStringExtra("regionCode");
        // The logo view and the text view are both passed, and showLogoOrFallback picks which one
        // to use from these channel values.
        this.showLogoOrFallback(this.findViewById(R.id.channel_icon), this.findViewById(R.id.channel_icon_text), imageId, prgsvcid, channelName, station, country);
        this.deleteButton = (Button)this.findViewById(R.id.delete_button);
        this.deleteButton.setOnClickListener(this.deleteClickListener);
        // Read last, after all views are set up. It stays -1 when the caller sent no index.
        this.selectedIndex = intent.getIntExtra("index", -1);
        Logger.info("Index of file whose details are being shown is " + this.selectedIndex);
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key: a garbage collection is requested, then the default back
        // handling runs.
        if (keyCode == 4) {
            System.gc();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
