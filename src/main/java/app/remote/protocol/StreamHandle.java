/*
 * Opens and closes app-private file streams through the application context of
 * VideoConnectionController, and keeps them in one StreamPair.
 */
package app.remote.protocol;

import android.content.Context;
import app.log.Logger;
import app.log.StreamPair;
import com.evnetia.android.havaplayer.video.VideoConnectionController;

import java.io.IOException;

public final class StreamHandle {

    public int index = 0;
    public int count = 0;
    public int mode = 0;
    public int flags = 0;
    public StreamPair handles = new StreamPair();


    /**
     * bInput picks the input or the output side. An IOException is logged and leaves that side as
     * it was.
     */
    public void openStream(boolean bInput)
    {
        StreamPair handle = this.handles;
        try {
            if (bInput) {
                handle.input = VideoConnectionController.getInstance().getAppContext().openFileInput(null);
            } else {
                handle.output = VideoConnectionController.getInstance().getAppContext().openFileOutput(null, Context.MODE_PRIVATE);
            }
        } catch (IOException ex) {
            Logger.logException(ex);
        }

    }

    /**
     * Calling this before that side was opened throws NullPointerException. If close throws
     * IOException, the reference is not cleared.
     */
    public void closeStream(boolean bInput)
    {
        StreamPair handle = this.handles;
        try {
            if (bInput) {
                handle.input.close();
                handle.input = null;
            } else {
                handle.output.close();
                handle.output = null;
            }
        } catch (IOException ex) {
            Logger.logException(ex);
        }

    }
}
