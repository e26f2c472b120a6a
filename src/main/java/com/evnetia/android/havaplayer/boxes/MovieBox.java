/*
 * Top container of type BoxTypes.MOOV that owns a movie header and two tracks, track 1 built from
 * audio parameters and track 2 from video parameters. setTimeRange feeds every sample through the
 * header's duration, the track matching its type and the chunk bookkeeping of both tracks.
 * writeBody then appends the size, type, header, track 2 and track 1 in that order.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class MovieBox extends Box
{
	protected MovieHeaderBox header = null;
	protected TrackBox trackOne = null;
	protected TrackBox trackTwo = null;
	
	public MovieBox()
	{
		super(BoxTypes.MOOV);
	}
	
	public static MovieBox create(byte[] sps, byte[] pps, int width, int height, int sampleRate, int channelCount, int trackWidth, int trackHeight)
	{
		MovieBox box = new MovieBox();
		box.header = MovieHeaderBox.create();
		
		// Track 1 gets only the sample rate and channel count; track 2 gets the parameter sets and
		// dimensions.
		box.trackOne = TrackBox.create(1, null, null, 0, 0, sampleRate, channelCount, 0, 0);
		box.trackTwo = TrackBox.create(2, sps, pps, width, height, 0, 0, trackWidth, trackHeight);
		
		return box;
	}
	
	public long setTimeRange(long sampleIndex, long time, boolean firstAfterSync, int type, int size, boolean isSync)
	{
		this.header.updateTime(time, firstAfterSync);
		// Types other than 1 and 2 update only the header duration and the two addChunk calls.
		switch(type)
		{
			case 1: // audio
				this.trackOne.setSampleRange(sampleIndex, time, firstAfterSync, size, isSync);
				break;
			case 2: // video
				this.trackTwo.setSampleRange(sampleIndex, time, firstAfterSync, size, isSync);
				break;
		}
		// Both tracks get addChunk for every sample, whatever its type, with the type passed
		// along.
		this.trackOne.addChunk(sampleIndex, type, size);
		this.trackTwo.addChunk(sampleIndex, type, size);
		
		return 0;
	}

	public long getDataSize()
	{
		return trackOne.getDataSize() + trackTwo.getDataSize();
	}
	
	public long writeBody(BufferedRandomAccessFile raf, long delta) throws IOException
	{
		// Sums the header size, 4 for this size int and the computed sizes of the header and both
		// tracks.
		raf.appendInt(super.getHeaderSize() + 4 + this.header.computeSize() + this.trackTwo.computeSize() + this.trackOne.computeSize());

		writeType(raf);

		this.header.writeBody(raf);
		this.trackTwo.writeBody(raf, delta);
		this.trackOne.writeBody(raf, delta);
		
		return 0;
	}

}
