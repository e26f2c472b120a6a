package com.evnetia.android.havaplayer.video;

import com.evnetia.android.havaplayer.device.HavaEntry;

/**
 * The PlaybackController is the playback and recording control interface.
 */
public interface PlaybackController {

	/**
	 * Start recording.
	 *
	 * @param entry the entry
	 * @param channel the channel
	 * @param duration the duration
	 * @param profile the profile
	 */
	void startRecording(HavaEntry entry, String channel, int duration, int profile);

	/**
	 * Can record.
	 *
	 * @param entry the entry
	 * @return true, if successful
	 */
	boolean canRecord(HavaEntry entry);

	/**
	 * Sets the recording active.
	 *
	 * @param value the new recording active
	 */
	void setRecordingActive(boolean value);

	/**
	 * Gets the quality.
	 *
	 * @return the quality
	 */
	int getQuality();
}
