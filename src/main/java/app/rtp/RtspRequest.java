/*
 * Parses one or more RTSP requests from a raw text buffer into RtspRequest objects whose public
 * fields the caller reads. parseRequests splits the buffer at blank lines and picks a per-method
 * parser by the leading method name. That parser sets requestType and then calls only the header
 * helpers its method needs. Each helper finds a line with findHeaderLine, cuts the value out with
 * extractValue and writes it into this instance's fields. A missing or unparsable header is logged
 * and leaves its field at the constructor default.
 */
package app.rtp;

import app.log.Logger;

public final class RtspRequest
{
    /**
     * The order matches the integer constants below, so METHODS[PLAY] is "PLAY"; parseRequests
     * looks up the names it matches this way.
     */
    public static final String[] METHODS = { "DESCRIBE", "ANNOUNCE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY",
            "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN" };

	public static final int DESCRIBE = 0;
	public static final int ANNOUNCE = 1;
	public static final int GET_PARAMETER = 2;
	public static final int OPTIONS = 3;
	public static final int PAUSE = 4;
	public static final int PLAY = 5;
	public static final int RECORD = 6;
	public static final int REDIRECT = 7;
	public static final int SETUP = 8;
	public static final int SET_PARAMETER = 9;
	public static final int TEARDOWN = 10;
	

	/**
	 * extractValue tries these in array order, not by position in the line, so ";" wins even after
	 * an earlier space: "Session: 12 x;y" yields "12 x".
	 */
	private static String[] SEPARATORS = { ";", " ", "\r\n" };

	/**
	 * Stays -1 when parseRequests meets a request that starts with no known method name.
	 */
	public int requestType = -1;
	public double protocolVersion = 1.0;
	public int cseq = 0;
	public int trackId = -1;
	public int sessionId = 0;
	int blockSize = 0;
	double rangeStart = 0.0;
	double rangeEnd = 0.0;
	public String transport = null;
	String range = null;
	String userAgent = null;
	String accept = null;
	/**
	 * These hold either client UDP ports or interleaved channel numbers, whichever Transport
	 * parameter parseSetup met last; -1 when neither was found.
	 */
	public int rtpPort = -1;
	public int rtcpPort = -1;
	boolean multicast = false;
	boolean interleaved = false;

	/**
	 * multicast starts true here despite its field initializer, so a SETUP whose Transport names
	 * neither unicast nor multicast reports multicast.
	 */
	public RtspRequest() {
		this.requestType = -1;
		this.protocolVersion = 1.0;
		this.cseq = 0;
		this.accept = null;
		this.sessionId = 0;
		this.trackId = -1;
		this.transport = null;
		this.multicast = true;
		this.rtpPort = -1;
		this.rtcpPort = -1;
		this.range = null;
		this.rangeStart = 0.0;
		this.rangeEnd = 0.0;
		this.blockSize = 0;
	}

	//Helper method where it loops through all possible separators from above array of string
	private static String extractValue(String header, String key) {
		// The search for a separator starts at key.length(), and a separator exactly there is
		// rejected, so an empty value falls through to the next separator type. Example: for
		// "CSeq: 3\r\n" there is no ";" or space after the key, and "\r\n" sits at 7, past 6,
		// giving "3". Returns null when the key or every separator is absent.
		int startIdx = header.indexOf(key);
		String ret = null;
		if (startIdx >= 0) {
			ret = header.substring(startIdx);
			for (int i = 0; i < SEPARATORS.length; ++i) {
				int endIdx = ret.indexOf(SEPARATORS[i], key.length());
				if (endIdx > key.length()) {
					ret = ret.substring(key.length(), endIdx);
					return ret;
				}
			}
		}
		ret = null;
		return ret;
	}

	private void parseVersion(String requestHeader) {
		String versionHeader = findHeaderLine(requestHeader, "RTSP/");
		if (versionHeader != null) {
			String versionString = extractValue(versionHeader, "RTSP/");
			if (versionString != null) {
				try {
					this.protocolVersion = Double.parseDouble(versionString);
				} catch (NumberFormatException ex) {
					Logger.logException(ex);
					Logger.info("Unable to parse protocol version");
				}
			} else {
				Logger.info("Server :: Unable to find Protocol version");
			}
		} else {
			Logger.info("Unable to find Protocol version");
		}
	}

	private void parseCSeq(String requestHeader) {
		String seqHeader = findHeaderLine(requestHeader, "CSeq: ");
		if (seqHeader != null) {
			String seqString = extractValue(seqHeader, "CSeq: ");
			if (seqString != null) {
				try {
					// On any failure cseq keeps its default of 0.
					this.cseq = Integer.parseInt(seqString);
				} catch (NumberFormatException ex) {
					Logger.logException(ex);
					Logger.error("Unable to parse Sequence number very critical");
				}
			} else {
				Logger.error("Server :: Seq related info is not found");
			}
		} else {
			Logger.error("Seq related info is not found");
		}
	}

	private void parseSession(String requestHeader) {
		String seqHeader = findHeaderLine(requestHeader, "Session: ");
		if (seqHeader != null) {
			String seqString = extractValue(seqHeader, "Session: ");
			if (seqString != null) {
				try {
					// "Session: 12345678;timeout=60" yields 12345678 through the ";" separator. A
					// value outside int range fails to parse and leaves sessionId at 0.
					this.sessionId = Integer.parseInt(seqString);
				} catch (NumberFormatException nex) {
					Logger.logException(nex);
					Logger.error("Unable to parse seesion info");
				}
			} else {
				Logger.error("Server session info not found very unlikely");
			}
		} else {
			Logger.error("Session info not found very unlikely");
		}
	}

	private void parseTrackId(String requestHeader) {
		String trackHeader = findHeaderLine(requestHeader, "trackID=");
		if (trackHeader != null) {
			String trackString = extractValue(trackHeader, "trackID=");
			if (trackString != null) {
				try {
					this.trackId = Integer.parseInt(trackString);
				} catch (NumberFormatException ex) {
					Logger.warning("Critical unable to parse track info");
					Logger.logException(ex);
				}
			} else {
				Logger.warning("Server :: Unable to find track info");
			}
		} else {
			Logger.warning("Unable to find track info");
		}
	}

	private void parseUserAgent(String requestHeader) {
		String uAgentHeader = findHeaderLine(requestHeader, "User-Agent: ");
		if (uAgentHeader != null) {
			// The space separator cuts the value at its first space, so "User-Agent: Foo Bar"
			// stores "Foo"; null if no separator follows.
			this.userAgent = extractValue(uAgentHeader, "User-Agent: ");
			Logger.error("User agent ?????? = " + this.userAgent);
		} else {
			Logger.info("User agent not found");
		}
	}

	
	private void parseAccept(String requestHeader) {
		String acceptHeader = findHeaderLine(requestHeader, "Accept: ");
		if (acceptHeader != null) {
			// Also cut at the first space: "Accept: application/sdp, text/x" stores
			// "application/sdp,".
			this.accept = extractValue(acceptHeader, "Accept: ");
		} else {
			Logger.info("Content type not found");
		}
	}

	private void parseRange(String requestHeader) {
		String rangeHeader = findHeaderLine(requestHeader, "Range: ");
		if (rangeHeader != null) {
			this.range = extractValue(rangeHeader, "Range: ");
			if (this.range != null) {
				int idx = this.range.indexOf("-");
				// The dash must leave room for the 4-character prefix. For example, "npt=10.5-20"
				// gives a start of 10.5 and an end of 20. An open end such as "npt=10-"
				// keeps its start, and its end is 0.0.
				if (idx >= 4) {
					try {
						// skip the 4-character unit prefix (e.g. "npt=")
						this.rangeStart = Double.parseDouble(this.range.substring(4, idx));
						this.rangeEnd = idx + 1 < this.range.length() ? Double.parseDouble(this.range.substring(idx + 1)) : 0.0;
					} catch (NumberFormatException nex) {
						// "npt=now-" ends here, since "now" is not a number; both bounds reset
						// while range keeps the raw text.
						Logger.info("It should be a now case and nothing else");
						this.rangeStart = 0.0;
						this.rangeEnd = 0.0;
					}
				} else {
					// No dash at or after index 4, as in "npt=5": the bounds fall back to 0.0.
					Logger.info("It should be a now case and nothing else");
					this.rangeStart = 0.0;
					this.rangeEnd = 0.0;
				}
			} else {
				Logger.info("Server :: Time related info i.e NPT not found");
			}
		} else {
			Logger.info("Time related info i.e NPT not found");
		}
	}

	private void parseBlockSize(String requestHeader) {
		// Set before the lookup, so 1400 remains whenever the header is missing or unparsable.
		this.blockSize = 1400;
		String blockHeader = findHeaderLine(requestHeader, "Blocksize: ");
		if (blockHeader != null) {
			String blockString = extractValue(blockHeader, "Blocksize: ");
			if (blockString != null) {
				try {
					this.blockSize = Integer.parseInt(blockString);
				} catch (NumberFormatException bex) {
					Logger.info("Block size parsing error very unlikely");
				}
			}
		}
		Logger.info("BLOCK SIZE HERE = " + this.blockSize);
	}

	/**
	 * Returns the first line that contains the text anywhere, not only at its start. "\r\n" is put
	 * back so that extractValue can use it as the last separator for a value that ends the line.
	 */
	private static String findHeaderLine(String requestHeader, String stringToFind) {
		String[] lines = requestHeader.split("\r\n");
		String retLine = null;
		for (int i = 0; i < lines.length; ++i) {
			if (lines[i].contains(stringToFind)) {
				retLine = lines[i] + "\r\n";
				return retLine;
			}
		}
		retLine = null;
		return retLine;
	}

	

	private void parseDescribe(String requestHeader) {
		this.requestType = DESCRIBE;
		parseVersion(requestHeader);
		parseCSeq(requestHeader);
		parseAccept(requestHeader);
		parseUserAgent(requestHeader);
	}

    private void parseOptions(String requestHeader) {
		this.requestType = OPTIONS;
		parseVersion(requestHeader);
		parseCSeq(requestHeader);
		parseAccept(requestHeader);
		parseUserAgent(requestHeader);
	}

	private void parseSetup(String requestHeader) {
		this.requestType = SETUP;
		parseVersion(requestHeader);
		parseCSeq(requestHeader);
		String transportHeader = findHeaderLine(requestHeader, "Transport: ");
		if (transportHeader != null) {
			// Example: "Transport: RTP/AVP;unicast;client_port=5000-5001\r\n" makes transport
			// "Transport: RTP/AVP;unicast", sets multicast false and sets ports 5000 and 5001. Any
			// other parameter is dropped from transport.
			String[] headerParts = transportHeader.split(";");
			for (int i = 0; i < headerParts.length; ++i) {
				if (headerParts[i].contains("Transport: ")) {
					// The first part keeps its "Transport: " prefix, and later unicast or
					// multicast flags are appended to it.
					this.transport = headerParts[i];
				} else if (headerParts[i].contains("unicast")) {
					this.transport += ";unicast";
					this.multicast = false;
				} else if (headerParts[i].contains("multicast")) {
					this.transport += ";multicast";
					this.multicast = true;
				} else if (headerParts[i].contains("interleaved=")) {
					// The last part already ends with the "\r\n" kept by findHeaderLine. Appending
					// another gives middle parts an end marker, and indexOf uses the first
					// occurrence either way.
					headerParts[i] += "\r\n";
					Logger.error("Found interleaving protocol");
					int idx = headerParts[i].indexOf("-");
					int end = headerParts[i].indexOf("\r\n");
					// Example: "interleaved=0-1" has its dash at index 13, giving channels 0 and
					// 1. This branch and client_port both write rtpPort and rtcpPort, but only
					// this one sets interleaved. On a parse failure the ports keep their earlier
					// values.
					if (idx >= 12 && end > idx) {
						try {
							// skip the 12-character "interleaved=" prefix
							int first = Integer.parseInt(headerParts[i].substring(12, idx));
							int second = Integer.parseInt(headerParts[i].substring(idx + 1, end));
							rtpPort = first;
							rtcpPort = second;
							this.interleaved = true;
							Logger.error("Interleaved channel numbers = " + rtpPort + " " + rtcpPort);
						} catch (NumberFormatException ex) {
							Logger.logException(ex);
							Logger.error("Unable to parse interleaved channel numbers");
						}
					} else {
						Logger.error("Unable to parse interleaved channel numbers");
					}
				} else if (headerParts[i].contains("client_port=")) {
					headerParts[i] += "\r\n";
					int idx = headerParts[i].indexOf("-");
					int end = headerParts[i].indexOf("\r\n");
					// "client_port=5000-5001" has its dash at 16 and its end at 21, giving 5000
					// and 5001. These overwrite interleaved channels from an earlier part but
					// leave interleaved true.
					if (idx >= 12 && end > idx) {
						try {
							// skip the 12-character "client_port=" prefix
							int first = Integer.parseInt(headerParts[i].substring(12, idx));
							int second = Integer.parseInt(headerParts[i].substring(idx + 1, end));
							rtpPort = first;
							rtcpPort = second;
						} catch (NumberFormatException ex) {
							Logger.logException(ex);
							Logger.error("Unable to parse client ports");
						}
					} else {
						Logger.error("Unable to parse client ports");
					}
				}
			}
		}
		// These run whether or not a Transport line was found.
		parseSession(requestHeader);
		parseTrackId(requestHeader);
		parseRange(requestHeader);
		parseBlockSize(requestHeader);
		parseUserAgent(requestHeader);
	}

	private void parsePlay(String requestHeader) {
		this.requestType = RtspRequest.PLAY;
		parseVersion(requestHeader);
		parseCSeq(requestHeader);
		parseSession(requestHeader);
		parseRange(requestHeader);
		parseUserAgent(requestHeader);
	}

	private void parseTeardown(String requestHeader) {
		this.requestType = RtspRequest.TEARDOWN;
		parseVersion(requestHeader);
		parseCSeq(requestHeader);
		parseSession(requestHeader);
		parseUserAgent(requestHeader);
	}

	private void parsePause(String requestHeader) {
		this.requestType = RtspRequest.PAUSE;
		parseVersion(requestHeader);
		parseCSeq(requestHeader);
		parseSession(requestHeader);
		parseUserAgent(requestHeader);
	}

	public static RtspRequest[] parseRequests(String receivedRequest) {
		// A buffer ending in a blank line yields no empty trailing element, since split drops
		// trailing empty strings. Text after a blank line, such as a body, becomes its own element
		// and gets requestType -1 unless it begins with a method name. An empty buffer gives one
		// such entry.
		String[] requests = receivedRequest.split("\r\n\r\n");
		RtspRequest[] parsedRequests = new RtspRequest[requests.length];
		for (int i = 0; i < requests.length; ++i) {
			// Restores one line end so that the block's last header line still ends in a separator
			// for extractValue.
			requests[i] += "\r\n";
			parsedRequests[i] = new RtspRequest();
			// Prefix tests are case-sensitive. "SETUP" and "SET_PARAMETER" stay distinct because
			// neither is a prefix of the other.
			if (requests[i].startsWith(RtspRequest.METHODS[RtspRequest.DESCRIBE])) {
				parsedRequests[i].parseDescribe(requests[i]);
			} else if (requests[i].startsWith(RtspRequest.METHODS[RtspRequest.ANNOUNCE])) {
				// This branch and those for GET_PARAMETER, RECORD and SET_PARAMETER read only CSeq
				// and Session, so protocolVersion keeps 1.0.
				parsedRequests[i].requestType = RtspRequest.ANNOUNCE;
				parsedRequests[i].parseCSeq(requests[i]);
				parsedRequests[i].parseSession(requests[i]);
			} else if (requests[i].startsWith(RtspRequest.METHODS[RtspRequest.GET_PARAMETER])) {
				parsedRequests[i].requestType = RtspRequest.GET_PARAMETER;
				parsedRequests[i].parseCSeq(requests[i]);
				parsedRequests[i].parseSession(requests[i]);
			} else if (requests[i].startsWith(RtspRequest.METHODS[RtspRequest.OPTIONS])) {
				parsedRequests[i].parseOptions(requests[i]);
			} else if (requests[i].startsWith(RtspRequest.METHODS[RtspRequest.PAUSE])) {
				parsedRequests[i].parsePause(requests[i]);
			} else if (requests[i].startsWith(RtspRequest.METHODS[RtspRequest.PLAY])) {
				parsedRequests[i].parsePlay(requests[i]);
			} else if (requests[i].startsWith(RtspRequest.METHODS[RtspRequest.RECORD])) {
				parsedRequests[i].requestType = RtspRequest.RECORD;
				parsedRequests[i].parseCSeq(requests[i]);
				parsedRequests[i].parseSession(requests[i]);
			} else if (requests[i].startsWith(RtspRequest.METHODS[RtspRequest.REDIRECT])) {
				// Only the type is recorded; cseq stays 0.
				parsedRequests[i].requestType = RtspRequest.REDIRECT;
			} else if (requests[i].startsWith(RtspRequest.METHODS[RtspRequest.SETUP])) {
				parsedRequests[i].parseSetup(requests[i]);
			} else if (requests[i].startsWith(RtspRequest.METHODS[RtspRequest.SET_PARAMETER])) {
				parsedRequests[i].requestType = RtspRequest.SET_PARAMETER;
				parsedRequests[i].parseCSeq(requests[i]);
				parsedRequests[i].parseSession(requests[i]);
			} else if (requests[i].startsWith(RtspRequest.METHODS[RtspRequest.TEARDOWN])) {
				parsedRequests[i].parseTeardown(requests[i]);
			} 			
			else if (requests[i].startsWith(RtspRequest.METHODS[RtspRequest.PAUSE])) {
				parsedRequests[i].parsePause(requests[i]);
			} else {
				Logger.error("Invalid Request");
			}
		}
		// One entry per block, each non-null, in the order received.
		return parsedRequests;
	}
}
