package com.evnetia.android.havaplayer.video;

/**
 * The listener interface for receiving videoAction events.
 */
public interface VideoActionListener {
	
	/**
	 * Called when the video action has finished.
	 */
	public void onFinished();
}
