/*
 * Packet carrying one value, written as 4 bytes right after the frame header, so its size is the
 * header size plus 4.
 */
package app.net.records;

import app.netaddr.BinaryStreams;

public final class ValuePacket extends Packet {
	public long value;

	protected final int computeSize() {
	    return header.getSize() + 4;
	}

	protected final byte[] serialize() {
        byte[] out = new byte[getSize()];
        System.arraycopy(this.header.getBytes(), 0, out, 0, this.header.getSize());
        BinaryStreams.putInt(out, 0 + this.header.getSize(), this.value);
        return out;
    }
}
