/*
 * Click handler that builds and shows a "transfer details" dialog listing each recording that
 * failed to transfer, together with the reason. It runs under the same lock and dialogDismissed
 * check as MyRecordingsActivity$10, and only when a failure list was supplied. The new dialog
 * replaces the activity's transferDialog and gets the supplied dismiss listener.
 */
package com.calvabex.scheduler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvabex.api.DeviceSettings;
import com.calvabex.common.ErrorMessages;
import com.evnetia.androidplayer.R;

import java.util.ArrayList;

final class MyRecordingsActivity$9
implements DialogInterface.OnClickListener {
    final MyRecordingsActivity activity;
    private final ArrayList completedFilesFail;
    private final DialogInterface.OnDismissListener dialogDismiss;

    MyRecordingsActivity$9(MyRecordingsActivity myRecordingsActivity, ArrayList arrayList, DialogInterface.OnDismissListener onDismissListener) {
        this.activity = myRecordingsActivity;
        this.completedFilesFail = arrayList;
        this.dialogDismiss = onDismissListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        synchronized (this.activity.dialogDismissed) {
            if (!this.activity.dialogDismissed && this.completedFilesFail != null) {
                // Cleared so that the dismiss listener skips its list reload when this dialog
                // closes.
                this.activity.firstLoad = false;
                // Header is the "failed" text, the failure count and the "did not finish" text
                // joined by spaces, e.g. with two failures "<failed> 2 <did not finish>".
                StringBuilder stringBuilder = new StringBuilder(String.valueOf(this.activity.getString(R.string.following_clips_failed_to_download))).append(" ").append(this.completedFilesFail.size()).append(" ").append(this.activity.getString(R.string.recordings_did_not_finish));
                String header = stringBuilder.toString();
                StringBuilder stringBuilder2 = new StringBuilder(header);
                int index = 0;
                // Each entry adds a blank line, an identifier line and a reason line, e.g.
                // "\n\nABC123\nReason: <message>".
                while (index < this.completedFilesFail.size()) {
                    DeviceSettings deviceSettings = (DeviceSettings)this.completedFilesFail.get(index);
                    // Prefers a non-empty serial and falls back to the name, which may itself be
                    // null and then prints as "null".
                    if (deviceSettings.serial != null && deviceSettings.serial.length() > 0) {
                        stringBuilder2.append("\n\n").append(deviceSettings.serial);
                    } else {
                        stringBuilder2.append("\n\n").append(deviceSettings.name);
                    }
                    // A non-zero pageCount is read as an error code and turned into text through
                    // ErrorMessages. Zero is shown as a cancelled transfer.
                    if (deviceSettings.pageCount != 0) {
                        stringBuilder2.append("\n").append(this.activity.getString(R.string.reason)).append(": ").append(ErrorMessages.getErrorMessage(this.activity.getApplicationContext(), deviceSettings.pageCount));
                    } else {
                        stringBuilder2.append("\n").append(this.activity.getString(R.string.reason)).append(": ").append(this.activity.getString(R.string.transfer_canceled));
                    }
                    ++index;
                }
                View view = LayoutInflater.from(this.activity.getApplicationContext()).inflate(R.layout.transfer_detail_dialog, null);
                ((TextView)view.findViewById(R.id.transfer_detail_text)).setText(stringBuilder2.toString());
                // The Done button has no listener of its own; pressing it just closes the dialog,
                // which then fires the dismiss listener set below.
                this.activity.transferDialog = new AlertDialog.Builder(this.activity).setTitle(this.activity.getResources().getString(R.string.transfer_details)).setView(view).setNeutralButton(R.string.done, null).create();
                this.activity.transferDialog.setOnDismissListener(this.dialogDismiss);
                this.activity.transferDialog.show();
            }
        }
    }
}
