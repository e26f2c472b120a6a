/*
 * Plain mutable record for one UPnP device: its UDN and friendly name plus renderer state
 * (transport state, file path, volume, container id), with static strings naming three transport
 * states.
 */
package com.calvabex.upnpserver;

public class MediaDevice {
	
	public String UDN;
	public String friendlyName;
	
    // Parameters associated with the renderer. //
	public String rcTransportState;
	public String fullFilePath;
	public int    volume;
	public int 	  containerID;
	
	public static String transportPlaying = "PLAYING";
	public static String transportPausedPlayback = "PAUSED_PLAYBACK";
	public static String transportStopped = "STOPPED";

	public MediaDevice(String udn, String friendlyName,
		String transpState) {
		UDN = udn;
		this.friendlyName = friendlyName;
		this.rcTransportState = transpState;
	}
}
