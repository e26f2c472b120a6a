/*
 * Wraps a session header as a complete message with no payload; its size and bytes are the
 * header's own.
 */
package app.net.packets;

final public class HeaderOnlyMessage extends Message2 {
    public P2PMessageHeader header;

    public HeaderOnlyMessage(P2PMessageHeader header) {
        this.header = header;
    }

    @Override
    protected final int computeSize() {
        return header.getSize();
    }

    @Override
    protected final byte[] serialize() {
        return header.getBytes();
    }
}
