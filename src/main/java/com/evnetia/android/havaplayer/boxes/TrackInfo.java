/*
 * Holds a track id and an alternate id as public ints, both zero by default.
 */
package com.evnetia.android.havaplayer.boxes;

public class TrackInfo
{
	public int trackId = 0;
	public int alternateId = 0;
	
	public TrackInfo()
	{
	}
}
