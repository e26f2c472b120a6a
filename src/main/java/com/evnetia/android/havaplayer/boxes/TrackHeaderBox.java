/*
 * Builds and serializes the full box of type BoxTypes.TKHD for one track: timing fields, layer,
 * group, volume, a nine-int matrix and dimensions. create derives these from the track type: the
 * id equals the type, only type 1 gets a nonzero volume and only type 2 keeps its width and
 * height. updateTime accumulates the duration between calls, so it must run for each sample before
 * writeBody for the written duration to cover them.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class TrackHeaderBox extends FullBox
{
	protected static final int[] unityMatrix = new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};

	protected static final byte[] enabledFlag = new byte[]{0, 0, 1};
	protected static final byte[] inMovieFlag = new byte[]{0, 0, 2};
	protected static final byte[] inPreviewFlag = new byte[]{0, 0, 4};

	protected int trackType = 0;
	
	protected TrackInfo trackInfo = null;
	protected byte[] reserved = null;
	protected char layer = 0;
	protected char alternateGroup = 0;
	protected char volume = 0;
	protected char reservedTwo = 0;
	protected int[] matrix = null;
	protected int width = 0;
	protected int height = 0;
	
	protected long lastTime = 0;
	
	private TrackHeaderBox(byte[] flag)
	{
		super(BoxTypes.TKHD, flag);
	}
	
	public static TrackHeaderBox create(int type, int width, int height)
	{
		byte[] headerSize = new byte[3];
		
		for(int j = 0; j < 3; j++)
		{
			headerSize[j] = 0;
		}
		
		// Only the last flag byte is set, to enabledFlag's value 1, so the flags passed to FullBox
		// are 0, 0, 1.
		headerSize[2] = enabledFlag[2];
		
		TrackHeaderBox box = new TrackHeaderBox(headerSize);
		
		box.trackType = type;
		
		box.trackInfo = new TrackTiming();
		((TrackTiming) box.trackInfo).creationTime = System.currentTimeMillis();
		((TrackTiming) box.trackInfo).modificationTime = System.currentTimeMillis();
		// Type 1 gets id 1 and type 2 gets id 2, which fits the next track id 3 set in the movie
		// header.
		box.trackInfo.trackId = type;
		box.trackInfo.alternateId = 0;
		((TrackTiming) box.trackInfo).duration = 0;
		
		box.reserved = new byte[8];
		{
			for(int i = 0; i < 8; i++)
			{
				box.reserved[i] = 0;
			}
		}
		
		box.layer = 0 << 8;
		
		box.alternateGroup = 0 << 8;
		
		switch(box.trackType)
		{
			case 1: // audio
				// 0x01 << 8 is 256 in the 16-bit volume field; other types write 0.
				box.volume = 0x01 << 8;
				break;
				
			default:
				box.volume = 0 << 8;
				break;
		}
		
		box.reservedTwo = 0 << 8;
		
		box.matrix = unityMatrix;
		
	switch(box.trackType)
	{
		case 2: // video
			box.width = width;
			box.height = height;
			break;

		default:
			box.width = 0;
			box.height = 0;
			break;
	}
	
		box.lastTime = 0;
		
		return box;
	}
	
	public final long updateTime(long time, boolean firstAfterSync)
	{
		// Same rule as the movie header: times 2000 then 5000 with firstAfterSync false add 3000,
		// and a stored time of 0 counts as none.
		if(firstAfterSync == false && this.lastTime != 0)
		{
			((TrackTiming) this.trackInfo).duration += (time - this.lastTime);
		}
		
		this.lastTime = time;
		
		return 0;
	}
	
	public final long writeBody(BufferedRandomAccessFile raf) throws IOException
	{
		{
			raf.appendInt(computeSize());
		}

		writeFullHeader(raf);
		
		// The long times are cast to int, keeping only their low 32 bits.
		raf.appendInt((int) (((TrackTiming) this.trackInfo).creationTime));
		raf.appendInt((int) (((TrackTiming) this.trackInfo).modificationTime));
		raf.appendInt(this.trackInfo.trackId);
		raf.appendInt(this.trackInfo.alternateId);
		raf.appendInt((int) (((TrackTiming) this.trackInfo).duration));
		
		{
			raf.write(this.reserved);
		}
		
		{
			raf.appendShort(this.layer);
			raf.appendShort(this.alternateGroup);
		}
		
		{
			raf.appendShort(this.volume);
			raf.appendShort(this.reservedTwo);
		}

		for(int i = 0; i < this.matrix.length; i++)
		{
			raf.appendInt(this.matrix[i]);
		}
		
		switch(this.trackType)
		{
			case 2: // video
				// The width is written as 16.16 fixed point, for example 1920 becomes 1920 << 16.
				raf.appendInt(this.width*65536);
				// Both dimensions are multiplied in int arithmetic, so they must stay below 32768
				// to fit without wrapping.
				raf.appendInt(this.height*65536);
				break;
			default:
				// Other types write the zeros stored by create.
				raf.appendInt(this.width);
				raf.appendInt(this.height);
				break;
		}
		
		return 0;
	}

	protected final int computeSize()
	{
		int size = super.getHeaderSize();
		{
			size += 4;
			{
				size += 4 * 5; // creationTime & modificationTime & trackId & alternateId & duration;
			}
			{
				size += this.reserved.length;
			}
			{
				size += 2 * 4; // layer & alternateGroup & volume & reservedTwo;
			}
			{
				size += this.matrix.length * 4;
				// The counted sizes 4 + 20 + 8 + 8 + 36 + 8 give the header size plus 84.
				size += 4 * 2; // width & height;
			}
		}
		return size;
	}
}
