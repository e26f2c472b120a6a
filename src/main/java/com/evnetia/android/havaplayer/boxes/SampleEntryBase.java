/*
 * Abstract base adding fields for sample entry subclasses: reserved values, dimensions,
 * resolutions, frame count, compressor name bytes, depth and a color table value, all zero or null
 * until a subclass sets them.
 */
package com.evnetia.android.havaplayer.boxes;

public abstract class SampleEntryBase extends EntryBase
{
	protected char preDefined = 0;
	protected char reservedChar = 0;
	protected byte[] reserved2 = null;
	
	protected char width2 = 0;
	protected char height2 = 0;
	protected int horizResolution = 0;
	protected int vertResolution = 0;
	protected int reservedInt = 0;
	
	protected char frameCount = 0;
	protected byte[] compressorNameBytes = null;
	protected char depth2 = 0;
	protected char predefinedColorTable = 0;
	
	public SampleEntryBase(int type)
	{
		super(type);
	}
}
