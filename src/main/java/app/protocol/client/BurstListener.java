package app.protocol.client;

/**
 * Listener for finished burst samples; BurstTracker holds one but calls no member of it.
 */
public interface BurstListener {
}
