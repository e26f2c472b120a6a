/*
 * Full box of type BoxTypes.NMHD with all-zero flags and no body beyond the size int and full
 * header; computeSize returns the header size plus 4, matching that size int appended first.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class FlagBox extends FullBox
{
	protected static final byte[] flags2 = new byte[]{0, 0, 0};

	public FlagBox()
	{
		super(BoxTypes.NMHD, flags2);
	}
	
	public static FlagBox create()
	{
		return new FlagBox();
	}

	public final long writeBody(BufferedRandomAccessFile raf) throws IOException
	{
		raf.appendInt(computeSize());
		writeFullHeader(raf);
		
		return 0;
	}
	
	protected final int computeSize()
	{
		int size = super.getHeaderSize();
		{
			size += 4;
		}
		return size;
	}
}
