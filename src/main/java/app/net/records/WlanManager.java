/*
 * Keeps a list of local network interfaces and refreshes it once a second through a timeout timer.
 * The first call to open, sendAll or registerListener starts polling, which scans at once and then
 * reschedules itself on each timeout. stop cancels the timer and deactivates the listed
 * interfaces, after which the next of those calls starts polling again. Lookups by host name,
 * address, subnet or the wireless flag pick an interface from the list, and one shared instance is
 * created when the class loads.
 */
package app.net.records;

import app.log.HostAddress;
import app.log.Logger;
import app.netaddr.IpAddress;
import p2p.session.Packet;
import app.protocol.client.NodeIterator;
import app.protocol.client.WlanInterface;
import timer.TimeoutListener;
import timer.TimeoutTimer;

import java.io.IOException;

final public class WlanManager implements TimeoutListener {
	/**
	 * Single shared manager, built in the static block below and returned by getInstance.
	 */
	static WlanManager instance;
	/**
	 * True from the first startScanning until stop, which keeps a second timer from being started.
	 */
	boolean initialized;
    /**
     * Head node of the interface list, where every iterator in this class starts.
     */
    LinkNode interfaces;
    TimeoutTimer scanTimer;
    /**
     * Passed to each interface when it is created, so interfaces added before registerListener
     * keep the earlier value.
     */
    AnnounceListener listener;

    static {
    	instance = new WlanManager();
    }

    public WlanManager()
    {
    	this.initialized = false;
        this.interfaces = new LinkNode(null);
        this.scanTimer = null;
        this.listener = null;
    }

    public static WlanManager getInstance() {
    	return instance;
    }

	/**
	 * Each timeout runs a scan, and that scan schedules the next one.
	 */
	public final void onTimeout(TimeoutTimer timer) {
	    scanInterfaces(timer);
	}

	/**
	 * Interfaces are deactivated but stay in the list.
	 */
	public final void stop() {
    	if (! this.initialized) {
    		return;
    	}
    	if (this.scanTimer != null) {
    		this.scanTimer.cancel();
    	}
        NodeIterator iter = new NodeIterator(this.interfaces);
        while (iter.hasNext()) {
        	WlanInterface iface = (WlanInterface)iter.next();
        	iface.deactivate();
        	iter.advance();
    	}
        this.initialized = false;
	}

    /**
     * Runs only when not yet initialized. It marks the manager initialized, cancels any old timer
     * and scans synchronously, so the list is filled before open or sendAll search it.
     */
    private void startScanning()
    {
    	Logger.debug("Wlan init called with wlan_initialized = " + initialized);
    	if (! this.initialized) {
        	Logger.debug("wlan_init :: called");
    		this.initialized = true;
    		if (this.scanTimer != null) {
    			this.scanTimer.cancel();
    		}
            this.scanTimer = new TimeoutTimer(this, this, 1);
            if (this.scanTimer != null) {
            	scanInterfaces(this.scanTimer);
            } else {
                Logger.error("Critical :: Wlan scan timer callback init failed");
            }
    	}
    }

    private void scanInterfaces(TimeoutTimer timer)
    {
        // setup interface polling every second
        timer.schedule(1000);
        // Mark each known interface as 'not found'
        NodeIterator iter1 = new NodeIterator(this.interfaces);
        while (iter1.hasNext()) {
        	WlanInterface iface = (WlanInterface)iter1.next();
        	iface.joined = false;
            iter1.advance();
        }
        // Scan system interfaces. Check the network mask if presents.
        InterfaceAddress[] list = InterfaceAddress.listAddresses(true);
        // A null list from listAddresses is treated as no interfaces.
        for (int index = 0; list != null && index < list.length; index++) {
        	InterfaceAddress iface1 = list[index];
            Logger.verbose("Interface info :: " + iface1.toString());
            WlanInterface iface2 = findInterfaceByAddress(iface1.address);
        	// A known interface is not reused when the system netmask differs from its
        	// probeInterval mask and uses only bits of that mask, so a new interface is added
        	// instead. Example: with probeInterval 0xFFFFFF00 and netmask 0xFFFF0000, the AND
        	// gives 0xFFFF0000, which equals the netmask.
        	if ((iface2 != null) &&
            	(iface1.netmask != iface2.probeInterval) &&
                ((iface1.netmask & iface2.probeInterval) == iface1.netmask)) {
        		iface2.joined = false;
        		iface2 = null;
        	}
            // addInterface returns null when the interface cannot be opened, and then nothing is
            // marked as joined.
            if (iface2 == null)
            	iface2 = addInterface(iface1);
            if (iface2 != null)
            	iface2.joined = true;
        }
        // Release lost interfaces
        NodeIterator iter2 = new NodeIterator(this.interfaces);
        while (iter2.hasNext()) {
        	WlanInterface iface = (WlanInterface)iter2.next();
            if (! iface.joined) iface.release();
            iter2.advance();
        }
    }

    /**
     * Returns the interface with exactly this address at once. Otherwise it returns the subnet
     * match with the broadest mask, judged by (current mask & next mask) == next mask, with a
     * later equal mask replacing an earlier one. Example: masks 0xFFFFFF00 then 0xFFFF0000 both
     * matching leave the 0xFFFF0000 interface. With no match it returns null.
     */
    private WlanInterface findInterfaceByAddress(long address)
    {
    	WlanInterface iface = null;
    	NodeIterator iter = new NodeIterator(this.interfaces);
        while (iter.hasNext()) {
            WlanInterface next = (WlanInterface)iter.next();
            if (next.ipAddressValue == address) {
                iface = next;
                break;
            }
            if (((next.ipAddressValue & next.probeInterval) == (address & next.probeInterval)) &&
                ((iface == null) || ((iface.probeInterval & next.probeInterval) == next.probeInterval))) {
            	iface = next;
            }
            iter.advance();
        }
        return iface;
    }

    /**
     * Tries the host string as a numeric address first. A parse failure or a value of 0 leads to a
     * name lookup, and a failed lookup returns null.
     */
    private WlanInterface findInterfaceByHost(String host)
    {
    	long address = 0;
    	try {
    		address = (new IpAddress(host)).numericValue;
    	} catch (Exception e1) {
    	}
    	if (address == 0) {
            HostAddress host_addr;
            try {
            	host_addr = HostAddress.lookup(host);
    		} catch (Exception e2) {
    			Logger.debug("Unable to resolve network addres " + host);
                Logger.logException(e2);
                return null;
    		}
            address = (new IpAddress(host_addr.getAddressString())).numericValue;
    	}
        WlanInterface found = findInterfaceByAddress(address);
        return found;
    }

    /**
     * The first pass looks for interfaces whose hostName equals name. With addr 0 the first such
     * interface wins; otherwise the first whose subnet under its own probeInterval mask holds addr
     * wins, and the last name match is kept as a fallback. If addr is non-zero, a second pass
     * returns the first interface whose subnet holds addr, and failing that the fallback or null
     * is returned.
     */
    private WlanInterface searchInterface(String name, long addr)
    {
        Logger.error("Search :: Name = " + name + " server_addr = " + addr);
    	WlanInterface iface = null;
        // host name search
        NodeIterator iter1 = new NodeIterator(this.interfaces);
        while (iter1.hasNext()) {
            WlanInterface next = (WlanInterface)iter1.next();
            if ((next.hostName != null) && next.hostName.equals(name)) {
                if (addr == 0) {
                    return next;
                }
                if ((next.ipAddressValue & next.probeInterval) == (addr & next.probeInterval)) {
                    // Logs the address one byte at a time, lowest byte first.
                    Logger.debug("Selected: " + (next.ipAddressValue & 0xFF) + " " + ((next.ipAddressValue >> 8) & 0xFF) + " " + ((next.ipAddressValue >> 16) & 0xFF) + " " + ((next.ipAddressValue >> 24) & 0xFF));
                    return next;
                }
                // name matches but subnet differs: keep as fallback
                iface = next;
            }
            iter1.advance();
        }
        // subnet address search
        if (addr != 0) {
        	NodeIterator iter2 = new NodeIterator(this.interfaces);
            while (iter2.hasNext()) {
                WlanInterface next = (WlanInterface)iter2.next();
                Logger.debug("Checking interface ::  " + next.ipAddressValue + " " + next.probeInterval + " " + addr);
                if (((next.ipAddressValue & next.probeInterval) != (addr & next.probeInterval))) {
                	iter2.advance();
                } else {
                    Logger.debug("Selected: " + (next.ipAddressValue & 0xFF) + " " + ((next.ipAddressValue >> 8) & 0xFF) + " " + ((next.ipAddressValue >> 16) & 0xFF) + " " + ((next.ipAddressValue >> 24) & 0xFF));
                	return next;
                }
            }
        }
        return iface;
    }

    /**
     * Returns the first interface in list order that is flagged wireless, or null.
     */
    private WlanInterface findDefaultInterface()
    {
    	NodeIterator iter = new NodeIterator(this.interfaces);
        while (iter.hasNext()) {
           	WlanInterface iface = (WlanInterface)iter.next();
           	if (iface.wireless) {
           		return iface;
           	}
        	iter.advance();
        }
        return null;
    }

    /**
     * The new interface gets the listener set at this moment. A failed construction is logged,
     * nothing is added and the method returns null.
     */
    private WlanInterface addInterface(InterfaceAddress iface0)
    {
    	WlanInterface iface = null;
    	try {
    		iface = new WlanInterface(iface0, listener);
            this.interfaces.insertAfter(iface.node);
		} catch (IOException e) {
            Logger.logException(e);
            return null;
		}
        return iface;
    }

    /**
     * Starts scanning first so the list is filled. With a name it searches by host name and
     * subnet, then falls back to resolving the name as an address; with a null name it takes the
     * first wireless interface. A found interface is acquired before it is returned.
     */
    public final WlanInterface open(String name, long addr)
    {
    	Logger.debug("wlan_open: " + name + " " + addr);
    	startScanning();
        WlanInterface iface = null;
        if (name != null) {
            iface = this.searchInterface(name, addr);
            if (iface == null) {
            	Logger.debug("wlan_iflist_find_by_name -> 0");
                iface = findInterfaceByHost(name);
            }
        } else {
            iface = findDefaultInterface();
        }
        if (iface != null) {
	        iface.acquire();
	        Logger.debug("Using interface: " + iface.hostName);
	        Logger.debug("Description: " + iface.description);
        }
        return iface;
    }

    /**
     * Sends to interfaces in list order and stops at the first one whose send returns non-zero.
     * The packet is released once afterwards in either case.
     */
    public final void sendAll(Packet packet)
    {
        this.startScanning();
    	NodeIterator iter = new NodeIterator(this.interfaces);
        while (iter.hasNext()) {
        	WlanInterface iface = (WlanInterface)iter.next();
        	if (iface.send(packet) != 0) break;
            iter.advance();
        }
        packet.release();
    }

    /**
     * The listener is stored before scanning starts, so the interfaces created by the first scan
     * receive it.
     */
    public final void registerListener(AnnounceListener listener)
	{
        Logger.info("Lets register for server announce messages");
        this.listener = listener;
        this.startScanning();
	}
}
