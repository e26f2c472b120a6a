/*
 * Holds a raw payload after the frame header, and payloadLength, not the array size, decides how
 * many bytes are counted and written. read builds one from the rest of an input stream, and wrap
 * builds one around an existing buffer with no header.
 */
package app.net.records;

import app.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public class PayloadPacket extends Packet {
    public byte[] payload;
    public int payloadLength;

    public PayloadPacket() {
    	this.payloadLength = 0;
    }

    /**
     * Example: a 1000-byte buffer with payloadLength 200 gives header size plus 200.
     */
    protected final int computeSize() {
        return header.getSize() + payloadLength;
    }

    protected final byte[] serialize() {
        byte[] out = new byte[getSize()];
        System.arraycopy(header.getBytes(), 0, out, 0, header.getSize());
        int offset = 0 + header.getSize();
        System.arraycopy(this.payload, 0, out, offset, this.payloadLength);
        return out;
    }

    /**
     * Takes every byte still available after the header as the payload, so payloadLength equals
     * that count.
     */
    public static PayloadPacket read(DataInputStream srcStream, FrameHeader header) {
        byte[] payload = null;
        try {
            payload = new byte[srcStream.available()];
            srcStream.read(payload);
        } catch (IOException e) {
            Logger.logException(e);
        }
        PayloadPacket out_msg = new PayloadPacket();
        out_msg.header = header;
        out_msg.payload = payload;
        out_msg.payloadLength = payload.length;
        return out_msg;
    }

    /**
     * The header is left null, so one must be set before the size or bytes are asked for.
     */
    public static PayloadPacket wrap(byte[] payload, int length) {
        PayloadPacket out = new PayloadPacket();
        out.header = null;
        out.payload = payload;
        out.payloadLength = length;
        return out;
    }
}
