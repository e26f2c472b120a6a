/*
 * Serializes a BoxTypes.AVCC box from two byte blocks. It writes the size and type, a 1, bytes 1
 * to 3 of the first block and two fixed bytes. Then it writes each block after its length, with a
 * 1 before the second.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class KeyBlockWriter extends Box {
    protected byte[] firstBlock = null;

    protected byte[] secondBlock = null;

    public KeyBlockWriter(byte[] first, byte[] second) {
        super(BoxTypes.AVCC);

        // The clones keep later changes to the caller's arrays out of the written box.
        firstBlock = first.clone();
        secondBlock = second.clone();
    }

    public final long writeTo(BufferedRandomAccessFile raf) throws IOException {

        raf.appendInt(totalSize());
        writeType(raf);

        raf.appendByte(1);

        // bytes 1..3 of the first block
        raf.write(firstBlock, 1, 3);

        raf.appendByte(0xFF);
        raf.appendByte(0xE1);

        raf.appendChar(firstBlock.length);
        raf.write(firstBlock, 0, firstBlock.length);

        raf.appendByte(1);

        raf.appendChar(secondBlock.length);
        raf.write(secondBlock, 0, secondBlock.length);

        return 0L;
    }

    protected final int totalSize() {
        // Counts each byte writeTo emits; a 10-byte first block and a 4-byte second block give the
        // header size plus 29.
        return super.getHeaderSize() + 4 + 1 + 3 + 1 + 1 + 2 + firstBlock.length + 1 + 2 + secondBlock.length;
    }
}
