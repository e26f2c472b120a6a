/*
 * Parses a keys XML file into KeyEntry records during construction. The SAX handler turns each
 * element whose name begins with Key, but not Keys, into one entry. It splits the entry's text on
 * ';': field 0 is the key code, field 1 the modifiers, field 3 the flags and field 4 the label,
 * and field 2 is never read. getEntries returns the collected vector, or null when no element
 * matched.
 */
package com.calvabex.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.netaddr.StringUtils;

/**
 * XML parser for the keys file
 */
public final class KeyFileParser {

	/**
	 * One parsed key element; the handler always overwrites the -1 flags, using 0 when there are
	 * fewer than four fields.
	 */
	public final class KeyEntry {
		public int keyCode = 0;
		public int modifiers = 0;
		public int flags = -1;
		public String label = null;
	}

	/** Vector of KeyEntry objects */
	private Vector entries = new Vector();

	/** Constructor */
	public KeyFileParser(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		// Parsing runs entirely inside the constructor, so entries is complete when it returns; an
		// exception skips the close below.
		parser.parse(inputStream, new KeyHandler());
		inputStream.close();
	}

	/** Returns vector of KeyEntry objects, or null if there are none */
	public final Vector getEntries() {
		return (entries.size() > 0 ? entries : null);
	}

	/**
	 * SAX Parser callback interface. Handles start/end tag callbacks and other data
	 */
	protected final class KeyHandler extends DefaultHandler {

		/** Buffer to capture tag value */
		private StringBuffer text = null;
		/** The element code of the current tag*/
		private int elementCode = -1;

		/**
		 * Resolves every external entity to empty content
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			return new InputSource(new StringReader(""));
		}

		public final void startDocument() throws SAXException {
			super.startDocument();
			text = new StringBuffer();
		}

		public final void startElement(String inUri, String inLocalName, String inQName, Attributes inAttributes) throws SAXException {			
			super.startElement(inUri, inLocalName, inQName, inAttributes);
			// Matches names such as Key1 but not the Keys container, which gets -1 and adds no
			// entry.
			if (inLocalName.startsWith("Key") && !inLocalName.startsWith("Keys")) {
				elementCode = 0;
			}
			else {
				elementCode = -1;
			}
			text.setLength(0);
		}

		public final void characters(char[] inCharacters, int inStart, int inLength) throws SAXException {
			super.characters(inCharacters, inStart, inLength);
			text.append(inCharacters, inStart, inLength);
		}

		public final void endElement(String inUri, String inLocalName, String inQName) throws SAXException {
			super.endElement(inUri, inLocalName, inQName);
			String value = text.toString();
			switch (elementCode) {
				case 0:
				KeyEntry entry = new KeyEntry();
				String values[] = StringUtils.split(value, ";");
				// For example, "13;2;x;1;Enter" gives keyCode 13, modifiers 2, flags 1 and label
				// Enter; a non-numeric field throws NumberFormatException out of the parse.
				entry.keyCode = (values.length > 0 ? Integer.parseInt(values[0]) : 0);
				entry.modifiers = (values.length >= 2 ? Integer.parseInt(values[1]) : 0);
				entry.flags = (values.length >= 4 ? Integer.parseInt(values[3]) : 0);
				entry.label = (values.length >= 5 ? values[4] : "");
				entries.addElement(entry);
				break;
			}
			text.setLength(0);
			elementCode = -1;
		}
	}

}
