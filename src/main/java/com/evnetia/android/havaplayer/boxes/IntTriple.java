/*
 * Mutable holder of three public ints, each starting at zero.
 */
package com.evnetia.android.havaplayer.boxes;

public final class IntTriple
{
	public int first = 0;
	public int second = 0;
	public int third = 0;
	
	public IntTriple()
	{
	}
}
