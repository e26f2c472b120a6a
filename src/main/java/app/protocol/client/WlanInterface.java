/*
 * Binds a multicast socket to one local IPv4 address and runs a receive thread that copies each
 * datagram into a pooled Packet and queues it to the data manager with this interface as handler.
 * processTask then gives frames of type 11 to the announce listener and others to the payload
 * handler, and releases the rest. Sends use the same socket, and a failed send closes the
 * interface and stops the WLAN manager. A reference count tracks users: the constructor starts it
 * at one, acquire adds one, and deactivate and closeInterface each give one back through release.
 */
package app.protocol.client;

import app.booster.DataManager;
import app.booster.TaskHandler;
import app.log.Logger;
import app.log.MulticastChannel;
import app.log.UdpPacket;
import app.net.records.AnnounceListener;
import app.net.records.FrameHeader;
import app.net.records.InterfaceAddress;
import app.net.records.LinkNode;
import app.net.records.WlanManager;
import app.netaddr.IpAddress;
import app.netaddr.PeerRecord;
import p2p.session.Packet;
import p2p.session.PacketListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * A network interface bound to a multicast socket, with a thread that
 * receives the packets arriving on it.
 */
public final class WlanInterface implements TaskHandler {
	public final static Integer DEFAULT_LIMIT = new Integer(10);

	/** Discovery multicast group; runs and tests set the system property discovery.multicast
	 *  (127.0.0.1, which is not a group and is then not joined). */
	public static String multicastGroup = System.getProperty("discovery.multicast", "224.0.23.161");
	
	/**
	 * Makes a new six-byte zero array on each call; the announce check treats an all-zero BSSID as
	 * accepting any MAC.
	 */
	static byte[] emptyBssid()	{
		return new byte[6];
	}

	public  MulticastChannel socket = null;
	public Object	attachment	= null;
	/**
	 * Turned into dotted text to bind the socket, to join or leave the group and to build peer
	 * records.
	 */
	public long	ipAddressValue = 0;	/* ip address */
	public String hostName = null;		/* adapter name */
	public String description = null;	/* adapter description */
	public int	priority = 0;
	/**
	 * The discovery manager uses this to choose between the wireless and wired address slots of a
	 * server.
	 */
	public boolean	wireless = false; /* is this a wireless interface? */
	/**
	 * Set to true only after the socket and receive thread have both started; deactivate and
	 * sendOrDrop act only while it is true.
	 */
	public boolean	active = false;	/* false if the interface is invalid */
	public boolean	joined = false;
	public LinkNode	node	= new LinkNode(this);	/* entry in associated list */
	/**
	 * Starts at one for the creator; acquire raises it and release lowers it.
	 */
	public	int refCount = 0;	/* reference count */
	
	public 	long	probeInterval = 0;
	
	/* callback functions */
	AnnounceListener	listener	= null;
	PacketListener	packetHandler	= null;
	ReceiveThread receiver		= null;

	/**
	 * Allocate a WLAN interface
	 * iface is the interface address that this interface is to be bound to
	 * receiveCallback is the receive callback function for handling server announce packets
	 */
	public WlanInterface(final InterfaceAddress iface, final AnnounceListener receiveCallback) throws IOException
	{
	    this.ipAddressValue = iface.address;
	    this.probeInterval = iface.netmask;
	    this.priority = iface.ifIndex;
	    this.wireless = true;
	    this.refCount = 1;
	    
	    this.active = false;
	    
	    Logger.info("Added interface: " + this.hostName);
	    Logger.debug("Description: " + this.description);	      
	      
	    Logger.error("Constructor recv_callback = " + this.listener + " newer = " + receiveCallback);
	    // Set before the receive thread starts, so announces queued by that thread already have a
	    // listener.
	    this.listener = receiveCallback;
	    
	  
	    try{
	    	Logger.warning("Lets create multicast socket");
	    	/* this call creates a multicast socket. */
	    	this.socket   = new MulticastChannel(IpAddress.toDottedString(ipAddressValue));
	    	this.hostName    = this.socket.socket.getLocalAddress().getHostName();
	    	this.description = this.socket.socket.getLocalAddress().getHostName();
	    	
	    	receiver = new ReceiveThread(this.socket);
			receiver.start();
			
	        this.active = true;
	        
	        Logger.error("Socket created successfully so start further send/receive");
	    
	    }
	    catch(IOException ex){
	    	this.active = false;
	    	Logger.logException(ex);
	    	if (this.socket != null){	    		
	    		this.socket.socket.close();
	    	}
	    	throw ex;
	    }
	
	}

	//
	// Deactivate a WLAN interface
	//  
	public final void deactivate() {		
		// The active flag makes a second call do nothing, so the reference is not released twice.
		if (this.active) {
		    PeerRecord	peer = new PeerRecord(); 
		    peer.typeCode = 2; 
		    peer.address.setNumericValue(this.ipAddressValue);
		      
		    Logger.info("Invalidate interface: " + peer.toString() + " " + this.hostName);
		    Logger.debug("Description: " + this.description);
		      
		    this.active   = false;
		          
		    /* stop the receiver thread and close its socket */
		    this.receiver.shutdown();
	
		    this.node.unlink();
		  
		    if (this.listener != null) {
		    	this.listener = null;
		    }
		  
		    this.listener	= null;
		    // Gives back the reference taken in the constructor.
		    this.release();
	    }
	}
	
	/**
	 * At zero it only logs the removal and checks that deactivate already ran; it closes nothing
	 * itself.
	 */
	public final void release() {
		this.refCount--;
		if (this.refCount == 0) {
		    PeerRecord	peer = new PeerRecord(); 
		     peer.typeCode = 2; 
		     peer.address.setNumericValue(this.ipAddressValue);
		      
		    Logger.info("Removed interface: " + peer.toString() + " " + this.hostName);
		    Logger.debug("Description: " + this.description);		      
		    
		    Logger.checkCondition(!this.active, "Invalid Wlan Wifi interfcae");
		  
		}	
	}	

	@Override
	public final void processTask(Object message) {
		// Queued messages are either received Packets or an Integer; any other type is ignored.
		if (message instanceof Packet) {
			Packet pkt = (Packet) message;
			if (pkt != null) {
				pkt.header.setNow();
				
				final DataInputStream input = pkt.getStream();
				// The same stream is handed on, and the announce handler then reads the full frame
				// header from it.
				if (this.listener != null && 
					(FrameHeader.peekType(input) == 11)) {
					this.listener.onAnnounce(this, pkt, input); 
				} 
				else if (this.packetHandler != null) {
					this.packetHandler.onPayload(input, pkt);
				} 
				else {
					// Returns the packet to the pool when nobody takes it.
					pkt.release();
				}				
			}
		} 
		else if (message instanceof Integer) {
			// Any Integer message closes this interface and stops the whole WLAN manager.
			closeInterface();
			WlanManager.getInstance().stop();
		}									
	}

	//
	// Increment the WLAN interface reference count.
	//  
	final public void acquire() {
		refCount++;	
	}

	//
	// Close a WLAN interface
	//  
	public final void closeInterface() {
		Logger.debug("wlan_close: " + this.hostName);
	
	    // Leaves the group only while active, since deactivate has already closed the socket.
	    if (this.active){
	      leaveMulticastGroup();
	      }
	
	    this.packetHandler = null;
	    this.release();
	}

	final public int joinMulticastGroup()  {
		String networkIf    = "0.0.0.0";
		String multicastGrp = multicastGroup;
		int  retCode   = 0;
	
		try{
			networkIf = IpAddress.toDottedString(this.ipAddressValue);
			InetAddress multicastGroup = null;
			InetAddress networkInterface = null;
			Logger.error("Trying to join multicast group IP :: " + multicastGrp + " Interface IP :: " + networkIf);
			multicastGroup = InetAddress.getByName(multicastGrp);
			networkInterface = InetAddress.getByName(networkIf);
			
			if (multicastGroup.isMulticastAddress()) this.socket.socket.joinGroup(multicastGroup);
			this.socket.socket.setLoopbackMode(true);		
		}
		catch(IOException ex){
			Logger.logException(ex);
			retCode = -1;
		}	
		return retCode;
	}

	/**
	 * Same contract as join: 0 on success, -1 after logging the failure.
	 */
	private int leaveMulticastGroup() {
		String networkIf    = "0.0.0.0";
		String multicastGrp = multicastGroup;
	    int  retCode   = 0;
		
		try {
			networkIf = IpAddress.toDottedString(this.ipAddressValue);
			InetAddress multicastGroup = null;
			Logger.error("Trying to leave multicast group IP :: " + multicastGrp + " Interface IP :: " + networkIf);
			multicastGroup = InetAddress.getByName(multicastGrp);
				
			/* if this fails, then probably the entry has been removed already. */
			if (multicastGroup.isMulticastAddress()) this.socket.socket.leaveGroup(multicastGroup);					
		}
		catch(IOException ex) {
			Logger.logException(ex);			
			retCode = -1;
		}
	
	    return retCode;
	}

	public final int send(final Packet pkt) {
		int retCode=0;		
		try{
			final byte[] data = pkt.message.getBytes();			
			UdpPacket dgram = null;
		
			// lets write to the selected broadcast socket
			final MulticastChannel pSocket = this.socket;
			final String szAddr = pkt.address.toString();
			final int    nLen  = data.length;
		
			// parse the address structure
			int  nCol	= szAddr.indexOf(":");
			String szIP = null;
			final int  nPort = Integer.parseInt(szAddr.substring(nCol + 1));
			szIP = szAddr.substring(0, nCol);
            
			dgram = new UdpPacket(szIP, nPort, data, nLen);
			
            this.socket.send(dgram);              
		}
		catch(Exception ex){
			Logger.logException(ex);
			retCode=-1;
			closeInterface();
			WlanManager.getInstance().stop();
		}  
		return retCode;
	}

	public final String getHostName(){
		return hostName;
	}
	
	public final boolean isWireless(){
		return this.wireless; 
	}
	     
	/**
	 * The packet is released in both branches, so the caller must not use it afterwards; returns
	 * -1 when inactive.
	 */
	public final int sendOrDrop(final Packet message) {
		int retCode;		
	    if (this.active) {
	      retCode = this.send(message);
	      message.release();
	    } else {
	      message.release();
	      retCode = -1;
	    }
	    
	    return retCode;
	}
	
	/**
	 * Build a address record representing this interface
	 */
	final PeerRecord buildAddress() {		
		// Uses the socket's actual local address with type code 2, the same code used for outgoing
		// CSEARCH packets.
		final MulticastChannel pSocket = this.socket;
	    
		PeerRecord ret= new PeerRecord();
		ret.typeCode    = 2;	    
		ret.address = new IpAddress(pSocket.socket.getLocalAddress().getHostAddress());
	    
	    return ret;
	}
	
	public final void setHandler(PacketListener handler) {
		this.packetHandler = handler;
	}
      
	final boolean isActive() {
		return this.active;	
	}
	
	//
	//Thread task that runs all the time to receive packets from the Multicast socket
	//  
	public final class ReceiveThread extends Thread { 	
		private MulticastChannel socket = null;
		private UdpPacket packet = null; 
		private boolean running=true; 
		
		public ReceiveThread(MulticastChannel socket)  { 
			super("WlanReception"); 			
			this.socket = socket;
			this.packet = new UdpPacket(); 
			running = true; 
		}
	
		@Override
		public final void run() {
			// Takes a fresh pooled packet on each pass and receives straight into its buffer, so
			// no copy is made.
			while(running){
				try{
					Packet src = Packet.obtain();
					if (src != null) {
						this.packet.setData(src.buffer);
						this.socket.receive(this.packet);
												
						// Checked again after receive, so a datagram returned once shutdown has
						// begun is not queued.
						if (running) {
							final String szAddr = this.packet.getSourceAddress();
							src.address = new PeerRecord(szAddr, this.packet.getPort());
							
							final byte[] data = this.packet.getData();
							this.packet.getOffset();
			                
							src.setPayload(data, this.packet.getLength());
							src.header.setNow();
							// Hands the packet to the data manager, which later passes it back to
							// processTask on this interface.
							DataManager.enqueueRequest(WlanInterface.this, src, false);
						}
					}
					else {
						Logger.error("Critical : Packet allocation failed from the packet pool");
					}
				}
				catch (Exception ex) { /* fall through so the thread can release wlan. */ 
					Logger.error("Multicast socket is closed. No option other then to clean Wlan");
					running = false;
					Logger.logException(ex);
				} 			
			}
			Logger.error("Broadcast Reader thread exitted");
		}
		
		/**
		 * Clears running and closes the socket to unblock receive, then waits for the receive
		 * thread to end.
		 */
		public final void shutdown() { 
			running = false;
			if (this.socket != null) {
				this.socket.socket.close(); 
				this.socket = null;	
			}
	
			try {
				Logger.warning("Lets join with data broadcast reader thread");
	     		receiver.join();
	    		Logger.warning("Joined with data broadcast reader thread");			                	
			}
			catch (InterruptedException ex) {
				Logger.error("Failed to join with data broadcast reader thread");
				Logger.logException(ex);
			}
		} 
	}		
}
