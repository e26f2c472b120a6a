/*
 * Asks the server's /sourcelogos endpoint for its last update date and passes the XML body to
 * SourceLogosResponse for parsing.
 */
package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class SourceLogosRequest extends ServerRequest {

	/** Constructor */
	public SourceLogosRequest() {
		type = 17;
		session = null;	
		httpClient = new HttpUtils();
	}
	
    /**
     * Builds url and fetches response
     * @param serverUrl Server url
     * @return SourceLogosResponse object with return values
     */
	public final ServerResponse fetch(String serverUrl) throws IOException, ParserConfigurationException, SAXException {
		serverUrl += "/sourcelogos";
		// Fixed query that asks only for lastUpdateDate at version 2.0; no per-call values are
		// added.
		String queryParams = "?fetch=lastUpdateDate&version=2.0";
		String xmlBody = httpClient.readResponse(serverUrl, queryParams, session);
		ServerResponse response = new SourceLogosResponse();
		// The SourceLogosResponse handler never sets these codes, so they stay 0 after parsing.
		response.statusCode = 0;
		response.responseCode = 0;
		return response.parse(xmlBody);
	}
}
