package app.remote.protocol;

import app.netaddr.BinaryStreams;

import java.io.DataInputStream;

/**
 * Four word header read in the order type, size, length, offset.
 */
public final class Header {

    public int offset = 0;
    public int length = 0;
    public int size = 0;
    public int type = 0;

    public void read(DataInputStream is) {

        this.type = (int) BinaryStreams.readInt(is);
        this.size = (int) BinaryStreams.readInt(is);
        this.length = (int) BinaryStreams.readInt(is);
        this.offset = (int) BinaryStreams.readInt(is);
    }
}
