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
 * Parses the region and lastUpdateDate values; both stay null when their elements are missing.
 */
public final class SourceLogosResponse extends ServerResponse {

	/** Region string */
	public String region = null;

	/** Date of last update */
	public String lastUpdateDate = null;
		
	/** Constructor which sets the expected response type */
	public SourceLogosResponse() {
		expectedType = 17;
	}
		
	/**
	 * SAX Parser callback interface.
	 * Handles start/end tag callbacks and other data
	 */
	protected final class SourceLogosHandler extends DefaultHandler {

		/** Buffer to capture tag value */
		private StringBuffer text = null;
		
		/** The element code of the current tag*/
		private int elementCode = -1;

		/** Response object to write parsed data to */
		private SourceLogosResponse response = null;

		/**
		 * Constructor
		 * @param response Response object to write parsed data to
		 */
		public SourceLogosHandler(SourceLogosResponse response) {
			this.response = response;
		}

		/**
		 * Resolves every external entity to empty content
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			// Every external entity or DTD reference reads as empty text, so nothing outside the
			// body is fetched.
			return new InputSource(new StringReader(""));
		}

		/**
		 * SAX Parser start document callback
		 */
		public final void startDocument() throws SAXException {
			super.startDocument();
			text = new StringBuffer();
		}

		/**
		 * SAX Parser start tag callback
		 */
		public final void startElement(String inUri, String inLocalName, String inQName, Attributes inAttributes) throws SAXException {			
			super.startElement(inUri, inLocalName, inQName, inAttributes);
			if (inLocalName.equals("region")) {
				elementCode = 0;
			} else if (inLocalName.equals("lastUpdateDate")) {
				elementCode = 1;
			} else {
				elementCode = -1;
			}
			// Buffer cleared on each start tag so only the innermost text reaches endElement.
			text.setLength(0);
		}

		/**
		 * SAX Parser tag value callback
		 */
		public final void characters(char[] inCharacters, int inStart, int inLength) throws SAXException {
			super.characters(inCharacters, inStart, inLength);
			text.append(inCharacters, inStart, inLength);
		}

		/**
		 * SAX Parser end tag callback
		 */
		public final void endElement(String inUri, String inLocalName, String inQName) throws SAXException {
			super.endElement(inUri, inLocalName, inQName);
			// Values are percent-decoded before storing, so escaped characters reach the fields
			// already decoded.
			String value = PercentDecoder.decode(text.toString());
			switch (elementCode) {
			case 0:
				response.region = value;
				break;
			case 1:
				response.lastUpdateDate = value;
				break;
			}
			text.setLength(0);
			// Resetting the code stops a parent's closing tag from overwriting the stored value.
			elementCode = -1;
		}
	}

	/** Creates parser and parses xml body string */
	protected final ServerResponse parse(String xmlBody) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		SourceLogosHandler handler = new SourceLogosHandler(this);
		// The body is encoded with the platform default charset before parsing.
		parser.parse(new InputSource(new ByteArrayInputStream(xmlBody.getBytes())), handler);
		// Logs the parsed values on every call, at error level, and nulls print as "null".
		Logger.error("Region = " + region + " Update time = " + lastUpdateDate);
		return this;
	}
}
