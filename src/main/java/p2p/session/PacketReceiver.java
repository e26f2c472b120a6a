package p2p.session;

import app.log.P2PConnection;

public interface PacketReceiver {
	void onPacket(P2PConnection connection, Packet packet, Object data);
}
