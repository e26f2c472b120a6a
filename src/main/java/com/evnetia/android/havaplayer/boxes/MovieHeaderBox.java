/*
 * Builds and serializes the full box of type BoxTypes.MVHD: timing fields, rate, volume, reserved
 * bytes, a nine-int matrix and the next track id. create fills fixed defaults with a 90000
 * timescale, and updateTime grows the duration as sample times arrive. Those calls must come
 * before writeBody for the written duration to include them.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class MovieHeaderBox extends FullBox
{
	protected static final int[] unityMatrix = new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
	
	protected TimingBase timing = null;
	protected int rate = 0;
	protected char volume = 0;
	protected byte[] reserved = null;
	protected int[] matrix = null;
	protected byte[] reservedTail = null;
	protected int nextTrackId = 0;
	
	protected long lastTime = 0;
	
	public MovieHeaderBox()
	{
		super(BoxTypes.MVHD, null);
	}
	
	public static MovieHeaderBox create()
	{
		MovieHeaderBox box = new MovieHeaderBox();
		
		box.timing = new TimingInfo();
		((TimingInfo) box.timing).creationTime = System.currentTimeMillis();
		((TimingInfo) box.timing).modificationTime = System.currentTimeMillis();
		((TimingInfo) box.timing).timescale = 90000;
		((TimingInfo) box.timing).duration = 0;
		
		box.rate = 1 << 16;
		
		// (char)(1 << 8) is 256, written as one 16-bit value.
		box.volume = (char) (0x01 << 8);
		
		box.reserved = new byte[10];
		{
			for(int i = 0; i < 10; i++)
			{
				box.reserved[i] = 0;
			}
		}
		
		box.matrix = unityMatrix;
		
		box.reservedTail = new byte[24];
		{
			for(int i = 0; i < 24; i++)
			{
				box.reservedTail[i] = 0;
			}
		}
		
		// Tracks created by MovieBox take ids 1 and 2 from their type, so 3 is the next id after
		// them.
		box.nextTrackId = 3;
		
		return box;
	}

	public long updateTime(long time, boolean firstAfterSync)
	{
		// Duration grows by the gap to the previous time, except on a call marked firstAfterSync
		// or when no earlier time is stored; a stored 0 counts as none. Times 1000 then 4000 with
		// firstAfterSync false add 3000.
		if(firstAfterSync == false && lastTime != 0)
		{
			((TimingInfo) timing).duration += (time - lastTime);
		}
		
		lastTime = time;
		
		return 0;
	}
	
	public long writeBody(BufferedRandomAccessFile raf) throws IOException
	{
		{
			raf.appendInt(computeSize());
		}
		
		writeFullHeader(raf);
		
		// The times and duration are longs cast to int, so only their low 32 bits are written.
		raf.appendInt((int) (((TimingInfo) this.timing).creationTime));
		raf.appendInt((int) (((TimingInfo) this.timing).modificationTime));
		raf.appendInt(((TimingInfo) this.timing).timescale);
		raf.appendInt((int) (((TimingInfo) this.timing).duration));
		raf.appendInt(this.rate);
		
		{
			raf.appendShort(this.volume);
		}

		{
			raf.write(this.reserved);
		}
		
		for(int i = 0; i < this.matrix.length; i++)
		{
			raf.appendInt(this.matrix[i]);
		}
		
		{
			raf.write(this.reservedTail);
		}
		
		{
			raf.appendInt(this.nextTrackId);
		}

		return 0;
	}
	
	protected final int computeSize()
	{
		int size = super.getHeaderSize();
		{
			size += 4;
			size += 4 * 4; // creationTime & modificationTime & timescale & duration;
			size += 4; // rate;
			size += 2; // volume;
			size += this.reserved.length;
			// The counted sizes 4 + 16 + 4 + 2 + 10 + 36 + 24 + 4 give the header size plus 100.
			size += this.matrix.length * 4;
			size += this.reservedTail.length;
			size += 4; // nextTrackId;
		}
		return size;
	}
}
