/*
 * Replaces the five XML special characters with entity references, looking up each character of
 * the input in a static table; a null value throws at value.length().
 */
package com.evnetia.epg.util;

import java.util.Enumeration;
import java.util.Hashtable;

public final class XmlEscaper {
	
	private static Hashtable entities = new Hashtable();
	
	static {
		entities.put("<", "&lt;");
		entities.put(">", "&gt;");
		entities.put("\"", "&quot;");
		entities.put("'", "&#039;");
		entities.put("&", "&amp;");
	}
	
	public final static String escape (String value) {

		String character;
		String transform;
		
		// escape every character in a single pass so entities are not escaped twice
		StringBuilder escaped = new StringBuilder(value.length());
		
		for(int i = 0; i < value.length(); i++) {
			
			character = value.substring(i, i + 1);
			// Characters not in the table are copied as they are, so "a<b&c" becomes
			// "a&lt;b&amp;c".
			transform = (String)entities.get(character);
			
			escaped.append(transform != null ? transform : character);
		}
		
		return escaped.toString();
	}
}
