/*
 * Turns a channel element's attributes into one or more Channel records, and holds each channel's
 * ids, name, offset and numbers. parse reads the known attributes into a new Channel and sets one
 * bit per attribute it finds. It returns a Vector only when those bits match one of two accepted
 * masks, and it adds one copy of the channel for each extra number in the space-separated
 * channelNum list. parseChannelNumbers fills the array that getChannelNumber reads, so a Channel
 * made with the no-argument constructor must be parsed before that getter is used.
 */
package com.evnetia.epg.cache;

import java.util.Vector;

import app.log.Logger;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Channel {
	// Flags for initial parsing validation of this object... 
	private static int NONE = 0;
	private static int HAS_PRG_SVC_ID 	= 0x01;
	private static int HAS_SOURCE_ID 	= 0x02;
	private static int HAS_SOURCE_NAME 	= 0x04;
	private static int HAS_CHANNEL_NUM 	= 0x08;
	private static int HAS_OFFSET = 0x10;
	private static int HAS_CALL_LETTERS = 0x20;
	private static int HAS_IMAGE_ID = 0x40;
	
	/**
	 * parse accepts only these two exact masks, so a node with callLetters but no imageId, or the
	 * reverse, is rejected.
	 */
	private static int ALL_FLAGS = HAS_PRG_SVC_ID | HAS_SOURCE_ID | HAS_SOURCE_NAME | HAS_CHANNEL_NUM | HAS_OFFSET |
	                               HAS_CALL_LETTERS | HAS_IMAGE_ID;
	private static int REQUIRED_FLAGS = HAS_PRG_SVC_ID | HAS_SOURCE_ID | HAS_SOURCE_NAME | HAS_CHANNEL_NUM | HAS_OFFSET;
	
	private String sourceId = null;
	private String prgSvcId = null;
	private String sourceName = null;
	private int offset = 0;
	/**
	 * Holds every number from the channelNum text, in order, and stays null until
	 * parseChannelNumbers runs; the copies that parse adds hold just one entry.
	 */
	private int channelNumbers[] = null;
	
	private String alternateId = null;
	private String callLetters = null;
	private String imageId = null;
	/**
	 * Set only through setSiblings; parse never fills it.
	 */
	private Vector siblings = null;
	
	
	public Channel() {
		// Nothing to do 
	}
	
	/**
	 * Builds a channel without XML: the id strings become empty rather than null, offset is 0, and
	 * the numbers go through the same parsing as the channelNum attribute.
	 */
	public Channel(String channelNumber, String name) {
		parseChannelNumbers(channelNumber);
		sourceName = name;
		
		sourceId = "";
		prgSvcId = "";
		offset = 0;
		alternateId = null;
		siblings = null;
	}
	
	public final int[] getChannelNumbers() {
		return channelNumbers;
	}
	
	/**
	 * Returns the first parsed number; while channelNumbers is still null this throws
	 * NullPointerException.
	 */
	public final int getChannelNumber() {
		return channelNumbers[0];
	}
	
	public final void parseChannelNumbers(String val) {
		// Splitting on a single space means doubled spaces give empty entries: "7  12" becomes
		// ["7", "", "12"], and the empty entry is stored as -1 below.
		String channelNumbers[] = val.split(" ");
		this.channelNumbers = new int[channelNumbers.length];
		
		// Parse all of the alternative numbers, expecting a number and possible a decimal and
		// then a subnumber separated by a decimal
		for (int i=0; i<channelNumbers.length; i++) {
			// A failing entry is logged and stored as -1, and the loop goes on, so the array keeps
			// one slot per split entry.
			try {
				String number = channelNumbers[i]; 	// Expect digit only... 
				// Only the text before the first dot is kept, so "12.1" parses as 12.
				int decimal = channelNumbers[i].indexOf(".");
				if (decimal >= 0) {
					number = channelNumbers[i].substring(0, decimal);
				}
				this.channelNumbers[i] = Integer.parseInt(number); 
			}
			catch (Exception e) {
				// Assign bad channel number id (-1) all bad channel numbers
				this.channelNumbers[i] = -1;

				// Log the exception
				Logger.logException(e);
			}
		}
	}
	
	public final String getCallLetters() {
		return (callLetters != null ? callLetters : "");
	}
	
	public final String getImageId() {
		return (imageId != null ? imageId : "");
	}
	
	public final String getSourceId() {
		return sourceId;
	}
	
	public final void setSourceId(String s) {
		sourceId = s;
	}

	public final String getPrgSvcId() {
		return prgSvcId;
	}
	
	public final void setPrgSvcId(String s) {
	    prgSvcId = s;
	}

	public final String getSourceName() {
		return sourceName;
	}
	
	public final void setSourceName(String s) {
	    sourceName = s;
	}

	
    /**
     * @return the siblings
     */
    public final Vector getSiblings() {
        return siblings;
    }

    /**
     * @param v the siblings to set
     */
    public final void setSiblings(Vector v) {
        siblings = v;
    }


	/**
	 * Returns null when the node has no attributes or the mask fails; otherwise returns a Vector
	 * whose first element is the parsed channel itself.
	 */
	public static Vector parse(Node n) {
		Channel result = null;
		
		int flags = NONE;
		if (n.hasAttributes() == true) {
			result = new Channel();
			
			NamedNodeMap attrs = n.getAttributes();
			for (int i=0; ((attrs != null) && (i<attrs.getLength())); i++) {
				Node attr = attrs.item(i);
				// Attributes with null values are skipped, and unknown names leave the mask
				// unchanged.
				if (attr != null && attr.getNodeValue() != null) {
					String value = attr.getNodeValue();
					if (attr.getNodeName().equals("prgSvcId")) {
						result.prgSvcId = value;
						flags |= HAS_PRG_SVC_ID;
					}
					else if (attr.getNodeName().equals("sourceId")) {
						result.sourceId = value;
						flags |= HAS_SOURCE_ID;
					}
					else if (attr.getNodeName().equals("sourceName")) {
						result.sourceName = value;
						flags |= HAS_SOURCE_NAME;
					}
					else if (attr.getNodeName().equals("channelNum")) {
						result.parseChannelNumbers(value);
						flags |= HAS_CHANNEL_NUM;
					}
					else if (attr.getNodeName().equals("offset")) {
						// A non-numeric offset becomes 0 but still counts as present, so it does
						// not cause rejection.
						try {
							result.offset = Integer.parseInt(value); 
						}
						catch (Exception e) {
							result.offset = 0;
						}
						flags |= HAS_OFFSET;
					}
					else if (attr.getNodeName().equals("callLetters")) {
						result.callLetters = value;
						flags |= HAS_CALL_LETTERS;
					}
					else if (attr.getNodeName().equals("imageId")) {
						result.imageId = value;
						flags |= HAS_IMAGE_ID;
					}
				}
			}
		}
		
		Vector channelsVector = null;
		// Example: the five required attributes alone give 0x1F, which is REQUIRED_FLAGS; adding
		// callLetters and imageId gives 0x7F, which is ALL_FLAGS; adding only callLetters gives
		// 0x3F, which matches neither mask.
		if (flags == ALL_FLAGS || flags == REQUIRED_FLAGS) {
			// Generate one channel per channel number, the first one being the parsed channel itself
			channelsVector = new Vector();
			channelsVector.addElement(result);
			// With channelNum "5 105", the result keeps [5, 105] and one copy holding [105] is
			// added; a single number adds no copies.
			for (int i=1; i<result.channelNumbers.length; i++) { 
				Channel alternate = new Channel();
				// The strings are shared by reference, which is harmless because Java strings are
				// immutable.
				alternate.sourceId = result.sourceId;
				alternate.prgSvcId = result.prgSvcId;
				alternate.sourceName = result.sourceName;
				alternate.offset = result.offset;
				
				alternate.channelNumbers = new int[1];
				alternate.alternateId = result.alternateId;
				alternate.callLetters = result.callLetters;
				alternate.imageId = result.imageId;
				alternate.siblings = result.siblings;
				alternate.channelNumbers[0] = result.channelNumbers[i];
				channelsVector.addElement(alternate);
			}
		}
		
		return channelsVector;
	}
	
}
