package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class ConfigRequest extends ServerRequest {

	/** EPG disabled flag passed on to the response */
	public boolean epgDisabled = false;
	/** DVR disabled flag passed on to the response */
	public boolean dvrDisabled = false;

	/** Constructor */
	public ConfigRequest() {
		type = 7;
		session = null;
		httpClient = new HttpUtils();
	}

    /**
     * Builds url and fetches response
     * @param serverUrl Server url
     * @return ConfigResponse object with return values
     */
	public final ServerResponse fetch(String serverUrl) throws IOException, ParserConfigurationException, SAXException {
		// Only the host comes from the caller; the config path is fixed and no query is sent.
		serverUrl += "/web/config";
		String queryParams = "";
		String xmlBody = httpClient.readResponse(serverUrl, queryParams, session);
		ServerResponse response = new ConfigResponse();		
		// Set epg/dvr flags from client
		((ConfigResponse)response).epgDisabled = epgDisabled;
		((ConfigResponse)response).dvrDisabled = dvrDisabled;
		return response.parse(xmlBody);
	}
}
