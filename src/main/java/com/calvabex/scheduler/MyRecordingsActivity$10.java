package com.calvabex.scheduler;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.evnetia.androidplayer.R;

/**
 * Runnable that swaps the progress dialog for a transfer summary dialog, unless the screen's
 * dialogs were already dismissed.
 */
final class MyRecordingsActivity$10
implements Runnable {
    final MyRecordingsActivity this$0;
    private final DialogInterface.OnDismissListener val$dialogDismiss;
    private final ProgressDialog val$dialogTransferDetails;
    private final ProgressDialog val$progressDialog;
    private final String val$transSummary;

    MyRecordingsActivity$10(MyRecordingsActivity myRecordingsActivity, ProgressDialog progressDialog, ProgressDialog dialogTransferDetails, String transSummary, DialogInterface.OnDismissListener onDismissListener) {
        this.this$0 = myRecordingsActivity;
        this.val$progressDialog = progressDialog;
        this.val$dialogTransferDetails = dialogTransferDetails;
        this.val$transSummary = transSummary;
        this.val$dialogDismiss = onDismissListener;
    }

    @Override
    public final void run() {
        // Shares the dialogDismissed lock with the failed-clips click handler so only one of them
        // can install transferDialog at a time.
        synchronized (this.this$0.dialogDismissed) {
            if (!this.this$0.dialogDismissed) {
                // The progress dialog is closed before the summary reuses the same slot, so the
                // two never show together.
                this.val$progressDialog.dismiss();
                this.this$0.transferDialog = this.val$dialogTransferDetails;
                this.val$dialogTransferDetails.setTitle(this.this$0.getResources().getString(R.string.transfer_summary));
                this.val$dialogTransferDetails.setMessage(this.val$transSummary);
                // Back still closes the summary, but a stray tap outside does not, so the user
                // reads it first.
                this.val$dialogTransferDetails.setCanceledOnTouchOutside(false);
                this.val$dialogTransferDetails.setCancelable(true);
                this.this$0.transferDialog.setOnDismissListener(this.val$dialogDismiss);
                this.val$dialogTransferDetails.show();
                // Cleared after show so the reused progress dialog shows no spinner beside the
                // summary text.
                this.val$dialogTransferDetails.setIndeterminateDrawable(null);
            }
        }
        // Runs whether or not the summary was shown.
        MyRecordingsActivity.access$3100(this.this$0);
    }
}
