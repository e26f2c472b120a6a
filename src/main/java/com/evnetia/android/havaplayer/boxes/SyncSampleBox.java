/*
 * Records which samples are sync samples, storing each one's 1-based position among all recorded
 * samples in arrays of 16384 ints. The list is written as a full box of type BoxTypes.STSS after
 * the entry count. writeBody counts syncCount down while writing, so getDataSize and any later
 * write then see zero entries.
 */
package com.evnetia.android.havaplayer.boxes;

import app.log.Logger;
import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;
import java.util.Vector;

public final class SyncSampleBox extends FullBox
{
	protected Vector<int[]> syncTables = null;
	private int[] currentSync = null;
	private int currentIndex = 0;
	private int syncCount = 0;
	private int sampleIndex = 0;
	
	public SyncSampleBox()
	{
		super(BoxTypes.STSS, null);
	}

	public static SyncSampleBox create()
	{
		SyncSampleBox box = new SyncSampleBox();
		
		box.syncTables = new Vector<int[]>();
		
		box.currentSync = new int[16384];
		box.syncTables.addElement(box.currentSync);
		box.currentIndex = 0;
		box.syncCount = 0;
		
		return box;
	}
	
	public final long recordSample(boolean isSync)
	{
		// The index grows before it is stored, so positions start at 1; calls true, false, false,
		// true store 1 and 4 and leave syncCount at 2.
		this.sampleIndex++;
		
		if(isSync == true)
		{
			this.currentSync[currentIndex] = sampleIndex;
			this.currentIndex++;
			
			if(this.currentIndex == 16384)
			{
				this.currentSync = new int[16384];
				this.syncTables.addElement(this.currentSync);
				this.currentIndex = 0;
			}
			
			this.syncCount++;
		}
		
		return 0;
	}

	public final long writeBody(BufferedRandomAccessFile raf) throws IOException
	{
		raf.appendInt(computeSize());
		writeFullHeader(raf);
		raf.appendInt(this.syncCount);
		
		for(int i = 0; i < this.syncTables.size(); i++)
		{
			int currentChunk[] = this.syncTables.elementAt(i);
			{
				for(int j = 0; ((j < 16384) && (this.syncCount > 0)); j++)
				{
					raf.appendInt(currentChunk[j]);
					this.syncCount--;
				}
				
				if(this.syncCount <= 0 && this.syncTables.size() != (i + 1))
				{
					Logger.error("This is surely a bug");
				}
			}
		}
		
		return 0;
	}
	
	public final int getDataSize()
	{
		return (this.syncCount * 4);
	}
	
	protected final int computeSize()
	{
		int size = super.getHeaderSize();
		{
			size += 4;
			size += 4; // syncCount;
			
			// A copy of the count is used so computeSize leaves syncCount unchanged; 2 sync
			// samples give the header size plus 4 + 4 + 8 = 16.
			int tempCount = this.syncCount;
			
			for(int i = 0; i < this.syncTables.size(); i++)
			{
				for(int j = 0; ((j < 16384) && (tempCount > 0)); j++, tempCount--)
				{
					size += 4;
				}
				
				if(tempCount <= 0 && this.syncTables.size() != (i + 1))
				{
					Logger.error("This is surely a bug");
				}
			}
		}
		return size;
	}
}
