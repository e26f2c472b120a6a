package p2p.session;

import app.log.Logger;

public final class Protocol {
	public static int subVersion = 2;

	/**
	 * If the boolean param is true, updates the subversion to 1. Else
	 * reverts it back to 2.
	 *
	 * @param newMode
	 *            boolean param controlling subversion
	 */
	public static void setSubVersion(boolean newMode) {
		subVersion = newMode ? 1 : 2;
		Logger.error("p2pProtocolSubVersionPeer p2pProtocolSubVersionPeer = " + subVersion);
	}
}
