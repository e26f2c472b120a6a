package com.calvabex.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.log.PercentDecoder;

/**
 * Derive a handler class to parse the license response from the server
 * 
 *
 */
public final class LicenseResponse extends ServerResponse {

  // List of UNIQUE_ID values
  public Vector deviceIds;
  
  /**
   * Implements the SAX handler class. This is used to parse the specific response
   * from the server.
   * 
   *
   */
  protected final class LicenseHandler extends DefaultHandler {

    // Member data
    private StringBuffer textBuffer = null;
    /**
     * A value of 0 marks a UNIQUE_ID element; -1 means its text is skipped.
     */
    private int currentTag = -1;
    private LicenseResponse response = null;

    /**
     * Construct a parsing class
     * 
     * @param parent Parent response class with attribute members
     */
    public LicenseHandler(LicenseResponse parent) {
      
      response = parent;
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    public final void startDocument() throws SAXException {

      super.startDocument();
      // A new buffer is made for each document.
      textBuffer = new StringBuffer();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(java.lang.String, java.lang.String)
     */
    public final InputSource resolveEntity(String publicId, String systemId)
        throws SAXException {

      // External entities and DTDs are read as empty documents
      return new InputSource(new StringReader(""));
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, 
     *   java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public final void startElement(String uri, String localName, String name, Attributes attr) 
        throws SAXException {

      super.startElement(uri, localName, name, attr);
      
      // Set the type for the element tags.
      // We presume that all required fields exist
      if (localName.equals("UNIQUE_ID")) {
        
        currentTag = 0;
      }
      else {
        
        // Any other element clears the tag, so a UNIQUE_ID with child elements contributes
        // nothing.
        currentTag = -1;
      }
      
      // Clear buffer ready to take contents
      textBuffer.setLength(0);
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    public final void characters(char[] text, int offset, int length)
        throws SAXException {

      super.characters(text, offset, length);

      // We might be in a field - so save text contents
      textBuffer.append(text, offset, length);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, 
     *   java.lang.String, java.lang.String)
     */
    public final void endElement(String uri, String localName, String name)
        throws SAXException {

      super.endElement(uri, localName, name);
      
      // Decode tag value text
      String text = PercentDecoder.decode(textBuffer.toString());

      // See if we got called for known elements
      switch (currentTag) {
        
        case 0: {
          
          // Every UNIQUE_ID is appended in document order, duplicates included.
          response.deviceIds.addElement((String)text);
          break;
        }
      }
      
      // Clear value
      textBuffer.setLength(0);
      // Resetting here stops the closing tag of an enclosing element from re-adding the text.
      currentTag = -1;
    }
  }
  
  /**
   * Construct a response object. This will initialize all the 
   * data objects represented by this instance.
   */
  public LicenseResponse() {
    
    // Initialize response attributes
    expectedType = 13;
    // The list starts empty, so a document without UNIQUE_ID yields an empty list, not null.
    deviceIds = new Vector();
  }
  
  /**
   * Parses a serialized packet of XML text. This will return a class that
   * represents the data.
   * 
   * @param data XML text to parse
   * @return Processed response object
   */

  protected final ServerResponse parse(String data)
      throws ParserConfigurationException, SAXException, IOException {

    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    SAXParser parser = parserFactory.newSAXParser();
    
    LicenseHandler handler = new LicenseHandler(this);

    // Set the input source to be an array input stream
    InputSource source = new InputSource(new ByteArrayInputStream(data.getBytes()));
    // Parsing is synchronous and appends to deviceIds on this object.
    parser.parse(source, handler);
    
    return this;
  }
}
/* EOF */
