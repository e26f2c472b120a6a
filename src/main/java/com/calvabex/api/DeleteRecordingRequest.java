package com.calvabex.api;

import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.netaddr.StringUtils;

public final class DeleteRecordingRequest extends ServerRequest {
  
  /**
   * fileid to be deleted.
   */
  public String fileId = null;
  
  public String userId = null;

  /**
   * The default constructor.
   * 
   */
  public DeleteRecordingRequest() {
    super();
    type = 6;
    session = null;
    httpClient = new HttpUtils();
    fileId = "";
    userId = "";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.calvabex.api.ServerRequest#fetch(java.lang.String)
   */
  @Override
  public final ServerResponse fetch(String apiURL) throws IOException,
      ParserConfigurationException, SAXException {    
    // The request carries only fileid and userid as query parameters.
    String fetchUrl = apiURL + "/web/deleterecording";
    // URLEncoder writes spaces as '+', which are swapped for %20. A null fileId makes the encoder
    // throw.
    String parameters = "?fileid="
        + StringUtils
            .replace(URLEncoder.encode(fileId, "UTF-8"), "+", "%20")
        + "&userid="
        + StringUtils
            .replace(URLEncoder.encode(userId, "UTF-8"), "+", "%20");
    String response = httpClient.readResponse(fetchUrl, parameters, session);
    
    // The reply is read by this request's own status parser, not by a file status parser.
    ServerResponse result = (new StatusResponse2())
        .parse(response);

    return result;
  }
}
