/*
 * Full box of type BoxTypes.SMHD, with flags passed as null, whose body is two 16-bit values that
 * create sets to zero. writeBody appends them after the size int and full header, so computeSize
 * adds 4 for the size plus 2 + 2 for the values.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class LanguageBox extends FullBox
{
	protected char languageOne = 0;
	protected char languageTwo = 0;

	public LanguageBox()
	{
		super(BoxTypes.SMHD, null);
	}

	public static LanguageBox create()
	{
		LanguageBox box = new LanguageBox();
		
		box.languageOne = 0 << 8;
		box.languageTwo = 0 << 8;
		
		return box;
	}
	
	public final long writeBody(BufferedRandomAccessFile raf) throws IOException
	{
		raf.appendInt(computeSize());
		writeFullHeader(raf);
		raf.appendShort(this.languageOne);
		raf.appendShort(this.languageTwo);
		
		return 0;
	}
	
	protected final int computeSize()
	{
		int size = super.getHeaderSize();
		{
			size += 4;
			size += 2 + 2; // languageOne & languageTwo;
		}
		return size;
	}
}
