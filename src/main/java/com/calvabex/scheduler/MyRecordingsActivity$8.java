/*
 * Serves as the dismiss listener for transfer dialogs: it reloads the ready-to-transfer list
 * unless firstLoad was false, then sets firstLoad back to true.
 */
package com.calvabex.scheduler;

import android.content.DialogInterface;

final class MyRecordingsActivity$8
implements DialogInterface.OnDismissListener {
    final MyRecordingsActivity activity;

    MyRecordingsActivity$8(MyRecordingsActivity myRecordingsActivity) {
        this.activity = myRecordingsActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // MyRecordingsActivity$9 clears firstLoad before showing its details dialog, so closing
        // that dialog skips exactly one reload.
        if (this.activity.firstLoad) {
            this.activity.loadReadyToTransferList();
        }
        this.activity.firstLoad = true;
    }
}
