/*
 * Writes a dref box listing data entries; create() fixes one url entry with the self-contained
 * flag, meaning the media data is in the same file. write and getSize walk the same switch on
 * referenceType, so the size field matches the bytes written after it.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class DataReferenceBox extends FullBox
{
    /**
     * Stays -1 until create() sets it; with -1 the switches in write and getSize add no entries.
     */
    protected int								referenceType = -1;
    protected int                     entryCount = 0;
    /**
     * Typed as FlaggedFullBox; the casts in write and getSize rely on referenceType matching the
     * array's actual element class.
     */
    protected FlaggedFullBox        entries[] = null;
    public DataReferenceBox() { super (BoxTypes.DREF, null); }
    public static DataReferenceBox create()
    {
        DataReferenceBox box = new DataReferenceBox();

        box.referenceType = 0;
        box.entryCount = 1;

        // 0 = url entries, 1 = urn entries
        switch( box.referenceType ) {

            case 0:
                box.entries = new UrlBox[ box.entryCount ];
                for( int i = 0; i < box.entryCount; i++ )
                    box.entries[i] = new UrlBox( UrlBox.SELF_CONTAINED_FLAGS );
                break;
            case 1:
                box.entries = new UrnBox[ box.entryCount ];
                for( int i = 0; i < box.entryCount; i++ )
                    box.entries[i] = new UrnBox( UrnBox.ZERO_FLAGS );
                break;
            default:
                box.entryCount = 0;
                break;
        }
        return box;
    }

    public long write( BufferedRandomAccessFile writer ) throws IOException
    {
        writer.appendInt(getSize());
        writeFullHeader(writer);
        writer.appendInt(entryCount);

        switch( referenceType ) {

            case 0:
                for( int i = 0; i < entryCount; i++ )
                    ((UrlBox)entries[i]).write(writer);
                break;
            case 1:
                for( int i = 0; i < entryCount; i++ )
                    ((UrnBox)entries[i]).write(writer);
                break;
            default:
                break;
        }
        return 0;
    }
    protected final int getSize()
    {
        // Example with one url entry: 8 for type, version and flags, 4 for size, 4 for the count,
        // plus 12 for the entry, giving 28.
        int size = super.getHeaderSize() + 4 + 4; // size + entryCount

        switch( referenceType ) {

            case 0:
                for( int i = 0; i < entryCount; i++ )
                    size += ((UrlBox)entries[i]).getFieldSize();
                break;
            case 1:
                for( int i = 0; i < entryCount; i++ )
                    size += ((UrnBox)entries[i]).getFieldSize();
                break;
            default:
                break;
        }
        return size;
    }
}
