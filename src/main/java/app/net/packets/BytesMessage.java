/*
 * Packs a session header followed by a raw byte payload; a null payload leaves just the header.
 */
package app.net.packets;

final public class BytesMessage extends Message2 {
    public P2PMessageHeader header;
    public byte payload[];

    /**
     * payload starts null until assigned.
     */
    public BytesMessage(P2PMessageHeader header) {
        this.header = header;
    }

    @Override
    protected final int computeSize() {
        return header.getSize() + ((payload != null) ? payload.length : 0);
    }

    @Override
    protected final byte[] serialize() {
        final byte[] bytes = new byte[getSize()];
        int i = 0;

        // DUMP HEADER
        System.arraycopy(header.getBytes(), 0, bytes, i, header.getSize());
        // The payload begins at offset header.getSize() and nothing follows it.
        i += header.getSize();

        // DUMP DATA
        if (payload != null)
            System.arraycopy(payload, 0, bytes, i, payload.length);

        return bytes;
    }
}
