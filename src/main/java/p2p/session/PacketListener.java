package p2p.session;

import java.io.DataInputStream;

public interface PacketListener {
	void close();
	void handlePacket(DataInputStream stream, Packet sourcePacket);
	void setEnabled(boolean enabled);
}
