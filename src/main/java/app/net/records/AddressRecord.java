/*
 * Parses and rebuilds a record made of a frame header, twelve fixed bytes (a 4-byte sequence,
 * 2-byte flags and six one-byte fields) and a trailing body left in the input stream. parse reads
 * only the fixed part and keeps the stream. serialize later copies whatever is still available
 * from it.
 */
package app.net.records;

import app.netaddr.BinaryStreams;
import app.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public class AddressRecord extends Packet {
    public long sequence;
    public int flags, type, count, index, size, offset, length;
    /**
     * Shared with the caller, so reading from it elsewhere moves the position serialize copies
     * from.
     */
    public DataInputStream input;

    @Override
    protected final int computeSize() {
        int total;

        try {
            // Example: a 4-byte header with 20 bytes available gives 4 + 12 + 20 = 36.
            total = header.getSize() + 4 + 2 + 6 + input.available();
        } catch (IOException e) {
            Logger.logException(e);
            total = 0;
        }
        return total;
    }

    @Override
    protected final byte[] serialize() {
        byte[] out = new byte[getSize()];

        System.arraycopy(header.getBytes(), 0, out, 0, header.getSize());
        int i = header.getSize() + 0;

        // The fixed fields are written first, then the bytes left in input are copied after
        // them and the stream is reset so they remain unread.
        i += BinaryStreams.putInt(out, i, sequence);
        i += BinaryStreams.putChar(out, i, (char) flags);
        i += BinaryStreams.putUnsignedByte(out, i, (short) type);
        i += BinaryStreams.putUnsignedByte(out, i, (short) count);
        i += BinaryStreams.putUnsignedByte(out, i, (short) index);
        i += BinaryStreams.putUnsignedByte(out, i, (short) size);
        i += BinaryStreams.putUnsignedByte(out, i, (short) offset);
        i += BinaryStreams.putUnsignedByte(out, i, (short) length);

        try {
            // The mark limit equals the number of bytes about to be read, so reset can still
            // return to the mark afterwards.
            input.mark(out.length - i);
            input.readFully(out, i, out.length - i);
            input.reset();
        } catch (IOException e) {
            Logger.logException(e);
        }

        return out;
    }

    public static AddressRecord parse(DataInputStream in, FrameHeader header) {
        AddressRecord packet = new AddressRecord();

        packet.header = header;
        packet.sequence = BinaryStreams.readInt(in);
        packet.flags = BinaryStreams.readChar(in);
        packet.type = BinaryStreams.readUnsignedByte(in);
        packet.count = BinaryStreams.readUnsignedByte(in);
        packet.index = BinaryStreams.readUnsignedByte(in);
        packet.size = BinaryStreams.readUnsignedByte(in);
        packet.offset = BinaryStreams.readUnsignedByte(in);
        packet.length = BinaryStreams.readUnsignedByte(in);
        // Marks the start of the body with a read limit of 52 bytes before handing the stream to
        // the record.
        in.mark(52);
        packet.input = in;

        return packet;
    }
}
