/*
 * Turns the country configuration XML into a Vector of Listing objects, one per country element.
 * parse runs a SAX parser with the inner handler. The handler shares the current Listing, a text
 * buffer and a tag code across its callbacks. startElement picks the code and creates or updates
 * the Listing, characters gathers text, and endElement stores the text in the field the code
 * selects, then appends the Listing when its country element closes. Child elements must sit
 * inside a country, since they write to the Listing created there.
 */
package com.calvabex.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.log.Logger;
import app.log.PercentDecoder;
import com.evnetia.epg.cache.Listing;

/**
* Handler for response from CountryConfigRequest.
*/
public final class CountryConfigResponse extends ServerResponse {
	/**
	 * Starts empty in the constructor and grows in document order. parse never clears it, so
	 * parsing the same instance twice appends to the earlier entries.
	 */
	public Vector countries = null;

	public CountryConfigResponse() {
		this.expectedType = 14;
		countries = new Vector();
	}

	@Override
	protected final ServerResponse parse(String repsonseString)	throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With external general and parameter entities turned off, the parser never loads an
		// outside resource that the response refers to.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		CountryConfigHandler handler = new CountryConfigHandler(this);
		parser.parse(new InputSource(new ByteArrayInputStream(repsonseString.getBytes())), handler);
		return this;
	}

	protected final class CountryConfigHandler extends DefaultHandler {
		private Listing currentCountry = null;
		private StringBuffer text = null;
		private int currentTag = -1;
		private CountryConfigResponse owner = null;
	
		public CountryConfigHandler(CountryConfigResponse owner) {
			this.owner = owner;
		}
		
		@Override
		public final void startDocument() throws SAXException {
			super.startDocument();
			this.text = new StringBuffer();
		}

		@Override
		public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("country")) {
				this.currentTag = 0;
				// The Listing starts with all nulls and is filled from the id and fn attributes. A
				// missing attribute leaves that field null.
				this.currentCountry = new Listing(null, null, null, null, null);
				this.currentCountry.setId(attributes.getValue("id"));
				this.currentCountry.setCountryName(attributes.getValue("fn"));
			} else if (localName.equals("epg")) {
				this.currentTag = 1;
				int curvalue = 0;
				try {
					// support="1" gives true and "0" gives false. A missing or non-numeric value
					// throws, is logged and leaves curvalue at 0, so EPG counts as unsupported.
					curvalue = Integer.parseInt(attributes.getValue("support"));
				} catch (Exception ex) {
					Logger.logException(ex);
				}
				this.currentCountry.setEpgSupported(curvalue != 0 );
			} else if (localName.equals("remote_rec")) {
				this.currentTag = 5;
			} else if (localName.equals("svr")) {
				this.currentTag = 2;
			} else if (localName.equals("svrip")) {
				this.currentTag = 3;
			} else if (localName.equals("port")) {
				this.currentTag = 4;
			} else {
				this.currentTag = -1;
			}
			// Clearing here means only text after the latest start tag reaches endElement. When a
			// country closes, the buffer holds just the whitespace after its last child and
			// currentTag is -1, so no field changes.
			this.text.setLength(0);
		}

		@Override
		public final void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			this.text.append(ch, start, length);
		}

		@Override
		public final void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			
			String value = PercentDecoder.decode(this.text.toString());
			int curvalue = 0;
			// Only codes 2 to 5 store text. Codes 0 and 1 are handled entirely in startElement.
			switch (this.currentTag) {
			case 2:
				this.currentCountry.setServerName(value);
				break;
			case 3:
				this.currentCountry.setServerIp(value);
				break;
			case 4:
				this.currentCountry.setServerPort(value);
				break;
			case 5:
				try {
					curvalue = Integer.parseInt(value);
				} catch (Exception ex) {
					Logger.logException(ex);
				}
				this.currentCountry.setRemoteRecordingSupported(curvalue != 0);
				break;
			default:
				break;

			}

			if (localName.equals("country")) {
				this.owner.countries.addElement(this.currentCountry);
			}

			this.text.setLength(0);
			this.currentTag = -1;
		}
	}
}
