/*
 * Adds a one-byte version and three flag bytes after the type, and counts them in the header size
 * that subclasses use for their size fields.
 */
package com.evnetia.android.havaplayer.boxes;

import app.log.Logger;
import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public abstract class FullBox extends Box
{
    protected byte 		version = 0;
    protected byte[]	flags = null;

    public FullBox( int type, byte[] f ) {

        super( type );
        version = 0;

        if( f == null ) {

            // Null flags become three zero bytes.
            flags = new byte[3];
            for( int i = 0; i < 3; i++ )
                flags[i] = 0;
        }
        else {

            // A wrong length is only logged and then kept, so both getHeaderSize and the bytes
            // written follow the actual array length.
            if( f.length != 3 )
                Logger.info("Warning: HFullBox(): Invalid flags sent. Flags should be 3 bytes long.");
            flags = f;
        }
    }
    protected final long writeFullHeader( BufferedRandomAccessFile writer ) throws IOException
    {
        writeType(writer);

        writer.write(version);
        writer.write(flags);

        return version;
    }
    @Override
    protected int getHeaderSize() { return ( super.getHeaderSize() + 1 + flags.length ); }	// version=1 byte, flags=3 bytes
}
