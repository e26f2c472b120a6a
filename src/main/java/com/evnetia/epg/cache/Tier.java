/*
 * Reads a tier element into a numeric id and a name, and returns null unless both are found. The
 * id comes from the id attribute. The name comes from the element's leading text node, which is
 * read only when the element is named tier and has attributes.
 */
package com.evnetia.epg.cache;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Tier {
	private static int NONE = 0;
	private static int HAS_ID = 0x01;
	private static int HAS_NAME = 0x02;
	
	private static int REQUIRED_FLAGS = HAS_ID | HAS_NAME;
	
	private int id = 0;
	private String name = null;
	
	public Tier() {
		// Nothing to do....
	}
	
	/**
	 * Builds a tier directly, without the check that both values are present.
	 */
	public Tier(String value, int idVal) {
	    name = value;
		id = idVal;
	}
	
	public final int getId() {
		return id;
	}
	
	public final String getName() {
		return name;
	}
	
	public static Tier parse(Node n) {
		Tier result = null;
		
		int flags = NONE;
		if (n.hasAttributes() == true) {
			result = new Tier();
			
			NamedNodeMap attrs = n.getAttributes();
			for (int i=0; (attrs != null) && (i<attrs.getLength()); i++) {
				Node attr = attrs.item(i);
				if (attr != null && attr.getNodeValue() != null) {
					String value = attr.getNodeValue();
					if (attr.getNodeName().equals("id")) {
						flags |= HAS_ID;
						// A non-numeric id makes parse throw NumberFormatException instead of
						// returning null.
						result.id = Integer.parseInt(value);
					}
				}
			}
		}
		
		if (n.getNodeName().equals("tier") && n.hasChildNodes()) {
			Node t = n.getFirstChild();
			if ((t != null) && (t.getNodeType() == Node.TEXT_NODE) && (result != null)) {
				flags |= HAS_NAME;
				result.name = t.getNodeValue();
			}
		}
		return (flags != REQUIRED_FLAGS) ? null : result;
	}
}
