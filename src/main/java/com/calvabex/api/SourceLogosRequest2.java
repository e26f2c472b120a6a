package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A request that downloads the source logo images.
 */
public final class SourceLogosRequest2 extends ServerRequest {

  /**
   * Extra parameter.
   */
  public Object context = null;

  public String folderName = null;

  public String region = null;

  /**
   * The default constructor.
   * 
   */
  public SourceLogosRequest2() {
    super();
    // Matches the expected type of SourceLogosResponse2.
    type = 18;
    session = null;
    httpClient = new HttpUtils();
  }

  /**
   * Executes the request.
   * 
   * @param apiURL the base URL of the server.
   * 
   * @return an instance of ServerResponse.
   * 
   * @throws IOException
   *             If any I/O error occurs while trying to fetch the response.
   * @throws ParserConfigurationException
   *             If the SAX parser cannot be instantiated.
   * @throws SAXException
   *             If something is wrong with the response.
   */
  @Override
  public final ServerResponse fetch(String apiURL) throws IOException,
      ParserConfigurationException, SAXException {

    String url = apiURL + "/sourcelogos";
    // Fixed query; the folder name does not go into it.
    String parameters = "?fetch=images&version=2.0";
    
    // The folder name also names the zip; the region is the key of the stored update date.
    boolean downloadSuccessful = HttpUtils
        .downloadZipAndExtractLogos(url, parameters, session, folderName, context, region);
    
    ServerResponse result = (new SourceLogosResponse2());
    
    // Overwritten by parse from the success flag.
    result.statusCode = 0;
    result.responseCode = 0;
    
    ((SourceLogosResponse2) result).success = downloadSuccessful;
    
    result = result.parse(null);
    
    return result;
  }
}
