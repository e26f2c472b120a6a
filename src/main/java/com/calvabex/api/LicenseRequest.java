package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Defines a request for the license information from the server
 * 
 *
 */
public final class LicenseRequest extends ServerRequest {
  
  // Internal data
  public String licenseId = "";
  
  /**
   * Construct a license request
   */
  public LicenseRequest() {
    
    // 13 is the type a LicenseResponse reports in expectedType.
    type = 13;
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
    // Add the license ID
    url = name + "/mobilelicense/";
    // An empty licenseId requests the bare path ending in a slash.
    url = url + licenseId;    
    // Sent with empty post data through the request's session.
    String data = httpClient.readResponse(url, "", session);
    
    // Generate response object and set the type
    LicenseResponse response = new LicenseResponse();
    // Codes are preset to success; only thrown exceptions report failure.
    response.statusCode = 0;
    response.responseCode = 0;

    // Parse response
    return response.parse(data);
  }
}
/* EOF */
