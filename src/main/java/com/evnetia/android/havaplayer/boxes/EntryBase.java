/*
 * Abstract base for sample entries that holds a reserved byte array and a 16-bit data reference
 * index for subclasses; neither is set here.
 */
package com.evnetia.android.havaplayer.boxes;

public abstract class EntryBase extends Box
{
	protected byte[] reservedBytes = null;
	
	protected char dataReferenceIndex = 0;
	
	public EntryBase(int type)
	{
		super(type);
	}

	@Override
	protected int getHeaderSize()
	{
		return super.getHeaderSize();
	}
}
