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
 * Derive a handler class to parse the ping response from the server
 * 
 *
 */
public final class PingResponse extends ServerResponse {
  
  /**
   * Implements the SAX handler class. This is used to parse the specific response
   * from the server.
   * 
   *
   */
  protected final class PingHandler extends DefaultHandler {

    // Member data
    private StringBuffer textBuffer = null;
    /**
     * 0, 1 and 2 select STATUS, RESPONSECODE and RESPONSEDETAIL; -1 ignores the text.
     */
    private int currentTag = -1;
    private PingResponse response = null;

    /**
     * Construct a parsing class
     * 
     * @param parent Parent response class with attribute members
     */
    public PingHandler(PingResponse parent) {
      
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
      if (localName.equals("STATUS")) {
        
        currentTag = 0;
      }
      else if (localName.equals("RESPONSECODE")) {
        
        currentTag = 1;
      }
      else if (localName.equals("RESPONSEDETAIL")) {
        
        currentTag = 2;
      }
      else {
        
        // Unknown elements clear the tag, so their text never overwrites a field.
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
          
          // A non-numeric STATUS throws NumberFormatException out of parse.
          response.statusCode = Integer.parseInt(text);
          break;
        }
        
        case 1: {
          
          // RESPONSECODE is parsed the same way; an empty value also throws.
          response.responseCode = Integer.parseInt(text);
          break;
        }
        
        case 2: {

          // The detail is stored after percent-decoding, as are the other fields.
          response.responseDetail = new String(text);
          break;
        }
      }
      
      // Clear value
      textBuffer.setLength(0);
      // Cleared so the closing tag of a parent element cannot assign the text again.
      currentTag = -1;
    }
  }
  
  /**
   * Construct a response object. This will initialize all the 
   * data objects represented by this instance.
   */
  public PingResponse() {
    
    // Initialize response attributes
    expectedType = 9;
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
    
    PingHandler handler = new PingHandler(this);

    // Set the input source to be an array input stream
    InputSource source = new InputSource(new ByteArrayInputStream(data.getBytes()));
    parser.parse(source, handler);
    
    // Returns this same object, now filled with any codes found in the reply.
    return this;
  }
}
/* EOF */
