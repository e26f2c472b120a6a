package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Defines a request for the version string from the server
 * 
 *
 */
public final class VersionRequest extends ServerRequest {

  /**
   * Constructs a version request
   */
  public VersionRequest() {
        
    // 19 is the type a VersionResponse reports in expectedType.
    type = 19;
    session = null;
    httpClient = new HttpUtils();
  }
  
  /**
   * Fetch a response to the request using the defined request properties.
   * 
   * @param name Server URL, or null for the default one
   * @return A parsed response
   */
  public final ServerResponse fetch(String name) 
      throws IOException, ParserConfigurationException, SAXException {
    
    String url;
        
    // See if base server name is set - if not then use default
    if (name == null) {
      
      // A null name falls back to this fixed version file; any other value is used as the full
      // URL.
      name = "http://updates.example/IR/IRversion.xml";
    }
    
    // Read data and post
    url = name;    
    // Sent with empty post data; the session may be null here.
    String data = httpClient.readResponse(url, "", session);
    
    // Generate response object and set the type
    VersionResponse response = new VersionResponse();
    // Both codes are set to success before parsing; parse errors are thrown rather than recorded
    // in these fields.
    response.statusCode = 0;
    response.responseCode = 0;

    // Parse response
    return response.parse(data);
  }
}
/* EOF */
