/*
 * Wraps MediaScannerConnection so it connects only while external storage reports mounted, and
 * disconnects only while connected. The generator passed in receives the scanner callbacks.
 */
package com.calvabex.scheduler;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import app.log.Logger;

public final class ThumbnailScanConnection extends MediaScannerConnection {

    public ThumbnailScanConnection(Context context, ThumbnailGenerator generator) {
        super(context, generator);
    }

    @Override
    public final void connect() {
        final String mediaStatus = Environment.getExternalStorageState();
        // When storage is not mounted, nothing happens, so no connection callback will arrive.
        if (mediaStatus.equals(Environment.MEDIA_MOUNTED)) {
            Logger.verbose("Connecting to Thumbnail service");
            super.connect();
        }
    }

    @Override
    public final void disconnect() {
        if (super.isConnected()) {
            Logger.verbose("Disconnecting from Thumbnail service");
            super.disconnect();
        }
    }
}
