package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import com.calvabex.api.Listeners.ChannelProgressListener;
import com.calvabex.api.Listeners.ChannelStatusListener;
import com.calvabex.api.Listeners.RangeListener;
import com.calvabex.api.Listeners.TimeListener;

/**
 * A request that hands its settings and listeners to the playlist download.
 */
public final class ExtendedUpdateRequest extends ServerRequest {

  public ItemList settings = null;
  public String host = null;
  public String username = null;
  public RangeListener profile = null;
  public ChannelProgressListener channel = null;
  public ChannelStatusListener device = null;
  public TimeListener schedule = null;

  /**
   * The default constructor.
   * 
   */
  public ExtendedUpdateRequest() {
    super();
    // Matches the expected type of ExtendedUpdateResponse.
    type = 10;
    session = null;
    httpClient = new HttpUtils();
    settings = null;
    host = "";
    username = "";
    channel = null;
    profile = null;
    device = null;
    schedule = null;
  }

  /**
   * Executes the request.
   * 
   * @param apiURL the URL passed to the download.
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

    // The path passed to the download is always empty.
    String path = "";
    
    // Every listener may be null, as the constructor leaves them; the outcome is just the returned
    // flag.
    boolean updateSuccessful = HttpUtils
        .downloadPlaylistItems(apiURL, path, settings, host, username, session, profile,
                                channel, device, schedule);
    
    ServerResponse result = (new ExtendedUpdateResponse());
    
    ((ExtendedUpdateResponse) result).success = updateSuccessful;
    
    // The argument is not read; only the success flag counts.
    result = result.parse("");
    
    return result;
  }
}
