/*
 * Builds and serializes a full box of type BoxTypes.VMHD with flags 0, 0, 1. Its body is one
 * 16-bit reserved value followed by three zero 16-bit characters, and computeSize must count
 * exactly the bytes that writeBody appends.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class DataEntryBox extends FullBox
{
	protected static final byte[] flags3 = new byte[]{0, 0, 1};
	protected static final char[] emptyChars = new char[3];

	protected char reservedChar = 0;
	protected char[] urlChars = null;

	public DataEntryBox()
	{
		super(BoxTypes.VMHD, flags3);
	}
	
	public static DataEntryBox create()
	{
		DataEntryBox box = new DataEntryBox();
		
		box.reservedChar = 0 << 8;
		
		// The shared static array is assigned, not copied, so every box made here refers to the
		// same three zero chars.
		box.urlChars = emptyChars;
		
		return box;
	}

	public final long writeBody(BufferedRandomAccessFile raf) throws IOException
	{
		raf.appendInt(computeSize());
		writeFullHeader(raf);
		
		{
			raf.appendShort(this.reservedChar);
		}
		
		for(int i = 0; i < this.urlChars.length; i++)
		{
			raf.appendShort(this.urlChars[i]);
		}
		
		return 0;
	}
	
	protected final int computeSize()
	{
		int size = super.getHeaderSize();
		{
			size += 4;
			size += 2; // reservedChar;
			// Each char is appended as a 2-byte short, so the default three chars add 6 bytes, and
			// the total is the header size plus 4 + 2 + 6 = 12.
			size += this.urlChars.length * 2;
		}
		return size;
	}
}
