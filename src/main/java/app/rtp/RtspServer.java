/*
 * A local RTSP server thread that serves one media player client at a time. It answers OPTIONS,
 * DESCRIBE, SETUP, PLAY, PAUSE and TEARDOWN, and builds the SDP from the video and audio configs
 * set on it. It creates an RtpEndpoint per track on SETUP, and the caller then feeds frames
 * through pushFrame, which rebases timestamps and adds the AAC AU header or H.264 FU-A header. The
 * playing, started and last-timestamp fields are shared between the server thread and the
 * pushFrame caller. The expected order is constructor, appendVideoConfig and setAudioConfig before
 * any DESCRIBE, startServer, pushFrame once isPlaying is true, and finally shutdown.
 */
package app.rtp;

import app.hava.Transport;

import app.log.Logger;

import app.log.StreamSession;

import com.evnetia.android.havaplayer.video.Video;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;

import media.hls.MediaFrame;

/**
 * This class is basically a RTSP server implementation and also takes care of
 * RTP client (RTP data delivery to MediaPlayer clients)
 * 
 */
public final class RtspServer extends Thread {
	public int serverPort = 0;

	private ServerSocket serverSocket = null;

	/**
	 * Volatile because shutdown closes it from another thread, which unblocks the server thread's
	 * pending read.
	 */
	private volatile Socket clientSocket = null;

	private boolean running = false;

	/**
	 * A fresh random value is drawn for each accepted client, and requests must match it or carry
	 * 0.
	 */
	private int sessionId = 0;

	private boolean h264Enabled = false;

	/**
	 * For MPEG-4 video this holds hex config bytes; for H.264 it holds Base64 parameter sets
	 * separated by a comma.
	 */
	private String videoConfig = null;
	private String audioConfig = null;

	private String profileLevelId = null;

	private RtpEndpoint videoRtp = null;
	private RtpEndpoint audioRtp = null;

	private boolean playing = false;

	private boolean videoEnabled = true;
	private boolean audioEnabled = true;

	/**
	 * Set from the first audio frame's timestamp, and subtracted from both tracks so that RTP time
	 * starts near 0.
	 */
	private long baseTimestamp = 0l;

	private boolean videoStarted = false;
	private boolean audioStarted = false;

	private long lastVideoTimestamp;
	private long lastAudioTimestamp;

	/**
	 * The length of one 1024-sample AAC frame in 90 kHz ticks.
	 */
	private long audioFrameDuration = 0;
	/**
	 * Holds the previous H.264 chunk's moreFrames flag, which tells whether the next chunk starts
	 * a new NAL unit.
	 */
	private boolean lastKeyFrameMarker = false;

	/**
	 * Becomes true only once a server socket is bound, and shutdown clears it so that its work
	 * runs once.
	 */
	private boolean opened = false;

	private int sampleRate;
	private int channelCount;

	private StreamSession owner = null;

	private boolean interleaved = false;
	private int packetCounter = 0;
	private long lastActivityTime = 0;
	private int requestCounter = 0;
	private int channelCounter = 0;
	private int errorCount = 0;
	private long lastRtpTimestamp = 0;

	public RtspServer(int serverPort, StreamSession owner) {
		try {
			this.owner = owner;
			try {
				this.serverSocket = new ServerSocket(serverPort);
			} catch (IOException ex) {
				Logger.error("Unable to bind to the requested IP : port");
				Logger.logException(ex);
				// If the requested port is taken, the server retries on the next port and
				// publishes that port in Video.rtspPort; if this bind also fails, the outer catch
				// leaves serverSocket null and opened false.
				Video.rtspPort = serverPort + 1;
				this.serverSocket = new ServerSocket(Video.rtspPort);
			}
			// In both paths the advertised port is read from Video.rtspPort, and it appears in
			// Content-Base and RTP-Info URLs.
			this.serverPort = Video.rtspPort;
			videoEnabled = true;
			audioEnabled = true;
			videoStarted = false;
			audioStarted = false;
			lastKeyFrameMarker = false;
			interleaved = false;
			running = false;
			audioConfig = "";
			videoConfig = "";
			opened = true;
		} catch (IOException ex) {
			// When no socket could be bound, startServer and shutdown both become no-ops.
			Logger.logException(ex);
		}

		Logger.info("RTSP SERVER SESSION INITIALIZED");
	}

	private int handleTeardown(RtspRequest request, OutputStream bw)
			throws IOException {
		// A session id of 0 in the request is accepted as a match for the current session.
		if ((sessionId == request.sessionId) || (request.sessionId == 0)) {
			playing = false;
			stopClients();
			if (videoEnabled && videoRtp != null) {
				Logger.info("Stopping Video RTP server");
				videoRtp.stop();
			}
			if (this.audioEnabled && audioRtp != null) {
				Logger.info("Stopping Audio RTP server");
				this.audioRtp.stop();
			}
			String response = "RTSP/1.0 200 OK\r\n" + "CSeq: " + request.cseq
					+ "\r\n" + "Session: " + sessionId + "\r\n\r\n";
			Logger.info(response);
			bw.write(response.getBytes());
		}
		// It always returns 10, even when the session does not match, so the caller's per-client
		// loop ends.
		return 10;
	}

	private int handleUnsupported(RtspRequest request, OutputStream bw)
			throws IOException {
		String response = "RTSP/1.0 501 Not Implemented\r\n" + "CSeq: "
				+ request.cseq + "\r\n" + "Session: " + sessionId + "\r\n\r\n";
		Logger.info(response);
		bw.write(response.getBytes());
		// A return of -1 leaves the per-client loop running, so the client may send further
		// requests.
		return -1;
	}

	public final boolean isInterleaved() {
		return interleaved;
	}

	public final void appendVideoConfig(int codecType, byte[] config,
			boolean realTime) {
		if (videoEnabled) {
			// Codec type 1 selects H.264; any other value is treated as MPEG-4 Visual.
			h264Enabled = (codecType == 1);
			if (!h264Enabled) {
				videoConfig += ByteConverter.toHexString(config);
			} else {
				// A realTime call restarts the parameter set list, and its bytes 1 to 3 (profile,
				// constraints, level in an H.264 SPS) become profile-level-id. The config needs at
				// least 4 bytes, or arraycopy throws. A later non-realTime call appends after the
				// comma, giving "sps,pps" for sprop-parameter-sets.
				if (realTime) {
					videoConfig = "";
					byte[] profile = new byte[3];
					System.arraycopy(config, 1, profile, 0, 3);
					// Have to convert into Hexa-decimal
					profileLevelId = ByteConverter.toHexString(profile);
					videoConfig += ByteConverter.toBase64(config);
					videoConfig += ",";
				} else
					videoConfig += ByteConverter.toBase64(config);
			}
			Logger.info("Videocofig = " + videoConfig);
		}
	}

	public final void setAudioConfig(int sampleRate, int numberOfChannels) {
		audioConfig = "";
		audioFrameDuration = 0;
		if (audioEnabled) {
			this.sampleRate = sampleRate;
			this.channelCount = numberOfChannels;
			// For example, 48000 Hz gives 92160000 / 48000 = 1920 ticks, and 44100 Hz truncates to
			// 2089. A sample rate of 0 throws ArithmeticException.
			audioFrameDuration = (1024 * 90000) / sampleRate;
			int index = 0;
			// This is the MPEG-4 sampling frequency index table; any rate not listed keeps index
			// 0.
			switch (sampleRate) {
			case 88200:
				index = 1;
				break;
			case 64000:
				index = 2;
				break;
			case 48000:
				index = 3;
				break;
			case 44100:
				index = 4;
				break;
			case 32000:
				index = 5;
				break;
			case 24000:
				index = 6;
				break;
			case 22050:
				index = 7;
				break;
			case 16000:
				index = 8;
				break;
			case 12000:
				index = 9;
				break;
			case 11025:
				index = 10;
				break;
			case 8000:
				index = 11;
				break;
			case 7350:
				index = 12;
				break;
			}
			// The AudioSpecificConfig packs object type 2 (AAC LC) into the top 5 bits, the
			// frequency index into 4 bits and the channel count into 4 bits. For 44100 Hz stereo
			// that is 0x1000 | 0x200 | 0x10, which gives "1210".
			int audioSpecIntRep = (2 << 11) | (index << 7)
					| (numberOfChannels << 3);
			audioConfig = Integer.toHexString(audioSpecIntRep);
			Logger.info("Set Audio config called with = " + audioConfig
					+ " audioTimestampDiff = " + audioFrameDuration);
		}
	}

	public final boolean isPlaying() {
		return playing;
	}

	public final int pushFrame(MediaFrame frame, int length, long timeStamp,
			byte firstByte, boolean isAudio, boolean moreFrames, int offset) {
		Logger.checkCondition((length > 0), "Size of packet cannot be <= 0");
		// Only the H.264 path uses this; the audio AU header is always written at the fixed
		// positions 16 to 19.
		int headerOffset = offset + 16;
		if (isAudio) {
			if (audioEnabled) {
				Logger.checkCondition(length <= audioRtp.getBlockSize(),
						"Audio Crossing blocksize of client : FIXME size = "
								+ length + " MediaPlayer client blocksize = "
								+ audioRtp.getBlockSize());
				// The AU size takes the upper 13 bits and the index the lower 3, so a length of
				// 300 gives 2400 = 0x0960. Lengths above 8191 do not fit the 13 bits.
				short bytesToWrite = (short) (length << 3);
				// AU-headers-length (16 bits) followed by AU size (13 bits) and index (3 bits)
				frame.data[16] = 0x0;
				// 0x0010 states that the AU headers total 16 bits, meaning one header.
				frame.data[17] = 0x10;
				frame.data[18] = (byte)((bytesToWrite >> 8) & 0xff);
				frame.data[19] = (byte)(bytesToWrite & 0xff);
				// The first audio frame fixes the shared base; for MPEG-4 video the transport is
				// also given this base.
				if (!audioStarted) {
					baseTimestamp = timeStamp;
					audioStarted = true;
					Logger.error("Base timestamp in audio pushing = "
							+ baseTimestamp);
					if (!h264Enabled) {
						owner.engine.transport.setBaseTime(baseTimestamp);
					}
					audioRtp.setSampleRate(audioFrameDuration);
				}
				// The RTP time counts whole 1024-sample frames. With 48000 Hz, a difference of
				// 3840 ticks is 2 frames, so the RTP time is 2048.
				long baseAudioTimeStamp = ((timeStamp - baseTimestamp) / audioFrameDuration) * 1024;
				long value = baseAudioTimeStamp - lastAudioTimestamp;
				// Repeats (0) and the normal step of 1024 pass; forward gaps pass too, but a step
				// backwards ends playback and returns -1.
				if ((value != 0) && (value != 1024)) {
					if (value < 0) {
						Logger.error("Audio timestamp negative skew ::::: Value = "
								+ value);
						stopClients();
						playing = false;
						return -1;
					}
				}
				lastAudioTimestamp = baseAudioTimeStamp;
				// The 4 extra bytes are the AU header written above.
				audioRtp.sendData(frame, length + 4, baseAudioTimeStamp,
						moreFrames, 0);
			}
		} else {
			if (videoEnabled) {
				// Until video starts, every frame is stamped with baseTimestamp, so its RTP time
				// is 0. Video is marked started only on a chunk with moreFrames set whose
				// timestamp is not before the base.
				if (!videoStarted) {
					if (timeStamp >= baseTimestamp)
						videoStarted = moreFrames;
					timeStamp = baseTimestamp;
				}
				// A backward video step is not fatal: the timestamp is held at the last value.
				if (lastVideoTimestamp != 0) {
					long value = timeStamp - lastVideoTimestamp;
					if (value < 0) {
						Logger.error("Video timestamp negative skew. ::::: FIXME FIXME lastVideoTimestamp = "
								+ lastVideoTimestamp + " Current = " + timeStamp);
						timeStamp = lastVideoTimestamp;
					}
				}
				lastVideoTimestamp = timeStamp;
				if (h264Enabled) {
					// H.264 NAL units other than SPS/PPS go out as FU-A fragments (type 28)
					byte nri = (byte) (firstByte & 0x1f);
					// nri holds the low five bits of firstByte, which are the NAL unit type, and
					// fnri holds the top three bits.
					byte fnri = (byte) (firstByte & 0xe0);
					Logger.checkCondition(length <= videoRtp.getBlockSize(),
							"Video H264 Crossing blocksize of client : FIXME size = "
									+ length
									+ " MediaPlayer video blocksize = "
									+ videoRtp.getBlockSize());
					// SPS (7), PPS (8) and any chunk that both follows a completed chunk and
					// completes itself are sent unfragmented, skipping 2 bytes of the reserved FU
					// space.
					if ((nri == 7) || (nri == 8)
							|| (lastKeyFrameMarker && moreFrames)) {
						Logger.checkCondition(moreFrames,
								"SPS and PPS should come as complete frame");
						videoRtp.sendData(frame, length, timeStamp - baseTimestamp,
								moreFrames, 2 + offset);
					} else {
						// The first fragment of a NAL unit (initVal 1) places the FU indicator and
						// FU header one byte further on and counts one byte less of payload.
						int initVal = lastKeyFrameMarker ? 1 : 0;
						frame.data[headerOffset + initVal] = (byte) (fnri | 28);
						int lengthVal = length - initVal;
						// -128 sets the FU start bit (0x80) and 64 sets the end bit (0x40). For a
						// NAL unit in chunks flagged false, false, true, the FU headers become
						// type|0x80, type and type|0x40.
						int value = (lastKeyFrameMarker ? -128
								: (moreFrames ? 64 : 0));
						frame.data[headerOffset + 1 + initVal] = (byte) (nri
								| value);
						// The extra 2 bytes are the FU indicator and FU header.
						videoRtp.sendData(frame, lengthVal + 2, timeStamp
								- baseTimestamp, moreFrames, initVal + offset);
					}
					lastKeyFrameMarker = moreFrames;				
				} else {
					// For MPEG4-Visual
					videoRtp.sendData(frame, length, timeStamp - baseTimestamp,
							moreFrames, offset);
				}
			}
		}
		return 0;
	}

	public final boolean isRunning() {
		return running;
	}

	public final void startServer() {
		// The timing resets here happen before start() so the new thread does not see stale
		// values; the running guard keeps start() from being called twice.
		if (!running && serverSocket != null) {
			running = true;
			baseTimestamp = 0l;
			lastVideoTimestamp = 0l;
			lastAudioTimestamp = 0l;
			start();
			Logger.info("RTSP Server started");
		}
	}

	public final void stopClients() {
		Logger.info("Stop the media client first so that we can clean the RTSP server");
		try {
			// We do not want this to throw any exceptions
			if (videoRtp != null) {
				Logger.error("Sending bye to Video RTP");
				videoRtp.sendBye();
			}
			if (this.audioRtp != null) {
				Logger.error("Sending bye to Audio RTP");
				this.audioRtp.sendBye();
			}
		} catch (Exception ex) {			
			Logger.logException(ex);
		}
		playing = false;
	}

	public final void shutdown(Transport rtpOwner) {
		// Order matters here: running is cleared before the sockets close, so the accept or read
		// that then throws ends run(). join() then waits for the thread, so this must not be
		// called from the server thread itself.
		if (opened) {
			opened = false;
			try {
				stopClients();
				Logger.error("Done with socket close lets stop client now");
				rtpOwner.resume();
				running = false;
				Logger.info("Lets close the RTSP socket");
				// This socket closure cam lead to an exception but we would
				// resume from there
				serverSocket.close();
				if (clientSocket != null) {
					clientSocket.close();
				}
				Logger.info("Everything is done its time to join with RTSP server thread now");
				join();
			} catch (Exception ex) {
				Logger.logException(ex);
			}
			Logger.info("RTSP server thread done. Joined successfully");
		}
	}

	@Override
	public final void run() {
		int parsedChar;
		int state;
		byte[] buffer = new byte[2048];

		String response = null;
		try {
			while (running) {
				Logger.info("Lets wait for another Media Player client");
				// The server blocks here until a client connects; closing serverSocket makes this
				// throw, which ends run().
				clientSocket = serverSocket.accept();

				// A disabled track counts as already started, so it never holds back the other
				// track's timing.
				if (videoEnabled) {
					videoStarted = false;
				} else {
					videoStarted = true;
				}
				if (audioEnabled) {
					audioStarted = false;
				} else {
					audioStarted = true;
				}
				baseTimestamp = 0l;
				lastVideoTimestamp = 0l;
				lastAudioTimestamp = 0l;
				lastKeyFrameMarker = false;
				lastActivityTime = 0;
				packetCounter = 0;
				lastRtpTimestamp = 0;
				channelCounter = 0;
				playing = false;
				interleaved = false;
				state = -1;

				// We use this variable for every client that is attaching
				sessionId = new SecureRandom().nextInt(20000000);
				// All per-client state above is reset before any request from the new client is
				// read.
				InputStream bi = clientSocket.getInputStream();
				OutputStream bw = clientSocket.getOutputStream();

				String requestData = null;
				String sdpData = null;

				// Message loop per client

				while (running && (state != 10)) {
					// Parse all the messages that are coming from the client
					parsedChar = bi.read(buffer, 0, buffer.length);
					// A read of 0 bytes is ignored; a negative read means the client closed the
					// connection.
					if (parsedChar > 0) {

						requestData = new String(buffer, 0, parsedChar);
						Logger.info(requestData);
						// Iterate and process all the requests
						RtspRequest[] rtspRequest = RtspRequest
								.parseRequests(requestData);

						for (int idx = 0; idx < rtspRequest.length; idx++) {
							int originalState = -1;
							RtspRequest request = rtspRequest[idx];
							// After shutdown, every request is forced into the default branch and
							// answered with 501, and its original type is kept so that a TEARDOWN
							// can still be honoured.
							if (!opened) {
								originalState = request.requestType;
								request.requestType = -1;
							}
							// each method has unique number
							switch (request.requestType) {
							// Send the session description to the client
							case RtspRequest.DESCRIBE:
								response = "v=0\r\n"
										+ "o=- 1804289383 1238677354 IN IP4 127.0.0.1\r\n"
										+ "s=Android Local RTSP Server\r\n"
										+ "i=audio video live media server\r\n"
										+ "c=IN IP4 0.0.0.0\r\n"
										+ "t=0 0\r\n"
										+ "a=control:*\r\n"
										+ "a=range:npt=now-\r\n";
								if (videoEnabled) {
									response += "m=video 0 RTP/AVP "
											+ (!h264Enabled ? "96\r\n"
													+ "i=Video channel in MPEG4 VBR format\r\n"
													+ "a=mpeg4-esid:224\r\n"
													+ "a=control:trackID=0\r\n"
													+ "a=rtpmap:96 MP4V-ES/90000\r\n"
													+ "a=fmtp:96 profile-level-id=3;config="
													+ videoConfig
													+ "\r\n"
													: "96\r\ni=Video channel in H.264 VBR format\r\n"
															+ "a=mpeg4-esid:201\r\n"
															+ "a=control:trackID=0\r\n"
															+ "a=rtpmap:96 H264/90000\r\n"
															+ "a=fmtp:96 packetization-mode=1;profile-level-id="
															+ profileLevelId
															+ ";sprop-parameter-sets="
															+ videoConfig
															+ "\r\n");
								}
								if (audioEnabled) {
									response += "m=audio 0 RTP/AVP 97\r\n"
											+ "i=Audio channel in MPEG4_AAC format\r\n"
											+ "a=rtpmap:97 mpeg4-generic/"
											+ sampleRate
											+ "/"
											+ channelCount
											+ "\r\n"
											+ "a=fmtp:97 streamtype=5;profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config="
											+ audioConfig
											+ ";Profile=1\r\n"
											+ "a=mpeg4-esid:101\r\n"
											+ "a=control:trackID=1\r\n";
								}
								// Content-Length uses the character count, which equals the byte
								// count because the SDP is ASCII.
								String outputData = "RTSP/1.0 200 OK\r\n"
										+ "CSeq: "
										+ request.cseq
										+ "\r\n"
										+ "Content-Length: "
										+ response.length()
										+ "\r\n"
										+ "Content-Type: application/sdp\r\n"
										+ "x-Accept-Dynamic-Rate: 1\r\n"
										+ "Content-Base: rtsp://localhost:"
										+ serverPort + "/local.sdp/\r\n\r\n"
										+ response;
								Logger.info(outputData);
								bw.write(outputData.getBytes());
								// The states 0, 3, 4, 5 and 8 are not checked by the loop; only 10
								// ends it.
								state = 0;
								break;

							// List the supported methods to the client
							case RtspRequest.OPTIONS:
								sdpData = "RTSP/1.0 200 OK\r\n" + "CSeq: "
										+ request.cseq + "\r\n" + "Session: "
										+ sessionId + "\r\n"
										+ "Public: DESCRIBE, "
										+ "SETUP, TEARDOWN, " + "PLAY"
										+ "\r\n\r\n";
								Logger.info(sdpData);
								bw.write(sdpData.getBytes());
								state = 3;
								break;

							case RtspRequest.PAUSE:
								// PAUSE only clears playing; the RTP endpoints stay open for a
								// later PLAY.
								if ((sessionId == request.sessionId) || (request.sessionId == 0)) {
									playing = false;
									response = "RTSP/1.0 200 OK\r\n" + "CSeq: "
											+ request.cseq + "\r\n" + "Session: "
											+ sessionId + "\r\n\r\n";
									Logger.info(response);
									bw.write(response.getBytes());
								}
								state = 4;
								break;

							// When tearing down we need to just move to the
							// message loop to wait again for another client
							case RtspRequest.TEARDOWN:
								// The client socket is closed right after the reply. If the server
								// is no longer running, the listening socket is closed too, so the
								// outer accept loop exits.
								state = handleTeardown(request, bw);
								// We exit from message loop and wait for another
								// client in accept
								clientSocket.close();
								if (!running) {
									Logger.info("Stopping AV RTSP server");
									serverSocket.close();
								}
								break;

							case RtspRequest.PLAY:
								// It is set to 10 first, so a session mismatch ends this client's
								// loop; a match replaces it with 5.
								state = 10;
								if ((sessionId == request.sessionId) || (request.sessionId == 0)) {
									response = "RTSP/1.0 200 OK\r\n" + "CSeq: "
											+ request.cseq + "\r\n" + "Session: "
											+ sessionId + "\r\n" + "Range: npt=now-\r\n";
									if (videoEnabled || audioEnabled) {
										response += "RTP-Info: ";
										if (videoEnabled) {
											if (videoRtp != null) {
												response += "url=rtsp://localhost:"
														+ serverPort
														+ "/local.sdp/trackID="
														+ "0"
														+ ";seq="
														+ videoRtp
																.getSeqNumber()
														+ ";rtptime=" + 0;
											} else {
												// An enabled track with no endpoint is switched off
												// here. Only the constructor sets the flag back to
												// true, so later clients see it off as well.
												videoEnabled = false;
											}
										}
										if (audioEnabled) {
											if (audioRtp != null) {
												if (videoEnabled) {
													response += ",";
												}
												response += "url=rtsp://localhost:"
														+ serverPort
														+ "/local.sdp/trackID="
														+ "1" + ";seq="
														+ this.audioRtp
																.getSeqNumber()
														+ ";rtptime=" + 0;
											} else {
												audioEnabled = false;
											}
										}
										response += "\r\n\r\n";
									}
									Logger.info(response);
									bw.write(response.getBytes());
									state = 5;
									// Mark that session has started
									playing = true;
								}
								// In interleaved mode RTP travels over the RTSP socket, so the
								// owner is told to configure the stream.
								if (interleaved) {
									owner.configureStream();
								}
								break;

							case RtspRequest.SETUP:
								String hostName = clientSocket
										.getInetAddress().getHostAddress();
								int portRtp = -1;
								int portRtcp = 0;
								long ssrc = 0l;

								// As with PLAY, a session mismatch leaves state 10, which drops
								// the client.
								state = 10;
								if ((sessionId == request.sessionId)
										|| (request.sessionId == 0)) {
									if (request.trackId == 0) { // Video
										if (videoEnabled) {
											int rtpPort = request.rtpPort;
											int rtcpPort = request.rtcpPort;
											boolean isVideo = h264Enabled;
											// The endpoint uses payload type 96, matching the SDP.
											// In interleaved mode it is given the RTSP socket in
											// place of UDP ports.
											videoRtp = RtpEndpoint.create(rtpPort, rtcpPort, hostName, 96,
													(request.interleaved ? clientSocket : null));
											// The reserved header space is 2 bytes for the H.264
											// FU bytes and 0 for MPEG-4, matching what pushFrame
											// writes; audio reserves 4 for the AU header.
											videoRtp.setOffset(request.blockSize, (h264Enabled ? 2
													: 0));
											portRtp = videoRtp.getRtpLocalPort();
											portRtcp = videoRtp.getRtcpLocalPort();
											ssrc = videoRtp.getSsrc();
											Logger.info("Client participant created for Video with ports = "
															+ request.rtpPort
															+ " "
															+ request.rtcpPort);
											interleaved = request.interleaved;
										} else {
											portRtp = -1;
										}
									} else { // Audio
										if (audioEnabled) {
											audioRtp = RtpEndpoint
													.create(request.rtpPort, request.rtcpPort,
															hostName,
															97,
															(request.interleaved ? clientSocket
																	: null));
											audioRtp
													.setOffset(request.blockSize, 4);
											portRtp = audioRtp
													.getRtpLocalPort();
											portRtcp = audioRtp
													.getRtcpLocalPort();
											ssrc = audioRtp.getSsrc();
											Logger.info("Client participant created for Audio with ports = "
															+ request.rtpPort
															+ " "
															+ request.rtcpPort);
											interleaved = request.interleaved;
										} else {
											portRtp = -1;
										}
									}
									// A disabled track leaves portRtp at -1, and any negative
									// client port also fails this check, which produces a 501
									// instead.
									if ((portRtp >= 0) && (portRtcp >= 0)
											&& (request.rtcpPort >= 0)
											&& (request.rtpPort >= 0)) {
										response = "RTSP/1.0 200 OK\r\n"
												+ "CSeq: " + request.cseq + "\r\n"
												+ "Session: " + sessionId
												+ "\r\n" + request.transport + ";"
												+ ((request.interleaved ? ("interleaved"
														+ "=" + request.rtpPort + "-" + request.rtcpPort)
														: ("server_port"
																+ "=" + portRtp + "-" + portRtcp
																+ ";client_port" + "=" + request.rtpPort + "-" + request.rtcpPort)))
												+ ";ssrc="
												+ Long.toHexString(ssrc)
												+ "\r\n\r\n";
										Logger.info(response);
										clientSocket.getOutputStream()
												.write(response.getBytes());
									} else {
										handleUnsupported(request,
												clientSocket.getOutputStream());
									}
									state = 8;
								}
								break;

							default:
								state = handleUnsupported(request, bw);
								Logger.error("Unimplemented Method called");
								// Here a TEARDOWN after shutdown still stops the RTP endpoints and
								// drops the client, although the reply is 501.
								if (originalState == RtspRequest.TEARDOWN) {
									stopClients();
									if (videoEnabled && videoRtp != null) {
										Logger.info("Stopping Video RTP server");
										videoRtp.stop();
									}
									if (audioEnabled && audioRtp != null) {
										Logger.info("Stopping Audio RTP server");
										audioRtp.stop();
									}
									clientSocket.close();
								}
							}// switch
						}
					} else if (parsedChar < 0) {
						// Client closed the connection, wait for another client
						clientSocket.close();
						// State 10 returns control to accept, where the server waits for the next
						// client.
						state = 10;
					} // IF
				} // message loop done per client
			}// main loop
		} catch (IOException ex) {
			Logger.error("Either interrupted or an exception");
			Logger.logException(ex);
		}//Try
		Logger.info("RTSP server thread Exitted");
	}

	/**
	 * Splits the length of a video frame into chunk sizes that fit the
	 * video block size
	 */
	public final int[] splitIntoBlocks(MediaFrame frame) {
		int[] values = new int[1];
		values[0] = frame.length;
		if (videoRtp != null) {
			if (frame.isVideo()) {
				if (frame.length > videoRtp.getBlockSize()) {
					int size = frame.length;
					int packetSize = videoRtp.getBlockSize();
					// With a block size of 1400, a 3000-byte frame gives 3 entries: [1400, 1400,
					// 200]. An exact multiple such as 2800 gives [1400, 1400, 0].
					int divider = (size / packetSize) + 1;
					values = new int[divider];
					int i = 0;
					while (i < divider) {
						// The last entry takes whatever remains after the full blocks are
						// subtracted.
						if (i == (divider - 1)) {
							values[i] = size;
						} else {
							values[i] = packetSize;
							size -= packetSize;
						}
						i++;
					}
				}
			}
		}
		return values;
	}
}
