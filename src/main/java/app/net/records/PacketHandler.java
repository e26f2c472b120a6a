/*
 * Callback given a packet, an owner object and a data stream.
 */
package app.net.records;

import p2p.session.Packet;

import java.io.DataInputStream;

public interface PacketHandler {
    void onPacket(Packet packet, Object owner, DataInputStream data);
}
