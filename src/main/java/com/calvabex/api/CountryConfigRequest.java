/*
 * Fetches the country configuration XML over HTTP and hands it to a new CountryConfigResponse,
 * whose parse fills that response and returns it. Request type 14 matches that response's
 * expectedType.
 */
package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class CountryConfigRequest extends ServerRequest {
	
	public CountryConfigRequest() {
		this.type = 14;
		this.session = null;
		httpClient = new HttpUtils();
	}
	
	@Override
	public final ServerResponse fetch(String server) throws IOException, ParserConfigurationException, SAXException {
		// fall back to the default configuration URL when no server is given
		String uriStr = null;
		if( server != null ) 
			uriStr = server;
		else
			uriStr = "http://config-server.example/Feature/VulkanoCountryConfig.xml";
		String uriQuery = "";
		// The query is empty and session is null from the constructor, so the URL alone selects
		// the document.
		String xmlString = httpClient.readResponse(uriStr, uriQuery, this.session);

		ServerResponse response = new CountryConfigResponse();
		response.statusCode = 0;
		response.responseCode = 0;
		
		return response.parse(xmlString);
	}
	
}
