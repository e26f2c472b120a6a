package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Defines a request for the device list of a license from the server
 * 
 *
 */
public final class DeviceListRequest extends ServerRequest {
  
  // Internal data
  public String licenseId = "";
  
  /**
   * Construct a device list request
   */
  public DeviceListRequest() {
    
    // 15 is the type a DeviceListResponse reports in expectedType.
    type = 15;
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
    // Builds the same URL as LicenseRequest; only the parser of the reply differs.
    url = url + licenseId;    
    // Sent with empty post data through the request's session.
    String data = httpClient.readResponse(url, "", session);
    
    // Generate response object and set the type
    DeviceListResponse response = new DeviceListResponse();
    // Codes are preset to success before parsing.
    response.statusCode = 0;
    response.responseCode = 0;

    // Parse response
    return response.parse(data);
  }
}
/* EOF */
