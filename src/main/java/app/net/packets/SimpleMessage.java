/*
 * Adds four one-byte fields (id, sequence, ack, window) after a session header, so the message is
 * the header size plus 4.
 */
package app.net.packets;

import app.netaddr.BinaryStreams;

final public class SimpleMessage extends Message2 {
    public P2PMessageHeader header;
    /**
     * Only id is set by the constructor, and sequence, ack and window start at 0. Each goes out as
     * a single unsigned byte, so the values are meant to fit 0 to 255.
     */
    public int id, sequence, ack, window;

    public SimpleMessage(P2PMessageHeader header, int id) {
        this.header = header;
        this.id = id;
    }

    @Override
    protected final int computeSize() {
        return header.getSize() + 4;
    }

    @Override
    protected final byte[] serialize() {
        byte[] bytes = new byte[getSize()];
        int i = 0;

        // DUMP HEADER
        System.arraycopy(header.getBytes(), 0, bytes, i, header.getSize());
        i += header.getSize();

        // DUMP ID
        i += BinaryStreams.putUnsignedByte(bytes, i, (short) id);

        // DUMP SEQ
        i += BinaryStreams.putUnsignedByte(bytes, i, (short) sequence);

        // DUMP ACK
        i += BinaryStreams.putUnsignedByte(bytes, i, (short) ack);

        // DUMP WINDOW
        i += BinaryStreams.putUnsignedByte(bytes, i, (short) window);

        return bytes;
    }
}
