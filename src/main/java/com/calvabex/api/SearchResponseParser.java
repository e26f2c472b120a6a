/*
 * Parses an XML search response with a SAX handler, filling the inherited status fields and an
 * ItemList of DeviceSettings records. parse() runs ResponseHandler over the text. startElement
 * maps each known tag name to a field number, characters collects the text, and endElement
 * converts that text and stores it on the response or on the record in progress. A FILE_ID tag
 * opens a new record and a STATE tag closes it, so each record's tags are expected between those
 * two. allowedProfiles, maxWidth and maxHeight must be set before parse(), because STATE uses them
 * to decide whether a record is enabled.
 */
package com.calvabex.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.log.Logger;
import app.log.PercentDecoder;
import com.evnetia.epg.util.XmlParser;

public final class SearchResponseParser extends ServerResponse {
	// Parsed result items
	public ItemList results = null;
	/**
	 * Upper bound for each record's statusCode, which is filled from VIDEO_WIDTH; at zero or less
	 * no record passes the size check, so none is enabled.
	 */
	public int maxWidth = 0;
	/**
	 * Upper bound for each record's resultCode, which is filled from VIDEO_HEIGHT; at zero or less
	 * no record is enabled.
	 */
	public int maxHeight = 0;
    /**
     * Profile numbers that a record's type must equal to be enabled; while this is null no record
     * is enabled.
     */
    public int[] allowedProfiles = null;

	/**
	 * results stays null until parsing starts a document; startDocument then replaces it with a
	 * fresh list.
	 */
	public SearchResponseParser() {
		super.expectedType = 3;
		results = null;
	}

	/**
	 * Parse response string.
	 * @param responseString string containing response.
	 * @return parsed object.
	 */
	@Override
	protected final ServerResponse parse(final String responseString) throws ParserConfigurationException,
	SAXException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ResponseHandler sh = new ResponseHandler(this);

		// startDocument runs on every call and resets results, so items from an earlier call are
		// not kept.
		sp.parse(new InputSource(new ByteArrayInputStream(responseString.getBytes())), sh);

		// Returns this same object, now filled in, rather than a new response.
		return this;
	}

	/**
	 * Holds the parse state for one document: the text of the current element, the field number
	 * chosen by the last start tag, and the record being built.
	 */
	protected final class ResponseHandler extends DefaultHandler {
		private StringBuffer textBuffer = null;
		/**
		 * A value of -1 means the current element's text is not stored anywhere.
		 */
		private int currentField = -1;
		private DeviceSettings currentRecord = null;

		private SearchResponseParser parent = null;

		/**
		 * Field values are written through parent and the filter settings are read through the
		 * enclosing instance; parse() passes this, so both refer to the same object.
		 */
		public ResponseHandler(final SearchResponseParser parentObject) {
			super();
			parent = parentObject;
		}

		@Override
		public final void startDocument() throws SAXException {
			super.startDocument();

			// Create response object for result data
			parent.results = new ItemList();
			// The buffer is created here because SAX calls startDocument before any element or
			// text callback.
			textBuffer = new StringBuffer();
		}

		@Override
		public final void startElement(final String nsUri, final String lName,
				final String rawName, final Attributes attrs) throws SAXException {
			super.startElement(nsUri, lName, rawName, attrs);

			// Identify start of globally useful fields, file information
			// is to be picked separately under different field ID's
			if (lName.equals("STATUS")) {
				currentField = 0;
			} else if (lName.equals("RESPONSECODE")) {
				currentField = 1;
			} else if (lName.equals("RESPONSEDETAIL")) {
				currentField = 2;
			} else if (lName.equals("FILE_ID")) {
				// Each FILE_ID starts a new record, which is added to results only when its STATE
				// tag ends; tags that come before FILE_ID or after STATE have no record to write
				// to.
				currentRecord = new DeviceSettings();
				currentField = 5;
			} else if (lName.equals("FILE_TITLE")) {
				currentField = 6;
			} else if (lName.equals("FILE_URL")) {
				currentField = 7;
			} else if (lName.equals("FILE_SIZE")) {
				currentField = 8;
			} else if (lName.equals("DURATION")) {
				currentField = 9;
			} else if (lName.equals("SEARCH_TIME")) {
				currentField = 10;
			} else if (lName.equals("STATE")) {
				currentField = 11;
			} else if (lName.equals("USER_ID")) {
				currentField = 12;
			} else if (lName.equals("USER_NAME")) {
				currentField = 13;
			} else if (lName.equals("RECORDING_PROFILE")) {
				currentField = 14;
			} else if (lName.equals("EPISODE_TITLE")) {
				currentField = 15;
			} else if (lName.equals("SHORT_DESCRIPTION")) {
				currentField = 16;
			} else if (lName.equals("CHANNEL_ID")) {
				currentField = 17;
			} else if (lName.equals("MOUNT_STATUS")) {
				currentField = 18;
			} else if (lName.equals("INPUT_ID")) {
				currentField = 19;
			} else if (lName.equals("CHAN_ID")) {
				currentField = 20;
			} else if (lName.equals("SCHEDULE_ID")) {
				currentField = 21;
			} else if (lName.equals("VIDEO_BITRATE")) {
				currentField = 22;
			} else if (lName.equals("VIDEO_WIDTH")) {
				currentField = 23;
			} else if (lName.equals("VIDEO_HEIGHT")) {
				currentField = 24;
			} else if (lName.equals("CUSTOM_DATA")) {
				currentField = 25;
			} else {
				// Unknown tags, including the wrappers around the fields, select -1, so their end
				// tag stores nothing.
				currentField = -1;
			}

			// clear buffer
			textBuffer.setLength(0);
		}

		@Override
		public final void characters(final char ch[], final int start, final int length)
		throws SAXException {
			// The text of one element may arrive in several chunks, so it is appended here and
			// read only in endElement.
			super.characters(ch, start, length);

			// Collect the character data
			textBuffer.append(ch, start, length);
		}

        /**
         * Returns the node value of the first child of the first element in the list, or null when
         * the list is empty or that element has no children; for <genre>Drama</genre> it gives
         * Drama.
         */
        private String firstChildText(final NodeList elements){
            String text = null;

            if (elements != null && elements.getLength() > 0){
                NodeList children = elements.item(0).getChildNodes();

                if (children != null && children.getLength() > 0 ){
                    text = children.item(0).getNodeValue();
                }
                else {
                    text = null;
                }
            }
            else {
                text = null;
            }

            return text;
        }

		@Override
		public final void endElement(final String namespaceURI, final String sName,
				final String qName) throws SAXException {
			super.endElement(namespaceURI, sName, qName);

			String value = null;

			// Every field except FILE_URL is passed through PercentDecoder.decode; the FILE_URL
			// text is stored exactly as received.
			if (currentField != 7) {
				value = PercentDecoder.decode(textBuffer.toString());
			} else {
				value = textBuffer.toString();
			}

			switch (currentField) {
			case 0: // Response Status
				parent.statusCode = Integer.parseInt(value);
				break;
			case 1: // Response Code
				parent.responseCode = Integer.parseInt(value);
				break;
			case 2: // Response Detail
				parent.responseDetail = value;
				break;
			case 5: // File ID
				currentRecord.name = value;
				break;
			case 6: // File Title
				currentRecord.serial = value;
				break;
			case 7: // File URL
				currentRecord.token = value;
				break;
			case 8: // File Size
				// An empty FILE_SIZE element stores 0 instead of being parsed.
				if( textBuffer.length() > 0){
					currentRecord.startTime = Long.parseLong(value);
				}else{
					currentRecord.startTime = 0;
				}
				break;
			case 9: // Duration
				// From here on, numeric fields that fail to parse are logged and replaced with a
				// default, so one bad value does not stop the whole parse.
				try{
				    currentRecord.endTime = Long.parseLong(value);
				}catch(final NumberFormatException nfe){
					currentRecord.endTime = 0;
					Logger.error("Incorrect Duration received from ushare");
				}
				break;
			case 10:
				try{
				currentRecord.lastSeen = Long.parseLong(value);
				}catch(final NumberFormatException nfe){
					currentRecord.lastSeen = 0;
					Logger.error("Incorrect search time received from ushare");
				}
				break;
			case 11: // State
				// The state word is stored as a number in retryCount: recorded gives 0, inprogress
				// 1, scheduled 2, failed 3, and anything else -1.
				if(value.equals("recorded")){
					currentRecord.retryCount = 0;
				}else if(value.equals("inprogress")) {
					currentRecord.retryCount = 1;
				}else if(value.equals("scheduled")) {
					currentRecord.retryCount = 2;
				}else if(value.equals("failed")) {
					currentRecord.retryCount = 3;
				}else {
					currentRecord.retryCount = -1;
				}

				// Check profile against allowed values, and at the
				// same time verify spec match.
				int type = currentRecord.type;
				boolean isSupported = false, detailsMatch = false;

				// The loop stops at the first profile equal to the record's type; with
				// allowedProfiles {2, 5} and type 5, it matches on the second entry.
				if (SearchResponseParser.this.allowedProfiles != null) {
					for (int p = 0;
							isSupported == false && p < SearchResponseParser.this.allowedProfiles.length;
							p++) {
						if (type == SearchResponseParser.this.allowedProfiles[p]) {
							isSupported = true;
						} else {
							isSupported = false;
						}
					}
				}

				// Both sizes must be positive and within the limits: with maxWidth 1280 and
				// maxHeight 720, a 1280x720 record passes, but 1920x1080 or 0x0 does not.
				if (isSupported == true && SearchResponseParser.this.maxWidth > 0 && SearchResponseParser.this.maxHeight > 0) {
					if (currentRecord.statusCode > 0 && currentRecord.statusCode <= SearchResponseParser.this.maxWidth) {
						if(currentRecord.resultCode > 0 && currentRecord.resultCode <= SearchResponseParser.this.maxHeight) {
							detailsMatch = true;
						}
					}
				}

				// If all criteria matched, mark item as supported.
				if (isSupported == true && detailsMatch == true) {
					currentRecord.enabled = true;
				}

                // The record is appended even when it is not enabled; nulling currentRecord ends
                // it, so its profile, width and height must have been read before STATE.
                parent.results.items.addElement(currentRecord);
                currentRecord = null;
				break;
			case 12: // User Id
				currentRecord.host = value;
				break;
			case 13: // User Name
				currentRecord.brand = value;
				break;
			case 14: // Recording Profile
				try{
				currentRecord.type = Integer.parseInt(value);
				}catch(final NumberFormatException nfe){
					currentRecord.type = 0;
					Logger.error("Incorrect Recording profile received from ushare");
				}
				break;
			case 15: // Episode Title
				currentRecord.detail = value;
				break;
			case 16: // Description
                currentRecord.url = value;
				break;
			case 17: // Channel Id
                currentRecord.label = value;
				break;
			case 18: //Mount Status
				try{
				    // Mount status belongs to the whole response, not to the current record.
				    parent.flags = Integer.parseInt(value);
				}catch(final NumberFormatException nfe){
					parent.flags = 0;
					Logger.error("Incorrect mount status of Hard drive");
				}
				break;
			case 19: //Input Id
				try{
					currentRecord.timeoutSeconds = Integer.parseInt(value);
				}catch(final NumberFormatException nfe){
					// A bad input number defaults to 1 rather than 0.
					currentRecord.timeoutSeconds = 1;
					Logger.error("Incorrect input number for this record from ushare");
				}
				break;
			case 20: // Chan Id
				try{
                    currentRecord.maxRetries = Integer.parseInt(value);
				}catch(final NumberFormatException nfe){
					Logger.error("Incorrect Chan ID for this record from ushare");
					currentRecord.maxRetries=0;
				}
				break;
			case 21: // Schedule ID
                currentRecord.message = value;
				break;
			case 22: // VIDEO BITRATE
				try{
				    currentRecord.errorCount = Integer.parseInt(value);
				}catch(final NumberFormatException nfe){
					currentRecord.errorCount = 0;
					Logger.error("Incorrect videoBitrate for this record from ushare");
				}
				break;
			case 23: // VIDEO WIDTH
				try{
				    currentRecord.statusCode = Integer.parseInt(value);
				}catch(final NumberFormatException nfe){
					currentRecord.statusCode = 0;
					Logger.error("Incorrect x-Res for this record from ushare");
				}
                 break;
			case 24: // VIDEO HEIGHT
				try{
				    currentRecord.resultCode = Integer.parseInt(value);
				}catch(final NumberFormatException nfe){
					currentRecord.resultCode = 0;
					Logger.error("Incorrect y-Res for this record from ushare");
				}
				break;
			case 25: // Show Card
				 try{
				     // The decoded text is itself parsed as an XML document; each show card field
				     // takes the text of the first matching tag, or null when that tag is absent.
				     if (value != null && value != "") {
                        Document doc = XmlParser.parse2(new ByteArrayInputStream(value.getBytes()));
                        // If a later lookup throws, the record keeps a ShowCard filled only up to
                        // that point, because the exception is dropped below.
                        currentRecord.handler = new ShowCard();

                        currentRecord.handler.showCardId = firstChildText(doc.getElementsByTagName("showcardid"));
                        currentRecord.handler.genre = firstChildText(doc.getElementsByTagName("genre"));
                        currentRecord.handler.rating = firstChildText(doc.getElementsByTagName("rating"));
                        currentRecord.handler.prgSvcId = firstChildText(doc.getElementsByTagName("prgsvcid"));
                        currentRecord.handler.recordingSummary = firstChildText(doc.getElementsByTagName("recording_summary"));
                        currentRecord.handler.imageId = firstChildText(doc.getElementsByTagName("imageId"));
                        currentRecord.handler.callLetter = firstChildText(doc.getElementsByTagName("callLetters"));
                        currentRecord.handler.regionCode = firstChildText(doc.getElementsByTagName("regionCode"));
                     }
				 }catch (Exception exp) {
					 // Malformed show card data is ignored
				 }
				 break;
			}

			textBuffer.setLength(0);
			// Resetting the field keeps an enclosing element's end tag, whose buffer holds only
			// the whitespace after its last child, from overwriting the value just stored.
			currentField = -1;
		}

		/** External entities are never loaded. */
		@Override
		public InputSource resolveEntity(final String publicId, final String systemId) {
			// An empty source is returned for every entity, so an external reference expands to
			// nothing instead of failing the parse.
			return new InputSource(new StringReader(""));
		}
	}
}
