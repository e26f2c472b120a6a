/*
 * Packet made of a frame header followed by a 6-byte MAC. The size always counts 6 bytes, so mac
 * must keep that length.
 */
package app.net.records;

public final class MacAddressMessage extends Packet {
	public byte[] mac;

	public MacAddressMessage() {
		this.mac = new byte[6];
	}

	protected final int computeSize() {
	    return header.getSize() + 6;
	}

	protected final byte[] serialize() {
        byte out[] = new byte[getSize()];
        System.arraycopy(header.getBytes(), 0, out, 0, header.getSize());
        int offset = 0 + header.getSize();
        System.arraycopy(mac, 0, out, offset, mac.length);
        return out;
    }
}
