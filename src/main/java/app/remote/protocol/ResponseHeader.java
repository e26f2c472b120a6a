/*
 * Reads three big-endian ints in the order size, count, offset into package-private fields that
 * StorageInfo checks.
 */
package app.remote.protocol;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResponseHeader {

    int rawOffset = 0;
    int rawCount = 0;
    int rawSize = 0;

    public void readFrom(DataInputStream is) throws IOException {

        this.rawSize = is.readInt();
        this.rawCount = is.readInt();
        this.rawOffset = is.readInt();
    }
}
