package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Define a server response. This is the base class and is 
 * used to represent and parse responses from the server. Specific
 * responses are implemented via extensions to this class.
 *
 */
public abstract class ServerResponse {

  // Status and response code start at -1, the detail is empty and the flags are 0
  public int statusCode = -1;
  /**
   * A response built after a failure keeps -1 for any code that is not assigned.
   */
  public int flags = 0;
  public int responseCode = -1;
  public String responseDetail = "";
  /**
   * Each subclass sets this to the type number of its matching request.
   */
  public int expectedType = -1;

  // Parse a response block
  protected abstract ServerResponse parse(String response) throws ParserConfigurationException, SAXException, IOException;
}
/* EOF */
