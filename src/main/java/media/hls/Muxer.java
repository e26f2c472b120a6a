/*
 * Sits between the stream paths and the outer sink. It queues audio and video frames, waits for a
 * video key frame, and then passes groups in timestamp order to a FrameSplitter, whose NalSink
 * callbacks write to the StreamManager. Every submitted frame is also forwarded unchanged to the
 * outer sink. start must be called before frames are queued, and setSink before any frame or flush
 * arrives, since those paths dereference the sink. Queued frames hold their own reference, which
 * is released when they are muxed, dropped or cleared.
 */
package media.hls;

import app.soltetia.BoosterPacket;
import app.hava.Transport;
import app.log.Logger;
import app.net.records.AddressRecord;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Interleaves audio and video frames by timestamp and hands them to the
 * M2TS writer, then passes every frame on to the registered sink.
 * Data packets are fed in via {@link #parseStream(BoosterPacket)}.
 */
public final class Muxer implements FrameSink, NalParser.NalSink {
	private FrameSplitter muxerCore = new FrameSplitter(this);
	private StreamManager m2tsWriter = null;
	private boolean started = false;
	private StreamSession.SinkBinding sink = null;
	/**
	 * Audio frames waiting for the next video group; each holds a reference taken in submitFrame.
	 */
	private Vector<MediaFrame> pendingAudio = new Vector<MediaFrame>();
	private Vector<MediaFrame> pendingVideo = new Vector<>();
	/**
	 * Scratch list for the group being muxed. It is emptied after every group.
	 */
	private Vector<MediaFrame> muxedFrames = new Vector<MediaFrame>();
	/**
	 * 4-byte start code written in front of the first frame of each video group.
	 */
	private static final byte startCodePrefix[] = { 0x0, 0x0, 0x0, 0x1 };
	private int samplingRate = 0;
	/**
	 * False until a video key NAL is seen. Video arriving before that is not queued.
	 */
	private boolean keyFrameFound = false;
	private boolean restartOnRevision = false;
	/**
	 * ADTS header buffer reused across audio frames; start and reset drop it.
	 */
	private byte[] cachedHeader = null;

	public Muxer(Transport t) {
		m2tsWriter = new StreamManager(t);
	}

	/**
	 * Starts a new muxing session.
	 *
	 * @param source source handed to the frame splitter
	 * @param rate audio sampling rate used for the ADTS headers
	 * @param restart passed on to the frame splitter on revision changes
	 */
	public final void start(BitrateTracker source, int rate, boolean restart) {
		muxerCore.setSource(source);
		muxerCore.reset();
		m2tsWriter.prepare();
		started = true;
		samplingRate = rate;
		Logger.error("SAMPLING RATEEEEEEEEEEEEEEEE = " + rate);
		keyFrameFound = false;
		cachedHeader = null;
		m2tsWriter.resume();
		clearQueue(pendingAudio);
		clearQueue(pendingVideo);
		restartOnRevision = restart;
		if (restart) {
			muxerCore.resync();
		}
	}

	/**
	 * Installs the consumer that receives muxed frames.
	 */
	public final void setSink(StreamSession.SinkBinding listener) {
		sink = listener;
	}

	/**
	 * Feeds the packet's payload to the frame splitter.
	 */
	public final void parseStream(BoosterPacket pkt) {
		if (started) {
			AddressRecord header = (AddressRecord)pkt.payloads.elementAt(0);
			DataInputStream in = header.input;
			try {
				// Marks the packet start, with a read limit of the whole remaining packet, so a
				// later in.reset() can return here.
				in.mark(in.available()); 
				muxerCore.feed(in);
			} catch (IOException e) {
				Logger.logException(e);
			}
		}
		else {
			Logger.error("Data pushed to unintialized M2TS source");
		}
	}

	/** Delivers an already-muxed frame back to the registered sink. */
	@Override
	public final int addFrame(MediaFrame frame) {
		// Muxed output frames skip the queues and go straight to the outer sink, tagged by media
		// kind.
		return sink.sink.submitFrame(frame, frame.isAudio() ? StreamSession.AUDIO_KEY : StreamSession.VIDEO_KEY, sink.context);
	}

	public final void onRevisionChanged(int disc) {
		// Only disc values 1 and 3 clear the queues. StreamSession passes 1 from flush and 3 for
		// data stream revisions, while audio flushes (0) leave the queues intact.
		if (started && (disc == 1 || disc == 3)) {
			Logger.info("MUXER:: Video revisionChanged revisionChanged");
			clearQueue(pendingVideo);
			clearQueue(pendingAudio);
			keyFrameFound = false;
			muxerCore.setRestartOnRevision(restartOnRevision);
		}
	}


	@Override
	public final void onFlushRequest(int t, boolean structured) {
		// Unstructured flushes also clear the queues. Structured ones, which StreamSession sends
		// for the first revision seen, are only forwarded.
		if (!structured) {
			onRevisionChanged(t);
		}
		sink.sink.onFlushRequest(t, structured);
	}

	@Override
	public final boolean writeNal(byte packet[], int length, long pts, int frameType, byte firstByte, boolean discontinuity) throws IOException {
		if (started) {
			return m2tsWriter.writeNal(packet, length, pts, frameType, firstByte, discontinuity);
		}
		else {
			Logger.error("Muxed callback to to unintialized M2TS source");
		}
		return false;
	}

	/**
	 * Stops muxing and clears all queued frames.
	 */
	public final void reset() {
		started = false;
		muxerCore.reset();
		m2tsWriter.reset();
		keyFrameFound = false;
		cachedHeader = null;
		clearQueue(pendingAudio);
		clearQueue(pendingVideo);
	}

	/**
	 * Asks the current M2TS writer to write its output to the stream.
	 */
	public final boolean writeOutput(OutputStream out, String uri, long getLenByte2, long getLenByte3) throws IOException {
		return m2tsWriter.writeOutput(out, uri, getLenByte2, getLenByte3);
	}

	public final String getDebugInfo() {
		return m2tsWriter.getDebugInfo();	
	}

	public final long getLongStat(String statName) {
		return m2tsWriter.getLongStat(statName);
	}

	private boolean muxVector(Vector<MediaFrame> frames, boolean audio) {
		boolean pulseDiscontinuity = false;
		if (started) {
			pulseDiscontinuity = muxerCore.split(frames, audio);
		}
		else {
			Logger.error("Muxer is not started and initialized");
		}
		return pulseDiscontinuity;
	}

	/**
	 * Releases every frame still held in a queue.
	 *
	 * @param frames vector holding frames to release
	 */
	private static void clearQueue(Vector<MediaFrame> frames) {
		// Releases the reference each queued frame holds, then empties the list.
		for (int i = 0; i < frames.size(); i++) {
			MediaFrame frame = frames.elementAt(i);
			frame.release();
		}
		frames.removeAllElements();
	}

	/**
	 * Enqueues the frame, waits for a video key frame and then muxes
	 * audio and video groups in timestamp order.
	 */
	@Override
	public final int submitFrame(Object f, Object s, Object context) {
		if (started) {
			MediaFrame frame = (MediaFrame)f;
			if (frame.isVideo()) {
				// If a video frame with a new pts follows a last frame that is not marked
				// keyFrame, the queued tail back to the last keyFrame frame is released and the
				// key search restarts. Example: queue K(10), P(20) with a new frame at pts 30
				// removes P(20) and keeps K(10).
				if (keyFrameFound && !pendingVideo.isEmpty()) {
					MediaFrame last = pendingVideo.lastElement();
					if (frame.pts != last.pts && !last.keyFrame) { //Partial frame - Fix it !!!
						Logger.error("Partial frame arrived::: Fixing...........");
						keyFrameFound = false;
						while (last != null && !last.keyFrame) {
							pendingVideo.remove((pendingVideo.size() - 1)).release();
							if (pendingVideo.isEmpty()) {
								last = null;
							} else {
								last = pendingVideo.lastElement();
							}
						}
					}
				}

				// Non-key video is not queued until a key NAL type arrives, but it is still
				// forwarded to the sink at the end.
				if (keyFrameFound || NalParser.isKeyNalType(frame.frameFlags)) {
					if (!keyFrameFound) {
						// At the first key frame, queued audio older than it is released so both
						// queues start near the same time. Example: video pts 500 with audio 400,
						// 480 and 520 drops 400 and 480.
						while (!pendingAudio.isEmpty()) { //Drop audio frames older than the first key frame
							if (frame.pts <= pendingAudio.elementAt(0).pts) {
								Logger.info("M2TS muxer sync found:: Video PTS = " + frame.pts + " Audio PTS = " + pendingAudio.elementAt(0).pts);
								break;
							}
							MediaFrame m = pendingAudio.remove(0);
							m.release();
						}
						frame.syncPoint = true;
					}

					keyFrameFound = true;
					frame.retain();
					pendingVideo.add(frame);
					VideoFrameAssembler.FrameBuffer.reportStats(pendingVideo.size());
				}
			} else {
				frame.retain();
				pendingAudio.add(frame);
				AudioFrameQueue.PooledAudioFrame.logPoolUsage(pendingAudio.size());
			}

			// Groups are muxed while audio is queued and the video queue holds a key frame. Each
			// pass takes from whichever queue has the earlier head, and ties go to audio.
			while (!pendingAudio.isEmpty() && NalParser.containsKeyFrame(pendingVideo)) {
				Logger.checkCondition(muxedFrames.isEmpty(), "This queue must be empty");
				Logger.checkCondition(keyFrameFound, "We must not be here without keyframe seach complete");
				if (pendingAudio.elementAt(0).pts > pendingVideo.elementAt(0).pts) {
					MediaFrame m;
					int size = 0;
					boolean firstFrame = true;
					// Moves video frames up to and including the next supported keyFrame frame
					// into one group. The first frame, and any frame after a keyFrame one, gets
					// the start code written into its headroom, which moves dataOffset back by 4.
					do {
						m = pendingVideo.remove(0);
						muxedFrames.add(m);
						if (firstFrame) {
							System.arraycopy(startCodePrefix, 0, m.data, (m.dataOffset - startCodePrefix.length), startCodePrefix.length);
							m.payloadStart = m.dataOffset -= startCodePrefix.length;
							m.muxedLength = m.length + startCodePrefix.length;
						}
						else {
							m.muxedLength = m.length;
						}
						size += m.muxedLength;
						firstFrame = m.keyFrame;
					} while (!(NalParser.isSupportedNal(m) && m.keyFrame));
					// Each frame records the group total. sourcePts is filled from pts only where
					// it is still -1.
					int sum1 = 0;
					for (int i = 0; i < muxedFrames.size(); i++) {
						MediaFrame frame1 = muxedFrames.elementAt(i);
						if (frame1.sourcePts == -1) {
							frame1.sourcePts = frame1.pts;
						}
						sum1 += frame1.muxedLength;
						frame1.groupSize = size;
					}
					if (size != sum1) {
						throw new IllegalStateException("Frame size does not match... FIXME>>>> Cal = " + size + " OrigSUM = " + sum1);
					}
					muxVector(muxedFrames, false);
				} 
				else {
					// An audio group is one frame, with an ADTS header built from samplingRate and
					// m.size written just before its payload. Example: a 7-byte header on a
					// 300-byte frame gives muxedLength and groupSize of 307.
					MediaFrame m = pendingAudio.remove(0);
					muxedFrames.add(m);
					cachedHeader = NalParser.buildAdtsHeader(cachedHeader, samplingRate, m.size);
					System.arraycopy(cachedHeader, 0, m.data, m.dataOffset - cachedHeader.length, cachedHeader.length);
					m.payloadStart = m.dataOffset -= cachedHeader.length;
					m.muxedLength = m.length + cachedHeader.length;
					m.groupSize = m.size + cachedHeader.length;
					m.sourcePts = m.pts;
					muxVector(muxedFrames, true);
				}
				// Drops the references the queues held and leaves muxedFrames empty, as the check
				// at the top of the loop requires.
				clearQueue(muxedFrames);				
			}
		}
		else {
			Logger.error("RAW Packet received even if muxer is closed.");
		}
		// Every frame, queued or not, also reaches the outer sink, even while the muxer is
		// stopped.
		return sink.sink.submitFrame(f, s, context);
	}

	@Override
	public final void onRevisionBegin(int structured) {
		sink.sink.onRevisionBegin(structured);
	}

	@Override
	public final void onRevisionEnd(int structured) {
		sink.sink.onRevisionEnd(structured);
	}

	@Override
	public final void close() {
		sink.sink.close();
	}

	public final void finish() {
		m2tsWriter.finish();
	}

	public final void resume() {
		m2tsWriter.resume();
	}
}
