/*
 * Container of type BoxTypes.STBL that owns the sample description list, a TimeToSampleBox2, a
 * SampleSizeBox, a TimeToSampleBox of type BoxTypes.STSC, a ChunkOffsetBox and, for type 2 only, a
 * SyncSampleBox. updateSamples feeds one sample into each table, and addChunk feeds only the chunk
 * offsets. getDataSize must be read before writeBody, because the size and sync tables empty their
 * counts while writing.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class SampleTableBox extends Box
{
	protected int type2 = 0;
	
	protected EntryListBox entryList = null;
	protected TimeToSampleBox2 timeToSample = null;
	protected SampleSizeBox sampleSizes = null;
	protected TimeToSampleBox sampleToChunk = null;
	protected ChunkOffsetBox chunkOffsets = null;

	protected SyncSampleBox syncSamples = null;
	
	public SampleTableBox()
	{
		super(BoxTypes.STBL);
	}

	public static SampleTableBox create(int type, byte[] sps, byte[] pps, int width, int height, int sampleRate, int channelCount)
	{
		SampleTableBox box = new SampleTableBox();
		
		box.type2 = type;
		
		box.entryList = EntryListBox.create(type, sps, pps, width, height, sampleRate, channelCount);
		box.timeToSample = new TimeToSampleBox2();
		box.sampleSizes = new SampleSizeBox();
		// Only entryList receives the media parameters; the sample-to-chunk and chunk-offset
		// tables get just the track type.
		box.sampleToChunk = new TimeToSampleBox(box.type2);
		box.chunkOffsets = new ChunkOffsetBox(box.type2);
		
		// only video tracks carry a sync sample table
		if(type == 2)
		{
			box.syncSamples = SyncSampleBox.create();
		}
		
		return box;
	}

	/**
	 * Sums the table data sizes; this is what MediaBox.getDataSize returns.
	 */
	public final long getDataSize()
	{
		return (this.timeToSample.getSize() + this.sampleToChunk.getDataSize() + this.sampleSizes.getDataSize() + this.chunkOffsets.getDataSize() + ((this.syncSamples != null) ? (this.syncSamples.getDataSize()) : (0)));
	}
	
	/**
	 * isSync marks a sync sample and is used only when a sync table exists.
	 */
	public final long updateSamples(long sampleIndex, long time, boolean firstAfterSync, int size, boolean isSync)
	{
		this.timeToSample.recordSampleDelta(time, firstAfterSync);
		// Consecutive sample indexes that step by 1 extend the current run here, while a larger
		// step starts a new one.
		this.sampleToChunk.addSample(sampleIndex);
		this.sampleSizes.addSample(size);
		
		if(this.syncSamples != null)
		{
			this.syncSamples.recordSample(isSync);
		}
		
		return 0;
	}

	/**
	 * The write order here must match the order used in computeSize: entry list, timeToSample,
	 * sampleToChunk, sizes, offsets, sync.
	 */
	public final long writeBody(BufferedRandomAccessFile raf, long delta) throws IOException
	{
		// computeSize runs before any child writes, so it still sees the counts that the size and
		// sync tables clear during their own writeBody.
		raf.appendInt(computeSize());
		writeType(raf);
		
		this.entryList.writeBody(raf);
		this.timeToSample.write(raf);
		this.sampleToChunk.writeBody(raf);
		this.sampleSizes.writeBody(raf);
		this.chunkOffsets.writeEntries(raf, delta);
		
		if(this.syncSamples != null)
		{
			this.syncSamples.writeBody(raf);
		}

		return 0;
	}

	protected final int computeSize()
	{
		int size = super.getHeaderSize();
		{
				size += 4;
				size += this.entryList.computeSize();
				size += this.timeToSample.getContentSize();
				size += this.sampleSizes.computeSize();
				size += this.sampleToChunk.computeSize();
				size += this.chunkOffsets.getContentSize();
				// The sync table counts only when present, matching the null check in writeBody.
				size += ((this.syncSamples != null) ? this.syncSamples.computeSize() : 0);
		}
		return size;
	}

	public final long addChunk(long sampleIndex, int type, int size)
	{
		this.chunkOffsets.recordSample(sampleIndex, type, size);
		
		return 0;
	}
}
