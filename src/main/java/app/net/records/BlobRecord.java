/*
 * Parses and rebuilds a record of frame header, three 2-byte fields, a 32-byte hash, a 2-byte
 * count, two 4-byte times and an embedded HostRecord, in that order.
 */
package app.net.records;

import app.netaddr.BinaryStreams;
import app.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public class BlobRecord extends Packet {
    public int id, version, checksum;
    public byte[] hash;
    public int count;
    public long createdTime, updatedTime;
    public HostRecord header2;

    @Override
    protected final int computeSize() {
        // The fixed fields come to 48 bytes and HostRecord to 284, so the body is 332 bytes after
        // the header.
        return header.getSize() + 2 + 2 + 2 + 32 + 2 + 4 + 4 + header2.getSize();
    }

    @Override
    protected final byte[] serialize() {
        byte[] out = new byte[getSize()];

        System.arraycopy(header.getBytes(), 0, out, 0, header.getSize());
        int i = header.getSize() + 0;

        i += BinaryStreams.putChar(out, i, (char) id);
        i += BinaryStreams.putChar(out, i, (char) version);
        i += BinaryStreams.putChar(out, i, (char) checksum);
        // hash is copied at its own length, so it must be 32 bytes for the output to match
        // getSize.
        System.arraycopy(hash, 0, out, i, hash.length);
        i += hash.length;
        i += BinaryStreams.putChar(out, i, (char) count);
        i += BinaryStreams.putInt(out, i, createdTime);
        i += BinaryStreams.putInt(out, i, updatedTime);
        System.arraycopy(header2.toBytes(), 0, out, i, header2.getSize());

        return out;
    }

    public static BlobRecord parse(DataInputStream in, FrameHeader header) {
        BlobRecord frame = new BlobRecord();

        frame.header = header;
        frame.id = BinaryStreams.readChar(in);
        frame.version = BinaryStreams.readChar(in);
        frame.checksum = BinaryStreams.readChar(in);

        // On a read failure the hash keeps zeros in any bytes that were not filled.
        frame.hash = new byte[32];
        try {
            // Failures are only logged.
            in.readFully(frame.hash);
        } catch (IOException e) {
            Logger.logException(e);
        }

        frame.count = BinaryStreams.readChar(in);
        frame.createdTime = BinaryStreams.readInt(in);
        frame.updatedTime = BinaryStreams.readInt(in);
        // HostRecord.read consumes its 284 bytes last, matching the serialize order.
        frame.header2 = HostRecord.read(in);

        return frame;
    }
}
