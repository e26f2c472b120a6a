package com.evnetia.android.havaplayer.boxes;

/**
 * Plain holder of three int fields, each starting at zero.
 */
public final class IntTriple
{
	public int x = 0;
	public int y = 0;
	public int z = 0;
	
	public IntTriple()
	{
	}
}
