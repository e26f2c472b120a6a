/*
 * Writes a session header followed directly by a body Header's bytes, with no length field between
 * them.
 */
package app.net.packets;

import p2p.session.Header;

final public class DataMessage extends Message2 {
    public P2PMessageHeader header;
    public Header body;

    public DataMessage(P2PMessageHeader header, Header body) {
        this.header = header;
        this.body = body;
    }

    @Override
    protected final int computeSize() {
        // Both parts must be non-null, and the message is exactly their two sizes added.
        return header.getSize() + body.getSize();
    }

    @Override
    protected final byte[] serialize() {
        byte[] out = new byte[getSize()];
        int i = 0;

        // DUMP HEADER
        System.arraycopy(header.getBytes(), 0, out, i, header.getSize());
        i += header.getSize();

        // DUMP BODY
        System.arraycopy(body.getBytes(), 0, out, i, body.getSize());
        i += body.getSize();

        return out;
    }
}
