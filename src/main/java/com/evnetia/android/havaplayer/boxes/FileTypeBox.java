/*
 * Writes the ftyp box into a byte stream. The body is built in a separate buffer first, so its
 * length is known when the size field is written ahead of it.
 */
package com.evnetia.android.havaplayer.boxes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class FileTypeBox extends Box
{
    protected int           majorBrand = 0;
    protected int           minorVersion = 0;
    protected int[]         compatibleBrands = null;

    public FileTypeBox() { super(BoxTypes.FTYP); }

    public static FileTypeBox create( int brand_major, int[] brands_compatible )
    {
        FileTypeBox box = new FileTypeBox();

        box.majorBrand = brand_major;
        box.minorVersion = 0;

        box.compatibleBrands = brands_compatible;

        return box;
    }
    public final long write( ByteArrayOutputStream writer ) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeHeader(baos);

        BoxUtil.writeInt(majorBrand, baos);
        BoxUtil.writeInt(minorVersion, baos);

        int sz = compatibleBrands.length;
        for ( int i = 0; i < sz; i++ )
            BoxUtil.writeInt(compatibleBrands[i], baos);

        byte[] data = baos.toByteArray();
        // The size counts itself: type, major brand, minor version and two brands make 20 bytes,
        // so 24 is written.
        BoxUtil.writeInt(data.length + 4, writer);
        writer.write(data);

        return 0;
    }
}
