/*
 * Disconnect notice made of the frame header followed by four single bytes: client id, reason,
 * detail and flags. serialize writes them and read parses them in the same order, and reasonName
 * turns a reason code into a label.
 */
package app.net.records;

import app.netaddr.BinaryStreams;

import java.io.DataInputStream;

public class DisconnectMessage extends Packet {
	public int clientId;
	public int reason;
	public int detail;
	public int flags;

	public DisconnectMessage(FrameHeader hdr, int id) {
        this.clientId = id;
        this.header = hdr;
    }

	/**
	 * Header size plus 4 bytes, one for each of the four one-byte fields.
	 */
	protected final int computeSize() {
	    return header.getSize() + 4;
	}

	protected final byte[] serialize() {
        byte[] out = new byte[getSize()];
        byte[] header1 = header.serialize();
        int offset = 0;
        System.arraycopy(header1, 0, out, offset, header.getSize());
        offset += header.getSize();
        offset += BinaryStreams.putUnsignedByte(out, offset, (short)clientId);
        offset += BinaryStreams.putUnsignedByte(out, offset, (short)reason);
        offset += BinaryStreams.putUnsignedByte(out, offset, (short)detail);
        offset += BinaryStreams.putUnsignedByte(out, offset, (short)flags);
        return out;
	}

	/**
	 * Reads the four bytes in the order serialize writes them. The stream must be positioned just
	 * past the header that is passed in.
	 */
	public static DisconnectMessage read(DataInputStream srcStream, FrameHeader header) {
        int clientId = BinaryStreams.readUnsignedByte(srcStream);
        int reason = BinaryStreams.readUnsignedByte(srcStream);
        int detail = BinaryStreams.readUnsignedByte(srcStream);
        int flags = BinaryStreams.readUnsignedByte(srcStream);
        DisconnectMessage message = new DisconnectMessage(header, clientId);
        message.reason = reason;
        message.detail = detail;
        message.flags = flags;
        return message;
	}

    /**
     * Codes 0 through 6 have names, and any other code gives UNKNOWN.
     */
    public static String reasonName(int sub_id) {
        switch (sub_id) {
		case 0: return "UNSPECIFIED_REASON";
		case 1: return "TOO_MANY_CLIENTS";
		case 2: return "CLIENT_UNKNOWN";
		case 3: return "OOB_DELIVERY_FAILED";
		case 4: return "OOB_PROCESSING_FAILED";
		case 5: return "TIMEOUT";
		case 6: return "SERVER_SHUTDOWN";
        default: return "UNKNOWN";
        }
    }
}
