/*
 * Parses the reply to a set-EPG-info request into the status fields this class inherits. parse
 * drives a SAX parser with the inner handler. startElement records the latest element's code and
 * characters gathers text. endElement decodes that text and writes it to statusCode, responseCode,
 * responseDetail or flags by the code, ignoring any other element.
 */
package com.calvabex.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.log.Logger;
import app.log.PercentDecoder;

/**
* Handler for response from SetEpgInfoRequest.
*/

public final class SetEpgInfoResponse extends ServerResponse {
	
	public SetEpgInfoResponse() {
		this.expectedType = 12;
	}

	@Override
	protected final ServerResponse parse(String repsonseString)throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		SetEpgInfoHandler handler = new SetEpgInfoHandler(this);
		parser.parse(new InputSource(new ByteArrayInputStream(repsonseString.getBytes())), handler);
		return this;
	}
	
	
	protected final class SetEpgInfoHandler extends DefaultHandler {
		private StringBuffer text = null;
		private int currentTag = -1;
		private SetEpgInfoResponse owner = null;

		public SetEpgInfoHandler(SetEpgInfoResponse owner) {
			this.owner = owner;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
			// External entities resolve to empty input, so the parser reads nothing outside the
			// reply.
			return new InputSource(new StringReader(""));
		}

	
		@Override
		public final void startDocument() throws SAXException {
			super.startDocument();
			this.text = new StringBuffer();
		}

		@Override
		public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("STATUS")) {
				this.currentTag = 0;
			} else if (localName.equals("RESPONSECODE")) {
				this.currentTag = 1;
			} else if (localName.equals("RESPONSEDETAIL")) {
				this.currentTag = 2;
			}else if (localName.equals("MOUNT_STATUS")) {
				this.currentTag = 3;
			} else {
				this.currentTag = -1;
			}
			// Clearing on each start tag keeps only the text after the latest start tag, so a
			// wrapper element's end tag finds just whitespace and code -1.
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
			
			switch (this.currentTag) {
			case 0:
				// Status and response code have no fallback, so a non-numeric value throws
				// NumberFormatException out of parse.
				this.owner.statusCode = Integer.parseInt(value);
				break;
			case 1:
				this.owner.responseCode = Integer.parseInt(value);
				break;
			case 2:
				this.owner.responseDetail = value;
				break;
			case 3:
				try {
					// A bad MOUNT_STATUS only logs and sets flags to 0, e.g. "yes" gives 0.
					this.owner.flags = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					this.owner.flags = 0;
					Logger.error("Incorrect mount status of Hard drive");
				}
				break;
			default:
				break;
			}
			
			// Reset after every end tag so a stale code cannot apply again to the next end tag.
			this.text.setLength(0);
			this.currentTag = -1;
		}
	}
}
