package com.calvabex.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.log.PercentDecoder;
import app.log.Logger;

/**
 * Parses the server's status response to a delete recording request.
 */
public final class StatusResponse2 extends ServerResponse {

  /**
   * The default constructor.
   * 
   */
  public StatusResponse2() {    
    // Type tag checked against the delete recording request type.
    expectedType = 6;
  }

  /**
   * Parses the server's XML response into this object.
   * 
   * @param xmlStr the string to parse.
   * 
   * @return this object.
   * 
   * @throws ParserConfigurationException
   *             If the SAX parser cannot be created.
   * @throws SAXException
   *             If any parse errors occur.
   * @throws IOException
   *             If any IO errors occur.
   */
  @Override
  protected final ServerResponse parse(String xmlStr)
      throws ParserConfigurationException, SAXException, IOException {

    SAXParserFactory spf = SAXParserFactory.newInstance();
    SAXParser saxParser = spf.newSAXParser();
    // The handler writes its results straight into this object's fields.
    StatusHandler handler = new StatusHandler(this);

    // The string is encoded with the platform default charset before parsing.
    saxParser.parse(
        new InputSource(new ByteArrayInputStream(xmlStr.getBytes())), handler);

    return this;
  }

  // The custom handler class
  protected final class StatusHandler extends DefaultHandler {

    private StringBuffer textBuffer = null;

    private static final int STATUS = 0;
    private static final int RESPONSE_CODE = 1;
    private static final int RESPONSE_DETAIL = 2;
    private static final int FILE_STATUS = 3;
    private int currentElement = -1;
    private StatusResponse2 owner = null;

    public StatusHandler(StatusResponse2 _owner) {
      super();
      owner = _owner;
    }

    // External entities are never loaded.
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException {
      // An empty source keeps the parser from reading any external DTD or entity.
      return new InputSource(new StringReader(""));
    }

    @Override
    public final void startDocument() throws SAXException {
      super.startDocument();

      // A fresh buffer is made for each parse.
      textBuffer = new StringBuffer();
    }

    @Override
    public final void startElement(String uri, String localName, String name,
        Attributes attributes) throws SAXException {
      super.startElement(uri, localName, name, attributes);

      /*
       * Element names are matched exactly, so they must be upper case.
       */
      if (localName.equals("STATUS")) {
        currentElement = STATUS;
      } else if (localName.equals("RESPONSECODE")) {
        currentElement = RESPONSE_CODE;
      } else if (localName.equals("RESPONSEDETAIL")) {
        currentElement = RESPONSE_DETAIL;
      } else if (localName.equals("MOUNT_STATUS")) {
        // MOUNT_STATUS fills the flags field, named FILE_STATUS here.
        currentElement = FILE_STATUS;
      } else {
        currentElement = -1;
      }      

      // Text before a child element is dropped, so only the innermost text is kept.
      textBuffer.setLength(0);
    }

    @Override
    public final void characters(char[] ch, int start, int length)
        throws SAXException {
      super.characters(ch, start, length);
      // SAX may deliver one text node in several chunks; they are joined here.
      textBuffer.append(ch, start, length);
    }

    @Override
    public final void endElement(String uri, String localName, String name)
        throws SAXException {
      super.endElement(uri, localName, name);
      // Values are percent-decoded before they are stored or parsed.
      String decoded = PercentDecoder.decode(textBuffer.toString());

      switch (currentElement) {
        case -1:
          break;
        case STATUS:
          // A non-numeric STATUS or RESPONSECODE throws NumberFormatException and ends the parse.
          owner.statusCode = Integer.parseInt(decoded);
          break;
        case RESPONSE_CODE:
          owner.responseCode = Integer.parseInt(decoded);
          break;
        case RESPONSE_DETAIL:
          owner.responseDetail = decoded;
          break;
        case FILE_STATUS:
          // An unparsable mount status is logged and treated as zero.
          try {
            owner.flags = Integer.parseInt(decoded);
          } catch (NumberFormatException nfe) {
            owner.flags = 0;
            Logger.error("Incorrect mount status of Hard drive");
          }
          break; 
      }
      textBuffer.setLength(0);
      // Resetting the state keeps a later closing tag from reusing this element's value.
      currentElement = -1;
    }
  }
}
