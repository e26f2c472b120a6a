package com.calvabex.api;

import app.log.CatalogueClient;
import app.log.ClientInfoProvider;
import app.netaddr.StringUtils;
import device.booster.PacketBuffer;
import device.booster.TripleCallback;

import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Looks a device up by name in the catalogue, giving its addresses.
 *
 */
public final class HavaLookupRequest extends ServerRequest {

  public String havaName = null;

  /**
   * The last known lookup result for the device, if any.
   */
  public HavaLookupResponse currentHava = null;

  /**
   * Construct a lookup request
   */
  public HavaLookupRequest() {

    type = 0;
    session = null;
    httpClient = new HttpUtils();
    havaName = "";
  }

  /**
   * Ask the catalogue for the device's addresses and wait for its answer.
   *
   * @param name Not used; the catalogue hosts are fixed
   * @return A lookup response
   */
  public final ServerResponse fetch(String name)
      throws IOException, ParserConfigurationException, SAXException {

    final PacketBuffer[] answer = new PacketBuffer[1];
    TripleCallback callback = new TripleCallback() {
      public void accept(Object first, Object second, Object third) {
        synchronized (answer) {
          answer[0] = (PacketBuffer) first;
          answer.notifyAll();
        }
      }
    };

    // The name goes into the catalogue URL encoded, as the live-TV connect sends it.
    CatalogueClient.queryByName(StringUtils.replace(URLEncoder.encode(havaName, "UTF-8"), "+", "%20"), callback, "", ClientInfoProvider.getInstance().createClientInfo(0));

    // The catalogue tries each of its hosts with 15 s timeouts
    long deadline = System.currentTimeMillis() + 100000;
    synchronized (answer) {
      while (answer[0] == null && (session == null || !session.stopRequested)
          && System.currentTimeMillis() < deadline) {
        try {
          answer.wait(200);
        }
        catch (InterruptedException e) {
          break;
        }
      }
    }

    // 65541: no catalogue host could be reached
    if (answer[0] == null || answer[0].head == 65541) {
      CatalogueClient.cancel();
      throw new IOException("No answer from the catalogue");
    }

    HavaLookupResponse response = new HavaLookupResponse();
    response.peers = answer[0];
    return response.parse(havaName);
  }
}
/* EOF */
