/*
 * Writes a dinf box holding one dref; use create() rather than the bare constructor, since write
 * and getSize both read dataReferences.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class DataInformationBox extends Box
{
    protected DataReferenceBox       dataReferences = null;
    public DataInformationBox() { super (BoxTypes.DINF); }
    public static DataInformationBox create()
    {
        DataInformationBox box = new DataInformationBox();

        box.dataReferences = DataReferenceBox.create();
        return box;
    }
    public long write( BufferedRandomAccessFile writer ) throws IOException
    {
        writer.appendInt(getSize());
        writeType(writer);

        // sub-boxes
        dataReferences.write(writer);

        return 0;
    }
    /**
     * Adds 4 for the size field, which getHeaderSize leaves out.
     */
    protected final int getSize() { return (super.getHeaderSize() + 4 + dataReferences.getSize()); }
}
