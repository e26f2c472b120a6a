/*
 * Turns a server's status element into a yes or no result, where valid is true only when the
 * element's first child is the text VALID.
 */
package com.evnetia.epg.cache;

import app.log.Logger;

import org.w3c.dom.Node;

public final class ValidationStatus {
	private boolean valid = false;
	
	public ValidationStatus() {
		
	}
	
	public final boolean isValid() {
		return valid;
	}
	
	/**
	 * Returns null for any element not named status; an empty status element gives an object with
	 * valid false and logs nothing.
	 */
	public static ValidationStatus parse(Node n) {
		ValidationStatus result = null;
		
		if (n.getNodeName().equals("status")) {
			result = new ValidationStatus();
			
			if (n.hasChildNodes() == true) {
				Node t = n.getFirstChild();
				if (t != null) {
					if (t.getNodeType() == Node.TEXT_NODE) {
						String value = t.getNodeValue();
						// The match is exact and case-sensitive, so surrounding whitespace sends
						// the value to the logged error branch, leaving valid false.
						if (value.equals("VALID")) {
							result.valid = true;
						} 
						else if (value.equals("INVALID")) {
							result.valid = false;
						}
						else {
							Logger.error("Invalid String received in server response " + value);
						}
					}
					else {
						Logger.error("Invalid server response in Zip validation... ");
					}
				}
			}
		}
		
		return result;
	}
}
