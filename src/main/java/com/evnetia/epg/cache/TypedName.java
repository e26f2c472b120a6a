/*
 * Holds a name and type pair read from an element's name and type attributes. parse returns the
 * pair only when both attributes have values; other attributes are ignored, and a node without
 * attributes gives null.
 */
package com.evnetia.epg.cache;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class TypedName {
	// Flags for parsing general purpose name-value pair
	private static int NONE = 0;
	private static int HAS_NAME = 0x01;
	private static int HAS_TYPE = 0x02;

	private static int ALL_FLAGS = HAS_NAME | HAS_TYPE;

	private String name = null;
	private String type = null;

	public TypedName() {
		// nothing to do
	}

	public final String getName() {
		return name;
	}

    public final String getType() {
        return type;
    }
	
	public static TypedName parse(Node n) {
        TypedName result = null;
		
		int flags = NONE;
		if (n.hasAttributes() == true) {
			result = new TypedName();

			NamedNodeMap attrs = n.getAttributes();
			for (int i=0; ((attrs != null) && (i<attrs.getLength())); i++) {
				Node attr = attrs.item(i);
				if (attr != null && attr.getNodeValue() != null) {
					String value = attr.getNodeValue();
					if (attr.getNodeName().equals("name")) {
						result.name = value;
						flags |= HAS_NAME;
					}
                    else if (attr.getNodeName().equals("type")) {
                        result.type = value;
                        flags |= HAS_TYPE;
                    }
				}
			}
		}
		// Example: name="HD" on its own gives flags 0x01 rather than ALL_FLAGS (0x03), so parse
		// returns null.
		return (flags != ALL_FLAGS) ? null : result;
	}
}
