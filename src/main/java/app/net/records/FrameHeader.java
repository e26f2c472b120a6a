/*
 * Fixed 4-byte frame header: a version byte, a type byte and a 16-bit sequence number. New headers
 * default to version 3. readHeader parses a header from a stream, and peekType reads the type byte
 * and then rewinds the stream.
 */
package app.net.records;

import app.log.Logger;
import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameHeader extends Message2 {
	public int version;
	public int type;
	public int sequence;

	public FrameHeader(int type, int seq) {
		this.type = type;
		this.sequence = seq;
		this.version = 3;
	}

	public final byte[] serialize() {
        byte[] out = new byte[computeSize()];
        BinaryStreams.putUnsignedByte(out, 0, (short)this.version);
        BinaryStreams.putUnsignedByte(out, 1, (short)this.type);
        BinaryStreams.putChar(out, 2, (char)this.sequence);
        return out;
    }

	public final int computeSize() {
	    return 1+1+2;
	}

	/**
	 * The version read from the stream replaces the default of 3 set by the constructor.
	 */
	public static FrameHeader readHeader(DataInputStream srcStream) {
        int version = BinaryStreams.readUnsignedByte(srcStream);
        int type = BinaryStreams.readUnsignedByte(srcStream);
        int sequence = BinaryStreams.readChar(srcStream);
        FrameHeader header = new FrameHeader(type, sequence);
        header.version = version;
        return header;
	}

	/**
	 * Marks the stream, skips the version byte, reads the type and resets, so the next read starts
	 * at the header again. This needs a stream that supports mark and reset, and the method
	 * returns -1 if mark or reset throws.
	 */
	public static int peekType(DataInputStream srcStream) {
	    int type = -1;
        try {
            srcStream.mark(srcStream.available());
            BinaryStreams.readUnsignedByte(srcStream);
            type = BinaryStreams.readUnsignedByte(srcStream);
            srcStream.reset();
        } catch (IOException e) {
            Logger.logException(e);
        }
        return type;
	}
}
