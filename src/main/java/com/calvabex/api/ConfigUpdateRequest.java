package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import com.calvabex.api.Listeners.RangeListener;

/**
 * A request that downloads from the base URL plus the configured path.
 */
public final class ConfigUpdateRequest extends ServerRequest {

  
  public DeviceSettings settings = null;
  public String path = null;
  public String destinationFilePath = null;
  public RangeListener callback = null;

  /**
   * The default constructor.
   * 
   */
  public ConfigUpdateRequest() {
    super();
    // Matches the expected type of ConfigUpdateResponse.
    type = 8;
    session = null;
    httpClient = new HttpUtils();
    path = "";
    destinationFilePath = "";
    callback = null;
  }

  /**
   * Executes the request.
   * 
   * @param baseUrl the base URL the path is appended to.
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
  public final ServerResponse fetch(String baseUrl) throws IOException,
      ParserConfigurationException, SAXException {

    // Plain concatenation, so baseUrl must carry any separator that path needs; a null baseUrl
    // yields the text "null".
    String fileUrl = baseUrl + this.path;
    String params = "";
    
    // The query is always empty; the clip is written to destinationFilePath.
    boolean downloadSuccessful = HttpUtils.downloadResumable(fileUrl, params, destinationFilePath,
                    session, callback, settings);
    
    ServerResponse result = (new ConfigUpdateResponse());
    
    ((ConfigUpdateResponse) result).success = downloadSuccessful;
    
    // The argument is not read; the result depends only on the success flag.
    result = result.parse(destinationFilePath);
    
    return result;
  }
}
