/*
 * Builds a frame of session header, body, a 16-byte meta key and then zero or more item records,
 * written in that order.
 */
package app.net.packets;

import p2p.session.Header;
import p2p.session.Key;

final public class FrameMessage extends Message2 {
    public P2PMessageHeader header;
    public Header body;
    public Key meta;
    /**
     * The constructor does not set this; while it is null the frame ends after the key.
     */
    public RecordHeader[] items;

    public FrameMessage(P2PMessageHeader header, Header body, Key meta) {
        this.header = header;
        this.body = body;
        this.meta = meta;
    }

    // the key always takes 16 bytes
    @Override
    public final int computeSize() {
        int length = header.getSize() + body.getSize() + 16;
        // Each item adds its own getSize, so every array element must be non-null.
        if (items != null) {
            for (int i = 0; i < items.length; i++)
                length += items[i].getSize();
        }
        return length;
    }

    @Override
    public final byte[] serialize() {
        byte[] out = new byte[getSize()];
        int i = 0;

        // DUMP HEADER
        System.arraycopy(header.getBytes(), 0, out, i, header.getSize());
        i += header.getSize();

        // DUMP BODY
        System.arraycopy(body.getBytes(), 0, out, i, body.getSize());
        i += body.getSize();

        // DUMP KEY
        System.arraycopy(meta.bytes, 0, out, i, 16);
        i += 16;

        // DUMP DATA
        if (items != null) {
            // Items are written in array order, each right after the previous one, using the same
            // getSize values summed in computeSize.
            for (int j = 0; j < items.length; j++) {
                System.arraycopy(items[j].getBytes(), 0, out, i, items[j].getSize());
                i += items[j].getSize();
            }
        }

        return out;
    }
}
