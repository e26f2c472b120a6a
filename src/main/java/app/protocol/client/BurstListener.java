package app.protocol.client;

/**
 * Listener for finished burst samples.
 */
public interface BurstListener {
	void onBurstFinished(BurstSample sample);
}
