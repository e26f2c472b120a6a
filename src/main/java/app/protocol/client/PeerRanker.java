/*
 * Callback that computes an integer rank from a client and packet.
 */
package app.protocol.client;

import p2p.session.Packet;

public interface PeerRanker {
	int rank(ProtocolClient instance, Packet message);
}
