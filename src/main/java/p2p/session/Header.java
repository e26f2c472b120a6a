package p2p.session;

import app.net.packets.Message2;
import app.netaddr.BinaryStreams;

import java.io.DataInputStream;

public final class Header extends Message2 {
    public Header(int typeId, int sequence) {
        this.id = typeId;
        this.sequence = sequence;
        this.flags = 0;
    }

    @Override
    protected final int computeSize() {
        return 4;
    }

    @Override
    protected final byte[] serialize() {
        byte[] buf = new byte[this.getSize()];
        BinaryStreams.putUnsignedByte(buf, 0, (short) this.id);
        BinaryStreams.putUnsignedByte(buf, 1, (short) this.flags);
        BinaryStreams.putChar(buf, 2, (char) this.sequence);
        return buf;
    }

    public static Header read(DataInputStream dataStream) {
        short id = BinaryStreams.readUnsignedByte(dataStream);
        short flags = BinaryStreams.readUnsignedByte(dataStream);
        char sequence = BinaryStreams.readChar(dataStream);
        Header header = new Header(id, sequence);
        header.flags = flags;
        return header;
    }

    @Override
    public final Object clone() {
        return new Header(this.id, this.sequence);
    }

    public int sequence;
    public int flags;
    public int id;
}
