package app.remote.protocol;

import app.netaddr.BinaryStreams;

import java.io.DataInputStream;

/**
 * Four word header read in the order start, end, span, tally.
 */
public final class Header {

    public int tally = 0;
    public int span = 0;
    public int end = 0;
    public int start = 0;

    public void readFrom(DataInputStream is) {

        this.start = (int) BinaryStreams.readInt(is);
        this.end = (int) BinaryStreams.readInt(is);
        this.span = (int) BinaryStreams.readInt(is);
        this.tally = (int) BinaryStreams.readInt(is);
    }
}
