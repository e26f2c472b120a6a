/*
 * Records one 4-byte size per sample in arrays of 16384 ints, adding a new array as each fills,
 * then writes them as a full box of type BoxTypes.STSZ with a zero default size and the sample
 * count. writeBody counts sampleCount down to zero while writing, which consumes the recorded
 * state. Its size is taken first, but getDataSize or a second writeBody afterwards see no samples.
 */
package com.evnetia.android.havaplayer.boxes;

import app.log.Logger;
import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;
import java.util.Vector;

public final class SampleSizeBox extends FullBox
{
	protected int defaultSize = 0;
	protected int sampleCount = 0;
	protected Vector<int[]> chunks = null;
	private int[] currentChunk = null;
	private int currentIndex = 0;
	
	public SampleSizeBox()
	{
		super(BoxTypes.STSZ, null);

		this.defaultSize = 0;
		this.sampleCount = 0;
		this.chunks = new Vector<int[]>();
		
		this.currentChunk = new int[16384];
		this.chunks.addElement(this.currentChunk);
	}

	public final long getDataSize()
	{
		return (this.sampleCount * 4);
	}
	
	public final long addSample(int size)
	{
		this.currentChunk[currentIndex] = size;
		this.sampleCount++;
		this.currentIndex++;
		
		// A new array is appended as soon as one fills, for example right after the 16384th
		// sample, so the write loops stop on the count rather than on array ends.
		if(this.currentIndex == 16384)
		{
			this.currentChunk = new int[16384];
			this.chunks.addElement(this.currentChunk);
			this.currentIndex = 0;
		}
		
		return 0;
	}

	public final long writeBody(BufferedRandomAccessFile raf) throws IOException
	{
		raf.appendInt(computeSize());
		writeFullHeader(raf);
		raf.appendInt(this.defaultSize);
		raf.appendInt(this.sampleCount);
		
		for(int i = 0; i < this.chunks.size(); i++)
		{
			int currentChunk[] = this.chunks.elementAt(i);
			{
				for(int j = 0; ((j < 16384) && (this.sampleCount > 0)); j++)
				{
					raf.appendInt(currentChunk[j]);
					this.sampleCount--;
				}
				
				if(this.sampleCount <= 0 && this.chunks.size() != (i + 1))
				{
					Logger.error("This is surely a bug");
				}
			}
		}
		
		return 0;
	}
	
	protected final int computeSize()
	{
		int size = super.getHeaderSize();
		{
			size += 4;
			size += 4; // defaultSize;
			size += 4; // sampleCount;
			
			int tempCount = this.sampleCount;
			
			for(int i = 0; i < this.chunks.size(); i++)
			{
				// Adds 4 per recorded sample on a copy of the count, so 3 samples give the header
				// size plus 24 and sampleCount is left as it was.
				for(int j = 0; ((j < 16384) && (tempCount > 0)); j++, tempCount--)
				{
					size += 4;
				}
				
				if(tempCount <= 0 && this.chunks.size() != (i + 1))
				{
					Logger.error("This is surely a bug");
				}
			}
		}
		return size;
	}
}
