/*
 * Pairs a track header with a Track for one track type. Sample timing goes to both, and chunk
 * updates go only to the Track. writeBody appends the size int, type, header and Track in that
 * order, and computeSize adds the header size, 4 for the size int, the header's size and the
 * Track's size().
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class TrackBox extends Box
{
	protected TrackHeaderBox trackHeader = null;
	protected Track mediaInfo = null;
	
	public TrackBox()
	{
		super(BoxTypes.TRAK);
	}
	
	public static TrackBox create(int type, byte[] sps, byte[] pps, int width, int height, int sampleRate, int channelCount, int trackWidth, int trackHeight)
	{
		TrackBox box = new TrackBox();
		
		// trackWidth and trackHeight reach only the header, while width and height go with the
		// other media parameters to Track.create.
		box.trackHeader = TrackHeaderBox.create(type, trackWidth, trackHeight);
		box.mediaInfo = Track.create(type, sps, pps, width, height, sampleRate, channelCount);
		
		return box;
	}

	public final long getDataSize()
	{
		return this.mediaInfo.getDataSize();
	}
	
	public final long setSampleRange(long sampleIndex, long time, boolean firstAfterSync, int size, boolean isSync)
	{
		// The header duration uses the same rule as the movie header: it grows only when
		// firstAfterSync is false.
		this.trackHeader.updateTime(time, firstAfterSync);
		this.mediaInfo.updateTimes(sampleIndex, time, firstAfterSync, size, isSync);
		
		return 0;
	}
	
	public final long writeBody(BufferedRandomAccessFile raf, long delta) throws IOException
	{
		raf.appendInt(computeSize());
		writeType(raf);
		this.trackHeader.writeBody(raf);
		this.mediaInfo.write(raf, delta);
		
		return 0;
	}

	protected final int computeSize()
	{
		return super.getHeaderSize() + 4 + this.trackHeader.computeSize() + this.mediaInfo.size();
	}

	public final long addChunk(long sampleIndex, int type, int size)
	{
		this.mediaInfo.addChunk(sampleIndex, type, size);
		
		return 0;
	}
}
