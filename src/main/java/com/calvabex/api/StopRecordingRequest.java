/*
 * Asks the device to stop a recording by sending fileid and userid as a query on
 * /web/stoprecording. Returns the reply parsed as a StatusResponse.
 */
package com.calvabex.api;

import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.netaddr.StringUtils;

/**
 * Sends unique file_id of item being recorded to stop the
 * recording.
 */
public final class StopRecordingRequest extends ServerRequest {

	/**
	 * Unique ID of the recording in the EPG module.
	 */
	public String fileId = null;
    /**
     * User-Id of the subscriber.
     */	
	public String userId = null;
	
	/**
	 * Both strings start empty so URLEncoder.encode gets non-null input. session is not assigned
	 * here.
	 */
	public StopRecordingRequest(){
		this.type = 5;
		this.httpClient = new HttpUtils();
		this.fileId = "";
		this.userId = "";
	}
	
	
		@Override
		public final ServerResponse fetch(String server) throws IOException, ParserConfigurationException, SAXException {
			StringBuilder data = new StringBuilder();
			String uriStr = data.append(server).append("/web/stoprecording").toString();			
			data.setLength(0);
			data.append("?");
			// Form encoding turns spaces into "+", which is then replaced by "%20", e.g. "a b"
			// becomes "a%20b".
			data.append("fileid=").append(StringUtils.replace(URLEncoder.encode(this.fileId, "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("userid=").append(StringUtils.replace(URLEncoder.encode(this.userId, "UTF-8"), "+", "%20"));
			String uriQuery = data.toString();

			String res = httpClient.readResponse(uriStr, uriQuery, this.session);			

			ServerResponse response = new StatusResponse().parse(res);
			return response;
	}
	

	
	
}
