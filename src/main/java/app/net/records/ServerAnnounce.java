/*
 * Server announcement made of the frame header, a 4-byte id, a 6-byte MAC, a 2-byte capability
 * field and a host record. serialize writes these in that order, and read parses them in the same
 * order from a stream positioned past the header.
 */
package app.net.records;

import app.log.Logger;
import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.IOException;

public class ServerAnnounce extends Packet {
    public long id;
    public byte[] mac;
    public int capability;
    public HostRecord credentials;

    /**
     * The host record contributes its own size, so the total is the header plus 12 plus that size.
     */
    protected final int computeSize() {
        return header.getSize() + 4 + 6 + 2 + credentials.getSize();
    }

    protected final byte[] serialize() {
        byte[] out = new byte[getSize()];
        System.arraycopy(this.header.getBytes(), 0, out, 0, this.header.getSize());
        int offset = 0 + this.header.getSize();
        offset += BinaryStreams.putInt(out, offset, this.id);
        System.arraycopy(this.mac, 0, out, offset, this.mac.length);
        offset += this.mac.length;
        offset += BinaryStreams.putChar(out, offset, (char)this.capability);
        byte[] credsBytes = this.credentials.toBytes();
        System.arraycopy(credsBytes, 0, out, offset, credentials.getSize());
        offset += credentials.getSize();
        return out;
    }

    public static ServerAnnounce read(DataInputStream srcStream, FrameHeader header) {
    	ServerAnnounce in_msg = new ServerAnnounce();
        in_msg.header = header;
        in_msg.id = BinaryStreams.readInt(srcStream);
        in_msg.mac = new byte[6];
        try {
            // readFully waits for all 6 MAC bytes. A failure is only logged, and parsing continues
            // with the capability field.
            srcStream.readFully(in_msg.mac);
        } catch (IOException e) {
            Logger.logException(e);
        }
        in_msg.capability = BinaryStreams.readChar(srcStream);
        in_msg.credentials = HostRecord.read(srcStream);
        return in_msg;
    }
}
