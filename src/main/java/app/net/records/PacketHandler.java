package app.net.records;

import app.net.p2p.session.SessionPacket;

import java.io.DataInputStream;

/**
 * Called with incoming data and the owner object given at attach time.
 */
public interface PacketHandler {
    void onData(SessionPacket packet, Object owner, DataInputStream data);
}
