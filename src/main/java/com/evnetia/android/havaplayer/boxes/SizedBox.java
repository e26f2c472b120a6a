package com.evnetia.android.havaplayer.boxes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Box whose length is built up with addSize() before its header is written.
 */
public final class SizedBox extends Box {
    private int size = 0;

    public SizedBox() {
        super(BoxTypes.MDAT);
        size = 0;
    }

    /**
     * Adds a body length to the total; the total is an int and wraps past Integer.MAX_VALUE.
     */
    public final long addSize(int bodySize) {
        size += bodySize;
        return 0;
    }

    public final long write(ByteArrayOutputStream bos) throws IOException {
        // The header is buffered so that the total size can be written ahead of it
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeHeader(header);
        byte[] data = header.toByteArray();
        // Adds 8 header bytes to the running total, so calling write twice counts them twice.
        size += 8;
        BoxUtil.writeInt(size, bos);
        bos.write(data);
        return 0;
    }
}
