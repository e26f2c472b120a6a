/*
 * Swaps an open progress dialog for a second ProgressDialog that shows the transfer summary. It
 * does this only while the activity's dialogDismissed flag is false, checking the flag and
 * changing the dialog under a lock on the activity's dialogDismissed object. The summary dialog
 * becomes the activity's transferDialog and gets the supplied dismiss listener. Whatever the flag,
 * the run then calls access$3100 on the activity.
 */
package com.calvabex.scheduler;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.evnetia.androidplayer.R;

final class MyRecordingsActivity$10
implements Runnable {
    final MyRecordingsActivity activity;
    private final DialogInterface.OnDismissListener dialogDismiss;
    private final ProgressDialog dialogTransferDetails;
    private final ProgressDialog progressDialog;
    private final String transSummary;

    MyRecordingsActivity$10(MyRecordingsActivity myRecordingsActivity, ProgressDialog progressDialog, ProgressDialog dialogTransferDetails, String transSummary, DialogInterface.OnDismissListener onDismissListener) {
        this.activity = myRecordingsActivity;
        this.progressDialog = progressDialog;
        this.dialogTransferDetails = dialogTransferDetails;
        this.transSummary = transSummary;
        this.dialogDismiss = onDismissListener;
    }

    @Override
    public final void run() {
        // The lock is the same one MyRecordingsActivity$9 takes, so both check the flag and
        // replace transferDialog one after the other.
        synchronized (this.activity.dialogDismissed) {
            if (!this.activity.dialogDismissed) {
                this.progressDialog.dismiss();
                // Stored before the listener is attached, because the listener goes on through
                // activity.transferDialog, which by then is this dialog.
                this.activity.transferDialog = this.dialogTransferDetails;
                this.dialogTransferDetails.setTitle(this.activity.getResources().getString(R.string.transfer_summary));
                this.dialogTransferDetails.setMessage(this.transSummary);
                this.dialogTransferDetails.setCanceledOnTouchOutside(false);
                // The back key can close it, but a touch outside cannot.
                this.dialogTransferDetails.setCancelable(true);
                this.activity.transferDialog.setOnDismissListener(this.dialogDismiss);
                this.dialogTransferDetails.show();
                this.dialogTransferDetails.setIndeterminateDrawable(null);
            }
        }
        // Runs after the lock is released, and even when the dialog was already dismissed and
        // nothing was shown.
        MyRecordingsActivity.access$3100(this.activity);
    }
}
