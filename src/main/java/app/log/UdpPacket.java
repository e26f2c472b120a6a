/*
 * Wraps a DatagramPacket for UdpSocket. One constructor resolves a host name and builds an
 * outgoing datagram, the other builds a 1500-byte receive buffer, and the getters read what a
 * receive fills in.
 */
package app.log;

public final class UdpPacket
{
    /**
     * Name resolution happens here and can throw.
     */
    public UdpPacket(String remoteAddress, int port, byte []data, int length) throws java.io.IOException
    {
        java.net.InetAddress addressObject = java.net.InetAddress.getByName(remoteAddress);
        packet = new java.net.DatagramPacket(data, length, addressObject, port);
    }


    public UdpPacket()
    {
        byte []data = new byte[1500]; // receive buffer size
        packet = new java.net.DatagramPacket(data, 1500);
    }

    
    public final String getSourceAddress()
    {
        return packet.getAddress().getHostAddress();
    }


    public final byte []getData()
    {
        return packet.getData();
    }


    public final int getLength()
    {
        return packet.getLength();
    }


    public final int getPort()
    {
        return packet.getPort();
    }

    public final int getOffset()
    {
        return packet.getOffset();
    }

    
    /**
     * Also resets the length to the new buffer's full size.
     */
    public final void setData(byte []buffer)
    {
        packet.setData(buffer);
    }


    protected java.net.DatagramPacket packet;
}
