package app.protocol.client;

import app.log.Logger;
import app.net.records.AddressEntry;
import app.net.records.AnnounceListener;
import app.net.records.FrameHeader;
import app.net.records.LinkNode;
import app.net.records.MacAddressMessage;
import app.net.records.MicroTime;
import app.net.records.ServerAnnounce;
import app.net.records.ServerEntry;
import app.net.records.WlanManager;
import app.netaddr.BinaryStreams;
import app.netaddr.IpAddress;
import p2p.session.Packet;
import timer.TimeoutListener;
import timer.TimeoutTimer;

import java.io.DataInputStream;
import java.util.Arrays;

/*
 * WLAN discovery manager
 * 
 * Keeps track of available servers that it learns about from announce packets on a multicast group
 * 
 * CSEARCH queries are sent to servers that have not been heard from in a while
 * 
 * a server address is kept while its announce packet is heard regularly;
 * wireless and wired addresses are dropped after 15 seconds without an announce
 */
public final class WlanDiscoveryManager implements EntryMatcher, AnnounceListener, TimeoutListener {
	private boolean    started       = false;
	private LinkNode   serverList    = new LinkNode(null);     // head of our list of active server entries
	private TimeoutTimer announceTimer = null;       // timer for the periodic CSEARCH broadcast and entry expiry
	private LinkNode   subscriptions = new LinkNode(null);   // outstanding Subscription records
	private TimeoutTimer probeTimer = null;		// timer for notifying subscribers

	/** Where CSEARCH goes and SANNOUNCE comes from; runs and tests set the system properties
	 *  discovery.broadcast (127.0.0.1) and discovery.port so that nothing leaves the machine. */
	public static String broadcastAddress = System.getProperty("discovery.broadcast", "255.255.255.255");
	public static int devicePort = Integer.getInteger("discovery.port", 1778);
	
	/**
	 * Stores the packet's source address and the receiving interface name in the entry, and
	 * returns true if either differed. Subscribers are notified whether or not anything changed.
	 */
	private boolean updatePeerAddress(AddressEntry pe, WlanInterface itf, Packet pkt) {
		boolean changed = false;
	
		if (pe.address.numericValue != pkt.address.address.numericValue || 
		!pe.label.equalsIgnoreCase(itf.getHostName())) {
			changed = true;		
			Logger.debug("Before update :: Peer Address :: " + pe.address.text + " Adapter name = " + pe.label + " Return code = " + changed);					
			// update the peer address
			pe.address =	pkt.address.address;
			
			// update the adapter source address
			pe.label = new String(itf.getHostName());
			Logger.debug("After update  :: Peer Address :: " + pe.address.text + " Adapter name = " + pe.label + " Return code = " + changed);
		}
		
		// notify subscribers immediately
		probeTimer.reschedule(0L);
		return changed;
	}

	private void resetPeerAddress(final AddressEntry peerEntry) {
		if (peerEntry.address.text != null) {
			// notify subscribers immediately now that the address has gone away
			probeTimer.reschedule(0L);
		}
		
		peerEntry.address = new IpAddress("0.0.0.0");
		peerEntry.label = "";
	}

	//
	// find the server specified by a unique server ID field
	//
	private DiscoveredServer findServerById(final String serverId) {
		DiscoveredServer entry = null;
		
		// Server IDs are compared without regard to case, so IDs that differ only in case count as
		// the same server.
		for (NodeIterator iter = new NodeIterator(this.serverList); iter.hasNext() ; iter.advance()) {
			entry = (DiscoveredServer) iter.next();
			if (serverId.equalsIgnoreCase(entry.info.id)) {
				Logger.debug("ID match found lets return here");
				return entry;
			}
		}
		Logger.debug("No match found for the specified ID");
		return null;
	}
	
	/**
	 * Sends a CSEARCH to UDP port 1778 at the given address, through the given interface, or
	 * through every interface when itf is null.
	 */
	private static void sendSearch(final WlanInterface itf, final IpAddress ipAddr) {
		Packet pkt = Packet.obtain();
		
		app.net.records.Packet csearch_pkt = new MacAddressMessage();		
		csearch_pkt.header  = new FrameHeader(13, 0);
				
		pkt.message = csearch_pkt;		
		pkt.address.typeCode = 2;
		
		// lets send the packet to this particular address
		pkt.address.address = ipAddr;  
		pkt.address.port = devicePort;
		Logger.verbose("Sending CSEARCH to " + pkt.address.toString());
				
		if (itf != null) {
			itf.sendOrDrop(pkt);
		}
		else {
			WlanManager.getInstance().sendAll(pkt);        
		}
	}  

	//
	// start wireless discover broadcasts
	//
	public final void start() {
		// Timers and the listener are set up only once, but every call still sends a CSEARCH
		// broadcast; the announce timer relies on this to broadcast each second.
		if (!this.started) {
			
			// the discovery manager subs to WlanManager state changes
			WlanManager.getInstance().registerListener(this);
			this.announceTimer = new TimeoutTimer(this, this, 1);
			this.announceTimer.reschedule(1000L);  // will set off timer
			this.probeTimer = new TimeoutTimer(this, this, 2);
			this.started   = true;
		}
		 
		IpAddress ipAddr = new IpAddress(broadcastAddress);
		 
		sendSearch(null, ipAddr);
	}

	//
	// match an entry with a specified filter (ID, name)
	//
	@Override
	public final boolean matches(final ServerEntry se, final Object spec) {
		final String filter = (String)spec;
		// A null filter never matches. The ID is compared without regard to case, but the name is
		// compared with case.
		return filter != null && (filter.equalsIgnoreCase(se.id) ||
							filter.equals(se.name));
		
	}

	/*
	 * find an announce entry that matches the specified ID/name
	 */
	public final ServerEntry findEntryFor(final Object spec) {
		// Servers that have a wireless address are preferred; only when none of them match are the
		// wired addresses searched.
		DiscoveredServer server = null;
		NodeIterator it = new NodeIterator(this.serverList);
		
		// first, search over wireless
		for ( ; it.hasNext() ; it.advance()) {
			server = (DiscoveredServer) it.next();
			
			final AddressEntry addr = server.info.primary;
			if (addr != null && addr.address.text != null && this.matches(server.info, spec)) {
				Logger.verbose("Entry found in the wireless list");
				break;
			}
			else {
				server = null;
			}
		}
		
		// now, over wired
		if (server == null) {
			Logger.verbose("no matching entry found in the wireless list");
			
			it = new NodeIterator(this.serverList);			
			for ( ; it.hasNext() ; it.advance()) {
				server = (DiscoveredServer) it.next();
				
				final AddressEntry addr = server.info.secondary;				
				if (addr != null && addr.address.text != null && this.matches(server.info, spec)) {
					Logger.verbose("Entry found in the wired list");
					break;
				}
				else {
					server = null;
				}
			}
			
			if (server == null) {
				Logger.verbose("No matching entry found in the wired list");
			}
		}
		
		if (server != null) {
			// Returns a copy with its parent cleared, so that callers hold no reference back into
			// the live list.
			ServerEntry ent = (ServerEntry) server.info.clone();
			ent.parent = null;
			return ent;
		}
		
		return null;
	}

	/*
	 * notify all subscribers that something has changed
	 */
	private void pruneSubscriptions() {
		// Despite its name, this only notifies every subscriber; it removes nothing.
		for (final NodeIterator i = new NodeIterator(this.subscriptions); i.hasNext() ; i.advance()) {
			Subscription sub = (Subscription) i.next();
			sub.callback.onMessage(sub.target);
		}
	}
	
	private Subscription findSubscription(final Listener callback, final Object target) {
		for (final NodeIterator i = new NodeIterator(this.subscriptions); i.hasNext() ; i.advance()) {
			Subscription sub = (Subscription) i.next();
			if (sub.callback == callback && sub.target == target) {
				Logger.error("Matching subscription callback found");
				return sub;
			}
		}
		Logger.error("No match found for subscribed callbacks");
		return null;
	}
		
	//
	// add a subscription to the list of observers that receive notifications from the wlan discovery manager
	//
	final void addSubscription(final Listener callback, final Object target) {
		// Duplicate subscriptions are ignored; a subscription is identified by callback and
		// target, compared by reference.
		Subscription subscription = findSubscription(callback, target);
		if (subscription == null) {
			subscription = new Subscription();
			subscription.callback = callback;
			subscription.target   = target;
			this.subscriptions.insertAfter(subscription.node);
		}				
	}

	//
	// remove a subscription from the list of observers
	//
	final void removeSubscription(final Listener callback, final Object target) {
		Subscription sub = findSubscription(callback, target);
		if (sub != null) {
			sub.node.unlink();
		}
	}
	
	@Override
	public final void onTimeout(final TimeoutTimer timer) {
		switch (timer.getIndex()) {
			// Timer 1 runs every second: it broadcasts a CSEARCH and ages out addresses. Timer 2
			// notifies subscribers.
			case 1: {
				MicroTime now = new MicroTime();
				
				// reschedule the timer to expire after a certain period again
				this.announceTimer.reschedule(1000L);
				
				// send a CSEARCH broadcast, then drop the addresses
				// that have not been heard from in 15 seconds
				this.start();
				
				now.setNow();
				for (final NodeIterator it = new NodeIterator(this.serverList) ; it.hasNext() ; it.advance()) {
					final DiscoveredServer entry = (DiscoveredServer) it.next();

					// check the wireless address
					if (entry.info.primary != null && entry.info.primary.address.text != null) {						
						// dt is in milliseconds: 15000 means 15 s, and 7500 means half of that,
						// when the peer is probed directly.
						final long dt = now.millisSince(entry.wirelessTimer);
						// 15 seconds has expired without an update from this announce socket
						if (dt > 15000L) {
							resetPeerAddress(entry.info.primary);
							entry.info.primary = null;
							entry.wirelessInterface = null;
						}			
						else if (dt > 7500L) {
							// half of 15 seconds has expired: probe the peer directly
							sendSearch(entry.wirelessInterface, entry.info.primary.address);		
						}
					}
					
					// now check the wired
					if (entry.info.secondary != null && entry.info.secondary.address.text != null) {					  	
						final long dt = now.millisSince(entry.wiredTimer);
						// 15 seconds has expired without an update from this announce socket
						if (dt > 15000L) {
							resetPeerAddress(entry.info.secondary);
							entry.info.secondary = null;
							entry.wiredInterface = null;
						}			
						else if (dt > 7500L) {
							// half of 15 seconds has expired: probe the peer directly
							sendSearch(entry.wiredInterface, entry.info.secondary.address);		
						}
					}
					
					// if both wired and wireless addresses are gone, kill the entry altogether
					if ( (entry.info.primary == null || entry.info.primary.address.text == null) &&
						(entry.info.secondary    == null || entry.info.secondary.address.text == null)) {
						Logger.debug(entry.info.toString());
						// Unlinking the current node during iteration relies on the iterator
						// having already read iter.prev; this holds only if unlink leaves that
						// link usable.
						entry.node.unlink();
					}
				}
				break;
			}
			case 2:
				pruneSubscriptions();
				break;
			default:
				break;
		}	
				
	}
	
	@Override
	public final void onAnnounce(final WlanInterface packetReceiver, final Packet packet, final DataInputStream stream) {		
		byte[] bssid = null;
		final byte[] zeroes = new byte[6];	    
		
		// Stamp the receive time first; it becomes the wireless or wired timer that decides when
		// the address expires.
		packet.header.setNow();
		final FrameHeader header = FrameHeader.readHeader(stream);
	
		// Check packet type
		if (header.type != 11) {
			Logger.verbose("Not a server announce packet");				
			packet.release();
		}
		else {
			final ServerAnnounce packetContents = (ServerAnnounce)parseMessage(packet, header, stream);					
			packet.message = packetContents;
			if (packetContents == null) {
				Logger.error("Unable to read Server announce packet :::: Fixme");					
				packet.release();
			}
			else {
				// Check packet contents like length of packet to insure the validation of packet
				if (packet.writeOffset < packetContents.getSize()) {
					Logger.debug("Old fashion Server announce packet");					
					if (packetContents.credentials.token == null) {
						final byte[] id = new byte[16];
						BinaryStreams.putInt(id, 12, packet.address.address.numericValue);
						packetContents.credentials.token = new String(id);
					}
				}
				
				// bssid stays null for wired interfaces. Arrays.equals with null against zeroes is
				// false, so wired packets pass only when the announced MAC is all zeros.
				if (packetReceiver.isWireless()) {
					bssid = WlanInterface.emptyBssid();
				}
				
				// Check whether the MAC address is ALL zeros 
				// or NOT all zeros and does not match the MAC address in interface
				if (!(Arrays.equals(bssid, zeroes) ||
						Arrays.equals(packetContents.mac, zeroes) ||
						Arrays.equals(packetContents.mac, bssid))) {						
					
					Logger.error("Unable to read Bssid very unlikely");
					packet.release();
				}
				// Check whether the port is 1778
				else if (packet.address.port != devicePort) {
						Logger.error("Server multicast port number mismatch may be a fake packet");
						packet.release();
				}										
				else {
						// lets create a server entry and add to the list of server entries
						DiscoveredServer entry = findServerById(packetContents.credentials.token);
						if (entry == null) {
							Logger.info("Server entry not found lets add it");
							entry = new DiscoveredServer(packetContents.credentials.token, packetContents.credentials.deviceName, packetContents.credentials.description);
							this.serverList.insertAfter(entry.node);
								
							// Log the entry, if it is a new entry
							Logger.debug(entry.info.toString());
						}
						Logger.debug("Update server entry that was created before");						
						boolean peerAddressValuesChanged = false;
						boolean peerMetaDataChanged = false;
											
						if (packetReceiver.isWireless()) {
							entry.wirelessTimer = (MicroTime) packet.header.clone();
							entry.wirelessInterface = packetReceiver;
							
							if (entry.info.primary == null) {
								entry.info.primary = new AddressEntry();
							}
							peerAddressValuesChanged = updatePeerAddress(entry.info.primary, packetReceiver, packet);
						}
						else {
							entry.wiredTimer = (MicroTime) packet.header.clone();
							entry.wiredInterface = packetReceiver;
														
							if (entry.info.secondary == null) {
								entry.info.secondary = new AddressEntry();
							}
							peerAddressValuesChanged = updatePeerAddress(entry.info.secondary, packetReceiver, packet);
						}

						// A name change is recorded only for the name; the description is never
						// updated after the entry is created.
						if (!entry.info.name.equals(((ServerAnnounce)packet.message).credentials.deviceName)) {
							entry.info.name = new String(((ServerAnnounce)packet.message).credentials.deviceName);
							peerMetaDataChanged = true;							
						}	
						
						if (peerAddressValuesChanged || peerMetaDataChanged) {
							Logger.debug(entry.info.toString());
							if (peerMetaDataChanged) {
								Logger.debug("Name: " + entry.info.name);
							}
								
							if (peerAddressValuesChanged) {
								Logger.debug((packetReceiver.isWireless() ? "Wireless " : "Wired ") + "Peer address :: " + packet.address.toString() + " Interface Address :: " + packetReceiver.getHostName());
							}								
						}

						// Every path through this method releases the packet exactly once.
						packet.release();
					}
				}			        
			}
		}   
	
	/**
	 * Log an error from trying to process an invalid message
	 */
	private static void logInvalidMessage(final String reason, final Packet context) {
		Logger.error("Recd invalid message from : " + context.address + " Reason : " + reason);
	}
	
	/**
	 * Only version 3 frames of type 11 are parsed; anything else returns null. Parse exceptions
	 * are logged and also give null.
	 */
	private static app.net.records.Packet parseMessage(final Packet registry, final FrameHeader header, final DataInputStream stream) {
		ServerAnnounce result = null;
		
		if (header.version != 3) {
			logInvalidMessage("Booster version mismatch", registry);
		}
		else {
			Class type = null;			
			try {
				switch (header.type) {
					case 11:
						type = ServerAnnounce.class;
						result = ServerAnnounce.read(stream, header);
						break;
					default:
						logInvalidMessage("Unknown Message Type : " + header.type, registry);
						break;
				}
			}
			catch (Exception ex) {
				logInvalidMessage("Message De-Serailization Failed : " + type.getName(), registry);
				Logger.logException(ex);
			}
		}
		
		return result;
	}
}
