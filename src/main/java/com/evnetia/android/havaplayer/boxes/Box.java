/*
 * Base for the box writers: stores the four-character type code and writes it to a file or an
 * in-memory stream, while subclasses write the size field before it.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class Box
{
    protected int type      = 0;
    protected long dataSize = 0;
    protected long offset   = 0;
    public Box( int val ) {

        type = val;
        dataSize = 0;
        offset = 0;
    }
    /**
     * Counts only the 4 type bytes; subclasses add the 4-byte size field themselves.
     */
    protected int getHeaderSize()
    {
        return 4; // type

    }
    protected final long writeType( BufferedRandomAccessFile writer ) throws IOException {

        writer.appendInt(type);
        return 0;
    }
    protected final long writeHeader( ByteArrayOutputStream writer ) {

        BoxUtil.writeInt(type, writer);
        return 0;
    }
}
