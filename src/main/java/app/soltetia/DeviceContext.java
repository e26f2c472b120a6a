/*
 * Per-device state that opening a device fills with client, transport and name.
 */
package app.soltetia;

import app.net.records.AbstractTransport;
import app.protocol.client.ProtocolClient;

public final class DeviceContext {
	public AbstractTransport transport;
	public ProtocolClient 	client;
	public String        	name;              		/* Device name. */
	/**
	 * Zero leads to setPaused(0); any other accepted mode leads to setPaused(1).
	 */
	public long				streamMode;				/* Device streaming mode. */
	public HavaService		handler;
	public Link				link;
}
