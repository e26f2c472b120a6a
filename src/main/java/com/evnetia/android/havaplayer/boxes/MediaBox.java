/*
 * Assembles a container of type BoxTypes.MINF from one type-specific child, a data information box
 * and a sample table, and forwards per-sample and per-chunk updates to that sample table.
 * handlerType picks the child: a LanguageBox for 1, a DataEntryBox for 2 and a FlagBox for any
 * other value, leaving the other two null. writeBody and computeSize branch on the same value, so
 * a change to one branch must be made in the other or the written size will not match the bytes.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;
import java.io.IOException;

public final class MediaBox extends Box
{
	protected int handlerType = 0;
	
	protected DataEntryBox dataEntry = null;
	protected LanguageBox languageBox = null;
	
	protected FlagBox flagsBox = null;
	
	protected DataInformationBox dataInfo = null;
	protected SampleTableBox sampleTable = null;
	
	public MediaBox()
	{
		super(BoxTypes.MINF);
	}
	
	public static MediaBox create(int type, byte[] sps, byte[] pps, int width, int height, int sampleRate, int channelCount)
	{
		MediaBox box = new MediaBox();
		
		box.handlerType = type;
		
		switch(box.handlerType)
		{
		case 1: // audio
			box.languageBox = LanguageBox.create();
			break;

		case 2: // video
			box.dataEntry = DataEntryBox.create();
			break;

		default:
			box.flagsBox = FlagBox.create();
			break;
		}

		// The data information box and sample table are built for every handler type, and the
		// sample table receives the same type and media parameters.
		box.dataInfo = DataInformationBox.create();
		box.sampleTable = SampleTableBox.create(box.handlerType, sps, pps, width, height, sampleRate, channelCount);
		
		return box;
	}
	
	public long getDataSize()
	{
		return sampleTable.getDataSize();
	}

	public long setSampleRange(long sampleIndex, long time, boolean firstAfterSync, int size, boolean isSync)
	{
		sampleTable.updateSamples(sampleIndex, time, firstAfterSync, size, isSync);
		
		return 0;
	}
	
	public long writeBody(BufferedRandomAccessFile raf, long delta) throws IOException
	{
		raf.appendInt(computeSize());
		writeType(raf);
		
		switch(this.handlerType)
		{
			case 1: // audio
				this.languageBox.writeBody(raf);
				break;
				
			case 2: // video
				this.dataEntry.writeBody(raf);
				break;
				
			default:
				this.flagsBox.writeBody(raf);
				break;
		}
		
		this.dataInfo.write(raf);
		// delta goes only to the sample table, which hands it to its chunk offsets when writing.
		this.sampleTable.writeBody(raf, delta);
		
		return 0;
	}

	protected final int computeSize()
	{
		int size = super.getHeaderSize();
		{
			size += 4;

			if(this.handlerType == 1)
			{
				size += this.languageBox.computeSize();
			}
			else if(this.handlerType == 2)
			{
				size += this.dataEntry.computeSize();
			}
			else
			{
				size += this.flagsBox.computeSize();
			}

			size += this.dataInfo.getSize();
			size += this.sampleTable.computeSize();
		}
		return size;
	}
	
	public long addChunk(long sampleIndex, int type, int size)
	{
		sampleTable.addChunk(sampleIndex, type, size);
		
		return 0;
	}
}
