/*
 * Builds the wire form of an address record. The bytes are the frame header, a 4-byte id, a 6-byte
 * address, a 2-byte flags field and an 8-byte body, written in that order.
 */
package app.net.records;

import app.netaddr.BinaryStreams;

public final class AddressMessage extends Packet {
    public long id;
    public byte[] address;
    public int flags;
    public QuadId body;

    public AddressMessage(long id, QuadId out_body) {
        this.id = id;
        this.address = new byte[6];
        this.body = out_body;
    }

    /**
     * Size is the header plus 20 bytes: 4 for the id, 6 for the address, 2 for flags and 8 for the
     * body.
     */
    protected final int computeSize() {
        return header.getSize() + 4 + 6 + 2 + 8;
    }

    protected final byte[] serialize() {
        byte[] out = new byte[getSize()];
        byte[] header1 = header.getBytes();
        int offset = 0;
        System.arraycopy(header1, 0, out, offset, header.getSize());
        offset += header.getSize();
        offset += BinaryStreams.putInt(out, offset, this.id);
        // The address array must stay 6 bytes long, because the size counts exactly 6 bytes here.
        System.arraycopy(this.address, 0, out, offset, this.address.length);
        offset += this.address.length;
        offset += BinaryStreams.putChar(out, offset, (char)this.flags);
        byte[] body1 = this.body.toBytes();
        System.arraycopy(body1, 0, out, offset, 8);
        return out;
    }
}
