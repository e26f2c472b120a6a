/*
 * Builds the stts table by run-length coding the steps between successive sample times passed to
 * recordSampleDelta, so equal consecutive deltas share one entry. Entries are stored as delta and
 * count pairs in blocks of 16384 ints, and write emits each one as count then duration. Once write
 * has run, entryCount is zero, so getContentSize and any later write see no entries.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import app.log.Logger;
import java.io.IOException;
import java.util.Vector;

public final class TimeToSampleBox2 extends FullBox
{
    /**
     * -1 means no time has been seen yet; the first call only stores its time, so n calls count
     * n-1 samples.
     */
    protected long lastTime = -1;

    private int				index = 0;
    private int[]				currentSamples = null;

    private int					entryCount = 0;
    private Vector<int[]>			runs = new Vector<int[]>();
    public TimeToSampleBox2() {

        super(BoxTypes.STTS, null);
        lastTime = -1;
        entryCount = 0;
        index = 0;
        currentSamples = new int[16384];
        runs.addElement(currentSamples);
    }
    /**
     * Example: a single block with index 4, which holds three entries, gives (4+2)*4 = 24.
     */
    public long getSize() { return ( runs.size() - 1 ) * 16384 + ( index + 2 )*4; }
    public long recordSampleDelta( long time, boolean firstAfterSync )
    {
        if( lastTime >= 0 ) {

            long delta = 0;
            // With firstAfterSync the delta is forced to 0; any backwards step in time is also
            // clamped to 0.
            if( !firstAfterSync ) {
                if( time - lastTime >= 0 )
                    delta = time - lastTime;
                else
                    delta = 0;
            }
            // Example: times 0, 10, 20, 25 give deltas 10, 10, 5, stored as delta 10 with count 2,
            // then delta 5 with count 1.
            if ( ( entryCount == 0 ) || ( currentSamples[index] != (int)delta ) ) {
                index = ( entryCount == 0 ) ? 0 : index + 2;

                // Each entry takes two ints, so one block holds 8192 entries.
                if( index >= 16384 ) {

                    currentSamples = new int[16384];
                    runs.addElement(currentSamples);
                    index = 0;
                }
                currentSamples[index] = (int)delta;
                currentSamples[index+1] = 0;
                entryCount++;
            }
            currentSamples[index+1]++;
        }
        lastTime = time;

        return 0;
    }
    public final long write( BufferedRandomAccessFile writer ) throws IOException
    {
        writer.appendInt(getContentSize());
        writeFullHeader(writer);
        writer.appendInt(entryCount);

        // entries (sample count, sample duration); consumes entryCount
        int[] data;
        for ( int i=0; i < runs.size(); i++ ) {

            data = runs.elementAt(i);
            // Stops after entryCount entries, skipping the unused slots of the last block.
            for ( int j=0; j < 16384; j+=2 ) {

                if ( entryCount > 0 ) {

                    writer.appendInt(data[j+1]);	// sample count
                    writer.appendInt(data[j]);		// sample duration
                    entryCount--;
                }
                else
                    break;
            }
            if ( ( entryCount <= 0 ) && ( runs.size() != (i+1) ) ) {

                Logger.error("This is surely a bug");
            }
        }

        return 0;
    }
    protected final int getContentSize()
    {
        // For entries (10,2) and (5,1): 8 + 4 + 4 + 2*8 = 32 bytes.
        int size = super.getHeaderSize() + 4 + 4; // size + entryCount
        int count = entryCount;
        for ( int i=0; i < runs.size(); i++ ) {

            for ( int j=0; j < 16384; j+=2 ) {

                if ( count > 0 ) {

                    count--;
                    size += (4 * 2);
                }
                else
                    break;
            }
            if ( ( count <= 0 ) && ( runs.size() != (i+1) ) ) {

                Logger.error("This is surely a bug");
            }
        }
        return size;
    }
}
