/*
 * Callback invoked for an announce received on a wireless interface, given the packet and the
 * stream holding the rest of its bytes.
 */
package app.net.records;

import p2p.session.Packet;
import app.protocol.client.WlanInterface;

import java.io.DataInputStream;

public interface AnnounceListener {
	void onAnnounce(WlanInterface iface, Packet addr, DataInputStream istream);
}
