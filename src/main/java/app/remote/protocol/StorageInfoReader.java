package app.remote.protocol;

import app.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Storage entry list. Wire order (chosen here, the code gives none): the size, count and offset
 * words of a ResponseHeader, then, from that offset on, count 4 byte entries.
 */
public final class StorageInfoReader {

    public int[] entries = new int[0];

    /**
     * Returns -1 and keeps the old entries when the header is out of range.
     */
    public int readEntries(DataInputStream is) throws IOException {

        ResponseHeader header = new ResponseHeader();
        header.readFrom(is);

        if (header.rawCount < 0 || header.rawOffset < 12
                || header.rawSize < header.rawOffset + header.rawCount * 4) {
            Logger.error("Error : Invalid response storage entries, raw size = " + header.rawSize
                    + " raw offset = " + header.rawOffset + " raw count = " + header.rawCount);
            return -1;
        }

        is.skipBytes(header.rawOffset - 12);
        int[] list = new int[header.rawCount];
        for (int i = 0; i < list.length; ++i) {
            list[i] = is.readInt();
        }
        this.entries = list;
        return 0;
    }
}
