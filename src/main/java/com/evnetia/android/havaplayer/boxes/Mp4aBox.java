package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

/**
 * mp4a sample entry. The reserved fields typeCode, data and flags hold zeros.
 */
public final class Mp4aBox extends HeaderBase
{
    protected static final byte[] DECODER_CONFIG_DEFAULT 	= new byte[]{ 3, -128, -128, -128, 34, 0, 0, 0, 4, -128,
        -128, -128, 20, 64, 21, 0, 1, 111, 0, 0, -87, -112, 0, 0, -88, -88, 5, -128, -128, -128, 2, 20, 16, 6, -128, -128, -128, 1, 2 };
    /**
     * Any rate other than 48000 gets DECODER_CONFIG_DEFAULT with its sampling frequency index set
     * to that rate; channelCount does not change the descriptor.
     */
    protected static final byte[] DECODER_CONFIG_48KHZ 	= new byte[]{
        // ES descriptor, tag 0x03, length 34
        3, -128, -128, -128, 34,

        // ES id
            0, 0,

            // flags
            0,

            // decoder config descriptor, tag 0x04, length 20, object type 0x40, stream type byte 0x15
            4, -128, -128, -128, 20, 64, 21,

            // buffer size (3 bytes), max bitrate (4 bytes), average bitrate (4 bytes)
            0, 2, 18, 0, 2, 32, -24, 0, 1, -30, -15,

            // decoder specific info, tag 0x05, length 2
            5, -128, -128, -128, 2,
            // AAC LC, 48 kHz, 2 channels
            17, -112,

            // SL config descriptor, tag 0x06, length 1
            6, -128, -128, -128, 1,
            // predefined = 2
            2};
    protected EsdsBox		esds = null;
    public Mp4aBox() { super (BoxTypes.MP4A); }
    private static byte[] decoderConfigFor( int sampleRate )
    {
        int[] rates = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
        for( int i = 0; i < rates.length; i++ )
        {
            if( rates[i] != sampleRate )
                continue;
            byte[] cfg = DECODER_CONFIG_DEFAULT.clone();
            // AAC LC, frequency index i, 2 channels
            cfg[cfg.length - 8] = (byte)( 0x10 | ( i >> 1 ) );
            cfg[cfg.length - 7] = (byte)( ( ( i & 1 ) << 7 ) | 0x10 );
            return cfg;
        }
        return DECODER_CONFIG_DEFAULT;
    }
    public static Mp4aBox create( int sampleRate, int channelCount )
    {
        Mp4aBox box = new Mp4aBox();

        box.esds = new EsdsBox();
        box.esds.decoderSpecificInfo = ( sampleRate == 48000 ) ? DECODER_CONFIG_48KHZ : decoderConfigFor( sampleRate );

        box.reservedBytes = new byte[6];
        for( int i = 0; i < 6; i++ )
            box.reservedBytes[i] = 0;
        box.dataReferenceIndex = 1;
        box.typeCode = 0;
        box.data = new byte[6];
        for( int i = 0; i < 6; i++ )
            box.data[i] = 0;
        // The sample size is 16.
        box.channelCount = (char)channelCount;
        box.sampleSize = 16;
        box.preDefined = (char) 0;
        box.flags = 0;
        // The sample rate is stored as a whole number; it is not written in fixed-point
        // form.
        box.sampleRate = sampleRate;

        return box;
    }
    public long write( BufferedRandomAccessFile writer ) throws IOException
    {
        writer.appendInt(getSize());
        writeType(writer);
        writer.write(reservedBytes);
        writer.appendShort(dataReferenceIndex);
        writer.appendShort(typeCode);
        writer.write(data);
        writer.appendShort(channelCount);
        writer.appendShort(sampleSize);
        writer.appendShort(preDefined);
        writer.appendInt(sampleRate);
        writer.appendShort(flags);

        // esds sub box
        esds.write(writer);

        return 0;
    }
    protected final int getSize()
    {
        // Size word, type, 6 reserved bytes, two shorts, 6 data bytes, three shorts, an int, a
        // short and the whole esds box.
        return ( super.getHeaderSize() + 4 + reservedBytes.length + 2 + 2 + data.length + 2 + 2 + 2 + 4 + 2 + esds.getSize() );
    }
}
