/*
 * Base timing holder with one public int timescale, zero until set.
 */
package com.evnetia.android.havaplayer.boxes;

public class TimingBase
{
	public int timescale = 0;
	
	public TimingBase()
	{
	}
}
