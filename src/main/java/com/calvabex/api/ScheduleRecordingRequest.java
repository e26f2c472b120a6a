/*
 * Sends a schedule-recording command as one query string and parses the XML reply. The caller
 * fills the public fields after construction. fetch then URL-encodes each field as a query
 * parameter in a fixed order. It packs the show-card fields into a small escaped XML document sent
 * as the customdata parameter, and passes the server reply to a new ScheduleRecordingResponse.
 * Request type 2 matches that response's expectedType.
 */
package com.calvabex.api;

import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.log.Logger;
import app.netaddr.StringUtils;
import com.evnetia.epg.util.XmlEscaper;

/**
 * Request that schedules a recording on the recording device.
 */
public final class ScheduleRecordingRequest extends ServerRequest {
	
	/**
	 * Unique ID of the recording in the EPG module.
	 */
	public String fileId = null;
    /**
     * Scheduled time stamp of recording.
     */
	public long searchTime = -1;
    /**
     * Input port on the device.
     */
	public int input = -1;
    /**
     * Channel ID of the channel to be recorded.
     */
	public long chanId = -1;
    /**
     * Recording duration.
     */
	public long duration = -1;
    /**
     * Current time of the client in seconds.
     */	
	public long currentTime = -1;
    /**
     * Title of a specific recording/episode.
     */	
	public String episodeTitle = null;
    /**
     * Few line description of program event.
     */	
	public String shortDescription = null;
    /**
     * Title for the recording.
     */	
	public String recordingTitle = null;
    /**
     * Identifier of the channel.
     */	
	public String channelId = null;
    /**
     * Extra time for ending the recording.
     */	
	public String endPad = null;
    /**
     * Extra time for starting the recording.
     */	
	public String startPad = null;
    /**
     * Final duration of the recording.
     */	
	public String actualDuration = null;
    /**
     * Type of the recording.
     */	
	public String recordingType = null;
    /**
     * User-specific comments for the recording.
     */	
	public String comments = null;
    /**
     * User-Id of the subscriber, using the device.
     */	
	public String userId = null;
    /**
     * User-Name of the subscriber.
     */	
	public String userName = null;
    /**
     * Predefined recording profile from available options.
     */	
	public int recordingProfile = -1;
    /**
     * Video bitrate of the recording.
     */	
	public int videoBitrate = -1;
    /**
     * Video width of the recording.
     */	
	public int videoWidth = -1;
    /**
     * Video height of the recording.
     */	
	public int videoHeight = -1;	
    /**
     * Schedule-ID for the recording.
     */	
	public String scheduleId = null;
    /**
     * Show-Card ID of the recording.
     */	
	public String showCardId = "";
    /**
     * Genre of the recording.
     */	
	public String genre = "";
    /**
     * Rating of the recording.
     */	
	public String rating = "";
    /**
     * Program service Id of the recording.
     */	
	public String prgSvcId = "";
    /**
     * Recording summary of the recording.
     */	
	public String recordingSummary = "";
    /**
     * Image Id of the recording.
     */	
	public String imageId = "";
    /**
     * Call letters of the recording.
     */	
	public String callLetters = "";
    /**
     * Region code of the recording.
     */	
	public String regionCode = "";
	
	
	/**
	 * Replaces the null and -1 field initializers with empty strings and zeros, so
	 * URLEncoder.encode never receives null unless a caller assigns one. Only input stays -1, and
	 * it is sent as "-1" unless the caller sets it.
	 */
	public ScheduleRecordingRequest() {
		this.type = 2;
		this.session = null;
		httpClient = new HttpUtils();
		
	    this.fileId = "";
		this.searchTime = 0;
		this.input = -1;
		this.chanId = 0;
		this.duration = 0;
		// System.currentTimeMillis gives milliseconds, and integer division truncates them to
		// whole seconds, e.g. 1,234,567 ms becomes 1,234.
		this.currentTime = System.currentTimeMillis()/1000;
		this.episodeTitle = "";
		this.shortDescription = "";
		this.recordingTitle = "";
		this.channelId = "";
		this.endPad = "";
		this.startPad = "";
		this.actualDuration = "";
		this.recordingType = "";
		this.comments = "";
		this.userId = "";
		this.userName = "";
		this.recordingProfile = 0;
		// If the caller leaves these defaults, they are sent as videobitrate=600, videowidth=320
		// and videoheight=240.
		this.videoBitrate = 600;
		this.videoWidth = 320;
		this.videoHeight = 240;	
		this.scheduleId = "";		
	    this.showCardId = "";
		this.genre = "";
		this.rating = "";
		this.prgSvcId = "";
		this.recordingSummary = "";
		this.imageId = "";
		this.callLetters = "";
		this.regionCode = "";
	}

	
		    @Override
		    public final ServerResponse fetch(String server) throws IOException, ParserConfigurationException, SAXException {
			StringBuilder data = new StringBuilder();
			
			// server is the base address and the path is appended to it unchanged, so a trailing
			// slash in server yields a double slash.
			data.append(server);
			data.append("/web/schedulerecording");
			String uriStr = data.toString();
			
			// The builder is reused for the query. readResponse receives the query separately from
			// the path, and the query begins with the question mark.
			data.setLength(0);
			
			data.append("?");		
			// URLEncoder applies form encoding, which turns a space into "+". Replacing "+" with
			// "%20" makes spaces read as spaces, e.g. "Late Show" becomes "Late+Show", then
			// "Late%20Show". A literal plus is already encoded as "%2B" first, so the replacement
			// leaves it alone.
			data.append("fileid=").append(StringUtils.replace(URLEncoder.encode(this.fileId, "UTF-8"), "+", "%20"));	
			data.append("&");
			// Numbers are written in base 10 and hold only digits and an optional minus sign,
			// which the encoder leaves unchanged, e.g. -1 stays "-1".
			data.append("searchtime=").append(StringUtils.replace(URLEncoder.encode(Long.toString(this.searchTime,10), "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("input=").append(StringUtils.replace(URLEncoder.encode(Integer.toString(this.input,10), "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("chanid=").append(StringUtils.replace(URLEncoder.encode(Long.toString(this.chanId,10), "UTF-8"), "+", "%20"));	
			data.append("&");
			data.append("duration=").append(StringUtils.replace(URLEncoder.encode(Long.toString(this.duration,10), "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("currenttime=").append(StringUtils.replace(URLEncoder.encode(Long.toString(this.currentTime,10), "UTF-8"), "+", "%20"));	
			data.append("&");
			// String fields go to URLEncoder.encode without a null check, so each must be
			// non-null. The constructor's empty strings satisfy that.
			data.append("episodetitle=").append(StringUtils.replace(URLEncoder.encode(this.episodeTitle, "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("shortdescription=").append(StringUtils.replace(URLEncoder.encode(this.shortDescription, "UTF-8"), "+", "%20"));	
			data.append("&");
			data.append("recordingtitle=").append(StringUtils.replace(URLEncoder.encode(this.recordingTitle, "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("channelid=").append(StringUtils.replace(URLEncoder.encode(this.channelId, "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("startpad=").append(StringUtils.replace(URLEncoder.encode(this.startPad, "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("endpad=").append(StringUtils.replace(URLEncoder.encode(this.endPad, "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("actualduration=").append(StringUtils.replace(URLEncoder.encode(this.actualDuration, "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("recordingtype=").append(StringUtils.replace(URLEncoder.encode(this.recordingType, "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("comments=").append(StringUtils.replace(URLEncoder.encode(this.comments, "UTF-8"), "+", "%20"));	
			data.append("&");
			data.append("userid=").append(StringUtils.replace(URLEncoder.encode(this.userId, "UTF-8"), "+", "%20"));	
			data.append("&");
			data.append("username=").append(StringUtils.replace(URLEncoder.encode(this.userName, "UTF-8"), "+", "%20"));	
			data.append("&");
			data.append("recordingprofile=").append(StringUtils.replace(URLEncoder.encode(Integer.toString(this.recordingProfile,10), "UTF-8"), "+", "%20"));	
			data.append("&");
			data.append("videobitrate=").append(StringUtils.replace(URLEncoder.encode(Integer.toString(this.videoBitrate,10), "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("videowidth=").append(StringUtils.replace(URLEncoder.encode(Integer.toString(this.videoWidth,10), "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("videoheight=").append(StringUtils.replace(URLEncoder.encode(Integer.toString(this.videoHeight,10), "UTF-8"), "+", "%20"));
			data.append("&");
			data.append("scheduleid=").append(StringUtils.replace(URLEncoder.encode(this.scheduleId, "UTF-8"), "+", "%20"));
			data.append("&");
			// The customdata value is the XML document built below. It is encoded the same way as
			// the other parameters, so its angle brackets, quotes and spaces survive in the query.
			data.append("customdata=");			
			//---(start)---custom-data-xml
			
			StringBuilder sb = new StringBuilder("");
			// Each show-card field becomes one element in a fixed order, and each value passes
			// through XmlEscaper.escape first. A null field is written as an empty element, e.g.
			// <genre></genre>.
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><custom_data><showcardid>");
		    sb.append( XmlEscaper.escape(this.showCardId != null ? this.showCardId : "") );
			sb.append("</showcardid><genre>");			
			sb.append(XmlEscaper.escape(this.genre != null ? this.genre : ""));
			sb.append("</genre><rating>");
			sb.append(XmlEscaper.escape(this.rating != null ? this.rating : ""));
			sb.append("</rating><prgsvcid>");
			sb.append(XmlEscaper.escape(this.prgSvcId != null ? this.prgSvcId : ""));
			sb.append("</prgsvcid><recording_summary>");
			sb.append(XmlEscaper.escape(this.recordingSummary != null ? this.recordingSummary : ""));
			sb.append("</recording_summary><imageId>");
			sb.append(XmlEscaper.escape(this.imageId != null ? this.imageId : ""));
			sb.append("</imageId><callLetters>");
			sb.append(XmlEscaper.escape(this.callLetters != null ? this.callLetters : ""));
			sb.append("</callLetters><regionCode>");
			sb.append(XmlEscaper.escape(this.regionCode != null ? this.regionCode : ""));
			sb.append("</regionCode></custom_data>");
			Logger.error(sb.toString());
			String customData = sb.toString();
			//---(end)---custom-data-xml			
			data.append( StringUtils.replace(URLEncoder.encode(""+customData, "UTF-8"), "+", "%20") );
			
			data.append("&");				
			// flags is always sent as 1 and is always the last parameter.
			data.append("flags=1");		

			String uriQuery = data.toString();
			// readResponse gets the base URL, the query and this.session, which the constructor
			// sets to null unless the caller assigns one.
			String xmlString = httpClient.readResponse(uriStr, uriQuery, this.session);			
			// parse fills the new response from the reply and returns it. Parser exceptions
			// propagate through fetch's throws clause.
			ServerResponse response = new ScheduleRecordingResponse().parse(xmlString);
			return response;
	}
	

	
	
}
