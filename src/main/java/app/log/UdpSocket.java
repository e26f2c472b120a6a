/*
 * Wraps a DatagramSocket bound to a local port and address; send and receive hand the UdpPacket's
 * inner DatagramPacket straight to it, and receive blocks until a datagram arrives or the socket
 * is closed.
 */
package app.log;

/**
 * Basic UDP socket operations
 */
public final class UdpSocket
{
    public UdpSocket(int port, String address) throws java.io.IOException
    {
        java.net.InetAddress addressObject = java.net.InetAddress.getByName(address);
        socket = new java.net.DatagramSocket(port, addressObject);
    }

    
    public final void send(UdpPacket packet) throws java.io.IOException
    {
        socket.send(packet.packet);
    }


    public final void receive(UdpPacket packet) throws java.io.IOException
    {
        socket.receive(packet.packet);
    }


    java.net.DatagramSocket socket;
}
