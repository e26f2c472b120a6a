/*
 * Writes a url data entry as only its full-box header, without the location string, so each entry
 * takes 12 bytes; SELF_CONTAINED_FLAGS sets the lowest flag bit.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class UrlBox extends FlaggedFullBox
{
    public static final byte [] SELF_CONTAINED_FLAGS = new byte[] {0, 0, 1};
    protected String location = null;
    public UrlBox(final byte [] flags ) {

        super(BoxTypes.URL, flags);
    }
    public long write( BufferedRandomAccessFile writer ) throws IOException
    {
        writer.appendInt(super.getHeaderSize()+4);
        writeFullHeader(writer);
        return 0;
    }
    protected final int getFieldSize() { return (super.getHeaderSize()+4); }
}
