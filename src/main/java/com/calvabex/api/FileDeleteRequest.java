/*
 * Sends a delete request for one file, or for several when fileIds is set, and parses the XML
 * reply as a FileStatusResponse. Callers set fileId or fileIds, and userId, before calling fetch.
 * Each id is URL-encoded, and the '+' that encoding gives a space is turned into %20.
 */
package com.calvabex.api;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.netaddr.StringUtils;

/**
 * Represents a delete file request to server.
 */
public final class FileDeleteRequest extends ServerRequest {
	
	 public String fileId = null;
	 public Vector fileIds = null;
	 public String userId = null;
	
	
	 /** Constructor */
	 public FileDeleteRequest() {
		 type = 4;
		 session = null;	
		 httpClient = new HttpUtils();
		 fileId = "";
		 userId = "";
		 fileIds = null;
	 }

	 /**
	  * Fetches the server response
	  * @param serverHost Server url
	  * @return FileStatusResponse object with return values
       */
	 public final ServerResponse fetch(String serverHost) throws IOException, ParserConfigurationException, SAXException {
		 String params = null;
		 String serverUrl = null;
		 if (fileIds != null) {
			serverUrl = serverHost + "/web/deletemultiple";
			params = "";
			for (int i = 0; i < fileIds.size(); i++) {
				// Overwrites fileId with each element, so after the loop it holds the last id.
				this.fileId = (String) fileIds.elementAt(i);
				// The first id opens the query with '?' and later ones join with '&', e.g. ids a
				// and b give ?fileid=a&fileid=b.
				params = (i == 0 ? params + "?fileid=" : params + "&fileid=");
				params += StringUtils.replace(URLEncoder.encode(fileId, "UTF-8"), "+", "%20");
			}		
		 } else {
			serverUrl = serverHost + "/web/deletepending";
			params = "?fileid=" + StringUtils.replace(URLEncoder.encode(fileId, "UTF-8"), "+", "%20");
		 }
		 // Both branches have already opened the query with '?', so userid is joined with '&';
		 // with an empty fileIds vector, params begins directly with &userid=.
		 params += "&userid=" + StringUtils.replace(URLEncoder.encode(userId, "UTF-8"), "+", "%20");
		 String xmlBody = httpClient.readResponse(serverUrl, params, session);
		 return new FileStatusResponse().parse(xmlBody);
	 }
}
