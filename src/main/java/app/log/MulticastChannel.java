/*
 * Opens a multicast UDP socket bound to the given address on port 1778, then sends or receives the
 * datagram held in a UdpPacket.
 */
package app.log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

/**
 * Wrapper for a multicast socket connection.
 */
public final class MulticastChannel
{
	public MulticastSocket socket;

	public MulticastChannel(String ipAddress) throws IOException
	{
		// Logged at error level, so it passes the INFO minimum set in Logger.
		Logger.error("Creating multicast socket IP = " + ipAddress + ":1778");
		InetAddress mcPingAddress = InetAddress.getByName(ipAddress);
		InetSocketAddress socketAddress = new InetSocketAddress(mcPingAddress, 1778);
		socket = new MulticastSocket(socketAddress);
		socket.setReuseAddress(true);
		socket.setBroadcast(true);
		socket.setReceiveBufferSize(65536);
	}

	public final void send(UdpPacket packet) throws IOException
	{
		socket.send(packet.packet);
	}

	public final void receive(UdpPacket packet) throws IOException
	{
		socket.receive(packet.packet);
	}
}
