/*
 * Builds an authentication packet by joining the session header, a 16-byte key, the 8-byte address
 * header and optional extra data.
 */
package app.net.packets;

import p2p.session.Key;

final public class AuthMessage extends Message2 {
    public P2PMessageHeader header;
    public Key key;
    public AddressedHeader info;
    /**
     * The constructor does not set this, so it stays null, and adds nothing, until assigned.
     */
    public byte[] data;

    public AuthMessage(P2PMessageHeader header, Key key, AddressedHeader info) {
        this.header = header;
        this.key = key;
        this.info = info;
    }

    // the key always takes 16 bytes
    @Override
    protected final int computeSize() {
        // data, when present, follows the address header.
        int length = header.getSize() + 16 + info.getSize();

        if (data != null)
            length += data.length;

        // With both nonces set the header is 36 bytes, so the total is 36 + 16 + 8 = 60 plus any
        // data.
        return length;
    }

    @Override
    protected final byte[] serialize() {
        // Each part is copied at the running offset i, so this order must match the sum in
        // computeSize.
        byte[] bytes = new byte[getSize()];
        int i = 0;

        // DUMP HEADER
        System.arraycopy(header.getBytes(), 0, bytes, i, header.getSize());
        i += header.getSize();

        // DUMP KEY
        System.arraycopy(key.bytes, 0, bytes, i, 16);
        i += 16;

        // DUMP INFO
        System.arraycopy(info.getBytes(), 0, bytes, i, info.getSize());
        i += info.getSize();

        // DUMP DATA
        if (data != null) {
            System.arraycopy(data, 0, bytes, i, data.length);
            i += data.length;
        }

        return bytes;
    }
}
