/*
 * Callback that computes an integer cost from a client and packet.
 */
package app.protocol.client;

import p2p.session.Packet;

public interface PeerCostFunction {
	int cost(ProtocolClient instance, Packet message);
}
