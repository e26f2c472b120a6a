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
 * Parses a status reply into the status code, response code, detail text and the MOUNT_STATUS
 * flags.
 */
public final class StatusResponse extends ServerResponse {

	/** Constructor which sets the expected response type */
	public StatusResponse() {
		expectedType = 5;
	}

	/**
	 * SAX Parser callback interface.
	 * Handles start/end tag callbacks and other data
	 */
	protected final class StatusHandler extends DefaultHandler {

		/** Buffer to capture tag value */
		private StringBuffer text = null;
		
		/** The element code of the current tag*/
		private int elementCode = -1;

		/** Response object to write parsed data to */
		private StatusResponse response = null;

		/**
		 * Constructor
		 * @param response Response object to write parsed data to
		 */
		public StatusHandler(StatusResponse response) {
			this.response = response;
		}

		/**
		 * Resolves every external entity to empty content
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			// Every external entity or DTD reference reads as empty text, so parsing never fetches
			// anything outside the body.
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
			if (inLocalName.equals("STATUS")) {
				elementCode = 0;
			}
			else if (inLocalName.equals("RESPONSECODE")) {
				elementCode = 1;
			} 
			else if (inLocalName.equals("RESPONSEDETAIL")) {
				elementCode = 2;
			}
			 else if (inLocalName.equals("MOUNT_STATUS")) {
					elementCode = 3;
				}
			else {
				elementCode = -1;
			}
			// The buffer is cleared on every opening tag, so only text after the last start tag
			// reaches endElement.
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
			// Only a value whose element was recognised is used; unknown tags fall through the
			// switch with no effect.
			String value = PercentDecoder.decode(text.toString());
			switch (elementCode) {
			case 0:
				// STATUS and RESPONSECODE are not guarded, so non-numeric or empty text throws
				// NumberFormatException out of parse.
				response.statusCode = Integer.parseInt(value);
				break;
			case 1:
				response.responseCode = Integer.parseInt(value);
				break;
			case 2:
				response.responseDetail = value;
				break;
			case 3:
				try{
					response.flags = Integer.parseInt(value);
				}
				catch(NumberFormatException e){
					// A MOUNT_STATUS that is not numeric becomes 0 and is logged, rather than
					// stopping the parse.
					response.flags = 0;
					Logger.error("Incorrect mount status of Hard drive");
				}
				
				break;
			}
			text.setLength(0);
			// Resetting the code stops a parent's closing tag from storing this element's value a
			// second time.
			elementCode = -1;
		}
	}

	/** Creates parser and parses xml body string */
	protected final ServerResponse parse(String xmlBody) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		StatusHandler handler = new StatusHandler(this);
		// The body is encoded with the platform default charset and the parser then decodes those
		// bytes again.
		parser.parse(new InputSource(new ByteArrayInputStream(xmlBody.getBytes())), handler);
		return this;
	}
}
