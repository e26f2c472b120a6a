/*
 * Owns one local UDP port for peer-to-peer traffic. The constructor binds a UdpSocket, starts a
 * UdpReaderThread that receives each datagram into a pooled Packet and queues it with DataManager,
 * and links itself into the PortTable's port list. processTask passes each queued packet to the
 * table owner's PacketReceiver and then returns it to the pool, while sendPacket writes packets
 * out through the same socket. A reference count governs the lifetime: the final release closes
 * the socket and joins the reader thread.
 */
package app.log;

import app.booster.DataManager;
import app.booster.TaskHandler;
import timer.TimeoutListener;
import timer.TimeoutTimer;
import app.net.records.InterfaceAddress;
import app.net.records.LinkNode;
import p2p.session.Packet;
import p2p.session.PacketReceiver;
import p2p.session.PortTable;
import app.netaddr.IpAddress;
import app.netaddr.PeerRecord;

import java.util.Random;

/**
 * P2P session is the primary class for managing packet communication with other P2P nodes
 */
public final class P2PConnection implements TimeoutListener, TaskHandler
{
    /**
     * Receives datagrams until stopReading() is called or any exception occurs, including the one
     * a closed socket raises during receive.
     */
    public static final class UdpReaderThread extends Thread
    {
        /**
         * This constructor creates a new thread that listens for new packets on this port. If a packet
         * is received, it is queued for processing by the owner of this port.
         */
        public UdpReaderThread(P2PConnection owner, UdpSocket socket)
        {
            this.owner = owner;
            this.socket = socket;
            // One receive wrapper is reused for every datagram; only its buffer changes.
            packet = new UdpPacket();
            running = true;
        }


        @Override
        public final void run()
        {
            for(;running;)
            {
                try
                {
                    // Takes a fresh pooled packet per datagram; when the pool is empty the error
                    // is logged and the loop tries again.
                    Packet pkt = Packet.obtain();
                    if(pkt != null)
                    {
                        // Pointing the wrapper at the pooled buffer each time also resets its
                        // length to the full buffer; without it, the length left by a short
                        // datagram would cut off a longer one that follows.
                        packet.setData(pkt.buffer);                    
                        socket.receive(packet);
                        // Datagrams arriving after stopReading() or without an owner are not
                        // queued.
                        if(running && owner != null)
                        {
                            String remoteaddress = packet.getSourceAddress();
                            PeerRecord remote = new PeerRecord(remoteaddress, packet.getPort());
                            pkt.address = remote;
                            byte []data = packet.getData();
                            int offset = packet.getOffset();
                            // After receive, getLength is the datagram's byte count, so only the
                            // received bytes become the payload.
                            pkt.setPayload(data, packet.getLength());
                            pkt.header.setNow();
                            // Queued with this connection as the handler; processTask below
                            // expects exactly such Packet objects.
                            DataManager.enqueueRequest(owner, pkt, false);
                        }
                    }
                    else
                        Logger.error("Critical : Packet allocation failed from the packet pool");
                }
                catch(Exception exception)
                {
                    // Any failure ends the loop, so the thread exits rather than retrying.
                    running = false;
                    Logger.logException(exception);
                }
            }

            Logger.error("Reader thread exitted");
        }


        /**
         * Also closes the socket, which is how a receive blocked in run() is released.
         */
        public final void stopReading()
        {
            running = false;
            if(socket != null)
            {
                socket.socket.close();
                socket = null;
            }
        }


        private boolean running = true;
        private P2PConnection owner = null;
        private UdpSocket socket = null;
        private UdpPacket packet = null;
    }


    /**
     * When localport is 0 or less a random port is chosen. A bind failure is logged and rethrown,
     * and nothing is then linked into the port table.
     */
    public P2PConnection(PortTable owner, InterfaceAddress connection, int localport) throws java.io.IOException
    {
        portType = connection.ifIndex;
        if(localport > 0)
            this.localPort = localport;
        else
        {
            Random random = new Random();
            // Draws until a value is at least 1024; nextInt(50000) gives 0 to 49999, so the port
            // lies in 1024..49999. For example 0 fails, a draw of 700 fails, and a draw of 31000
            // is kept.
            for(int number = 0; number < 50000; number = random.nextInt(50000))
                if(number >= 1024)
                {
                    this.localPort = number;
                    break;
                }
            // The parameter is updated so peers[0] and the log show the chosen port.
            localport = this.localPort;
        }

        try
        {
            // Bound to the interface's own address; the reader thread starts receiving at once.
            socket = new UdpSocket(localPort, IpAddress.toDottedString(connection.address));
            
            // get the receiver thread going.
            readerThread = new UdpReaderThread(this, socket);
            readerThread.start();
        }
        catch(java.io.IOException exception)
        {
            Logger.logException(exception);
            throw exception;
        }
        
        // Three fixed slots indexed by hint type; slot 0 holds the local endpoint.
        peers = new PeerRecord[3];
        for(int index = 0; index < 3; index++)
			peers[index] = new PeerRecord();
        	
        peers[0].setAddress(IpAddress.toDottedString(connection.address));
		peers[0].port = localport;

        // Received packets go to the port table's owner, together with its attachment as the
        // token.
        callback = owner.owner;
        token = owner.attachment;

        Logger.info("P2P: UDP port created: " + IpAddress.toDottedString(connection.address) + ":" + localport);
        listener = new LinkNode(this);
        portTable = owner;
        // Links this connection into the table's list of ports through its own node.
        this.portTable.ports.insertAfter(listener);
        // The pair leaves refCount at its starting value of 1.
        addRef();
        release();
        return;
    }


    /**
     * Drops one reference; when the count reaches zero or below, the socket is closed and the
     * reader thread is stopped and joined.
     */
    public final void release()
    {
        refCount--;
        if((refCount) <= 0)
        {
            Logger.info("P2P: UDP port closed: " + peers[0].address.text + ":" + peers[0].port);
        
            Logger.checkCondition((portTable == null), "Porttable == null");

            if(socket != null)
            {
                // Closed first: a JVM's disconnect waits for the reader thread's receive, which only the close ends.
                socket.socket.close();
                socket.socket.disconnect();
                socket = null;
            }

            if(readerThread != null)
            {
                // The reader keeps its own socket reference; stopping it clears its running flag,
                // and closing the already closed socket again has no further effect.
                readerThread.stopReading();

                try
                {
                    Logger.error("Lets join with the reader thread");
                    // Waits for run() to return, which happens once the closed socket fails the
                    // pending receive.
                    readerThread.join();
                	Logger.error("Reader thread join successful");
                }
                catch(InterruptedException exception)
                {
                    Logger.logException(exception);
                }
                readerThread = null;
            }
        }
    }


    /**
     * A null hint clears the slot to address 0 and port 0, which getPeer then reports as absent.
     * Otherwise the slot takes the hint's address object itself and a copy of its port.
     */
    public final void setPeer(PeerRecord hint, int hintType)
    {
    	if(peers == null)
    		return;
    	
        if(hint == null)
        {
        	peers[hintType].setAddress((long)0);
        	peers[hintType].port = 0;
        }
        else
        {
        	if(peers[hintType] != null)
        	{
	        	peers[hintType].address= hint.address;
	        	peers[hintType].port = hint.port;
        	}
        }
    }


    /**
     * Returns null for an index outside the array, or for a slot whose address is missing or has
     * value 0.
     */
    public final PeerRecord getPeer(int hintType)
    {
        PeerRecord record = null;
        if(hintType < peers.length && hintType >= 0)
        {
        	record = peers[hintType];
        
        	if(record.address == null || record.address.numericValue == (long)0)
        		record = null;
        }

        return record;
    }


    /**
     * Sends the packet's bytes to the address it carries and then returns the packet to the pool;
     * errors are only logged.
     */
    public final void sendPacket(Packet packet)
    {
        try
        {
            byte []data = packet.getBytes();
            // Read once into a local so the whole send uses the same socket.
            UdpSocket socket = this.socket;
        	String address = packet.address.toString();
            int length = data.length;
            
        	int index = address.indexOf(":");
        	int port = Integer.parseInt(address.substring(index + 1));
        	String listenaddress = address.substring(0, index);
            
            UdpPacket sendPacket = new UdpPacket(listenaddress, port, data, length);
            socket.send(sendPacket);
            packet.release();
        }
        catch(Exception exception)
        {
            Logger.logException(exception);
        }
    }


    /**
     * The packet goes back to the pool once the receiver returns, so the receiver must not keep
     * it.
     */
    @Override
    public final void processTask(Object data)
    {
        Packet packet = (Packet)data;
        if(packet != null)
        {
            callback.onPacket(this, packet, this.token);
            if(packet != null)
                packet.release();
        }
    }


    /**
     * Delivers the datagram attached to the expired timer to the callback of the
     * connection the timer belongs to.
     * @param timer the expired timer
     */
    @Override
    public final void onTimeout(TimeoutTimer timer)
    {
        // The connection comes from the timer's data rather than from this object, and the timer's
        // tag must hold a received UdpPacket.
        P2PConnection connection = (P2PConnection)timer.getData();
        if(connection != null)
        {
            Packet packet = Packet.obtain(); // take a packet from the pool
            if(packet != null)
            {
                UdpPacket packetData = (UdpPacket)timer.tag;
                String remoteaddress = packetData.getSourceAddress();
                packet.address = new PeerRecord(remoteaddress, packetData.getPort());
                packet.setPayload(packetData.getData(), packetData.getLength());
                packet.header.setNow();
                connection.callback.onPacket(connection, packet, connection.token);
                // Released after delivery, as in processTask.
                packet.release();
            }
        }
    }


    /**
     * Each addRef needs a matching release, or the port is never closed.
     */
    public final void addRef()
    {
        refCount++;
    }


    public final void addFlags(int mask)
    {
        flags |= mask;
    }


    public final void clearFlags(long mask)
    {
        // XOR with all ones gives the complement of mask, so the AND clears those bits: flags
        // 0b1011 with mask 0b0010 becomes 0b1001. The compound assignment narrows the long result
        // back to int.
        flags &= (long)-1 ^ mask;
    }


    private UdpReaderThread readerThread;
    public LinkNode listener;
    private int localPort = -1;
    /**
     * Starts at 1 for the creator; the socket and reader thread are torn down when release drops
     * it to 0.
     */
    public int refCount = 1;
    public int portType;
    public int flags;
    public int seq;

    /**
     * Three slots indexed by hint type, all filled in the constructor.
     */
    public PeerRecord peers[];
    public PortTable portTable = null;
    public UdpSocket socket;
    private PacketReceiver callback;
    public Object token;
}
