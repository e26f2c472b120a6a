package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A response that parses nothing.
 */
public final class NullResponse extends ServerResponse {

  /**
   * The default constructor.
   * 
   */
  public NullResponse() {    
    // -1 marks a response that matches no request type.
    expectedType = -1;
  }

  /**
   * Does not parse anything.
   * 
   * @param xmlStr not used.
   * 
   * @return always null.
   * 
   * @throws ParserConfigurationException
   *             Not thrown here.
   * @throws SAXException
   *             Not thrown here.
   * @throws IOException
   *             Not thrown here.
   */
  @Override
  protected final ServerResponse parse(String xmlStr)
      throws ParserConfigurationException, SAXException, IOException {

    // Callers get null, not this object, and must check for it before reading fields.
    return null;
  }
}
