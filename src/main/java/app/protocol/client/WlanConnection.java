/*
 * Transport over a wireless interface obtained from the shared WlanManager. stop checks whether
 * the current interface is gone, inactive or has changed address and tears it down if so. It then
 * opens a new interface, joins the multicast group and registers this object as the packet
 * handler. process sends packets through the interface, choosing a target address by flags,
 * received payloads go to the listener, and server lookups go to a WlanDiscoveryManager by name.
 */
package app.protocol.client;

import app.log.Logger;
import app.net.records.AbstractTransport;
import app.net.records.ServerEntry;
import app.net.records.WlanManager;
import app.netaddr.PeerRecord;
import p2p.session.Packet;
import p2p.session.PacketListener;

import java.io.DataInputStream;

public final class WlanConnection extends AbstractTransport
                                  implements PacketListener {
	private WlanInterface adapter;
    private String adapterName;
    /**
     * Subnet address passed to WlanManager.open. It stays 0 in this class, so selection uses the
     * name alone or the default wireless interface.
     */
    private long lastAddress;
    private PeerRecord clientAddress;
    private PeerRecord multicastAddress;
    private PeerRecord sendAddress;
    private WlanDiscoveryManager options;
    private String expectedServerName;

    public WlanConnection() {
        this.adapter = null;
        this.adapterName = null;
        this.clientAddress = null;
        this.multicastAddress = new PeerRecord();
        this.sendAddress = new PeerRecord();
        this.lastAddress = 0;
        this.options = new WlanDiscoveryManager();
        this.expectedServerName = null;
    }

    /**
     * True when there is no interface, it is inactive, it has no address, or its address differs
     * from the one captured at connect time. stop sets clientAddress whenever it keeps an adapter,
     * so the last check can read it.
     */
    private boolean needsReconnect() {
    	if (this.adapter == null) return true;
        if (! this.adapter.isActive()) return true;
        PeerRecord addr = this.adapter.buildAddress();
        if (addr == null) return true;
    	return (addr.address.numericValue != this.clientAddress.address.numericValue);
    }
    
    /**
     * Factory returning a connection with type set to 1 and no interface open yet.
     */
    public static AbstractTransport create() {
        WlanConnection out = new WlanConnection();
        out.lastAddress = 0;
        out.type = 1;
        return out;
    }

    public final boolean isReady() {
        return !needsReconnect();
    }

    public final void onConnected(boolean not_in_use) {
    }

    public final void start() {
    }

    public final void stop() {
    	// Teardown clears the handler, closes the interface and stops the shared manager, which
    	// deactivates all of its interfaces.
    	if (needsReconnect()) {
    		// Disconnect everything
    		Logger.debug("nettrans-wlan: disconnect");
    		if (adapter != null) {
    			adapter.setHandler(null);
    			adapter.closeInterface();
    			WlanManager.getInstance().stop();
    			adapter = null;
    		}
    	}
    	// Runs after a teardown or when no interface was open. With adapterName null and
    	// lastAddress 0, open picks the first wireless interface.
    	if (adapter == null) {
    		// Reconnect everything
    		Logger.debug("nettrans-wlan: connect");
    		Logger.checkCondition(this.adapter == null, "Invalid context of Wlan");
    		adapter = WlanManager.getInstance().open(adapterName, lastAddress);
    		if (adapter == null) {
    			Logger.error("Can't open 802.11 adapter");
    		} else {
    			clientAddress = adapter.buildAddress();
    			// Each failure below undoes the open the same way: close the interface, stop the
    			// manager and set adapter back to null, so the next call starts over.
    			if (clientAddress == null) {
    				Logger.error("Can't obtain adapter's IP address");
    				adapter.closeInterface();
        			WlanManager.getInstance().stop();
        			adapter = null;
    			} else {
	    			multicastAddress.typeCode = 2;
	    			multicastAddress.port = WlanDiscoveryManager.devicePort;
	    			multicastAddress.address.text = WlanInterface.multicastGroup;
	    			// The client port is fixed at 1778. The multicast address takes the discovery
	    			// port and the interface's group address.
	    			clientAddress.port = 1778;
	    			Logger.debug("Client address: " + clientAddress.address.text + " " + clientAddress.port);
	    			Logger.debug("Mcast address: " + multicastAddress.address.text + " " + multicastAddress.port);
	    			if (adapter.joinMulticastGroup() < 0) {
	    				Logger.error("Unable to start reception/sending on specified interface");
	    				adapter.closeInterface();
	        			WlanManager.getInstance().stop();
	        			adapter = null;
	    			} else {
	    				// The handler is set only after the group join succeeds.
	    				adapter.setHandler(this);
	    			}
    			}
    		}
    	}
    }

    public final void close() {
    	Logger.verbose("Connection stop is called");
    }

    public final void flush() {
    	Logger.verbose("Connection destroy called");
    }

    public final int getBufferSize() {
        // Fixed buffer size of 1470 bytes.
        return 1470;
    }

    public final int[] getSlots() {
        // Two slots, both zero.
        return new int[2];
    }

    public final int getStatus() {
        return 0;
    }

    /**
     * Without an interface, the packet is released and -1 is returned. Flag bit 2 picks the
     * multicast address and bit 4 the send address, and bit 2 wins when both are set, so flags 6
     * picks multicast. With neither bit, the packet keeps its own address.
     */
    public final int process(Packet aPkt, int flags) {
    	if (this.adapter == null) {
    		aPkt.release();
    		return -1;
    	}
		if ((flags & 2) != 0) {
			aPkt.address = this.multicastAddress;
		} else if ((flags & 4) != 0) {
			aPkt.address = this.sendAddress;
		}
		return this.adapter.sendOrDrop(aPkt);
    }

    public final void onSessionEvent() {
    	Logger.verbose("Event occured");
    }

    public final void onPayload(DataInputStream srcStream, Packet fromAddress) {
        // Forwards only when both the listener and the payload field inherited from the base
        // transport are set.
        if (listener != null && payload != null) {
            listener.onPacket(fromAddress, payload, srcStream);
        }
    }

    public final ServerEntry findExpectedServer() {
        return this.options.findEntryFor(this.expectedServerName);
    }

    public final ServerEntry findServer(String name) {
        return this.options.findEntryFor(name);
    }

	/**
	 * Matches on the id ignoring case, or on the exact name. expectedServerName and srv.id must be
	 * non-null, because their lengths are logged first.
	 */
	public final boolean matchesServer(ServerEntry srv) {
		Logger.info("srv.name.len = " + (srv.name == null ? -1 : srv.name.length()) + " srv.id.len = " + srv.id.length() + " expectedServerName.len = " + this.expectedServerName.length());
		Logger.error("srv.name = " + srv.name + " srv.id = " + srv.id + " expectedServerName = " + this.expectedServerName);
		return srv.id.equalsIgnoreCase(this.expectedServerName) ||
			   (srv.name != null && srv.name.equals(this.expectedServerName));
	}

    public final void setExpectedServerName(String name) {
        this.expectedServerName = name;
    }

    public final void putOption(Listener listener, Object urlObj) {
        options.removeSubscription(listener, urlObj);
    }

    public final void removeOption(Listener listener, Object urlObj) {
        options.addSubscription(listener, urlObj);
    }

    public final void clearOptions() {
        options.start();
    }

}
