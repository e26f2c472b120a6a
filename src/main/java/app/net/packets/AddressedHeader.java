/*
 * Carries a peer's IPv4 address and port plus a one-byte type and flags, written as 8 bytes in
 * that order and parsed back in the same order by read. Matching and hashing use only address and
 * port. invert flips both of them in place, and isValid checks them against accepted ranges.
 */
package app.net.packets;

import app.netaddr.BinaryStreams;
import app.netaddr.IpAddress;
import app.netaddr.PeerRecord;
import app.net.records.InterfaceAddress;

import java.io.DataInputStream;

final public class AddressedHeader extends Message2 {
    public long address;
    public int port, type, flags;
    /**
     * Read once at class load, and true only when the p2p.loopback system property equals true,
     * case ignored.
     */
    private static final boolean loopback = Boolean.getBoolean("p2p.loopback");

    public AddressedHeader(long address, int port, int type, int flags) {
        this.address = address;
        this.port = port;
        this.type = type;
        this.flags = flags;
    }

    public AddressedHeader(long address, int port) {
        this.address = address;
        this.port = port;
    }

    public AddressedHeader(PeerRecord client) {
        address = client.address.numericValue;
        port = client.port;
        type = 0;
        flags = 0;
    }

    @Override
    protected final int computeSize() {
        return 4 + 2 + 1 + 1;
    }

    @Override
    protected final byte[] serialize() {
        byte[] out = new byte[getSize()];

        int i = 0;
        // i advances by the count each put returns, giving field offsets 0, 4, 6 and 7.
        i += BinaryStreams.putInt(out, i, address);
        i += BinaryStreams.putChar(out, i, (char) port);
        i += BinaryStreams.putUnsignedByte(out, i, (short) type);
        i += BinaryStreams.putUnsignedByte(out, i, (short) flags);

        return out;
    }

    public static AddressedHeader read(DataInputStream in) {
        long addr = BinaryStreams.readInt(in);
        int p = BinaryStreams.readChar(in);
        int type = BinaryStreams.readUnsignedByte(in);
        int flags = BinaryStreams.readUnsignedByte(in);

        return new AddressedHeader(addr, p, type, flags);
    }

    public final void invert() {
        address = (0xFFFFFFFF ^ address) & 0xFFFFFFFFL;
        port = (0xFFFF ^ port) & 0xFFFF;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof AddressedHeader) {
            final AddressedHeader header = (AddressedHeader) obj;

            return (header.address == address && header.port == port);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public final int hashCode() {
        return (int) (address * 100000 + port);
    }

    @Override
    public final Object clone() {
        return new AddressedHeader(address, port, type, flags);
    }

    @Override
    public final String toString() {
        return IpAddress.toDottedString(address) + ":" + port;
    }

    public final boolean isValid() {
        // Classes A to C need a first octet below 224, so multicast and higher addresses fail.
        boolean a = (InterfaceAddress.isClassA(address) || InterfaceAddress.isClassB(address) || InterfaceAddress.isClassC(address));
        boolean a2 = !(address == 0 || address == 4294967295L);
        // 2130706432 is 0x7F000000, the loopback block, valid only where the p2p.loopback setting keeps runs on this machine.
        boolean a3 = loopback || !((address & 0xFF000000L) == 2130706432L);
        boolean b = !(port == 0 || port == 65535);

        return (a && a2 && a3 && b);
    }
}
