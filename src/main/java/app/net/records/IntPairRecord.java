/*
 * Parses and rebuilds a frame header followed by two 2-byte values, tag first, then value.
 */
package app.net.records;

import app.netaddr.BinaryStreams;

import java.io.DataInputStream;

public class IntPairRecord extends Packet {
    public int tag;
    public int value;

    @Override
    protected final int computeSize() {
        return header.getSize() + 4;
    }

    @Override
    protected final byte[] serialize() {
        byte[] out = new byte[getSize()];

        System.arraycopy(header.getBytes(), 0, out, 0, header.getSize());
        int i = header.getSize() + 0;

        // The char casts keep the low 16 bits, so 70000 is written as 4464.
        i += BinaryStreams.putChar(out, i, (char) tag);
        i += BinaryStreams.putChar(out, i, (char) value);

        return out;
    }

    public static IntPairRecord parse(DataInputStream in, FrameHeader header) {
        IntPairRecord packet = new IntPairRecord();

        packet.header = header;
        // Reads in the same order serialize writes, so a parsed record writes back the same 4 body
        // bytes.
        packet.tag = BinaryStreams.readChar(in);
        packet.value = BinaryStreams.readChar(in);

        return packet;
    }
}
