/*
 * Builds the 32-bit chunk offset table of one track and writes it as an stco box. recordSample
 * must see every sample of every track in layout order, since dataOffset counts all of their
 * bytes. A sample of this track opens a new chunk, storing the current dataOffset, when its index
 * jumps by more than one. writeEntries adds fileOffset, where the sample data starts, to each
 * stored offset.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;
import java.util.Vector;

public final class ChunkOffsetBox extends FullBox
{
    protected int  chunkCount 		= 0;

    /**
     * Offsets are kept in blocks of 16384, so growth never copies earlier entries; chunk n sits in
     * block n/16384 at slot n%16384.
     */
    protected Vector<int[]>	chunkTables = null;
    private int					currentChunk[] = null;

    protected int				trackId 		= 0;
    protected long				lastSampleIndex	= 0;
    protected long				dataOffset		= 0;

    public ChunkOffsetBox( int track ) {

        super(BoxTypes.STCO, null);
        trackId = track;
        chunkCount = 0;
        chunkTables = new Vector<int[]>();
        dataOffset = 0;
        // Starting at -2 makes the first sample's gap more than one when its index is 0 or above,
        // so that sample opens chunk 0.
        lastSampleIndex = -2;
    }
    public long recordSample( long sampleIndex, int track, int len )
    {
        if( trackId == track ) {

            // a gap of more than one in the sample index starts a new chunk
            if( ( sampleIndex - lastSampleIndex ) > 1 ) {

                // Example: indices 0, 1, 4 give two chunks, where 1 joins chunk 0 and 4 opens
                // chunk 1.
                chunkCount++;
                int index = (chunkCount-1) % 16384;
                if( index == 0 ) {

                    currentChunk = new int[16384];
                    chunkTables.addElement(currentChunk);
                }
                currentChunk[index] = (int)dataOffset;
            }
            lastSampleIndex = sampleIndex;
        }
        dataOffset += len;

        return 0;
    }
    public long writeEntries( BufferedRandomAccessFile writer, long fileOffset ) throws IOException
    {
        writer.appendInt(getContentSize());
        writeFullHeader(writer);
        writer.appendInt(chunkCount);

        for( int i=0; i<chunkCount; i++ ) {

            int chunkIndex = i/16384;
            int chunkSample = i%16384;
            int[] chunk = chunkTables.elementAt(chunkIndex);
            int offset = (int)( fileOffset + chunk[chunkSample] );

            writer.appendInt(offset);
        }
        return 0;
    }
    public final long getDataSize() { return ( chunkCount * 4 ); }
    protected final int getContentSize() { return (super.getHeaderSize() + 4 + 4 + (chunkCount*4)); }
}
