/*
 * Sends the EPG settings held in the public fields as a query on /web/setepginfo and returns the
 * parsed SetEpgInfoResponse. Type 12 matches that response's expectedType.
 */
package com.calvabex.api;

import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.netaddr.StringUtils;

public final class SetEpgInfoRequest extends ServerRequest {

	public int input = -1;
	public int provider = 0;
	public String providerName = null;
	public String headendId = null;
	public int devType = -1;
	public int tiers = 0;
	public String zip = "";
	
	public SetEpgInfoRequest() {
		this.type = 12;
		this.session = null;
		httpClient = new HttpUtils();
	}

	@Override
	public final ServerResponse fetch(String server)throws IOException, ParserConfigurationException, SAXException {

		StringBuilder data = new StringBuilder();
		data.append(server);
		data.append("/web/setepginfo");
		String uriStr = data.toString();

		data.setLength(0);
		data.append("?");
	
		// Integer fields are appended as decimal text without encoding, since digits and a minus
		// sign need none.
		data.append("input=").append(input);
		data.append("&");
		data.append("provider=").append(provider);
		data.append("&");
		// A null providerName or headendId is sent as an empty value. Otherwise the value is
		// form-encoded and "+" becomes "%20", e.g. "Cable One" becomes "Cable%20One".
		data.append("providername=")
				.append(StringUtils.replace(
						providerName != null ? URLEncoder.encode(providerName, "UTF-8") : "", "+", "%20"));
		data.append("&");
		data.append("zip=").append(zip != null
				? StringUtils.replace(URLEncoder.encode(zip, "UTF-8"), "+", "%20") : zip);
		data.append("&");
		data.append("headendid=")
				.append(StringUtils.replace(
						headendId != null ? URLEncoder.encode(headendId, "UTF-8") : "", "+", "%20"));
		data.append("&");
		data.append("tiers=").append(tiers);
		data.append("&");
		data.append("devtype=").append(devType);
		String uriQuery = data.toString();
        
		// session stays null unless the caller sets it.
		String xmlString = httpClient.readResponse(uriStr, uriQuery, this.session);
		ServerResponse response = new SetEpgInfoResponse().parse(xmlString);
		return response;
	}
}
