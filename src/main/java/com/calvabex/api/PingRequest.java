package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Defines a ping request to the server
 * 
 *
 */
public final class PingRequest extends ServerRequest {
  
  /**
   * Construct a ping request
   */
  public PingRequest() {
    
    // 9 is the type used for the pre-request ping in ServerRequestTask.
    type = 9;
    session = null;
    httpClient = new HttpUtils();
  }
  
  /**
   * Fetch a response to the request using the defined request properties.
   * 
   * @param name Host URL
   * @return A parsed response
   */
  public final ServerResponse fetch(String name) 
      throws IOException, ParserConfigurationException, SAXException {
    
    String url;
    
    // Read data and post
    url = name + "/web/ping";

    // Sent with empty post data to the ping path under the host URL.
    String data = httpClient.readResponse(url, "", session);
    
    // Parse response
    PingResponse response = new PingResponse();
    
    // Unlike the other requests, no codes are preset, so they stay -1 unless the reply contains
    // them.
    return response.parse(data);
  }
}
/* EOF */
