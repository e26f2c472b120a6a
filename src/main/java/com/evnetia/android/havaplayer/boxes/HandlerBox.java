/*
 * Writes an hdlr box naming a track's media kind. create maps the track type to a handler code,
 * and write puts a zero manufacturer field, that code and twelve zero bytes after the full header.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class HandlerBox extends FullBox
{
    protected int      trackType = 0; // 1 = sound, 2 = video
    protected int      componentManufacturer = 0;
    protected int      handlerSubtype = 0;
    protected byte[]            reserved = null;
    protected String            handlerName = null;
    public HandlerBox() { super (BoxTypes.HDLR, null); }
    public static HandlerBox create( final int track )
    {
        HandlerBox box = new HandlerBox();

        box.trackType = track;
        // Any value other than 1 or 2 leaves the handler code at 0.
        switch( box.trackType ) {

            case 1:
                box.handlerSubtype = BoxTypes.SOUN_HANDLER;
                break;
            case 2:
                box.handlerSubtype = BoxTypes.VIDE_HANDLER;
                break;
            default:
                box.handlerSubtype = 0;
        }
        box.reserved = new byte[12];
        for( int i = 0; i < 12; i++ )
            box.reserved[i] = 0;
        // handlerName is never written, so getSize counts no name bytes.
        box.handlerName = null;

        return box;
    }
    public final long write( BufferedRandomAccessFile writer ) throws IOException
    {
        writer.appendInt(getSize());
        writeFullHeader(writer);
        writer.appendInt(componentManufacturer);
        writer.appendInt(handlerSubtype);
        writer.write(reserved);

        return 0;
    }
    protected final int getSize()
    {
        // 8 header bytes plus 4 for size, 4, 4 and 12 reserved gives 32, matching what write
        // emits.
        return ( super.getHeaderSize() + 4 + 4 + + 4 + reserved.length );
    }
}
