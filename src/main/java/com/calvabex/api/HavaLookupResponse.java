package com.calvabex.api;

import device.booster.PacketBuffer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The catalogue's answer to a device lookup.
 *
 */
public final class HavaLookupResponse extends ServerResponse {

  /**
   * The address to use; empty when the lookup failed.
   */
  public String ip = "";
  public Vector<String> ipAddresses = null;
  public Vector<String> localIpAddresses = null;
  public String havaName = null;
  public long timestamp = 0;

  /**
   * The catalogue's answer as CatalogueClient gives it.
   */
  PacketBuffer peers = null;

  /**
   * Construct a lookup response
   */
  public HavaLookupResponse() {

    expectedType = 0;
  }

  /**
   * Fill the addresses and codes from the catalogue's answer.
   *
   * @param name The device name that was looked up
   * @return this object
   */
  @Override
  protected final ServerResponse parse(String name)
      throws ParserConfigurationException, SAXException, IOException {

    havaName = name;
    timestamp = System.currentTimeMillis();
    ipAddresses = new Vector<String>();
    localIpAddresses = new Vector<String>();

    for (int index = 0; peers != null && index < peers.tail; index++) {
      String address = peers.buffers[index].address.text;
      ipAddresses.addElement(address);
      InetAddress inet = InetAddress.getByName(address);
      if (inet.isSiteLocalAddress() || inet.isLoopbackAddress()) {
        localIpAddresses.addElement(address);
      }
    }

    statusCode = 1;
    if (peers == null || peers.head == 65543) {
      // Unreadable answer
      responseCode = 503;
    }
    else if (peers.head != 0) {
      // The catalogue answered without an id: the name is not registered
      responseCode = 204;
    }
    else if (ipAddresses.size() == 0) {
      // Registered, but the device has no current address
      responseCode = 408;
    }
    else {
      statusCode = 0;
      responseCode = 0;
      responseDetail = "Operation successful";
      ip = ipAddresses.elementAt(0);
    }
    return this;
  }
}
/* EOF */
