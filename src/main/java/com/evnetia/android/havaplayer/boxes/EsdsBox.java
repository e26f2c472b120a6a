/*
 * Writes an esds box whose body is the raw bytes in decoderSpecificInfo; that field must be set
 * before write or getSize, as Mp4aBox.create does.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class EsdsBox extends FullBox
{
    protected byte[] decoderSpecificInfo = null;
    public EsdsBox() { super (BoxTypes.ESDS, null); }
    public long write( BufferedRandomAccessFile writer ) throws IOException
    {
        writer.appendInt(getSize());
        writeFullHeader(writer);
        writer.write(decoderSpecificInfo);

        return 0;
    }
    protected final int getSize() { return ( super.getHeaderSize() + 4 + decoderSpecificInfo.length ); }
}
