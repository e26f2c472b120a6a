/*
 * Plain holder for one set of link readings: timestamp, channel, rate, signal and noise.
 */
package app.net.records;

public final class LinkStats {
	public long timestamp;
	public int channel;
	public int rate;
	public int signal;
	public int noise;

	public LinkStats() {
    }
}
