/*
 * Turns incoming chunks of an ASF stream into frames for a sink. process drives a state machine.
 * It first buffers and parses the header object and splits it into frames of at most maxBufferSize
 * bytes. It then parses the data object header. After that it walks each media packet's payloads,
 * stamping timing onto each frame and queuing it until a new packet starts, when flushFrames
 * submits the queue. Header frames go out once before the first media frames and are kept for
 * replay after a revision change. setListener and setSource must be called before process.
 */
package media.asf;

import app.log.Logger;
import app.net.records.AddressRecord;
import app.net.records.LinkNode;
import app.soltetia.BoosterPacket;
import media.hls.BitrateTracker;
import media.hls.MediaFrame;
import media.hls.StreamSession;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/* 
 * Splits an ASF stream into header frames and media payload frames
 * and hands them over to the listener.
 */

public final class AsfDepacketizer {
	/**
	 * Sets three things: the capacity of a freshly allocated frame, the chunk size used when
	 * splitting the header, and the buffering limit in every state except 0.
	 */
	private static int maxBufferSize = 2048;
	/**
	 * When false, released frames are not returned to the pool, so obtain allocates new ones.
	 */
	public static boolean poolFrames = true;
	
	/**
	 * Frames of the current packet, later submitted by flushFrames or released by dropFrames.
	 */
	private Vector pendingFrames = new Vector();
	private StreamSession.SinkBinding listener = null;
	/**
	 * 0 waits for the header object, 1 waits for the data object, 2 parses media packets, and 3
	 * stops all processing after a data object arrives before any header.
	 */
	private int state = 00;
	/**
	 * While set in state 2, flushFrames releases queued frames instead of submitting them; the
	 * first key-frame payload clears it.
	 */
	private boolean dropTillKeyFrame = true;
	
	private HeaderObject fileHeader = null;
	private DataObject dataObject = null;
	
	/**
	 * Packet being parsed; it is kept across chunks while its payload data, further payloads or
	 * padding are still due.
	 */
	private Payload currentPayload = null;
	
	/**
	 * Working frame that receives input bytes; after a split it holds the bytes that follow the
	 * finished unit.
	 */
	private Frame buffer = null;
	
	/**
	 * Last media object number seen per stream. After a reset or a drop it is -1, so the next
	 * payload passes the continuity check.
	 */
	private long audioObjectNumber = 0;
	private long videoObjectNumber = 0;
	private boolean dropping = false;
	private BitrateTracker source = null;
	/**
	 * Header object chunks plus a copy of the data object header, replayed by flushFrames.
	 */
	private Vector headerFrames = null;
	/**
	 * Set once the header frames have been submitted, so they go out only once until
	 * onRevisionChange or setSource clears it.
	 */
	private boolean headerFlushed = false;
	private Payload payloadFragment = null;
	
	private void flushFrames() {
		if ((state == 0x02) && dropTillKeyFrame) {
			Logger.error("Dropping till we receive Key-Frame");
			dropFrames(pendingFrames);
		} else {
			if ((headerFrames.size() > 0) && (!headerFlushed)) {
				/* send a copy of the header frames once */
				Vector replication = new Vector();
				// Copies are submitted so that headerFrames keeps its own frames for a replay
				// after onRevisionChange.
				for (int count = 0; count < headerFrames.size(); count++) {
					Frame temp = Frame.obtain();
					Frame headerFrame = (Frame) headerFrames.elementAt(count);
					
					temp.length = headerFrame.length;
					temp.complete = headerFrame.complete;
					temp.keyFrame = headerFrame.keyFrame;
					
					Logger.error("Size of the packet to be pushed as header after IR = "+temp.length);
					System.arraycopy(headerFrame.data, 0, temp.data, 0,
							headerFrame.length);
					replication.addElement(temp);
				}
				listener.sink.submitFrame(replication,
						StreamSession.DATA_KEY, listener.context);
				headerFlushed = true;
			}
			listener.sink.submitFrame(pendingFrames,
					StreamSession.SUBTITLE_KEY, listener.context);
			// The submitted vector now belongs to the sink, so a fresh one collects the next
			// packet.
			pendingFrames = new Vector();
		}
	}
	
	/**
	 * Moves the last length bytes of buffer into a new frame and shortens buffer by that much,
	 * leaving buffer with exactly the leading unit. For example, a 3000-byte buffer holding a
	 * 2500-byte object gives splitFrame(500): buffer keeps bytes 0 to 2499 and the returned frame
	 * holds the other 500.
	 */
	private Frame splitFrame(final int length) {
		Frame draft = Frame.obtain();
		// Pooled frames may carry a replaced array, so a new array is made only when the current
		// one is too small.
		if (draft.data.length < length) {
			draft.data = new byte[length];
		}
		System.arraycopy(buffer.data, buffer.length - length, draft.data, 0, length);
		buffer.length -= length;
		draft.length = length;
		return draft;
	}
	
	/* returns the parsed object, or null if the buffer
	 * does not hold a known object
	 */
	private ASFObject parseObject() throws IOException {
		ASFObject object = null;
		
		final DataInputStream input = new DataInputStream(new ByteArrayInputStream(buffer.data, 0,
				buffer.length));
		// The prefix is read here only to learn the type; reset then rewinds to the start of the
		// buffer so the chosen subclass reads the prefix again.
		final ASFObject info = new ASFObject(input);
		input.reset();
		
		Frame draft = null;
		
		switch (info.objectType) {
			case 1: {
				if (fileHeader != null) {
					object = new DataObject(input);
					input.reset();
					
					/* make sure that we have enough bytes to
					 * consume everything what is expected by object
					 */
					if ((object.objectSize < 0) || (input.available() < object.objectSize)) {
						// Throwing leaves buffer intact: process catches the exception and ends
						// its loop, and the next chunk is appended until the whole object fits.
						throw new IOException();
					}
					
					// The object's bytes are counted toward the bitrate with a zero timestamp.
					buffer.dts = buffer.pts = 0;
					source.trackBitrate(buffer.length, buffer.pts);
					
					// Bytes beyond objectSize belong to the first media packet, so they move to
					// draft, which becomes the new buffer.
					draft = splitFrame((int) (input.available() - object.objectSize));
					Logger.error("IN DATA HEADER SIZE DETECTED = "+buffer.length);
					/* keep a copy of the data object header */
					Frame copy = Frame.obtain();
					copy.length = buffer.length;
					copy.complete = true;
						
					System.arraycopy(buffer.data, 0, copy.data, 0, buffer.length);
					// Stored after the header chunks so flushFrames replays it together with them.
					headerFrames.addElement(copy);
					buffer = draft;
				} else {
					Logger.error("ASF parsing error. Header should proceed Data object");
					// From here process ignores every chunk until setSource, or onRevisionChange
					// with immediate set, returns the state to 0.
					state = 0x03;
					listener.sink.close();
				}
				break;
			}
			
			case 0: {
				/* drop any previously collected header frames */
				dropFrames(headerFrames);
				object = new HeaderObject(input);
				input.reset();
				
				if ((object.objectSize < 0) || (input.available() < object.objectSize)) {
					/* we need to buffer a few more frames to parse out the object */
					throw new IOException();
				}
				
				buffer.dts = buffer.pts = 0;
				source.trackBitrate(buffer.length, buffer.pts);
				/* once we have enough data - create a split copy */
				draft = splitFrame((int) (input.available() - object.objectSize));
				Logger.error("IN HEADER SIZE DETECTED = "+buffer.length);
				/* split the header into frames of at most maxBufferSize bytes */
				int packetCount = (buffer.length / AsfDepacketizer.maxBufferSize) + 1;
				
				// Example: a 5000-byte header gives 5000/2048+1 = 3 frames of 2048, 2048 and 904
				// bytes, with the last one marked keyFrame. An exact multiple such as 4096 also
				// gives 3 frames, the last one empty.
				for (int count = 0; count < packetCount; count++) {
					final Frame frame = Frame.obtain();
					final int cLen;
					if (count == (packetCount - 1)) {
						cLen = buffer.length % AsfDepacketizer.maxBufferSize;
						frame.length = cLen;
						frame.keyFrame = true;
					} else {
						cLen = AsfDepacketizer.maxBufferSize;
						frame.length = AsfDepacketizer.maxBufferSize;
					}
					frame.complete = true;
					System.arraycopy(buffer.data, count * AsfDepacketizer.maxBufferSize,
							frame.data, 0, cLen);
					headerFrames.addElement(frame);		
				}
				buffer = draft;
				break;
			}
			
			default: {
				// Unknown types return null, and process then discards the buffered bytes.
				Logger.error("ASF parsing error. Stream seems to be incorrect or not supported");
				break;
			}
		}
		return object;
	}
	
	/* parses the chunk according to the current state */
	public final int process(final BoosterPacket frame) {
		// Each call takes the input of the packet's first payload record. The loop runs until both
		// that input and the working buffer are empty, so bytes left over from a split are parsed
		// in the same call. An IOException, raised when an object or field is still incomplete,
		// ends the call and keeps buffer for the next chunk.
		if (state != 0x03) {
			DataInputStream input = ((AddressRecord) frame.payloads.elementAt(0)).input;
			try {		
				while ((input.available() > 0) || (buffer.length > 0)) {
					int fillSize = input.available();
					
					// Only while waiting for the header may the buffer grow past maxBufferSize, up
					// to 16 KB, because the header object must be parsed whole. In any other state
					// an overflow discards the buffered bytes.
					if ((buffer.length + fillSize) > AsfDepacketizer.maxBufferSize) {
						if (state == 0) {
							if ((buffer.length + fillSize) <= (16 * 1024)) { 
								/* allow the header buffer to grow up to 16 KB */
								byte data[] = new byte[buffer.length + fillSize];
								System.arraycopy(buffer.data, 0, data, 0, buffer.length);
								
								buffer.data = data;
							} else {
								Logger.error("Crossing maximum buffering limit for header."+
										" Probably packet drop situtation took us here. If not then FIXME...");
								buffer.reset();		
							}
						} else {
							Logger.error("Crossing maximum buffering limit. Probably "+
									"packet drop situtation took us here. If not then FIXME...");
							buffer.reset();
						}
					}
					
					// Caps the read at the free space; bytes that do not fit stay in input for the
					// next pass of the loop.
					fillSize = Math.min(fillSize, buffer.data.length - buffer.length);
					input.read(buffer.data, buffer.length, fillSize);
					buffer.length  += fillSize;
					
					switch (state) {
						case 0x00: {
							// A null result means an unknown object, so its bytes are thrown away
							// and parsing keeps waiting for a header.
							fileHeader = (HeaderObject) parseObject();
							if (fileHeader != null) {
								state = 0x01;
							} else {
								buffer.length = 0;
							}
							break;
						}
						
						case 0x01: {
							dataObject = (DataObject) parseObject();
							if (dataObject != null) {
								state = 0x02;
							} else {
								buffer.length = 0;
							}
							break;
						}
						
						case 0x02: {
							/* parse the actual media packets (header and data object came first) */
							if ((currentPayload != null) && (currentPayload.getRemaining()
									== 0) && (currentPayload.getPaddingLength() > 0)) {
								/* here we are simply consuming padding length */
								buffer.dts = buffer.pts = currentPayload.getSendTime();
								buffer.isVideo = currentPayload.isVideoStream();
								
								/* update the rest of the fields in the frame */
								buffer.presentationTime =
									currentPayload.getPresentationTime();
								buffer.sendTime = currentPayload.getReplicatedTime();
								buffer.offsetIntoObject = currentPayload.getOffsetIntoObject();
								buffer.objectNumber = currentPayload.getMediaObjectNumber();
								
								// Padding bytes are queued like media bytes, carrying the timing
								// of the packet they close.
								pendingFrames.addElement(buffer);
								source.trackBitrate(buffer.length, buffer.pts);
								
								/* consume the padding */
								if (currentPayload.consumePadding(buffer.length) > 0) {
									// More padding is still due, so a fresh frame collects it.
									buffer = Frame.obtain();
								} else {
									// Example: with 10 padding bytes due and a 25-byte buffer,
									// consumePadding returns -15, so the last 15 bytes are split
									// off as the start of the next packet.
									final Frame draft = splitFrame((int) -currentPayload.getPaddingLength());
									currentPayload = null;
									buffer = draft;
								}
								continue;
							}
							
							// A positive remaining length means this chunk only continues the
							// current payload's data, with no header to parse.
							if ((currentPayload != null) && (currentPayload.getPayloadLength() > 0)) {
								/* we are still on the old payload. Just consume the input */
								currentPayload.consume(fillSize);
							}
							else {
								/* start with processing of the payload */
								boolean isNew = false;
								final DataInputStream payloadInput = new DataInputStream(new ByteArrayInputStream(buffer.data, 0,
										buffer.length));
								
								// A null payload means the buffer starts a new packet, parsed from
								// its error correction data on. Otherwise the buffer starts the
								// next payload inside a multiple-payload packet.
								if (currentPayload == null) {
									currentPayload = new Payload(payloadInput);
									isNew = true;
								} else {
									currentPayload.parseBody(payloadInput);
								}
								
								/* make sure that object numbers in the new packet continue the previous ones */
								if (!currentPayload.isValidObjectNumbers(videoObjectNumber, audioObjectNumber)) {
									// A break in object numbers or an out-of-range length is
									// treated as lost packets: queued frames are released and
									// output waits for a key frame. The -1 numbers let the next
									// payload restart the sequence.
									dropping = true;
									dropTillKeyFrame = true;
									Logger.error("Packet Drop situation is hitting. this is very unlikly");
									dropFrames(pendingFrames);
									buffer.reset();
									videoObjectNumber = -1;
									audioObjectNumber = -1;
									currentPayload = null;
									continue;
								}
								// A new packet closes the previous one, so its queued frames are
								// submitted. This is skipped while audioObjectNumber is still -1,
								// as it is after a reset or drop until an audio payload arrives.
								if (isNew) {										
									if (audioObjectNumber != -1)  {
										/* propagate frames to media source */
										flushFrames();
									}
								}
								
								dropping = false;
								/* remember the object number of the stream */
								if (currentPayload.getStreamId() == 0x02) {
									videoObjectNumber = currentPayload.getMediaObjectNumber();
									buffer.mediaKind = 1;
								} else if (currentPayload.getStreamId() == 0x01) {
									audioObjectNumber = currentPayload.getMediaObjectNumber();
									buffer.mediaKind = 2;
								} else {
									Logger.error("FIXME:::: Invalid stream ID or object ID. This must not happen in any case");
								}
								
								if (currentPayload.isKeyFrame()) {
									if (dropTillKeyFrame) {
										Logger.error("About to set dropTillKeyFrame to false");
									}
									dropTillKeyFrame = false;
									buffer.keyFrame2 = true;
									
									buffer.payloadLength = currentPayload.getPayloadLength();
								}
								
								// Counts the bytes after the parsed headers against the payload
								// length. A negative result means the buffer already holds the
								// whole payload and more.
								currentPayload.consume(payloadInput.available());
							}
							
							// Every frame, including a continuation, carries the payload's times
							// and object number before it is queued.
							buffer.dts = buffer.pts = currentPayload.getSendTime();
							buffer.isVideo = currentPayload.isVideoStream();
							/* update the rest of the fields in the frame */
							buffer.presentationTime =
								currentPayload.getPresentationTime();
							buffer.sendTime = currentPayload.getReplicatedTime();
							buffer.offsetIntoObject = currentPayload.getOffsetIntoObject();
							buffer.objectNumber = currentPayload.getMediaObjectNumber();
							
							pendingFrames.addElement(buffer);
							source.trackBitrate(buffer.length, buffer.pts);
							
							if (currentPayload.getPayloadLength() <= 0) {
								// Example: a 100-byte payload with 130 bytes after its header
								// leaves -30. The last 30 bytes move to draft, and consume(-30)
								// brings the length back to 0.
								final int delta = (int) -currentPayload.getPayloadLength(); 
								/* we have the fragmented stuff */
								final Frame draft = splitFrame(delta);
								currentPayload.consume(-delta);
								
								// While payloads remain in the packet, currentPayload stays with
								// length 0, so the next pass parses the next payload's header.
								// When the last one is done and there is no padding, clearing it
								// makes the next bytes a new packet; with padding, the padding
								// branch takes over.
								if (currentPayload.decrementRemaining() == 0) {
									if (currentPayload.getPaddingLength() > 0) {
										/* wait for padding length to come.. */
									} else {
										currentPayload = null;
									}
								}
								
								buffer = draft;
							} else {
								/* payload continues in the next chunk */
								buffer = Frame.obtain();
							}
							
							break;
						}
					}	
				}
			} catch (IOException ex) {
				// The buffered bytes are discarded only in dropping mode, which a failed
				// continuity check sets and the next valid payload clears.
				if (dropping) {
					/* parsing is sure to be erroneous */
					Logger.error("Exception : Dropping mode is ON. It should be a packet drop situation");
					buffer.reset();
				}
			}
		}
		return 6;
	}
	
	/**
	 * Clears per-packet state but keeps the header frames and headerFlushed; the -1 object numbers
	 * turn off the continuity check for the next payload.
	 */
	private void resetState() {
		dropFrames(pendingFrames);
		
		if (buffer != null) {
			buffer.reset();
		} else {
			buffer = Frame.obtain();
		}
		dropTillKeyFrame = true;
		currentPayload = null;
		dropping = false;
		audioObjectNumber = -1;
		videoObjectNumber = -1;
	}
	
	/**
	 * With a discontinuity, all packet state is dropped and parsing restarts from the header
	 * object. The sink is told to flush only if it already received header frames and signal is
	 * set, and headerFlushed is cleared so the new header is sent again. Without immediate,
	 * nothing changes.
	 */
	public final void onRevisionChange(final boolean immediate, final boolean signal) {
		Logger.error("Stream revision changed with discontinuity = "+immediate);
		
		if (immediate) {
			resetState();
			if (headerFlushed && signal) {
				listener.sink.onFlushRequest(2, false);
			}
			headerFlushed = false;
			state = 0x00;
		}
	}
	
	/**
	 * Creates the header list and, through resetState, the working buffer, then restarts parsing
	 * from the header object; process needs both, so this must come first.
	 */
	public final void setSource(final BitrateTracker source) {
		/* also make sure to drop any pending frames */
		headerFrames = new Vector();
		this.source = source;
		
		resetState();
		
		state = 0x00;
		fileHeader = null;
		dataObject = null;
		headerFlushed = false;
	}
	
	/**
	 * Returns each frame to the pool and empties the vector, which the caller keeps using.
	 */
	private void dropFrames(Vector frames) {
		Logger.error("Number of frames dropped in the reset QQQQQQQQQQQQQQQQQQQQQQQ  = "+pendingFrames.size());
		
		for (int count = 0; count < frames.size(); count++) {
			((MediaFrame) (frames.elementAt(count))).release();	
		}
		frames.removeAllElements();
	}
	
	public final void setListener(final StreamSession.SinkBinding listener) {
		this.listener = listener;
	}
	
	/* go with media frames */
	public static final class Frame extends MediaFrame {	
		/**
		 * Shared list of released frames that obtain draws from.
		 */
		private static LinkNode pool = new LinkNode(null);
		
		public Frame() {
			super(3);
			data = new byte[AsfDepacketizer.maxBufferSize];
			reset();
		}
		
		/**
		 * The frame's pool entry is linked back into the pool only when poolFrames is set.
		 */
		@Override
		public final void release() {
			if (AsfDepacketizer.poolFrames) {
				pool.insertAfter(poolEntry);
			}
		}
		
		@Override
		public final MediaFrame duplicate() {
			/* ASF frames are not meant to be cloned */
			Logger.error("Application is not supposed to clone ASF frame. FIXMEEEE");
			// Callers always get null, so a Frame is never duplicated.
			return null;
		}
		
		/* keyFrame2 is used for payload - keyFrame marks the last header frame */
		public boolean keyFrame2 = false;
		public boolean isVideo = false;
		public boolean complete = false;
		public long offsetIntoObject = 0L;
		public long objectNumber = -1;
		public long presentationTime = 0;
		public long sendTime = 0;
		public long payloadLength = 0;
		
		/**
		 * Clears lengths, flags and timing and zeroes the whole data array, so reuse costs time in
		 * proportion to capacity; objectNumber and isVideo are left as they were.
		 */
		@Override
		public final void reset() {
			length = 0;
			pts = 0;
			dts = 0;
			keyFrame2 = false;
			keyFrame = false;
			complete = false;
			payloadLength = 0;
			sendTime = 0;
			presentationTime = 0;
			offsetIntoObject = 0L;
			Arrays.fill(data, (byte) 0x00);
		}
		
		/**
		 * Takes a frame from the pool and resets it, or allocates a new maxBufferSize-byte frame
		 * when the pool is empty.
		 */
		public static Frame obtain() {
			Frame frame; 
			if (!pool.isEmpty()) {
				frame = (Frame) pool.prev.pop();
				frame.reset();
			} else {
				frame = new Frame();
			}
			return frame;
		}	
	}
}
