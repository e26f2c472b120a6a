package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import com.calvabex.api.Listeners.ChannelProgressListener;
import com.calvabex.api.Listeners.ChannelStatusListener;
import com.calvabex.api.Listeners.RangeListener;
import com.calvabex.api.Listeners.TimeListener;

/**
 * A request that hands its item list and listeners to the playlist download.
 */
public final class ExtendedUpdateRequest extends ServerRequest {

  public ItemList itemList = null;
  public String playlistPath = null;
  public String playlistName = null;
  public RangeListener rangeListener = null;
  public ChannelProgressListener progressListener = null;
  public ChannelStatusListener statusListener = null;
  public TimeListener timeListener = null;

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
    itemList = null;
    playlistPath = "";
    playlistName = "";
    progressListener = null;
    rangeListener = null;
    statusListener = null;
    timeListener = null;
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

    // The query passed to the download is always empty.
    String params = "";
    
    // Every listener may be null, as the constructor leaves them; the outcome is just the returned
    // flag.
    boolean updateSuccessful = HttpUtils
        .downloadPlaylistItems(apiURL, params, itemList, playlistPath, playlistName, session,
                                rangeListener, progressListener, statusListener, timeListener);
    
    ServerResponse result = (new ExtendedUpdateResponse());
    
    ((ExtendedUpdateResponse) result).success = updateSuccessful;
    
    // The argument is not read; only the success flag counts.
    result = result.parse("");
    
    return result;
  }
}
