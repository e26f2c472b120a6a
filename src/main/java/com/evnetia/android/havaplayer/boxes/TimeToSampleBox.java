package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes run-length entries of three ints each into 16384-slot blocks; it is written under the
 * STSC type.
 */
public final class TimeToSampleBox extends FullBox
{
	protected int entryCount = 0;
	protected Vector<int[]> durationsList = null;
	private int[] currentDurations = null;
	protected Vector<int[]> deltaList = null;
	private int[] currentDeltas = null;
	protected Vector<int[]> offsetList = null;
	private int[] currentOffsets = null;
	
	protected int trackType = 0;
	
	protected long sampleIndex = 0;
	protected long lastTime = 0L;
	
	public TimeToSampleBox(int type)
	{
		super(BoxTypes.STSC, null);
		
		this.trackType = type;
		
		this.entryCount = 0;
		this.durationsList = new Vector<int[]>();
		this.deltaList = new Vector<int[]>();
		this.offsetList = new Vector<int[]>();
		
		this.sampleIndex = 0L;
		this.lastTime = 0L;
	}
	
	public final long getDataSize()
	{
		return (this.entryCount * 12);
	}
	
	public final long addSampleTime(long timestamp)
	{
		// A new run starts when the timestamp jumps by more than 1 since the last call, or on the
		// first call; otherwise the run's count in deltas grows by one.
		if(timestamp - this.lastTime > 1L || this.entryCount == 0)
		{
			this.entryCount++;
			this.sampleIndex++;

			// The slot wraps every 16384 entries; slot 0 opens new blocks for all three lists
			// together.
			int slot = ((this.entryCount - 1) % 16384);
			
			if(slot == 0)
			{
				this.currentDurations = new int[16384];
				this.durationsList.addElement(this.currentDurations);
				
				this.currentDeltas = new int[16384];
				this.deltaList.addElement(this.currentDeltas);
				
				this.currentOffsets = new int[16384];
				this.offsetList.addElement(this.currentOffsets);
			}
			
			// The first field holds the running run number, 1-based.
			this.currentDurations[slot] = (int) this.sampleIndex;
			this.currentDeltas[slot] = 1;
			this.currentOffsets[slot] = 1;
		}
		else
		{
            int slot = (entryCount - 1) % 16384;
            
            this.currentDeltas[slot]++;
        }
		
		this.lastTime = timestamp;
		
		return 0;
	}

	public final long writeBody(BufferedRandomAccessFile raf) throws IOException
	{
		raf.appendInt(computeSize());
		writeFullHeader(raf);
        
        // Runs whose delta equals the one just before are dropped, so the written count is
        // entryCount minus those.
        int count = entryCount;

        // entries repeating the previous entry's value are not written
        if(entryCount > 1)
        {
	        for(int i = 1; i < entryCount; i++)
	        {
	            int index = i/16384;
	            int slot = i % 16384;
	            
	            int[] ripple = deltaList.elementAt(index);
	            int ptr = ripple[slot];
	            int last = 0;
	            
	            // At the start of a block, the previous value comes from the last slot of the
	            // block before.
	            if(slot == 0 && index > 0)
	            {
	                int[] last2 = deltaList.elementAt(index - 1);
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
        
        raf.appendInt((count));
		
        for(int i = 0; i < entryCount; i++)
        {
            int index = i/16384;
            int slot = i % 16384;
            
            int[] ripple = deltaList.elementAt(index);
            int ptr = ripple[slot];
            int last = 0;
            
            if(i > 0 && (slot == 0) && index > 0)
            {
                int[] last2 = deltaList.elementAt(index - 1);
                last = last2[16383];
            }
            else if(i > 0)
            {
                last = ripple[slot - 1];
            }
            
            // This filter must stay the same as the ones in the count loop and in computeSize, or
            // the size and count will not match the bytes written.
            if(i <= 0 || (last != ptr))
            {
                int[] last2 = durationsList.elementAt(index);
                int[] last3 = offsetList.elementAt(index);
                
                raf.appendInt(last2[slot]);
                raf.appendInt(ptr);
                raf.appendInt(last3[slot]);
            }
        }

		return 0;
	}
	
	/**
	 * Each kept entry costs 12 bytes; the 4 + 4 pay for the type tag and the count.
	 */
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
		            
		            int[] ripple = deltaList.elementAt(index);
		            int ptr = ripple[slot];
		            int last = 0;
		            
		            if(slot == 0 && index > 0)
		            {
		                int[] last2 = deltaList.elementAt(index - 1);
		                last = last2[16383];
		            }
		            else if(i > 0)
		            {
		                last = ripple[slot - 1];
		            }
		            
		            if(i <= 0 || (last != ptr))
		            {
		            	size += 4; // durationsList
		            	size += 4; // deltaList
		            	size += 4; // offsetList
		            }
		        }
			}
		}
		return size;
	}
}
