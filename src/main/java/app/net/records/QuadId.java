/*
 * Packs four values as 2-byte chars at offsets 0, 2, 4 and 6, giving the 8 bytes HostRecord
 * stores.
 */
package app.net.records;

import app.netaddr.BinaryStreams;

final public class QuadId {
    public int first, second, third, fourth;

    public QuadId(int first, int second, int third, int fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public final byte[] toBytes() {
        byte[] bytes = new byte[8];

        // The char cast keeps only the low 16 bits of each value.
        BinaryStreams.putChar(bytes, 0, (char) first);
        BinaryStreams.putChar(bytes, 2, (char) second);
        BinaryStreams.putChar(bytes, 4, (char) third);
        BinaryStreams.putChar(bytes, 6, (char) fourth);

        return bytes;
    }
}
