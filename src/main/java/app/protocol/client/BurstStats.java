package app.protocol.client;

import app.net.records.MicroTime;

/**
 * Counters of the burst that is being aggregated by a BurstTracker.
 */
public final class BurstStats {
	public boolean valid;
	public int firstSeq;
	public long tag;
	public int expected, received, probes, flagged;
	public int minOffset, maxOffset;
	public MicroTime startTime, lastTime;
}
