package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class VulkanoListRequest extends ServerRequest {

	/** Constructor */
	public VulkanoListRequest() {
		type = 16;
		session = null;	
		httpClient = new HttpUtils();
	}

    /**
     * Builds url and fetches response
     * @param serverUrl Server url
     * @return VulkanoListResponse object with return values
     */
	public final ServerResponse fetch(String serverUrl) throws IOException, ParserConfigurationException, SAXException {
		// The fixed address is appended to serverUrl, so the result is only the bare list address
		// when serverUrl is empty.
		serverUrl += "http://downloads.example/web/TrialVulkanoList.xml";
		String xmlBody = httpClient.readResponse(serverUrl, "", session);
		ServerResponse response = new VulkanoListResponse();
		// Both codes start at 0 because the list document carries no STATUS or RESPONSECODE
		// elements.
		response.statusCode = 0;
		response.responseCode = 0;
		return response.parse(xmlBody);
	}
}
