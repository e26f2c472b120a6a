/*
 * Serializes server details in this order: the header, a 4-byte server id, 2-byte kind and mode
 * fields, an 8-byte link statistics block, then a 2-byte name length and that many 2-byte
 * characters. The constructor creates an empty LinkStats and sets kind to 0.
 */
package app.net.records;

import app.netaddr.BinaryStreams;

public final class ServerInfo extends Packet {
	public long serverId;
	public int kind;
	public LinkStats info;
	public int mode;
	public int nameLength;
	public char[] name;

	public ServerInfo() {
	    this.info = new LinkStats();
	    this.kind = 0;
	}

	protected final byte[] serialize() {
        byte[] out = new byte[computeSize()];
        int offset = 0;
        byte[] header1 = header.getBytes();
        System.arraycopy(header1, 0, out, offset, header1.length);
        offset += header1.length;
        offset += BinaryStreams.putInt(out, offset, this.serverId);
        offset += BinaryStreams.putChar(out, offset, (char)this.kind);
        offset += BinaryStreams.putChar(out, offset, (char)this.mode);
        // link statistics take a fixed 8 bytes
        byte[] linkInfo = new byte[8];
        BinaryStreams.putInt(linkInfo, 0, this.info.timestamp);
        // The timestamp fills bytes 0 to 3 of the block, then channel, rate, signal and noise take
        // one byte each at offsets 4 to 7.
        BinaryStreams.putUnsignedByte(linkInfo, 4, (short)this.info.channel);
        BinaryStreams.putUnsignedByte(linkInfo, 5, (short)this.info.rate);
        BinaryStreams.putUnsignedByte(linkInfo, 6, (short)this.info.signal);
        BinaryStreams.putUnsignedByte(linkInfo, 7, (short)this.info.noise);
        System.arraycopy(linkInfo, 0, out, offset, 8);
        offset += 8;
        offset += BinaryStreams.putChar(out, offset, (char)this.nameLength);
        // Only the first nameLength chars are written, so name must hold at least that many.
        for (int index = 0; index < this.nameLength; index++) {
            offset += BinaryStreams.putChar(out, offset, this.name[index]);
        }
        return out;
    }

	protected final int computeSize() {
	    // The fixed part after the header is 18 bytes, and each char adds 2. A 5-character name
	    // gives header size plus 28.
	    return header.getSize() + 4 + 2 + 2 + 8 + 2 + this.nameLength * 2;
	}
}
