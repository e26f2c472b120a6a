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

/**
 * Derive a handler class to parse the version response from the server
 * 
 *
 */
public final class VersionResponse extends ServerResponse {

  // Internal data
  
  // Version field
  public long version = 0;

  /**
   * Implements the SAX handler class. This is used to parse the specific response
   * from the server.
   * 
   *
   */
  protected final class VersionHandler extends DefaultHandler {

    // Member data
    private StringBuffer textBuffer = null;
    /**
     * A value of -1 means the current element's text is ignored; 0 means it is the version.
     */
    private int currentTag = -1;
    private VersionResponse response = null;

    /**
     * Construct a parsing class
     * 
     * @param parent Parent response class with attribute members
     */
    public VersionHandler(VersionResponse parent) {
      
      response = parent;
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    @Override
    public final void startDocument() throws SAXException {

      super.startDocument();
      // A new buffer is made for each document, so a handler can be reused.
      textBuffer = new StringBuffer();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(java.lang.String, java.lang.String)
     */
    @Override
    public final InputSource resolveEntity(String publicId, String systemId)
        throws SAXException {

      // External entities and DTDs are read as empty documents
      return new InputSource(new StringReader(""));
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, 
     *   java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public final void startElement(String uri, String localName, String name, Attributes attr) 
        throws SAXException {

      super.startElement(uri, localName, name, attr);
      
      // Set the type for the element tags.
      // We presume that all required fields exist
      if (localName.equals("version")) {
        
        // Other elements do not reset the tag; it is reset only in endElement.
        currentTag = 0;
      }
      
      // Clear buffer ready to take contents
      textBuffer.setLength(0);
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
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
    @Override
    public final void endElement(String uri, String localName, String name)
        throws SAXException {

      super.endElement(uri, localName, name);
      
      // Decode tag value text
      String text = PercentDecoder.decode(textBuffer.toString());

      // See if we got called for known elements
      switch (currentTag) {
        
        case 0: {
          
          // Version info
          response.version = Long.parseLong(text);
          break;
        }
      }
      
      // Clear value
      textBuffer.setLength(0);
      // Resetting the tag here makes later closing tags ignore their text.
      currentTag = -1;
    }
  }
  
  /**
   * Construct a response object. This will initialize all the 
   * data objects represented by this instance.
   */
  public VersionResponse() {
    
    // Initialize response attributes
    expectedType = 19;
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
    
    VersionHandler handler = new VersionHandler(this);

    // Set the input source to be an array input stream
    InputSource source = new InputSource(new ByteArrayInputStream(data.getBytes()));
    // Parsing runs to completion on the calling thread and fills in this object.
    parser.parse(source, handler);
    
    return this;
  }
}
/* EOF */
