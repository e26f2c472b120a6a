/*
 * Keeps a running byteCount of stream samples and, over windows longer than TIME_INTERVAL ms of
 * wall-clock time, logs the bitrate over played time minus the bitrate over wall-clock time before
 * starting a new window. addBytes only grows byteCount, trackBitrate also feeds the window
 * counters, and reset clears both.
 */
package media.hls;

import app.log.Logger;

public final class BitrateTracker {

	private static final int TIME_INTERVAL = 3000;
	private long startPosition = 0;
	private long encodedBytes;
	private long windowBytes;
	private long windowStartTime = 0;
	public double bitrate = 0.0d;
	private int sampleCount = 0;
	public long byteCount = 0;
	public long lastSampleTime = 0;
	
	public BitrateTracker() {
		startPosition = 0;
		encodedBytes = 0;
		windowBytes = 0;
		windowStartTime = 0;
	}
	
	public final void reset() {
		startPosition = 0;
		encodedBytes = 0;
		windowBytes = 0;
		windowStartTime = 0;
		byteCount = 0;
	}

	public final void addBytes(int sample) {
		byteCount += sample;
	}

	/**
	 * Every TIME_INTERVAL ms logs the difference between the bitrate over play time
	 * and the bitrate over wall-clock time.
	 */
	public final void trackBitrate(int sample, long timePlayed) {
		byteCount += sample;
		// A zero windowStartTime means no window is open, so the first call after construction or
		// reset anchors both starting points.
		if (windowStartTime == 0) {
			startPosition = timePlayed;
			windowStartTime = System.currentTimeMillis();
		}
		long currentTime = System.currentTimeMillis();
		long difference = currentTime - windowStartTime;
		if (difference > TIME_INTERVAL) {
			// calculate diff
			long diff = timePlayed - startPosition;
			double encodedBitRateAverage = (double)encodedBytes * 8 / diff;
			// Both rates are bits per millisecond: 375000 bytes over 3000 ms gives 375000 * 8 /
			// 3000 = 1000.
			double windowBitRateAverage = (double)windowBytes * 8 / (difference);
			Logger.error("Difference Encoded - real = " + (encodedBitRateAverage - windowBitRateAverage));
			encodedBytes = 0;
			windowBytes = 0;
			startPosition = timePlayed;
			windowStartTime = currentTime;
		}
		encodedBytes += sample;
		windowBytes += sample;
	}

}
