/*
 * Builds a full box of type BoxTypes.STSD holding one sample entry chosen by type: an Mp4aBox for
 * 1, built from sample rate and channel count, or a VisualSampleEntry for 2, built from the
 * parameter sets and dimensions. writeBody and computeSize switch on the same entryType and cast
 * each element to that class. So entries must hold only the class that create added, or the casts
 * fail.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;
import java.util.Vector;

public final class EntryListBox extends FullBox
{
	protected int entryType = 0;
	protected int entryCount = 0;
	protected Vector<EntryBase> entries = null;
	
	public EntryListBox()
	{
		super(BoxTypes.STSD, null);
	}
	
	public static EntryListBox create(int type, byte[] sps, byte[] pps, int width, int height, int sampleRate, int channelCount)
	{
		EntryListBox box = new EntryListBox();
		
		box.entryType = type;
		// create always uses one entry, so each loop below runs once.
		box.entryCount = 1;
		box.entries = new Vector<EntryBase>();
		
		switch(box.entryType)
		{
			case 1: // audio
				for(int i = 0; i < box.entryCount; i++)
				{
					box.entries.addElement(Mp4aBox.create(sampleRate, channelCount));
				}
				break;
			case 2: // video
				for(int i = 0; i < box.entryCount; i++)
				{
					box.entries.addElement(VisualSampleEntry.create(sps, pps, width, height));
				}
				break;
		}
		
		return box;
	}
	
	public final long writeBody(BufferedRandomAccessFile raf) throws IOException
	{
		raf.appendInt(computeSize());
		writeFullHeader(raf);
		// The count is written as a 4-byte int straight after the full header and before the
		// entries, which computeSize mirrors with its second 4.
		raf.appendInt(entryCount);
		
		switch(this.entryType)
		{
			case 1: // audio
				for(int i = 0; i < this.entryCount; i++)
				{
					( (Mp4aBox) this.entries.elementAt(i) ).write(raf);
				}
				break;
			case 2: // video
				for(int i = 0; i < this.entryCount; i++)
				{
					( (VisualSampleEntry) this.entries.elementAt(i) ).write(raf);
				}
				break;
		}
		
		return 0;
	}

	protected final int computeSize()
	{
		int size = super.getHeaderSize();
		{
			size += 4;
			size += 4; // entryCount;
			{
				switch(this.entryType)
				{
					case 1: // audio
						for(int i = 0; i < this.entryCount; i++)
						{
							size += ((Mp4aBox) this.entries.elementAt(i)).getSize();
						}
						break;
					case 2: // video
						for(int i = 0; i < this.entryCount; i++)
						{
							size += ((VisualSampleEntry) this.entries.elementAt(i)).size();
						}
						break;
				}
			}
		}
		return size;
	}
}
