/*
 * Adds creation, modification and duration times, stored as longs, to TimingBase's timescale.
 */
package com.evnetia.android.havaplayer.boxes;

public final class TimingInfo extends TimingBase
{
	public long creationTime = 0;
	public long modificationTime = 0;
	public long duration = 0;
	
	public TimingInfo()
	{
		super();
	}
}
