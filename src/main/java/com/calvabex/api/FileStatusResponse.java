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
import app.log.Logger;

/**
 * Parses the server's file status response, collecting one entry per file id.
 */
public final class FileStatusResponse extends ServerResponse {

  /**
   * One record per FILE_ID, completed by the RESPONSECODE element that follows it.
   */
  public final class FileEntry {

    public String fileId = null;

    public int code = 0;
    
  }


  /**
   * Entries read from the response, created on the first FILE_ID element.
   */
  public Vector fileEntries = null;
  /**
   * The entry opened by the last FILE_ID; it is added to fileEntries only when a later
   * RESPONSECODE arrives, so an entry without one is never listed.
   */
  public FileEntry currentEntry = null;

  /**
   * The default constructor.
   * 
   */
  public FileStatusResponse() {    
    // Type tag this response checks against; it matches the request type it answers.
    expectedType = 4;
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
    FileStatusHandler handler = new FileStatusHandler(this);

    // The string is encoded with the platform default charset before parsing, so non-ASCII text
    // depends on that default.
    saxParser.parse(
        new InputSource(new ByteArrayInputStream(xmlStr.getBytes())), handler);

    return this;
  }

  // The custom handler class
  protected final class FileStatusHandler extends DefaultHandler {

    private StringBuffer textBuffer = null;

    private static final int STATUS = 0;
    private static final int RESPONSE_CODE = 1;
    private static final int RESPONSE_DETAIL = 2;
    private static final int FILE_STATUS = 3;
    private static final int FILE_NAME = 4;
    private int currentElement = -1;
    private FileStatusResponse owner = null;

    public FileStatusHandler(FileStatusResponse _owner) {
      super();
      owner = _owner;
    }

    // External entities are never loaded.
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException {
      // Returning an empty source stops the parser from opening any external DTD or entity.
      return new InputSource(new StringReader(""));
    }

    @Override
    public final void startDocument() throws SAXException {
      super.startDocument();

      // Created here, not in the constructor, so each parse starts with a fresh buffer.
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
        currentElement = FILE_STATUS;
      } else if (localName.equals("FILE_ID")) {
        // The FILE_NAME state is reached by FILE_ID elements, not by any element named FILE_NAME.
        currentElement = FILE_NAME;        
      } else {
        currentElement = -1;
      }      

      // Text before a child element is discarded, so only the innermost text of an element is
      // kept.
      textBuffer.setLength(0);
    }

    @Override
    public final void characters(char[] ch, int start, int length)
        throws SAXException {
      super.characters(ch, start, length);
      // SAX may split one text node across several calls, so chunks are appended and read whole at
      // endElement.
      textBuffer.append(ch, start, length);
    }

    @Override
    public final void endElement(String uri, String localName, String name)
        throws SAXException {
      super.endElement(uri, localName, name);
      // Text is percent-decoded before use, so numeric fields are parsed from decoded text.
      String decoded = PercentDecoder.decode(textBuffer.toString());

      switch (currentElement) {
        case -1:
          break;
        case STATUS:
          owner.statusCode = Integer.parseInt(decoded);
          break;
        case RESPONSE_CODE:
          // Inside a file block the code belongs to the current entry; before any FILE_ID it is
          // the overall response code. A non-numeric value throws NumberFormatException out of the
          // parse.
          if(owner.currentEntry != null && owner.fileEntries != null) {
            owner.currentEntry.code = Integer.parseInt(decoded);
            // The same currentEntry object is added again if a second RESPONSECODE follows one
            // FILE_ID.
            owner.fileEntries.addElement(owner.currentEntry);
          }
          else
            owner.responseCode = Integer.parseInt(decoded);
          break;
        case RESPONSE_DETAIL:
          owner.responseDetail = new String(decoded);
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
        case FILE_NAME:
          if(owner.fileEntries == null) {
            // The vector is created lazily, so it stays null when the response lists no files.
            owner.fileEntries = new Vector();
          }
          owner.currentEntry = new FileEntry();
          owner.currentEntry.fileId = decoded;
          break;        
      }
      textBuffer.setLength(0);
      // Resetting the state means a closing tag with no matching start state stores nothing.
      currentElement = -1;
    }
  }
}
