package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A request that downloads the IR xml archive.
 */
public final class IrDownloadRequest extends ServerRequest {

  /**
   * Extra parameter.
   */
  public Object source = null;

  /**
   * Destination passed to the download.
   */
  public String destination = null;

  /**
   * The default constructor.
   * 
   */
  public IrDownloadRequest() {
    super();
    // Matches the expected type of IrDownloadResponse.
    type = 20;
    session = null;
    httpClient = new HttpUtils();
  }

  /**
   * Executes the request.
   * 
   * @param baseUrl the archive URL; a default one is used when null.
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

    String url = baseUrl;
    if (url == null)
      url = "http://downloads.example/IR/IRxml.zip";
    
    boolean downloadSuccessful = HttpUtils.downloadIrXmls(url, session, destination, source);
    
    ServerResponse result = (new IrDownloadResponse());

    // These zeros are overwritten by parse, which sets the codes from the flag.
    result.statusCode = 0;
    result.responseCode = 0;
    
    ((IrDownloadResponse) result).success = downloadSuccessful;
    
    // The argument is not read.
    result = result.parse(null);
    
    return result;
  }
}
