/*
 * Parses the reply to a schedule-recording request into status fields on the response and a list
 * of DeviceSettings, one per RECORD element. A SAX handler shares a text buffer, a tag code and
 * the record in progress across its callbacks. startElement maps the element name to a code,
 * characters collects text, and endElement decodes the text and stores it in the owner or the
 * current record by that code. CUSTOM_DATA text is itself an XML document, which XmlParser turns
 * into a ShowCard through firstChildValue.
 */
package com.calvabex.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.log.Logger;
import app.log.PercentDecoder;
import com.evnetia.epg.util.XmlParser;

/**
 * Handler for response from ScheduleRecordingRequest.
 */
public final class ScheduleRecordingResponse extends ServerResponse {
	/**
	 * startDocument sets this to a new ItemList, so it is null only before parse runs.
	 */
	public ItemList records = null;
	
	public ScheduleRecordingResponse(){
		this.expectedType = 2;
		this.records = null;
	}
	
	
		/**
		 * Returns the value of the first child of the first node in the list, or null.
		 */
		private static final String firstChildValue (NodeList nodeList) {
				String res = null;
				if (nodeList == null || nodeList.getLength() <= 0) {
					return res;
				}
				Node node = nodeList.item(0);
				NodeList descendants = node.getChildNodes();
				if (descendants == null || descendants.getLength() <= 0) {
					return res;
				}
				// Only the first child node is read, so <genre>Drama</genre> gives "Drama". An
				// empty element such as <genre/> fails the earlier check and gives null.
				res = descendants.item(0).getNodeValue();
				return res;
		}	
	
	@Override
	protected final ServerResponse parse(String repsonseString) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		ScheduleResponseHandler handler = new ScheduleResponseHandler(this);
		Logger.error("Response of the schedule Recording = "+repsonseString);
		parser.parse(new InputSource(new ByteArrayInputStream(repsonseString.getBytes())), handler);
		return this;
	}
	
	
	protected final class ScheduleResponseHandler extends DefaultHandler {
		private StringBuffer text = null;
		private int currentTag = -1;
		private DeviceSettings currentRecord = null;
		private ScheduleRecordingResponse owner = null;
	
		public ScheduleResponseHandler(ScheduleRecordingResponse owner) {
			this.owner = owner;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
			// Every external entity resolves to empty input, so parsing never opens a resource
			// named in the document.
			return new InputSource(new StringReader(""));
		}
		
		@Override
		public final void startDocument() throws SAXException {
			super.startDocument();
	
			// Each document gets a new ItemList, so a repeated parse replaces the earlier records
			// instead of adding to them.
			this.owner.records = new ItemList();
			this.text = new StringBuffer();
		}

		@Override
		public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("STATUS")) {
				this.currentTag = 0;
			} else if (localName.equals("RESPONSECODE")) {
				this.currentTag = 1;
			} else if (localName.equals("RESPONSEDETAIL")) {
				this.currentTag = 2;
			} else if (localName.equals("FILE_ID")) {
				this.currentTag = 5;
			} else if (localName.equals("FILE_TITLE")) {
				this.currentTag = 6;
			} else if (localName.equals("SEARCH_TIME")) {
				this.currentTag = 7;
			} else if (localName.equals("CHAN_ID")) {
				this.currentTag = 8;
			} else if (localName.equals("CHANNEL_ID")) {
				this.currentTag = 16;			
			} else if (localName.equals("DURATION")) {
				this.currentTag = 9;
			} else if (localName.equals("INPUT_ID")) {
				this.currentTag = 10;
			} else if (localName.equals("USER_ID")) {
				this.currentTag = 11;
			} else if (localName.equals("USER_NAME")) {
				this.currentTag = 12;
			} else if (localName.equals("RECORDING_PROFILE")) {
				this.currentTag = 13;
			} else if (localName.equals("MOUNT_STATUS")) {
				this.currentTag = 14;
			} else if (localName.equals("SCHEDULE_ID")) {
				this.currentTag = 15;
			} else if (localName.equals("CUSTOM_DATA")) {
				this.currentTag = 17;
			} else {
				this.currentTag = -1;
			}
			// Text is cleared on each start tag so that a leaf's endElement sees only its own
			// content.
			this.text.setLength(0);
		}

		@Override
		public final void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			this.text.append(ch, start, length);
		}

		@Override
		public final void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			String value = PercentDecoder.decode(this.text.toString());
			// A record is created lazily on any end tag, so fields closed after one RECORD go into
			// a fresh DeviceSettings. Status elements outside a RECORD also trigger creation, but
			// they write only to the owner.
			if (this.currentRecord == null) {
				this.currentRecord = new DeviceSettings();
			}
			// The record is added before the switch runs. currentTag is reset to -1 after every
			// end tag, so the closing RECORD tag that follows its last child matches no case.
			if (localName.equals("RECORD")) {
				this.owner.records.items.addElement(this.currentRecord);
				this.currentRecord = null;
			}
			switch (this.currentTag) {
			case 0:
				// STATUS and RESPONSECODE are parsed without a catch, so a non-numeric value ends
				// parse with a NumberFormatException.
				this.owner.statusCode = Integer.parseInt(value);
				break;
			case 1:
				this.owner.responseCode = Integer.parseInt(value);
				Logger.error("this.object.responseCode = "+this.owner.responseCode);
				break;
			case 2:
				this.owner.responseDetail = value;
				break;
			// Reply elements map to DeviceSettings fields as the names stand, e.g. FILE_ID to name
			// and FILE_TITLE to serial.
			case 5:
				this.currentRecord.name = value;
				break;
			case 6:
				this.currentRecord.serial = value;
				break;
			case 7:
				try {
					// A numeric field that fails to parse logs and falls back to 0, e.g.
					// SEARCH_TIME "abc" gives lastSeen 0.
					this.currentRecord.lastSeen = Long.parseLong(value);
				} catch (NumberFormatException e) {
					this.currentRecord.lastSeen = 0;
					Logger.error("Incorrect conflict record search time from Ushare");
				}
				break;
			case 8:
				try {
					this.currentRecord.maxRetries = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					this.currentRecord.maxRetries = 0;
					Logger.error("Incorrect conflict record chan ID from Ushare");
				}
				break;
			case 9:
				try {
					this.currentRecord.endTime = Long.parseLong(value);
				} catch (NumberFormatException e) {
					this.currentRecord.endTime = 0;
					Logger.error("Incorrect conflict record duration from Ushare");
				}
				break;			
			case 10:
				try {
					this.currentRecord.timeoutSeconds = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// INPUT_ID is the only numeric field whose fallback is 1 instead of 0.
					this.currentRecord.timeoutSeconds = 1;
					Logger.error("Incorrect conflict record video input from Ushare");
				}
				break;
			case 11:
				this.currentRecord.host = value;
				break;
			case 12:
				this.currentRecord.brand = value;
				break;			
			case 13:
				try {
					this.currentRecord.type = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					this.currentRecord.type = 0;
					Logger.error("Incorrect conflict record recording profile from Ushare");
				}
				break;
			case 14:
				try {
					// MOUNT_STATUS goes to the response's flags, not to the record, so the last
					// one in the document wins.
					this.owner.flags = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					this.owner.flags = 0;
					Logger.error("Incorrect conflict record HD-mount status from Ushare");
				}
				break;
			case 15:
				this.currentRecord.message = value;
				break;				
			case 16:
				this.currentRecord.label = value;
				break;		
			case 17:
				try{
					// Non-empty CUSTOM_DATA text is parsed as its own document. Each ShowCard
					// field takes the first text child of the first element with that tag, or null
					// if there is none.
					if (value != null && value != "") {
						Document doc = XmlParser.parse2(new ByteArrayInputStream(value.getBytes()));
						this.currentRecord.handler = new ShowCard();					
						this.currentRecord.handler.showCardId = ScheduleRecordingResponse.this.firstChildValue( doc.getElementsByTagName("showcardid") );
						this.currentRecord.handler.genre = ScheduleRecordingResponse.this.firstChildValue( doc.getElementsByTagName("genre") );
						this.currentRecord.handler.rating = ScheduleRecordingResponse.this.firstChildValue( doc.getElementsByTagName("rating") );
						this.currentRecord.handler.prgSvcId = ScheduleRecordingResponse.this.firstChildValue( doc.getElementsByTagName("prgsvcid") );
						this.currentRecord.handler.recordingSummary = ScheduleRecordingResponse.this.firstChildValue( doc.getElementsByTagName("recording_summary") );
						this.currentRecord.handler.imageId = ScheduleRecordingResponse.this.firstChildValue( doc.getElementsByTagName("imageId") );
						this.currentRecord.handler.callLetter = ScheduleRecordingResponse.this.firstChildValue( doc.getElementsByTagName("callLetters") );
						this.currentRecord.handler.regionCode = ScheduleRecordingResponse.this.firstChildValue( doc.getElementsByTagName("regionCode") );						
					}
				} catch (Exception e) {
					//do nothing as show-card info is not available					
				}
				break;
			default:
				break;
			}
			// Reset so that this element's text and tag cannot carry over to the next end tag.
			this.text.setLength(0);
			this.currentTag = -1;
		}
	}
}
