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

import app.log.Logger;
import app.log.PercentDecoder;
import app.netaddr.StringUtils;

/**
 * Parses the device config reply; each numeric field has its own fallback when its text does not
 * parse.
 */
public final class ConfigResponse extends ServerResponse {

	/** Firmware revision */
	public long firmwareRevision = 0;

	/** Hardware revision */
	public long hardwareRevision = 0;

	/** Current time */
	public long currentTime = 0;

	/** Last input ID */
	public int lastInputId = 0;

	/** List of input IDs */
	public int[] inputIds = null;

	/** Set from IS_SCART: true when the value is 0 */
	public boolean scartConnected = false;

	/** Ushare version */
	public String buildVersion = null;

	/** HAVA configuration state */
	public String havaConfigured = "0x00";

	/** Whether EPG is disabled. Default is set to false */
	public boolean epgDisabled = false;

	/** Whether DVR is disabled. Default is set to false. */
	public boolean dvrDisabled = false;

	/** Set from bit 8 of the sw caps. Default is set to false.  */
	public boolean feature8Enabled = false;

	/** OEM ID */
	public String oemId = "";
	/** Product ID */
	public String productId = "";
	/** Sw caps */
	public int swCaps = 0;
	/** Constructor which sets the expected response type */
	public ConfigResponse() {
		expectedType = 7;
		firmwareRevision = 0;
		hardwareRevision = 0;
		currentTime = 0;
		lastInputId = 0;
		// An empty array, not null, until INPUT_IDS is parsed.
		inputIds = new int[0];
		scartConnected = false;
	}
		
	/**
	 * SAX Parser callback interface.
	 * Handles start/end tag callbacks and other data
	 */
	protected final class ConfigHandler extends DefaultHandler {

		/** Buffer to capture tag value */
		private StringBuffer text = null;
		
		/** The element code of the current tag*/
		private int elementCode = -1;

		/** Response object to write parsed data to */
		private ConfigResponse response = null;

		/**
		 * Constructor
		 * @param response Response object to write parsed data to
		 */
		public ConfigHandler(ConfigResponse response) {
			this.response = response;
		}

		/**
		 * Resolves every external entity to empty content
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			return new InputSource(new StringReader(""));
		}

		/**
		 * SAX Parser start document callback
		 */
		public final void startDocument() throws SAXException {
			super.startDocument();
			// Revisions become -1 at document start, so -1 afterwards means the element was
			// missing, and 0 means it did not parse.
			response.firmwareRevision = -1;
			response.hardwareRevision = -1;
			text = new StringBuffer();
		}

		/**
		 * SAX Parser start tag callback
		 */
		public final void startElement(String inUri, String inLocalName, String inQName, Attributes inAttributes) throws SAXException {			
			super.startElement(inUri, inLocalName, inQName, inAttributes);
			if (inLocalName.equals("STATUS")) {
				elementCode = 0;
			}
			else if (inLocalName.equals("RESPONSECODE")) {
				elementCode = 1;
			} 
			else if (inLocalName.equals("RESPONSEDETAIL")) {
				elementCode = 2;
			} else if (inLocalName.equals("FIRMWARE_REVISION")) {
				elementCode = 4;
			} else if (inLocalName.equals("HARDWARE_REVISION")) {
				elementCode = 5;
			}
			else if (inLocalName.equals("MOUNT_STATUS")) {
				elementCode = 6;
			}
			else if (inLocalName.equals("CURRENT_TIME")) {
				elementCode = 7;
			}
			else if (inLocalName.equals("LAST_INPUT_ID")) {
				elementCode = 8;
			}
			else if (inLocalName.equals("INPUT_IDS")) {
				elementCode = 9;
			}
			else if (inLocalName.equals("IS_SCART")) {
				elementCode = 10;
			}
			else if (inLocalName.equals("HAVA_CONFIGURED")){
				elementCode = 11;
			}
			else if (inLocalName.equals("BUILD_VERSION")){
				elementCode = 12;
			}
			else if (inLocalName.equals("OEM_ID")){
				elementCode = 13;
			}
			else if (inLocalName.equals("PRODUCT_ID")){
				elementCode = 14;
			}
			else if (inLocalName.equals("SW_CAP")){
				elementCode = 15;
			}
			else {
				elementCode = -1;
			}
			text.setLength(0);
		}

		/**
		 * SAX Parser tag value callback
		 */
		public final void characters(char[] inCharacters, int inStart, int inLength) throws SAXException {
			super.characters(inCharacters, inStart, inLength);
			text.append(inCharacters, inStart, inLength);
		}

		/**
		 * SAX Parser end tag callback
		 */
		public final void endElement(String inUri, String inLocalName, String inQName) throws SAXException {
			super.endElement(inUri, inLocalName, inQName);
			// Values are percent-decoded before conversion or storage.
			String value = PercentDecoder.decode(text.toString());
			switch (elementCode) {
			case 0:
				// STATUS and RESPONSECODE have no fallback; bad text throws out of parse.
				response.statusCode = Integer.parseInt(value);
				break;
			case 1:
				response.responseCode = Integer.parseInt(value);
				break;
			case 2:
				response.responseDetail = new String(value);
				break;
			case 4:
				try{
					response.firmwareRevision = Long.parseLong(value);
				}
				catch(NumberFormatException e){
					Logger.error("Incorrect F/w revision");
					response.firmwareRevision = 0;
				}
				break;
			case 5:
				try{
					response.hardwareRevision = Long.parseLong(value);
				}
				catch(NumberFormatException e){
					response.hardwareRevision = 0;
					Logger.error("Incorrect H/w revision");
				}
				break;
			case 6:
				try{
					response.flags = Integer.parseInt(value);
				}
				catch(NumberFormatException e){
					response.flags = 0;
					Logger.error("Incorrect mount status of Hard drive");
				}
				break;
			case 7:
				try{
					response.currentTime = Long.parseLong(value);
					}
				catch(NumberFormatException e){
					response.currentTime = 0;
					Logger.error("Incorrect Current time received");
				}
				break;
			case 8:
				try{
					response.lastInputId = Integer.parseInt(value);
				} catch (NumberFormatException e){
					response.lastInputId = 1;
					Logger.error("Incorrect Current viddeo returned");
				}
				// A parsed -1 is treated like a parse failure and becomes input 1.
				if(response.lastInputId == -1)  response.lastInputId = 1;
				break;
			case 9:
				// Space-separated list, e.g. "1 2 3" gives {1, 2, 3}.
				String[] values = StringUtils.split(value, " ");
				response.inputIds = new int[values.length];
				try{
					for (int i = 0; i < values.length; i++) {
						response.inputIds[i] = Integer.parseInt(values[i]);
					}
				}
				catch(Exception e){
					// Fall back to a default input list chosen by the hardware revision
					if(response.hardwareRevision/1000000%10 < 6	){
						Logger.error("Hitting hard video list for HAVA");
						response.inputIds = new int[3];
						response.inputIds[0] = 1;
						response.inputIds[1] = 2;
						response.inputIds[2] = 3;
					}
					else{
						Logger.error("Hitting hard video list for Vulknao");
						response.inputIds = new int[2];
						response.inputIds[0] = 1;
						response.inputIds[1] = 3;
					}
				}
			break;
			case 10:
				try{
					int val = Integer.parseInt(value);
					// Inverted: only a value of 0 sets scartConnected true.
					response.scartConnected = (val != 0 ? false : true);	
				}
				catch (NumberFormatException e){
					Logger.error("Incorrect Scart info");
					response.scartConnected = false;
				}
				break;
			case 11:
				response.havaConfigured = value;
				Logger.info("havaConfigured = " + response.havaConfigured);
				break;
			case 12:
				response.buildVersion = value;
				Logger.info("Ushare version = " + value);
				break;
			case 13:
				response.oemId = value;
				Logger.info("OEM ID received form ushare = " + response.oemId);
				break;
			case 14:
				response.productId = value;
				Logger.info("Product ID received form ushare = " + response.productId);
				break;
			case 15:
				try{
					response.swCaps = Integer.parseInt(value);
				} catch(NumberFormatException e) {
					Logger.error("SW-caps read fails");
					// Unparsable caps become 0, which below leaves DVR and EPG disabled and
					// feature 8 off.
					response.swCaps = 0;
				}
				// Bit 1 clear disables DVR and bit 4 clear disables EPG; e.g. swCaps 13 (1+4+8)
				// enables both and sets feature 8. This overwrites the flags copied from the
				// request.
				response.dvrDisabled = (response.swCaps & 1) == 0 ? true : false;
				response.epgDisabled = (response.swCaps & 4) == 0 ? true : false;
				response.feature8Enabled = (response.swCaps & 8) == 0 ? false : true;
				Logger.info("EPG DISABLED = " + response.epgDisabled);
				Logger.info("DVR DISABLED = " + response.dvrDisabled);
				break;
			}
			text.setLength(0);
			elementCode = -1;
		}
	}

	/** Creates parser and parses xml body string */
	protected final ServerResponse parse(String xmlBody) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		ConfigHandler handler = new ConfigHandler(this);
		parser.parse(new InputSource(new ByteArrayInputStream(xmlBody.getBytes())), handler);
		return this;
	}
}
