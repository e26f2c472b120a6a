package app.net.status;

import app.netaddr.PeerRecord;

/**
 * Container for network connection information.
 * This data structure contains information about the current network
 * connection.
 */
public final class ConnectionInfo {
	/**
	 * Null until assigned; this class does no checks of its own.
	 */
	public PeerRecord primaryPeer;
	public PeerRecord secondaryPeer;
	/**
	 * Plain public fields, filled and read by the callers.
	 */
	public int 				portNumber;
	public int 				flags;
	public int 				sessionId;
	public boolean			connected;
}
