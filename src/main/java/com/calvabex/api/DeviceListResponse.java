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

/**
 * Derive a handler class to parse the device list response from the server
 * 
 *
 */
public final class DeviceListResponse extends ServerResponse {

  // List of devices. 
  public Vector devices;
  
  /**
   * Implements the SAX handler class. This is used to parse the specific response
   * from the server.
   * 
   *
   */
  protected final class DeviceListHandler extends DefaultHandler {

    // Member data
    private DeviceListResponse response = null;

    /**
     * Construct a parsing class
     * 
     * @param parent Parent response class with attribute members
     */
    public DeviceListHandler(DeviceListResponse parent) {
      
      // This handler keeps no text buffer; every value comes from element attributes.
      response = parent;
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    public final void startDocument() throws SAXException {

      // No per-document state is set up here, so nothing is reset between parses.
      super.startDocument();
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
      
      // Each Device element adds an entry
      if (localName.equals("Device")) {
        
        // One entry is added per Device element, in document order.
        ServerCredentials creds = new ServerCredentials();
        
        if (attr != null) {
          
          // The brand, device and model attributes describe the device
          creds.setHost(attr.getValue("brand"));
          // The brand, device and model attributes are stored as host, username and password; a
          // missing attribute gives null.
          creds.setUsername(attr.getValue("device"));
          creds.setPassword(attr.getValue("model"));
          
          response.devices.addElement(creds);
        }
      }
    }
  }
  
  /**
   * Construct a response object. This will initialize all the 
   * data objects represented by this instance.
   */
  public DeviceListResponse() {
    
    // Initialize response attributes
    expectedType = 15;
    
    // Create list of devices
    devices = new Vector();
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
    
    DeviceListHandler handler = new DeviceListHandler(this);

    // Set the input source to be an array input stream
    InputSource source = new InputSource(new ByteArrayInputStream(data.getBytes()));
    // Parsing is synchronous and appends entries to devices on this object.
    parser.parse(source, handler);
    
    return this;
  }
}
/* EOF */
