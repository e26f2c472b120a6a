package com.evnetia.android.havaplayer.boxes;

import java.io.ByteArrayOutputStream;

/**
 * Box helpers: four-character codes and big-endian ints.
 */
public final class BoxUtil
{
    /** Packs four ASCII characters big-endian into one int, e.g. "ftyp" = 0x66747970. */
    public static int fourCC(String code)
    {
        return (code.charAt(0) << 24) | (code.charAt(1) << 16) | (code.charAt(2) << 8) | code.charAt(3);
    }

    public static void writeInt(int value, ByteArrayOutputStream out)
    {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
