/*
 * Routes each inbound packet by media type: audio (2) goes through the AudioFrameQueue, video (1,
 * 3) through the VideoFrameAssembler, and data (0) through the AsfDepacketizer or the Muxer
 * depending on transportMode. The low nibble of the header offset is a revision. When it changes
 * for a type, that path is flushed and the sink is told; after setIrChanged, video and data
 * packets still on the old revision are dropped until a new one arrives. pushPacket shares one
 * lock with reset and setIrChanged. start clears the sink, so registerSink must follow it before
 * packets are pushed.
 */
package media.hls;

import app.soltetia.BoosterPacket;
import app.hava.Transport;
import app.log.Logger;
import app.net.records.AddressRecord;
import media.asf.AsfDepacketizer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One stream channel. Binds together the audio queue
 * ({@link AudioFrameQueue}), the {@link VideoFrameAssembler}, the
 * {@link AsfDepacketizer} and the muxer, and forwards complete frames to
 * whatever {@link FrameSink} is registered for it. Revision-change
 * flushing for each media type is handled here.
 */
public final class StreamSession {

	/**
	 * Passed with each submitted frame to tag its media type.
	 */
	public static final Integer AUDIO_KEY = new Integer(0);
	public static final Integer VIDEO_KEY = new Integer(1);
	public static final Integer SUBTITLE_KEY = new Integer(2);
	public static final Integer DATA_KEY= new Integer(3);
	public static final Integer PRIVATE_KEY = new Integer(4);

	private int pendingSamples;
	private int headerLength;
	private boolean flushDone;
	private boolean active;
	/** Audio sampling rate handed to the audio queue and the muxer. */
	private int sampleRate;
	/** Delivery mode; 2 routes data packets through the depacketizer, anything else through the muxer. */
	private int transportMode;

	/** Set while an audio revision change is pending a flush. */
	private boolean audioFlushing = false;
	/** Set while a video revision change is pending a flush. */
	private boolean videoFlushing = false;
	/** Set by setIrChanged; guards the data stream branch. */
	private boolean irChangePending = false;
	/**
	 * Guards the revision and flushing state shared by pushPacket, reset and setIrChanged.
	 */
	private Object lock = new Object();
	/** Last seen audio revision (-1 = none yet). */
	private int audioRevision = -1;
	/** Last seen video revision (-1 = none yet). */
	private int videoRevision = -1;
	/** Last seen data stream revision (-1 = none yet). */
	private int otherRevision = -1;
	/** Flag bit (0x8) of the previous data stream packet. */
	private boolean lastFlag = false;
	public AudioFrameQueue audioQueue = new AudioFrameQueue();
	public VideoFrameAssembler videoPath = new VideoFrameAssembler();
	public AsfDepacketizer dataPath = new AsfDepacketizer();
	public Muxer muxer;
	/**
	 * Binding the paths submit to: the registered FrameSink itself, or the Muxer when the sink was
	 * registered with override.
	 */
	public SinkBinding sinkBinding;
	/** Low nibble 0x01 stops audio draining, high nibble 0x10 stops video draining; 0 disables sink registration. */
	public byte flags;


	public final class SinkBinding{
		public FrameSink sink;
		public Object context;
	}

	public StreamSession(Transport t) {
		muxer = new Muxer(t);
		sinkBinding = null;
		// Both stop bits are set, so pushPacket drains neither audio nor video until flags is
		// changed.
		flags = 0x11;
		reset();
	}

	public final boolean isActive() {
		return active;
	}

	public final void start(boolean transportMuxed, int headerLength, int sampleRate, int mode, boolean flush) {
		transportMode = mode;
		active = transportMuxed;
		pendingSamples = 20;
		this.headerLength = headerLength;
		flushDone = false;
		this.sampleRate = sampleRate;
		audioQueue.configure(sampleRate);
		videoPath.reset(headerLength, transportMuxed);
		dataPath.setSource(videoPath.statsHandler);
		muxer.start(videoPath.statsHandler, sampleRate, flush);
		sinkBinding = null;  //If anyone interested they should register now
		lastFlag = false;
	}

	public final void reset() {
		synchronized (lock) {
			videoFlushing = false;
			audioFlushing = false;
			otherRevision = -1;
			videoRevision = -1;
			audioRevision = -1;
		}
	}

	public final void setIrChanged() {
		synchronized(lock) {
			Logger.error("Set IR change status called with true lets start SDK flushing");
			videoFlushing = true;
			irChangePending = true;
			audioFlushing = false;
		}
	}
		
	/**
	 * Passes the base time on to the video path.
	 */
	public final void setBaseTime(long time) {
		videoPath.releaseFramesUpTo(time);
	}

	private void syncDiscontinuity(int lastRev, int newRev) {
		// The discontinuity bit is bit 2 of the revision. A missing last revision counts as -1, so
		// the first packet always signals. Example: revision 0x5 after 0x1 changes the bit from 0
		// to 1 and calls onRevisionEnd(1).
		int lastDisc = lastRev != -1 ? (lastRev & 4) >> 2 : -1;
		int newDisc = (newRev & 4) >> 2;
		if (lastDisc != newDisc)  { //Discontinuity bit is changed
			sinkBinding.sink.onRevisionEnd(newDisc);
		}
	}
	
	/** Flushes the video path and signals a revision change to the
	 * depacketizer or the muxer. */
	public final void flush() {
		if (videoPath != null)
			videoPath.flush();
		if (transportMode == 2) {
			dataPath.onRevisionChange(true, false);
		}
		else {
			muxer.onRevisionChanged(1);	
		}
	}

	/**
	 * Pushes one inbound packet to the path for its media type, handles
	 * revision changes and forwards frames to the registered sink.
	 */
	public final int pushPacket(BoosterPacket pkt) {
		int flushCause = 0;
		AddressRecord header = (AddressRecord)pkt.payloads.elementAt(0);
		int mtype = header.index;
		// Bit 3 is both the flag and part of the 4-bit revision, so a change in the flag alone
		// counts as a revision change.
		boolean flag = (header.offset & 0x8) != 0x0;
		int revision = header.offset & 0xF;
		synchronized(lock) {
			switch (mtype) {
			case 2:
				if (audioFlushing && audioRevision != -1 && audioRevision == revision) {
					Logger.error("FLUSHING AUDIO FLUSHING AUDIO");
					break;
				}

				if (audioFlushing) {
					audioFlushing = false;
				}
				// A new audio revision asks the sink to flush audio before the packet is read.
				if (audioRevision != -1 && audioRevision != revision) {
					Logger.error("Audio isFlushing = " + audioFlushing + "last stream revision = " + audioRevision + " New one = " + revision);
					sinkBinding.sink.onFlushRequest(0, false);
				}
				audioRevision = revision;
				flushCause = audioQueue.readSamples(pkt);
				// Each slot either closes a sample, which takeFrame hands out and this loop
				// submits, or has already been copied into the buffer, in which case it is cleared
				// and the ring advances.
				if ((flags & 0x0F) != 0x01) {
					AudioFrameQueue.PooledAudioFrame frameRead = audioQueue.tryEmitFrame();
					while (frameRead != null) {
						frameRead = audioQueue.takeFrame();
						if (frameRead != null) {
							sinkBinding.sink.submitFrame(frameRead, AUDIO_KEY, sinkBinding.context);
						}
						else {
							// Slot was copied into the sample buffer: clear it and move on.
							AudioFrameQueue.PooledAudioFrame slot = audioQueue.frames[audioQueue.readIndex];
							slot.length = 0;
							slot.pts = 0;
							slot.dts = 0;
							// Wraps at the 500-slot ring size that readSamples also uses.
							audioQueue.readIndex = (audioQueue.readIndex + 1) % 500;
							audioQueue.frameCount--;
						}
						// Fetch the next variable length frame.
						frameRead = audioQueue.tryEmitFrame();
					}
				}
				break;
			case 1:
			case 3:
				// While flushing, packets on the old revision are dropped. The first packet with a
				// different revision ends the flush.
				if (videoFlushing && videoRevision != -1  && videoRevision == revision) {
					break;
				}

				if (videoFlushing) {
					videoFlushing = false;
				}

				boolean videoFlushDone = false;
				// On a video revision change, the assembler is flushed first. A change in the low
				// two bits is signalled with onRevisionBegin, then the discontinuity bit is
				// checked, and finally an unstructured flush goes to the sink.
				if (videoRevision != -1 && videoRevision != revision) {
					Logger.error("Video isFlushing = " + videoFlushing + "last stream revision = " + videoRevision + " New one = " + revision);

					videoPath.flush();
					videoFlushDone = true;
					if ((videoRevision & 3) != (revision & 3)) { //BWR Changed
						sinkBinding.sink.onRevisionBegin(revision & 3);
					}
					syncDiscontinuity(videoRevision, revision);
					sinkBinding.sink.onFlushRequest(1, false);
				}
				else if (videoRevision == -1) {
					syncDiscontinuity(videoRevision, revision);
					// The first video packet sends a structured flush, which the Muxer only
					// forwards.
					sinkBinding.sink.onFlushRequest(1, true); //DUMMY Flush
				}
				videoRevision = revision;
				flushCause = videoPath.processPacket(pkt);
				if (videoFlushDone) {
					videoPath.getFirstTimestamp();
				}
				// Submits every completed frame the assembler holds, unless the video stop bit in
				// flags is set.
				if ((flags & 0xF0) != 0x10) {
					boolean m = true;
					while (m)	{
						VideoFrameAssembler.FrameBuffer m1 = videoPath.drainFrame();
						m = (m1 != null);
						if (m)	
							sinkBinding.sink.submitFrame(m1, VIDEO_KEY, sinkBinding.context);
					}
				}
				break;
			case 0:
				if (irChangePending && otherRevision != -1 && otherRevision == revision) {
					break;
				}
				if (irChangePending) {
					irChangePending = false;
				}
				if (otherRevision != -1 && otherRevision != revision) {
					Logger.error("isFlushing = " + irChangePending + " last stream revision = " + otherRevision + " New one = " + revision);
					if (transportMode == 2) {
						// lastFlag ^ flag is true when bit 3 changed between consecutive data
						// packets.
						dataPath.onRevisionChange(lastFlag ^ flag, true);
					}
					else {
						// Type 3 with structured false makes the Muxer clear its queues before
						// forwarding the flush.
						muxer.onFlushRequest(3, false);
					}
					if ((otherRevision & 3) != (revision & 3)) { //BWR Changed
						sinkBinding.sink.onRevisionBegin(revision & 3);
					}

					syncDiscontinuity(otherRevision, revision);
				}
				else if (otherRevision == -1){
					syncDiscontinuity(otherRevision, revision);
					if (transportMode == 2) {
						dataPath.onRevisionChange(lastFlag ^ flag, true);
					}
					else {
						muxer.onFlushRequest(3, true);
					}
				}
				lastFlag = flag;
				otherRevision = revision;
				
				if (transportMode == 2) {
					dataPath.process(pkt);
				}
				else {
					muxer.parseStream(pkt);
				}
				break;
			default:
				Logger.verbose("Invalid Media type received = " + mtype);
				flushCause = 3;
				break;
			}
		}
		return flushCause;
	}

	/**
	 * Installs the consumer that receives submitted frames. With
	 * override the muxer is placed in front of it for the audio and
	 * video paths.
	 */
	public final int registerSink(FrameSink s, Object context, boolean override) {
		// Returns 0 on success, or 257 with nothing changed when flags is 0.
		int res = 257;
		if (flags != 0) {
			if (sinkBinding == null) {
				sinkBinding = new StreamSession.SinkBinding();
			}
			sinkBinding.sink = s;
			sinkBinding.context = context;
			// The muxer and depacketizer always get the binding to the real sink, before any
			// override replaces sinkBinding.
			muxer.setSink(sinkBinding);
			dataPath.setListener(sinkBinding);
			// With override, the audio and video paths submit to the Muxer, which queues frames
			// for muxing and passes each one on to the real sink.
			if (override) {
				sinkBinding = new StreamSession.SinkBinding();
				sinkBinding.sink = muxer;
				sinkBinding.context = context;
			}
			audioQueue.sink = sinkBinding;
			videoPath.setOutput(sinkBinding);
			res = 0;
		}
		return res;
	}

	/**
	 * Stops the muxer and releases its queued frames; start must run again before it accepts data.
	 */
	public final void drain() {
		muxer.reset();
	}


	public final boolean writeOutput(OutputStream out, String uri, long getLenByte2, long getLenByte3) throws IOException {
		return muxer.writeOutput(out, uri, getLenByte2, getLenByte3);
	}

	public final String getDebugInfo() {
		return muxer.getDebugInfo();
	}
	
	public final long getLongStat(String statName) {
		return muxer.getLongStat(statName);
	}

	public final void stop() {
		muxer.finish();
	}

	public final void resume() {
		muxer.resume();
	}
}
