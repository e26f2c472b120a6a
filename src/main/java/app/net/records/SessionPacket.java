/*
 * Pairs a 4-byte id with an opaque data block after the frame header. serialize writes the header,
 * the id, then the data, and read fills both from a stream already past the header.
 */
package app.net.records;

import app.log.Logger;
import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.IOException;

public class SessionPacket extends Packet {
    public long id;
    public byte[] data;

    /**
     * Header size plus 4 for the id plus data.length, so data must be non-null before the size is
     * asked for.
     */
    protected final int computeSize() {
        return header.getSize() + 4 + data.length;
    }

    protected final byte[] serialize() {
        byte[] out = new byte[getSize()];
        System.arraycopy(header.getBytes(), 0, out, 0, header.getSize());
        int offset = 0 + header.getSize();
        offset += BinaryStreams.putInt(out, offset, this.id);
        System.arraycopy(this.data, 0, out, offset, this.data.length);
        return out;
    }

    /**
     * Read order mirrors serialize: the id first, then every remaining available byte as data.
     */
    public static SessionPacket read(DataInputStream srcStream, FrameHeader header) {
    	SessionPacket in_msg = new SessionPacket();
    	in_msg.header = header;
        in_msg.id = BinaryStreams.readInt(srcStream);
        try {
            // The data is the rest of the frame.
            in_msg.data = new byte[srcStream.available()];
            srcStream.read(in_msg.data);
        } catch (IOException e) {
            Logger.logException(e);
        }
        return in_msg;
    }
}
