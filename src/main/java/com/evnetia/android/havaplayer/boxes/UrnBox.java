/*
 * Writes a urn data entry as a bare 12-byte full box of size, type, version and flags; the name
 * and location fields are not written.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class UrnBox extends FlaggedFullBox
{
    /**
     * Three zero bytes, the same flags FullBox makes when given null.
     */
    public static final byte [] ZERO_FLAGS = new byte [] { 0, 0, 0 };

    protected String				name = null;
    protected String				location = null;
    public UrnBox( final byte [] flags ) {

        super(BoxTypes.URN, flags);
    }
    public long write( BufferedRandomAccessFile writer ) throws IOException
    {
        writer.appendInt(super.getHeaderSize() + 4);
        writeFullHeader(writer);
        return 0;
    }
    protected final int getFieldSize() { return (super.getHeaderSize() + 4); }
}
