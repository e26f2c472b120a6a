package com.evnetia.android.havaplayer.boxes;

/**
 * Common fields for audio and video sample entries.
 */
public abstract class SampleEntryBase extends EntryBase
{
	protected char version = 0;
	protected char revision = 0;
	protected byte[] vendor = null;
	
	protected char temporalQuality = 0;
	protected char spatialQuality = 0;
	protected int width = 0;
	protected int height = 0;
	protected int depth = 0;
	
	protected char channelCount = 0;
	protected byte[] compressorName = null;
	protected char sampleSizeBits = 0;
	protected char reservedTail = 0;
	
	public SampleEntryBase(int type)
	{
		super(type);
	}
}
