package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class AddVersionRequest extends ServerRequest {

	/** Constructor */
	public AddVersionRequest() {
		type = 21;
		session = null;	
		httpClient = new HttpUtils();
	}

    /**
     * Builds url and fetches response
     * @param serverUrl Server url, or null for the default one
     * @return VersionResponse2 object with return values
     */
	public final ServerResponse fetch(String serverUrl) throws IOException, ParserConfigurationException, SAXException {
		// A null address falls back to the fixed advertisement version file; any other value is
		// used as given.
		if(serverUrl == null)	serverUrl = "http://downloads.example/web/Advertisement/AddVersion.xml";
		String xmlBody = httpClient.readResponse(serverUrl, "", session);
		ServerResponse response = new VersionResponse2();
		// The version document has no status elements, so both codes are preset to 0.
		response.statusCode = 0;
		response.responseCode = 0;
		return response.parse(xmlBody);
	}
}
