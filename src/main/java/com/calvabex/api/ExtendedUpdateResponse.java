package com.calvabex.api;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class ExtendedUpdateResponse extends ServerResponse {

  /**
   * Whether downloads were successful or not.
   */
  public boolean success = true;

  /**
   * The default constructor.
   * 
   */
  public ExtendedUpdateResponse() {
    // Matches the extended update request type.
    expectedType = 10;
  }

  /**
   * Fills in the status fields from the success flag. The argument is not used.
   * 
   * @param xmlStr not used.
   * 
   * @return this object.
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

    // Fixed codes from the flag: 0 on success, 1 with a busy message on failure.
    if (success) {
      statusCode = 0;
      responseCode = 0;
      responseDetail = "Operation successful";
    } else {
      statusCode = 1;
      responseCode = 1;
      responseDetail = "Internal error: "
          + "Server may be busy. Please try later.";
    }

    return this;
  }
}
