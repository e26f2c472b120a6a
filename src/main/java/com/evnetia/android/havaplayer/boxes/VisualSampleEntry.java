/*
 * Builds a visual sample entry of type AVC1 from the SPS and PPS bytes and the frame dimensions.
 * create() fills every fixed field. write() appends them in declared order and then the
 * KeyBlockWriter output. size() mirrors that order field by field, so a field added to one method
 * must be added to the other or the leading length will be wrong.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;

import java.io.IOException;

public final class VisualSampleEntry extends SampleEntryBase {

    // 32-byte compressor name field: length byte followed by the name, zero padded
    protected static final byte[] compressorName2 = {
            10, 65, 86, 67, 32, 67, 111, 100, 105, 110, 103,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Built from the SPS and PPS in create(). Its bytes come last in write(), and totalSize() is
     * counted in size().
     */
    protected KeyBlockWriter cipher;

    public VisualSampleEntry() {
        super(BoxTypes.AVC1);
    }

    public static VisualSampleEntry create(byte[] sps, byte[] pps, int videoWidth, int videoHeight) {
        VisualSampleEntry ve = new VisualSampleEntry();
        ve.cipher = new KeyBlockWriter(sps, pps);

        ve.reservedBytes = new byte[6];
        for (int i = 0; i < 6; ++i)
            ve.reservedBytes[i] = 0;

        ve.dataReferenceIndex = (char) 1;
        ve.preDefined = (char) 0;
        ve.reservedChar = (char) 0;
        ve.reserved2 = new byte[12];
        for (int i = 0; i < 12; ++i)
            ve.reserved2[i] = 0;
        // The width and height are cast to char, so they are written as 16-bit unsigned values.
        // For example, 1920 stays 1920, but anything above 65535 wraps around.
        ve.width2 = (char) videoWidth;
        ve.height2 = (char) videoHeight;
        ve.horizResolution = 0x00480000;
        ve.vertResolution = 0x00480000;
        ve.reservedInt = 0;
        ve.frameCount = (char) 1;
        // Every entry shares the same static array, so changing it in one entry changes all of
        // them.
        ve.compressorNameBytes = compressorName2;

        ve.depth2 = (char) 24;

        ve.predefinedColorTable = (char) 0xffff;

        return ve;
    }

    public final long write(BufferedRandomAccessFile f) throws IOException {
        f.appendInt(size());
        writeType(f);
        f.write(reservedBytes);
        f.appendShort(dataReferenceIndex);
        f.appendShort(preDefined);
        f.appendShort(reservedChar);
        f.write(reserved2);
        f.appendShort(width2);
        f.appendShort(height2);
        f.appendInt(horizResolution);
        f.appendInt(vertResolution);
        f.appendInt(reservedInt);
        f.appendShort(frameCount);
        f.write(compressorNameBytes);
        f.appendShort(depth2);
        f.appendShort(predefinedColorTable);
        cipher.writeTo(f);
        return 0;
    }

    /**
     * Apart from the header and the cipher block, the fields add up to 82 bytes. That is 4 for
     * size, 6 reserved, three 2-byte chars, 12 reserved, two 2-byte dimensions, three 4-byte ints,
     * a 2-byte frame count, a 32-byte name and two 2-byte chars.
     */
    protected final int size() {
        return super.getHeaderSize() +
                4//size field
                + reservedBytes.length
                + 2//dataRefIndexField
                + 2//preDefinedField
                + 2//reservedCharField
                + reserved2.length
                + 2//width2Field
                + 2//height2Field
                + 4//horizResolutionField
                + 4//vertResolutionField
                + 4//reservedIntField
                + 2//frameCountField
                + compressorNameBytes.length
                + 2//depth2Field
                + 2//predefinedColorTableField
                + cipher.totalSize();
    }

}
