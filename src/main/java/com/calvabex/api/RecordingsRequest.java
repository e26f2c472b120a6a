package com.calvabex.api;

import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.netaddr.StringUtils;

/**
 * A request to the server's recordings web API. This is used to fetch a list
 * of recordings.
 */
public final class RecordingsRequest extends ServerRequest {

  /**
   * Fetch mode: 0 all, 1 completed, 2 pending, 3 failed.
   */
  public int mode = -1;

  /**
   * A unique id of the user asking for the recordings.
   */
  public String userId = null;
  
  public int recordingProfile = -1;
  
  public int maxWidth = 0;
  
  public int maxHeight = 0;

  /**
   * Passed on to the response parser.
   */
  public int[] allowedProfiles = null;

  /**
   * The default constructor.
   */
  public RecordingsRequest() {
    super();
    // The constructor leaves mode at -1, so the caller must set a value from 0 to 3.
    type = 3;
    session = null;
    httpClient = new HttpUtils();
    mode = -1;
    userId = "";
    recordingProfile = -1;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.calvabex.api.ServerRequest#fetch(java.lang.String)
   */
  @Override
  public final ServerResponse fetch(String apiURL) throws IOException,
      ParserConfigurationException, SAXException {

    String fetchUrl = apiURL + "/web/getdvrrecordings";
    String modeStr = "?mode=";

    // Any mode outside 0 to 3 sends an empty mode value, as "?mode=&userid=...".
    switch (mode) {
      case 0:
        modeStr += "all";
        break;
      case 1:
        modeStr += "completed";
        break;
      case 2:
        modeStr += "pending";
        break;
      case 3:
        modeStr += "failed";
        break;
    }

    // The profile is sent as decimal text; the default -1 is sent as "-1".
    String parameters = modeStr + "&userid="
        + StringUtils
            .replace(URLEncoder.encode(userId, "UTF-8"), "+", "%20")
        + "&recordingprofile="
        + StringUtils.replace(
        		URLEncoder.encode(Integer.toString(recordingProfile), "UTF-8"), "+", "%20");
 
    String response = httpClient.readResponse(fetchUrl, parameters, session);
    
    SearchResponseParser parser = new SearchResponseParser();
    
    // maxWidth and maxHeight go to the parser, not into the query.
    parser.maxWidth = maxWidth;
    parser.maxHeight = maxHeight;
    parser.allowedProfiles = allowedProfiles;
    ServerResponse result = parser.parse(response);

    return result;
  }
}
