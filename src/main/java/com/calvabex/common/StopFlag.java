/*
 * Holds a stop flag that is true by default and false when built with any byte.
 */
package com.calvabex.common;

public final class StopFlag {

	public Boolean stopRequested = true;
	
	public StopFlag() {}
	public StopFlag(byte bInit) { stopRequested = false; }
}
