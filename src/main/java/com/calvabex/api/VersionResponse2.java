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

import app.log.PercentDecoder;

/**
 * Parses a reply whose only field of interest is the numeric version element.
 */
public final class VersionResponse2 extends ServerResponse {

	/** Version value parsed from the response */
	public long version = 0;

	/** Constructor which sets the expected response type */
	public VersionResponse2() {
		expectedType = 21;
	}

	/**
	 * SAX Parser callback interface.
	 * Handles start/end tag callbacks and other data
	 */
	protected final class VersionHandler extends DefaultHandler {

		/** Buffer to capture tag value */
		private StringBuffer text = null;
		
		/** The element code of the current tag*/
		private int elementCode = -1;

		/** Response object to write parsed data to */
		private VersionResponse2 response = null;

		/**
		 * Constructor
		 * @param response Response object to write parsed data to
		 */
		public VersionHandler(VersionResponse2 response) {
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
			// Unlike the other handlers, other tags do not reset elementCode here; endElement is
			// what returns it to -1.
			if (inLocalName.equals("version")) {
				elementCode = 0;
			}
			// Buffer cleared on each start tag, so nested text before the last opening tag is
			// dropped.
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
			String value = PercentDecoder.decode(text.toString());
			switch (elementCode) {
			case 0:
				// An empty or non-numeric version throws NumberFormatException out of parse.
				response.version = Long.parseLong(value);
				break;
			}
			text.setLength(0);
			elementCode = -1;
		}
	}

	/** Creates parser and parses xml body string */
	protected final ServerResponse parse(String xmlBody) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		VersionHandler handler = new VersionHandler(this);
		// The body is encoded with the platform default charset before parsing.
		parser.parse(new InputSource(new ByteArrayInputStream(xmlBody.getBytes())), handler);
		return this;
	}
}
