/*
 * Parses an XML stream into a DOM Document with the default DocumentBuilderFactory, turning off
 * external general and parameter entities when the parser supports those features.
 */
package com.evnetia.epg.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class XmlParser {

	public final static Document parse2 (final InputStream stream) throws Exception {
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		
		// The default factory is neither namespace-aware nor validating, and parse errors
		// propagate to the caller.
		return factory
			.newDocumentBuilder()
			.parse(new InputSource(stream));
	}
}
