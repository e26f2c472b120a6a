/*
 * Turns the payload of audio data packets into frames for a sink. readSamples parses each packet's
 * sample table with a TsPacketReader. In direct mode (mode bit 2 clear, as the constructor leaves
 * it), it strips the ADTS header from each sample into a pooled frame and submits it, flushing the
 * sink first on a large timestamp gap. In ring mode, it splits samples into 1486-byte slots of a
 * 500-entry circular array, and tryEmitFrame with takeFrame then join slots of one timestamp into
 * whole samples. configure must run before each session, since it sets the shared headroom and the
 * gap threshold.
 */
package media.hls;

import app.soltetia.BoosterPacket;
import app.log.Logger;
import app.net.records.AddressRecord;
import app.net.records.LinkNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Splits incoming audio packets into frames. Frames are either handed
 * straight to the sink as pooled frames or, in ring mode, collected in a
 * circular array of fragments and joined into samples.
 */
public final class AudioFrameQueue {
	
	/** One decoded audio frame, reused through an object pool. */
	public final static class PooledAudioFrame extends MediaFrame {
		/**
		 * Number of frames handed out by obtain and not yet returned to the pool; it changes only
		 * under the pool lock.
		 */
		public static int liveCount = 0;
		/**
		 * Free list shared by every queue. It is also the lock for obtain and release, and each
		 * frame is put back through its own poolEntry node.
		 */
		private static LinkNode pool = new LinkNode(null);
		public static long lastLogTime = 0;
		/**
		 * Total frames ever allocated, so createdCount - liveCount is the number idle in the pool.
		 */
		private static int createdCount = 0;

		public PooledAudioFrame() {
			super(1);
			// The buffer size is fixed when the frame is created, but headroom is static. A frame
			// made while headroom was 0 has 20 fewer payload bytes once configure sets it to 20,
			// and readSamples measures its limit from data.length, which covers both cases.
			data = new byte[AudioFrameQueue.headroom + 1486];
			reset();
		}

		@Override
		public final void reset() {
			length = 0;
			muxedLength = 0;
			frameFlags = 0;
			keyFrame = false;
			size = 0;
			groupSize = 0;
			syncPoint = false;
			pending = false;
			// Payload starts after the headroom, which leaves room for Muxer to write an ADTS
			// header in front and move dataOffset back.
			dataOffset = AudioFrameQueue.headroom;
			payloadStart = AudioFrameQueue.headroom;
			sourcePts = -1;
			pts = -1;
			dts = -1;
		}

		/**
		 * Reuses a free frame if there is one and otherwise allocates a new one. Either way the
		 * frame comes back reset with one reference, which the caller must give back through
		 * release.
		 */
		public static PooledAudioFrame obtain() {
			PooledAudioFrame frame = null;
			synchronized (pool) {
				if (!pool.isEmpty()) {
					frame = (PooledAudioFrame)pool.prev.pop();
				}
				else {
					frame = new PooledAudioFrame();
					createdCount++;
				}
				frame.reset();
				frame.retain();
				liveCount++;
			}
			return frame;
		}

		/**
		 * Drops one reference. Only the release that brings the count to zero returns the frame to
		 * the pool, so every retain needs a matching release or the frame is never reused.
		 */
		@Override
		public final void release() {
			unref();
			if (refCount == 0) {
				synchronized(pool) {
					pool.insertAfter(poolEntry);
					liveCount--;
				}

			}
		}

		/**
		 * Logs at most once every ten seconds. lastLogTime is shared by all callers, so calls in
		 * between are dropped.
		 */
		public static void logPoolUsage(int qsize) {
			long cur = System.currentTimeMillis();
			if (cur - lastLogTime > 10000) {
				Logger.info("Audio Pool :: UI Queue size = " + qsize + " Pool usage = " + liveCount + " Free count = " + (createdCount - liveCount));
				lastLogTime = cur;
			}
		}
		
		@Override
		public final MediaFrame duplicate() {
			Logger.error("Application is not supposed to clone Audio frame. FIXMEEEE");
			return null;
		}
	}
	
	/** Free bytes kept ahead of the payload so a header can be prepended in place. */
	public static int headroom = 0;
	/**
	 * Ring slot that tryEmitFrame looks at next. StreamSession advances it after the slot's bytes
	 * have been copied.
	 */
	public int readIndex;
	/**
	 * Next free ring slot. readSamples moves it only after a whole sample fits.
	 */
	public int writeIndex;
	public int frameCount;
	public PooledAudioFrame frames[];

	/**
	 * Joins ring slots that share a timestamp. writeOffset is its fill level, and a slot is
	 * accepted only while the total stays within 1486 bytes.
	 */
	public byte buffer[];
	public int writeOffset;
	public long bufferTimestamp;
	public int sampleLength;
	/**
	 * Set when a slot with a new timestamp closes the sample held in buffer. bufferTimestamp and
	 * sampleLength describe that sample until takeFrame consumes it.
	 */
	public boolean hasFrame;
	/**
	 * Set by configure, so the first slot seeds lastTs instead of closing an empty sample.
	 */
	public boolean resetPending;
	public long lastTs;
	StreamSession.SinkBinding sink;
	private boolean closed;
	private long frameDuration = 0;
	/**
	 * Bit 2 selects ring mode.
	 */
	byte mode = 0;
	private boolean headerParsed = false;
	/**
	 * Number of ADTS header bytes at the start of each sample: 0, 7 or 9. It is measured once per
	 * session from the first packet.
	 */
	private int adtsOffset = 0;
	TsPacketReader parser = new TsPacketReader();

	private boolean firstFrame = true;
	private long pendingFlushTs = -1;
	/**
	 * Timestamp of the last submitted frame. A value of 0 means there is none yet, which also
	 * turns off the gap check.
	 */
	private long lastFrameTs = 0;

	public AudioFrameQueue() {
		headerParsed = false;
		adtsOffset = 0;
		mode = 1;
	}

	/** Resets the queue for a new session at the given sampling rate. */
	public final void configure(int sRate) {
			headerParsed = false;
			adtsOffset = 0;
			// headroom is static, so configuring any queue changes the reserve for every pooled
			// frame that is reset afterwards.
			headroom = 20;
			closed = false;
			if ((mode & 2) != 0) {
				lastTs = 0;
				bufferTimestamp = 0;
				sampleLength = 0;
				frameCount = 0;
				writeIndex = 0;
				readIndex = 0;
				writeOffset = 0;
				hasFrame = false;
				resetPending = true;
			}
			firstFrame = true;
			pendingFlushTs = -1;
			lastFrameTs = 0;

			// Gap threshold for readSamples. For sRate 48000 it is 92160000 / 48000 = 1920, so a
			// jump over 1922 triggers a flush. An sRate of 0 throws ArithmeticException.
			frameDuration = 92160000 / sRate;
	}
	
	/**
	 * Moves the next ring slot into the sample buffer, marking a finished
	 * sample when the timestamp changes. Returns the slot, or null if
	 * none is queued or it does not fit.
	 */
	public final PooledAudioFrame tryEmitFrame() {
		if (frameCount > 0) {
			// A slot is taken only if it fits in the rest of the 1486-byte buffer; otherwise null
			// is returned and the slot stays queued.
			if (1486 - writeOffset >= frames[readIndex].length) {
				if (resetPending) { //Lets not emit partial frame at the start
					lastTs = frames[readIndex].pts;
					resetPending = false;
				}

				// A timestamp change closes the sample built so far without copying this slot. The
				// same slot comes back on the next call, now matching lastTs, and is copied then.
				// Example: slots with pts 100, 100, 200 copy the first two; the third sets
				// hasFrame with bufferTimestamp 100 and is copied on the following pass.
				if (lastTs != frames[readIndex].pts) {
					hasFrame = true;
					bufferTimestamp = lastTs;
					sampleLength = writeOffset;
				}
				else {
					System.arraycopy(frames[readIndex].data, 0, buffer, writeOffset, frames[readIndex].length);
					writeOffset += frames[readIndex].length;
				}
				lastTs = frames[readIndex].pts;
				return frames[readIndex];
			}
		}
		return null;
	}

	/**
	 * Returns the sample closed by tryEmitFrame as a new pooled frame without its ADTS header, or
	 * null if no sample is closed. Example: sampleLength 400 with adtsOffset 7 copies 393 bytes
	 * from buffer[7] to data[headroom].
	 */
	public final PooledAudioFrame takeFrame() {
		PooledAudioFrame f = null;
		if (hasFrame) {
			// Remove the adts header from the sample.
			f = PooledAudioFrame.obtain();
			sampleLength = sampleLength - adtsOffset;
			System.arraycopy(buffer, adtsOffset, f.data, AudioFrameQueue.headroom, sampleLength);
			f.dts = f.pts = bufferTimestamp;
			f.length = sampleLength;
			f.keyFrame = true;
			// Advance the write pointer and clear data.
			writeOffset = writeOffset - (sampleLength + adtsOffset);
			Arrays.fill(buffer, 0, sampleLength + adtsOffset, (byte)0);
			hasFrame = false;
		}
		return f;
	}

	/**
	 * Returns 4 by default, or 6 once a sample has been fully queued in ring mode. An IOException
	 * is logged and the result so far is returned.
	 */
	public final int readSamples(BoosterPacket pkt) {
		int ret = 4;
		try {
			int tmpcnt = writeIndex;
			int cnt = frameCount;
			AddressRecord header = (AddressRecord)pkt.payloads.elementAt(0);
			DataInputStream in = header.input;
			if (!closed && !headerParsed) {
				// The first byte is the header length, including that byte itself. in.reset() then
				// rewinds to the mark so parse rereads the whole packet.
				in.skipBytes(in.readByte() - 1); //Skip the packet header
				short header1 = in.readShort();
				adtsOffset = 0;
				// A syncword in the top 12 bits of the first payload short marks ADTS: 7 header
				// bytes, plus 2 more for a CRC when the lowest (protection-absent) bit is 0.
				// Example: 0xFFF1 gives 7 and 0xFFF0 gives 9.
				if ((header1 & 0xfff0) == 0xfff0) {
					adtsOffset = 7;
					if ((header1 & 0x1) == 0x1) { //No CRC
						adtsOffset += 0;
					}
					else {
						adtsOffset += 2;
					}
					Logger.info("Calculated ADTS offset = " + adtsOffset);
				}
				in.reset();
				headerParsed = true;
			}

			// parse adds to a reused table, so the parser is cleared before every packet.
			parser.reset();
			TsPacketReader.SampleTable ret1 = parser.parse(in);
			for (int i = 0; i < ret1.count; i++) {
				if ((mode & 2) != 0) {
					if (frameCount < 500) {
						final int FRAME_SIZE = 1486;
						int olen = ret1.entries[i].length;
						// Splits one sample across consecutive slots of at most 1486 bytes that
						// all share its timestamp, writing through temporary counters first.
						// Example: a 3000-byte sample fills slots of 1486, 1486 and 28 bytes.
						do {
							int size = (FRAME_SIZE >= olen ? olen : FRAME_SIZE);
							in.read(frames[tmpcnt].data, 0, size);
							frames[tmpcnt].length = size;
							frames[tmpcnt].dts = frames[tmpcnt].pts = (ret1.baseTimestamp + ret1.entries[i].entryTimestamp);
							olen -= size;
							tmpcnt = (tmpcnt + 1) % 500;
							cnt++;
						} while (olen > 0 && cnt < 500);
						// Only a sample that fit completely is committed. Otherwise the slots
						// written for it are walked back to writeIndex and cleared, so no partial
						// sample stays queued.
						if (olen <= 0) {
							writeIndex = tmpcnt;
							frameCount = cnt;
							ret = 6;
						}
						else {
							while (tmpcnt != writeIndex) {
								tmpcnt = tmpcnt - 1 < 0 ? 499 : tmpcnt - 1;
								frames[tmpcnt].length = 0;
								frames[tmpcnt].pts = frames[tmpcnt].dts = 0;
							}
						}
					}
				} else {
					PooledAudioFrame audioframe = PooledAudioFrame.obtain();
					// The ADTS header is left out of the length. A negative result, or one larger
					// than the frame's space after the headroom, rejects the sample and skips its
					// bytes.
					int frameLength = ret1.entries[i].length - adtsOffset;
					if (frameLength < 0 || frameLength > audioframe.data.length - AudioFrameQueue.headroom) {
						Logger.error("Invalid audio sample length = " + frameLength);
						audioframe.release();
						if (ret1.entries[i].length > 0) {
							in.skipBytes(ret1.entries[i].length);
						}
						continue;
					}
					audioframe.length = frameLength;
					audioframe.keyFrame = true;
					in.skipBytes(adtsOffset);
					in.read(audioframe.data, AudioFrameQueue.headroom, audioframe.length);
					// Timestamp is the packet base plus the entry's offset. parse sets entry 0's
					// offset to 0, so the first sample carries the base timestamp.
					audioframe.dts = audioframe.pts = (ret1.baseTimestamp + ret1.entries[i].entryTimestamp);
					if (pendingFlushTs >= 0 && (audioframe.pts < pendingFlushTs)) {
						Logger.error("not calling callback its flushing");
						continue;
					} 
					else if (firstFrame) {
						Logger.error("First Audio timestamp in the lower layer = " + audioframe.pts);
						firstFrame = false;
					}

					if (pendingFlushTs >= 0) {
						sink.sink.onFlushRequest(0, false);
					}
					long temp = audioframe.pts;
					// A jump larger than frameDuration + 2 asks the sink to flush audio (type 0)
					// before this frame is submitted. Example at 48000: pts 10000 after 8000 is a
					// gap of 2000 > 1922, so it flushes.
					if (lastFrameTs != 0 && ((audioframe.pts - lastFrameTs) > (frameDuration + 2)))  {
						Logger.error("DISCONTINUITYY AUDIO = " + (audioframe.pts - lastFrameTs));
						sink.sink.onFlushRequest(0, false);
					}
					// Muxer builds the ADTS header size from size, so it must equal the payload
					// length.
					audioframe.size = audioframe.length;
					sink.sink.submitFrame(audioframe, StreamSession.AUDIO_KEY, sink.context);
					pendingFlushTs = -1;
					lastFrameTs = temp;
				}

			}
		} catch (IOException e) {
			Logger.logException(e);
		}
		return ret;
	}
}
