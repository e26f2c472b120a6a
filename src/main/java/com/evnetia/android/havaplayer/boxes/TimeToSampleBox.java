/*
 * Builds a full box of type BoxTypes.STSC whose entries are runs of consecutive sample indexes,
 * each stored as a first-chunk number, a samples-per-run count and a description index of 1. The
 * three columns live in parallel Vectors of 16384-int arrays that grow together, so entry i sits
 * at array i / 16384, slot i % 16384 in all three. writeBody and computeSize both skip an entry
 * whose count equals the one before it, and they must keep the same test for the size int to match
 * the bytes.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;
import java.util.Vector;

public final class TimeToSampleBox extends FullBox
{
	protected int entryCount = 0;
	protected Vector<int[]> firstChunks = null;
	private int[] currentFirstChunks = null;
	protected Vector<int[]> samplesPerChunk = null;
	private int[] currentSamplesPerChunk = null;
	protected Vector<int[]> descriptionIndexes = null;
	private int[] currentDescriptionIndexes = null;
	
	protected int trackType = 0;
	
	/**
	 * chunkNumber rises only when a run starts, together with entryCount, so the two stay equal
	 * after every addSample.
	 */
	protected long chunkNumber = 0;
	protected long lastSampleIndex = 0L;
	
	public TimeToSampleBox(int type)
	{
		super(BoxTypes.STSC, null);
		
		this.trackType = type;
		
		this.entryCount = 0;
		this.firstChunks = new Vector<int[]>();
		this.samplesPerChunk = new Vector<int[]>();
		this.descriptionIndexes = new Vector<int[]>();
		
		this.chunkNumber = 0L;
		this.lastSampleIndex = 0L;
	}
	
	public final long getDataSize()
	{
		return (this.entryCount * 12);
	}
	
	public final long addSample(long sampleIndex)
	{
		// A new run starts when the sample index jumps by more than 1 since the last call, or on
		// the first call; otherwise the run's count in samplesPerChunk grows by one.
		if(sampleIndex - this.lastSampleIndex > 1L || this.entryCount == 0)
		{
			this.entryCount++;
			this.chunkNumber++;

			// For entry 16385 the slot is 16384 % 16384 = 0, so fresh arrays for all three columns
			// are appended before it is stored.
			int slot = ((this.entryCount - 1) % 16384);
			
			if(slot == 0)
			{
				this.currentFirstChunks = new int[16384];
				this.firstChunks.addElement(this.currentFirstChunks);
				
				this.currentSamplesPerChunk = new int[16384];
				this.samplesPerChunk.addElement(this.currentSamplesPerChunk);
				
				this.currentDescriptionIndexes = new int[16384];
				this.descriptionIndexes.addElement(this.currentDescriptionIndexes);
			}
			
			// The first field holds the running chunk number, 1-based.
			this.currentFirstChunks[slot] = (int) this.chunkNumber;
			this.currentSamplesPerChunk[slot] = 1;
			this.currentDescriptionIndexes[slot] = 1;
		}
		else
		{
            int slot = (entryCount - 1) % 16384;
            
            // After a run starts at index 4, indexes 5, 6 and 7 raise this count to 4; a repeated
            // or lower index also lands here, since only a step above 1 starts a run.
            this.currentSamplesPerChunk[slot]++;
        }
		
		// This is updated on every call, so each step is measured from the index just before it,
		// not from the start of the run.
		this.lastSampleIndex = sampleIndex;
		
		return 0;
	}

	public final long writeBody(BufferedRandomAccessFile raf) throws IOException
	{
		raf.appendInt(computeSize());
		writeFullHeader(raf);
        
        // Runs whose sample count equals the one just before are dropped, so the written count is
        // entryCount minus those.
        int count = entryCount;

        // entries repeating the previous entry's value are not written
        if(entryCount > 1)
        {
	        for(int i = 1; i < entryCount; i++)
	        {
	            int index = i/16384;
	            int slot = i % 16384;
	            
	            int[] ripple = samplesPerChunk.elementAt(index);
	            int ptr = ripple[slot];
	            int last = 0;
	            
	            // At slot 0 of a later array the previous entry is slot 16383 of the array before;
	            // entry 16384, for example, is compared with entry 16383.
	            if(slot == 0 && index > 0)
	            {
	                int[] last2 = samplesPerChunk.elementAt(index - 1);
	                last = last2[16383];
	            }
	            else if(i > 0)
	            {
	                last = ripple[slot - 1];
	            }
	            
	            if(i > 0 && (last == ptr))
	            {
	                count--;
	            }
	        }
        }
        
        // Counts 3, 3, 2 over three entries give 2 here, and the loop below writes only the first
        // and third entries.
        raf.appendInt((count));
		
        for(int i = 0; i < entryCount; i++)
        {
            int index = i/16384;
            int slot = i % 16384;
            
            int[] ripple = samplesPerChunk.elementAt(index);
            int ptr = ripple[slot];
            int last = 0;
            
            if(i > 0 && (slot == 0) && index > 0)
            {
                int[] last2 = samplesPerChunk.elementAt(index - 1);
                last = last2[16383];
            }
            else if(i > 0)
            {
                last = ripple[slot - 1];
            }
            
            // Entry 0 is always written, and a later entry only when its count differs from the
            // stored count just before it, even if that earlier entry was itself skipped.
            if(i <= 0 || (last != ptr))
            {
                int[] last2 = firstChunks.elementAt(index);
                int[] last3 = descriptionIndexes.elementAt(index);
                
                raf.appendInt(last2[slot]);
                raf.appendInt(ptr);
                raf.appendInt(last3[slot]);
            }
        }

		return 0;
	}
	
	protected final int computeSize()
	{
		int size = super.getHeaderSize();
		{
			size += 4;
			size += 4; // entryCount;
			{
				for(int i = 0; i < entryCount; i++)
		        {
		            int index = i/16384;
		            int slot = i % 16384;
		            
		            int[] ripple = samplesPerChunk.elementAt(index);
		            int ptr = ripple[slot];
		            int last = 0;
		            
		            if(slot == 0 && index > 0)
		            {
		                int[] last2 = samplesPerChunk.elementAt(index - 1);
		                last = last2[16383];
		            }
		            else if(i > 0)
		            {
		                last = ripple[slot - 1];
		            }
		            
		            // Each kept entry adds 12 bytes, so this size equals what writeBody writes as
		            // long as both use the same test.
		            if(i <= 0 || (last != ptr))
		            {
		            	size += 4; // firstChunks
		            	size += 4; // samplesPerChunk
		            	size += 4; // descriptionIndexes
		            }
		        }
			}
		}
		return size;
	}
}
