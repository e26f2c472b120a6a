/*
 * Extends TrackInfo with creation, modification and duration times stored as longs.
 */
package com.evnetia.android.havaplayer.boxes;

public final class TrackTiming extends TrackInfo
{
	public long creationTime = 0;
	public long modificationTime = 0;
	public long duration = 0;
	
	public TrackTiming()
	{
		super();
	}
}
