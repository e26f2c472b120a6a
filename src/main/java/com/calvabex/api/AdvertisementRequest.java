package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.netaddr.StringUtils;
import com.evnetia.epg.util.UrlEncoder;

/**
 * A request for an advertisement. No download is made; the request always
 * reports a failure.
 */
public final class AdvertisementRequest extends ServerRequest {

  /**
   * Extra parameter.
   */
  
  public Object extra = null;
  public String label = null;
  public String advertisementKey = null;

  /**
   * The default constructor.
   * 
   */
  public AdvertisementRequest() {
    super();
    // Matches the expected type of SuccessResponse.
    type = 22;
    session = null;
    httpClient = new HttpUtils();
  }

  /**
   * Executes the request.
   * 
   * @param baseUrl the base URL; when null an advertisement URL is built but
   *          not used.
   * 
   * @return an instance of ServerResponse.
   * 
   * @throws IOException
   *             If any I/O error occurs.
   * @throws ParserConfigurationException
   *             If the SAX parser cannot be instantiated.
   * @throws SAXException
   *             If something is wrong with the response.
   */
  @Override
  public final ServerResponse fetch(String baseUrl) throws IOException,
      ParserConfigurationException, SAXException {

    String path = null;
    if (baseUrl != null) 
      path = baseUrl;
    else {
      // This URL is only built, never requested; a null advertisementKey makes the encoder throw.
      path = ("http://content.example/web/Advertisement/"
         + StringUtils.replace(
              UrlEncoder.encode(advertisementKey, "UTF-8"), "+", "%20"));
    } 
    
    // The return value is not used and nothing is downloaded.
    HttpUtils.isFeatureDisabled();
    ServerResponse result = (new SuccessResponse()); 
    result.statusCode = 0;
    result.responseCode = 0;
    ((SuccessResponse) result).success = false;
    // Parse overwrites the zeros set above.
    result = result.parse(null);
    
    return result;
  }
}
