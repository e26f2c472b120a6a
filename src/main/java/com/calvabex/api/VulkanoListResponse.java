package com.calvabex.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds the vulkano entries read from the list document, one per vulkano element, in document
 * order.
 */
public final class VulkanoListResponse extends ServerResponse {

	/** Vector to store details of vulkano */
	public Vector vulkanos = null;

	/** Inner class Vulkano represents details of each vulkano */
	public final class Vulkano {
		/** Name of vulkano */
		public String name = null;
		/** Password of vulkano */
		public String password = null;
	}

	/** Constructor which sets the expected response type */
	public VulkanoListResponse() {
		expectedType = 16;
		// Starts empty so callers see an empty Vector, not null, when the document has no entries.
		vulkanos = new Vector();
	}

	/**
	 * SAX Parser callback interface. Handles start/end tag callbacks and other data
	 */
	protected final class VulkanoListHandler extends DefaultHandler {

		/** Response object to write parsed data to */
		private VulkanoListResponse response = null;

		/**
		 * Constructor
		 * @param response Response object to write parsed data to
		 */
		public VulkanoListHandler(VulkanoListResponse response) {
			this.response = response;
		}

		/**
		 * Resolves every external entity to empty content
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			return new InputSource(new StringReader(""));
		}

		/**
		 * SAX Parser start document callback
		 */
		public final void startDocument() throws SAXException {
			super.startDocument();
		}

		/**
		 * SAX Parser start tag callback
		 */
		public final void startElement(String inUri, String inLocalName, String inQName, Attributes inAttributes) throws SAXException {			
			super.startElement(inUri, inLocalName, inQName, inAttributes);
			if (inLocalName.equals("vulkano")) {
				Vulkano v = new Vulkano();
				// Values come only from the name and pwd attributes; a missing attribute leaves
				// that field null.
				v.name = inAttributes.getValue("name");
				v.password = inAttributes.getValue("pwd");
				// Every vulkano element adds an entry, so a repeated name produces a duplicate
				// entry.
				response.vulkanos.addElement(v);
			}
		}
	}

	/** Creates parser and parses xml body string */
	protected final ServerResponse parse(String xmlBody) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		VulkanoListHandler handler = new VulkanoListHandler(this);
		// The body is encoded with the platform default charset before parsing.
		parser.parse(new InputSource(new ByteArrayInputStream(xmlBody.getBytes())), handler);
		return this;
	}
}
