/*
 * Holds one listing entry: an id, a country name and a server given as IP, port and name strings,
 * plus flags for EPG support and remote recording. The values are stored exactly as passed, and
 * each setter overwrites its field with no checks.
 */
package com.evnetia.epg.cache;

/**
 * A listing built through the constructor starts as EPG-supported and without remote recording.
 */
public final class Listing {
    private String id = null;
    private String countryName = null;
    private String serverIp = null;
    /**
     * The port is kept as text, and nothing here parses it or checks its range.
     */
    private String serverPort = null;
    private String serverName = null;
    /**
     * A Listing has this flag false only after setEpgSupported(false), because the only
     * constructor sets it to true.
     */
    private boolean epgSupported = false;

    /**
     * Stays false unless setRemoteRecordingSupported changes it.
     */
    private boolean remoteRecordingSupported = false;

    public Listing(String id, String countryName, String serverIp, String serverPort, String serverName) {
        this.id = id;
        this.countryName = countryName;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.serverName = serverName;

        // The EPG-supported flag is set even when every argument is null.
        epgSupported = true;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getCountryName() {
        return countryName;
    }

    public final void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public final String getServerIp() {
        return serverIp;
    }

    public final void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public final String getServerPort() {
        return serverPort;
    }

    public final void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public final String getServerName() {
        return serverName;
    }

    public final void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public final boolean isEpgSupported() {
        return epgSupported;
    }

    public final void setEpgSupported(boolean epgSupported) {
        this.epgSupported = epgSupported;
    }

	public final boolean isRemoteRecordingSupported() {
	    return remoteRecordingSupported;
    }

	public final void setRemoteRecordingSupported(boolean remoteRecordingSupported) {
	    this.remoteRecordingSupported = remoteRecordingSupported;
    }

}
