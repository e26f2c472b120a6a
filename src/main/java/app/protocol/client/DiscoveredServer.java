/*
 * Holds one server learned from announces: its entry record, the last announce time and receiving
 * interface for each of the wireless and wired paths, and a list node for linking.
 */
package app.protocol.client;

import app.net.records.LinkNode;
import app.net.records.MicroTime;
import app.net.records.ServerEntry;

public final class DiscoveredServer {
    public DiscoveredServer(final String serverId, final String name, final String description) {
        this.info = new ServerEntry(serverId, name, description);
    }

    public ServerEntry     info               = null;
    public MicroTime       wirelessTimer      = null;
	public MicroTime       wiredTimer         = null;
	public WlanInterface   wirelessInterface = null;
	public WlanInterface   wiredInterface    = null;
    public LinkNode        node               = new LinkNode(this);
}
