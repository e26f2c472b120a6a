package app.protocol.client;

import app.net.records.MicroTime;
import app.net.records.fields.TimerState;

/**
 * Result of the last complete burst, with the smoothed per-packet interval.
 */
public final class BurstSample {
	public boolean ready, valid;
	public int firstSeq;
	public long tag;
	public long durationUs;
	public int sampleCount;
	public int expected, received, probes, flagged;
	public MicroTime startTime;
	public TimerState timerState = new TimerState();
}
