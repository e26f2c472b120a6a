package p2p.session;

import java.io.DataInputStream;

public interface PacketListener {
	void onSessionEvent();
	void onPayload(DataInputStream stream, Packet sourcePacket);
	void onConnected(boolean enabled);
}
