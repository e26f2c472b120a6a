package com.evnetia.epg.cache;

import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class is used to maintain the header and device type information about each
 * headend receiving the programming schedule.  Allows maintaining and changing
 * headend specific device type sets.
 */
public final class Headend {
	// Headend Flags
	private static int NONE 				= 0;
	/**
	 * Bit flags; parse accepts a headend only when all four are set.
	 */
	private static int HAS_HEADEND_ID 		= 0x01;
	private static int HAS_NAME 			= 0x02;
	private static int HAS_MSO_ID 			= 0x04;
	private static int HAS_MSO_NAME			= 0x08;
	
	private static int REQUIRED_FLAGS = HAS_HEADEND_ID | HAS_NAME | HAS_MSO_ID | HAS_MSO_NAME; 
	
	private String headendId = null;
	private String name = null;
	private String msoId = null;
	private String msoName = null;
	/**
	 * Not read from XML; it stays 0 unless setSourceType is called.
	 */
	private int sourceType = 0;
	/**
	 * Null until setDevices is called; parse never fills it.
	 */
	private Vector devices = null;

	/**
	 * Construct an empty headend object.
	 */
	public Headend() {
		// Nothing to do .....
	}
	
	/**
	 * Parse the fields of the definitions associated with the headend
	 * node from the headend set.  
	 * 
	 * @param n node from an xml document defining a headend. 
	 * @return an instance of the headend, or null if a required attribute is missing.
	 */
	public static Headend parse(Node n) {
		Headend result = null;
		
		int flags = NONE;
		if (n.hasAttributes() == true) {
			result = new Headend();
			
			// Parse the attributes assigned to the node defining the headend
			NamedNodeMap attrs = n.getAttributes();
			// Unknown attributes are ignored. A repeated attribute name simply overwrites the
			// value and sets the same bit again.
			for (int i=0; ((attrs != null) && (i<attrs.getLength())); i++) {
				Node attr = attrs.item(i);
				if (attr != null && attr.getNodeValue() != null) {
					String value = attr.getNodeValue();
					if (attr.getNodeName().equals("headendId")) {
						result.headendId = value;
						flags |= HAS_HEADEND_ID;
					}
					else if (attr.getNodeName().equals("name")) {
						result.name = value;
						flags |= HAS_NAME;
					}
					else if (attr.getNodeName().equals("msoId")) {
						result.msoId = value;
						flags |= HAS_MSO_ID;
					}
					else if (attr.getNodeName().equals("msoName")) {
						result.msoName = value;
						flags |= HAS_MSO_NAME;
					}
				}
			}
		}
		
		// Validate all of the parsed information...
		return (flags != REQUIRED_FLAGS) ? null : result;
	}
	
	/**
	 * Retrieve the unique identifier assigned to the headend.
	 * 
	 * @return headend identifier
	 */
	public final String getHeadendId() {
		return headendId;
	}
	
	/**
	 * Retrieve the name of the headend.
	 * 
	 * @return name assigned the headend.
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * Retrieve the vector of device types supported by this headend.
	 * 
	 * @return supported device types.
	 */
	public final Vector getDevices() {
		return devices;
	}
	
	/**
	 * Assign the vector of device types supported by this headend.
	 * 
	 * @param v vector of supported device types.
	 */
	public final void setDevices(Vector v) {
		devices = v;
	}
	
	/**
	 * Retrieve the source type this headend was listed for. 
	 * @return source type
	 */
	public final int getSourceType() {
		return sourceType;
	}
	
	/**
	 * Set the source type this headend was listed for.  This value is
	 * initialized to 0.
	 * 
	 * @param s source type
	 */
	public final void setSourceType(int s) {
		sourceType = s;
	}
	
}
