/*
 * Holds one scheduled program read from a listing element's attributes, along with an airing
 * record of device settings. parse copies the known attributes and turns airDuration into seconds.
 * It returns the Program only when TMSId, airDuration, airTime and date were all present. Detail
 * text is attached later through setDetails, and the airing accessors synchronize on the instance,
 * so reads and resets of the airing's retry count are serialized.
 */
package com.evnetia.epg.cache;

import app.log.Logger;

import com.calvabex.api.DeviceSettings;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Program {
	// Flags for creating guide program objects from xml listing definition... 
	private static int NONE = 0;
	private static int HAS_TMS_ID = 0x01;
	private static int HAS_AIR_DURATION = 0x02;
	private static int HAS_AIR_TIME = 0x04;
	private static int HAS_DATE = 0x08;
	private static int FLAG_GENRE = 0x10;
	private static int FLAG_NAME = 0x20;
	private static int FLAG_PROG_TYPE = 0x40;
	private static int FLAG_SHOWCARD_ID = 0x80;
	
	/**
	 * parse sets only the four HAS_ bits, and genre, name, progType and showcardId set none, so
	 * flags equals REQUIRED_FLAGS exactly when all four required attributes appear.
	 */
	private static int REQUIRED_FLAGS = HAS_TMS_ID | HAS_AIR_DURATION | HAS_AIR_TIME | HAS_DATE;
	
	private String tmsId = null;
	private String genre = null;
	private String progType = null;
	private String name = null;
	private long durationSeconds = 0;
	private String airTime = null;
	private String showcardId = null;
	private String date = null;
	private ProgramDetail details = null;
	
	/**
	 * Null until setAiring is called; getAiringStatus reports -1 while it is null.
	 */
	DeviceSettings airing = null;
	
	public Program() {
		// Nothing to do... 
	}

	/**
	 * Unlike the no-argument constructor, this one gives the id and text fields empty strings and
	 * leaves only airTime and date null.
	 */
	public Program(String programName) {
		name = programName;
		tmsId = "";
		genre = "";
		progType = "";
		durationSeconds = 0;
		airTime = null;
		showcardId = ""; 
		date = null;
		details = null; 
		airing = null;
	}
	
	public final synchronized DeviceSettings getAiring() {
		return airing;
	}
	
	public final synchronized void setAiring(DeviceSettings a) {
		airing = a;
	}
	
	/**
	 * Matches only when airing.message equals name exactly. On a match, retryCount becomes -1, the
	 * same value getAiringStatus reports when there is no airing. Returns false when airing is
	 * null.
	 */
	public final synchronized boolean resetAiringIfMatches(String name) {
		boolean result = false;
		
		// Reset the retry count to -1 (ready to retry) if a name match is
		// discovered.
		if (airing != null && airing.message.equals(name) == true) {
			airing.retryCount = -1;
			result = true;
		}
		
		return result;
	}
	
	public final synchronized int getAiringStatus() {
		return (airing != null ? airing.retryCount : -1);
	}
	
	public final String getTmsId() {
		return tmsId;
	}
	
	public final long getDurationSeconds() {
		return durationSeconds;
	}
	
	public final String getAirTime() {
		return airTime;
	}
	
	public final String getGenre() {
		return genre;
	}
	
	public final String getShowcardId() {
		return showcardId;
	}
	
	public final String getName() {
		return name;
	}
	
	public final String getDate() {
		return date;
	}
	
	public final void setName(String s) {
		name = s;
	}
	
	public final void setDetails(ProgramDetail d) {
		details = d;
	}
	
	/**
	 * Returns the name, which is null for a parsed Program that had no name attribute.
	 */
	@Override
	public final String toString() {
		return name;
	}
	
	public static Program parse(Node n) {
		Program result = null;
		
		int flags = NONE;
		if (n.hasAttributes() == true) {
			result = new Program();
			
			NamedNodeMap attrs = n.getAttributes();
			for (int i=0; ((attrs != null) && (i<attrs.getLength())); i++) {
				Node attr = attrs.item(i);
				if (attr != null && attr.getNodeValue() != null) {
					String value = attr.getNodeValue();
					if (attr.getNodeName().equals("TMSId")) {
						result.tmsId = value;
						flags |= HAS_TMS_ID;
					}
					else if (attr.getNodeName().equals("airDuration")) {
					    // Parse air duration
					    try {
                            // Reads fixed character positions: for "PT01H30M", hours are "01"
                            // (characters 2 to 3) and minutes are "30" (characters 5 to 6), giving
                            // 3600 + 1800 = 5400 seconds; any seconds part is ignored.
                            String hours = value.substring(2, 4);
                            String minutes = value.substring(5, 7);
                            result.durationSeconds = (Integer.parseInt(hours) * 3600) +
                                                     (Integer.parseInt(minutes) * 60);
                        }
                        catch (Exception e) {
                            result.durationSeconds = 0;
                            Logger.logException(e);
                        }
						// A value that is too short or not numeric leaves 0 seconds and is logged,
						// yet the attribute still counts as present.
						flags |= HAS_AIR_DURATION;
					}
					else if (attr.getNodeName().equals("airTime")) {
						result.airTime = value;
						flags |= HAS_AIR_TIME;
					}
					else if (attr.getNodeName().equals("date")) {
						result.date = value;
						flags |= HAS_DATE;
					}
					else if (attr.getNodeName().equals("genre")) {
						result.genre = value;
					}
					else if (attr.getNodeName().equals("name")) {
						result.name = value;
					}
					else if (attr.getNodeName().equals("progType")) {
						result.progType = value;
					}
					else if (attr.getNodeName().equals("showcardId")) {
						result.showcardId = value;
					}
				}
			}
		}
		// Also returns null when the node has no attributes, because flags then stays NONE.
		return (flags != REQUIRED_FLAGS) ? null : result;
	}
}
