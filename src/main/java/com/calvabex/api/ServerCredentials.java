package com.calvabex.api;

/**
 * Holds a host, username and password. There are only setters here, so values are written but not
 * read through this class.
 */
public final class ServerCredentials {

	/** Server host url */
	private String host = null;
	/** Server username */
	private String username = null;
	/** Server password */
	private String password = null;

	/** Sets server host url */
	public final void setHost(String host) {
		this.host = host;
	}

	/** Sets server username */
	public final void setUsername(String username) {
		this.username = username;
	}

	/** Sets server password */
	public final void setPassword(String password) {
		this.password = password;
	}
}
