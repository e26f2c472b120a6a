/*
 * A packet that is only a frame header with no body. create attaches the given header, and both
 * size and bytes come straight from it.
 */
package app.net.records;

public class EmptyPacket extends Packet {
	protected final int computeSize() {
	    return header.getSize();
	}

	protected final byte[] serialize() {
	    return header.getBytes();
	}

    public static EmptyPacket create(FrameHeader header) {
        EmptyPacket out = new EmptyPacket();
        out.header = header;
        return out;
    }
}
