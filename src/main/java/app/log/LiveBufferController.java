/*
 * Buffers live audio and video frames and feeds them to the video engine in timestamp order.
 * enqueuePacket runs on the caller's thread: it caches SPS and PPS frames, configures and starts
 * the engine, drops video until a key frame arrives, clamps or reacts to backward timestamp jumps,
 * and appends to two queues. A BufferPusher thread, started by the constructor, takes frames from
 * the heads of both queues whenever shouldPush allows and pushes them outside the lock. All shared
 * state is guarded by the pusher object's monitor, which also wakes the thread; setClock stops and
 * joins it.
 */
package app.log;

import media.hls.MediaFrame;
import media.hls.AudioFrameQueue.PooledAudioFrame;
import media.hls.VideoFrameAssembler.FrameBuffer;
import app.remote.protocol.ResponsePayload;
import com.evnetia.android.havaplayer.SdkVersions;
import app.hava.Transport;

import java.util.Vector;

public final class LiveBufferController {

	/**
	 * Static, so it affects every instance: when set, shouldPush ignores the buffering threshold
	 * and applyPendingFlush flushes without waiting for 500 of buffered video.
	 */
	public static boolean bufferingDisabled = false;

	/**
	 * Cached parameter-set frames, each retained while held here and released when replaced or
	 * when the pusher exits; copies of both are queued ahead of each key frame when the engine is
	 * ready.
	 */
	private MediaFrame lastSpsPacket = null;
	private MediaFrame lastPpsPacket = null;

	/*
	 * Thread which pushes queued frames to the video engine
	 */
	private BufferPusher pusher = null;

	/**
	 * Audio queue to store audio packets
	 */
	private Vector<MediaFrame> audioQueue = null;

	/**
	 * Video queue is used to store and sync with audio frames
	 */
	private Vector<MediaFrame> videoQueue = null;

	/**
	 * Base timestamp which will used to calculate all future timestamps
	 */
	private long baseTimestamp = -1;

	/**
	 * Wait till key frame is obtained
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Derived from the width in the constructor; it is subtracted from forward audio gaps before
	 * they count as a discontinuity.
	 */
	private long bufferWindowTicks = 0;

	/**
	 * first AV packet is out or not
	 */
	private boolean playbackStarted = false;
	/**
	 * Pts of the first pushed audio frame; with discontinuity it is subtracted from pushedTime,
	 * and the result divided by 90, to compare against the clock.
	 */
	private long playbackBase = 0;

	/**
	 * Current time which is pushed up so far
	 */
	private long pushedTime = 0;

	/**
	 * Used to detect and fix audio video jump or any anomaly in timestamp
	 */
	private long lastVideoTimestamp = 0;
	/**
	 * Pts of the last queued frame of each kind; 0 means none yet and skips the backward-jump
	 * check.
	 */
	private long lastAudioTimestamp = 0;

	/**
	 * Running sum of forward audio gaps beyond bufferWindowTicks, subtracted from every pushed
	 * pts.
	 */
	private long discontinuity = 0;

	/**
	 * Mirrors the transport flag given to updateBuffering; while true, shouldPush does not hold
	 * frames back for the lower threshold.
	 */
	private boolean bufferingStarted = true;

	/**
	 * Stream Session used to output buffers
	 */
	private StreamSession output = null;

	private int width = 0;
	private int height = 0;

	/**
	 * Set by a hard reset; the next key frame then clears the timing state and makes enqueuePacket
	 * return 2.
	 */
	private boolean restartPending = false;
	private Transport clock = null;

	/**
	 * Controls overall thread life
	 */
	private boolean running = true;

	/**
	 * Wall-clock milliseconds of the last push, used by shouldPush to force a push after 50 ms.
	 */
	private long lastPushTime = 0;

	/**
	 * Amount kept buffered ahead of the clock; frames are held back while more than this is
	 * buffered.
	 */
	private long lowerThreshold = 0;
	/**
	 * Set by a soft reset; applyPendingFlush then trims queued video to the latest sync point.
	 */
	private boolean flushPending = false;

	/**
	 * Last key frame time
	 */
	private long keyFrameTime = 0;

	/**
	 * Cap on the value updateBuffering returns.
	 */
	private long maxBuffering = 0;

	/**
	 * While true, each enqueue drops audio older than the video head until an audio frame at or
	 * after it is found.
	 */
	private boolean videoSyncPending = false;

	private boolean headerSent = false;

	public LiveBufferController(Transport clock, int width, int height, StreamSession session) {
		this.clock = clock;
		this.output = session;

		audioQueue = new Vector<MediaFrame>();
		videoQueue = new Vector<MediaFrame>();

		// Throws ArithmeticException when width is 0; for width 1280 the window is 72000 ticks,
		// and for width 640 it is 144000.
		bufferWindowTicks = 92160000L / width;
		this.width = width;
		this.height = height;

		lowerThreshold = 1500L;
		flushPending = false;

		maxBuffering = SdkVersions.isPreGingerbread() ? 2000 : 4000;

		pusher = new BufferPusher();
		// Started last, after every field the thread reads has been set.
		pusher.start();
	}

	/**
	 * Recomputes the threshold only when the buffering flag turns on. Example: 450000 ticks pushed
	 * past the base gives 5000; with the clock at 4200, 800 is buffered, so the threshold becomes
	 * 2300. If 3000 were buffered, the threshold would be 4500, returned capped at maxBuffering.
	 */
	public final long updateBuffering(boolean transportBuffering) {
		synchronized (pusher) {

			if (bufferingStarted != transportBuffering) {
				bufferingStarted = transportBuffering;
				long currentTime = clock.getTimestamp();
				long pushTime = (pushedTime - playbackBase - discontinuity) / 90L;
				long currentBuffering = pushTime - currentTime;
				Logger.warning("Buffering started ?????? = " + bufferingStarted + " Current Time = " + currentTime);
				Logger.warning("pushedTime = " + pushTime + " currentBuffering = " + currentBuffering);

				if (bufferingStarted) {

					lowerThreshold = 1500L;

					if (currentBuffering >= 0) {
						lowerThreshold += currentBuffering;
					}

					Logger.error("Current Audio Buffering in local buffers = "
					        + queuedDuration(audioQueue));
					Logger.error("Current Video Buffering in local buffers = "
					        + queuedDuration(videoQueue));
					Logger.warning("Maintain Buffering amount = " + lowerThreshold);
				}
			}
		}

		return lowerThreshold > maxBuffering ? maxBuffering : lowerThreshold;
	}

	/**
	 * Span between the first and last queued pts divided by 90; it assumes queue order follows pts
	 * and returns 0 for an empty queue.
	 */
	private static long queuedDuration(Vector<MediaFrame> queue) {
		long duration = 0;
		if (!queue.isEmpty()) {
			MediaFrame first = queue.firstElement();
			MediaFrame last = queue.lastElement();
			duration = (last.pts - first.pts) / 90L;
		}
		return duration;
	}

	/**
	 * With videoEnabled, the low five bits must equal 5; otherwise bit 0x80 must be set. Callers
	 * pass output.isEngineReady() as videoEnabled.
	 */
	public static boolean isKeyFrame(byte flags, boolean videoEnabled) {

		boolean keyFrame = true;

		if (videoEnabled) {
			if ((byte) (flags & 0x1f) != 5) {
				keyFrame = false;
			}
		} else {
			if ((flags & 0x80) == 0) {
				keyFrame = false;
			}
		}

		return keyFrame;
	}

	/**
	 * Takes ownership of frame, so every path either queues it or releases it. Returns 0, or 1
	 * when this call started the engine's server, or 2 when a pending restart completes at a key
	 * frame; a later step can overwrite 1 with 2.
	 */
	public final int enqueuePacket(MediaFrame frame, ResponsePayload response) {

		final int SYNC_NONE = 0;
		final int SYNC_EXTERNAL = 2;
		final int SYNC_INTERNAL = 1;

		int result = SYNC_NONE;

		synchronized (pusher) {

			if (!running) {
				frame.release();
				return result;
			}

			// Header size ahead of the payload: 20 for audio, 18 for video when the engine is
			// ready, and 16 otherwise.
			int nalOffset = frame.isAudio() ? 4 : (output.isEngineReady() ? 2 : 0);
			nalOffset += 16;

			if (frame.isVideo()) {

				if (output.isEngineReady()) {
					byte nalType = (byte) (frame.frameFlags & 0x1f);

					if (nalType == 7) {
						/*
						 * SPS
						 */
						boolean spsChanged = !FrameUtils.isSameParameterSet(lastSpsPacket, frame);
						// A first SPS also counts as changed, because the comparison fails while
						// lastSpsPacket is null; only replacing an existing SPS forces a hard
						// reset.
						if (spsChanged) {
							Logger.warning("SPS is changed lets push it into the RTP and reinit PPS so that it is forced to be pushed");

							if (lastSpsPacket != null) {
								lastSpsPacket.release();
								resetLive(true);
							}
							lastSpsPacket = frame;
							lastSpsPacket.retain();

							// Dropping the cached PPS makes the next PPS count as changed, so the
							// engine receives both sets again.
							if (lastPpsPacket != null) {
								lastPpsPacket.release();
								lastPpsPacket = null;
							}

						} else {
							// An unchanged SPS is not queued; only its timestamp is kept on the
							// cached copy.
							lastSpsPacket.pts = frame.pts;
							frame.release();
							return result;
						}

					} else if (nalType == 8) {

						// Needs a cached SPS, which is dereferenced below, so an SPS must arrive
						// before the first PPS.
						if (!FrameUtils.isSameParameterSet(lastPpsPacket, frame)) {

							if (lastPpsPacket != null) {
								lastPpsPacket.release();
							}

							Logger.warning("PPS is changed so lets push it up in RTP");
							lastPpsPacket = frame;
							// Retained because the same frame is also queued further down, giving
							// it two holders.
							frame.retain();

							byte[] sps = new byte[lastSpsPacket.length];
							// Both copies skip the first 18 bytes, the same offset
							// isSameParameterSet compares from.
							System.arraycopy(lastSpsPacket.data, 16 + 2, sps, 0, lastSpsPacket.length);

							byte[] pps = new byte[lastPpsPacket.length];
							System.arraycopy(lastPpsPacket.data, 16 + 2, pps, 0, lastPpsPacket.length);

							output.getVideoEngine().appendVideoConfig(1, sps, true);
							output.getVideoEngine().appendVideoConfig(1, pps, false);

							/*
							 * We got SPS/PPS so write up resolution
							 */
							output.getVideoEngine().setAudioConfig(width, height);

							// Starting the server here sets videoSyncPending, so audio is then
							// aligned to the first queued video frame.
							if (!output.getVideoEngine().isRunning()) {
								output.getVideoEngine().startServer();
								videoSyncPending = true;
								result = SYNC_INTERNAL;
							}

						} else {
							lastPpsPacket.pts = frame.pts;
							frame.release();
							return result;
						}
					}

				} else {

					// Without a ready engine, the configuration comes from the response payload,
					// and only while the engine is not yet running.
					if (!output.getVideoEngine().isRunning() && response != null
					        && response.payload != null) {
						output.getVideoEngine().appendVideoConfig(0, response.payload, false);

						/*
						 * We got SPS/PPS so write up resolution
						 */
						output.getVideoEngine().setAudioConfig(width, height);

						output.getVideoEngine().startServer();
						videoSyncPending = true;
						result = SYNC_INTERNAL;
					}
				}

				final long jump = 180000L;

				// Backward jumps of 180000 ticks or more force a hard reset; smaller ones are
				// clamped. Example: last 900000 and new 850000 differ by 50000, so the frame gets
				// pts 900000. Forward jumps are handled later by the pusher's discontinuity check.
				if (lastVideoTimestamp != 0) {
					long videoJump = frame.pts - lastVideoTimestamp;
					if (videoJump < 0) {
						videoJump = lastVideoTimestamp - frame.pts;

						if (videoJump >= jump) {
							Logger.error("Probably encoder is restarted so restart us as well... Video Timestamp jump = -"
							        + videoJump);
							resetLive(true);
						} else {
							Logger.warning("Negative timestamp jump in video = -" + videoJump
							        + " lets try to play");

							/*
							 * In this case we don't set the restart pending because we might not need to reinit
							 */

							frame.pts = lastVideoTimestamp;
						}
					}
				}

				// After a hard reset waitingForKeyFrame is true, so the frame that caused it is
				// dropped below unless it is itself a key frame.
				if (waitingForKeyFrame && isKeyFrame(frame.frameFlags, output.isEngineReady())) {

					Logger.info("Video key frame is found in LIVE time = " + frame.pts);

					// Clears all timing so the pusher takes new bases from the next audio head.
					if (restartPending) {
						Logger.error("LETS restart the player by returning RESTART here");

						restartPending = false;

						pushedTime = 0;
						discontinuity = 0;
						playbackBase = 0;

						baseTimestamp = -1;
						keyFrameTime = 0;
						lastPushTime = 0;
						bufferingStarted = true;
						videoSyncPending = true;

						result = SYNC_EXTERNAL;
					}

					if (output.isEngineReady()) {
						// Pooled copies of the cached SPS and PPS get the key frame's pts; only
						// the SPS copy is a sync point, so a flush cut keeps SPS, PPS and key
						// frame together.
						MediaFrame mfp = FrameBuffer.obtain();
						System.arraycopy(lastSpsPacket.data, nalOffset, mfp.data, nalOffset,
						        lastSpsPacket.length);
						mfp.pts = frame.pts;
						mfp.syncPoint = true;
						mfp.length = lastSpsPacket.length;
						mfp.frameFlags = lastSpsPacket.frameFlags; /* For packet type */
						mfp.keyFrame = lastSpsPacket.keyFrame;

						videoQueue.addElement(mfp);

						mfp = FrameBuffer.obtain();
						System.arraycopy(lastPpsPacket.data, nalOffset, mfp.data, nalOffset,
						        lastPpsPacket.length);
						mfp.pts = frame.pts;
						mfp.syncPoint = false;
						mfp.length = lastPpsPacket.length;
						mfp.frameFlags = lastPpsPacket.frameFlags; /* For packet type */
						mfp.keyFrame = lastPpsPacket.keyFrame;

						videoQueue.addElement(mfp);
					} else {
						frame.syncPoint = true;
					}

					keyFrameTime = frame.pts;
					waitingForKeyFrame = false;
				}

				if (!waitingForKeyFrame) {
					lastVideoTimestamp = frame.pts;
					videoQueue.addElement(frame);
					// The two cached parameter sets are counted on top of the queue when the
					// engine is ready.
					final int size = videoQueue.size() + (output.isEngineReady() ? 2 : 0);
					FrameBuffer.reportStats(size);

					if (videoSyncPending) {
						syncAudioToVideo();
					}
				} else {
					frame.release();
				}

			} else {

				if (lastAudioTimestamp != 0) {
					long audioJump = frame.pts - lastAudioTimestamp;
					if (audioJump < 0) {
						audioJump = lastAudioTimestamp - frame.pts;

						final long jump = 180000L;

						if (audioJump >= jump) {
							Logger.error("Probably encoder is restarted so restart us as well... Audio Timestamp jump = -"
							        + audioJump);

							resetLive(true);
							// Clears the flag the hard reset just set, so a restart caused by
							// audio neither makes the next key frame return 2 nor resets timing
							// there.
							restartPending = false;
						} else {
							Logger.warning("Negative timestamp jump in Audio = -" + audioJump
							        + " lets try to play");

							frame.pts = lastAudioTimestamp;
						}
					}
				}

				frame.dataOffset = nalOffset;
				audioQueue.addElement(frame);
				PooledAudioFrame.logPoolUsage(audioQueue.size());

				lastAudioTimestamp = frame.pts;

				if (videoSyncPending) {
					syncAudioToVideo();
				}
			}

			long videoQueueAmount = queuedDuration(videoQueue);
			long audioQueueAmount = queuedDuration(audioQueue);
			long threshold = 15000;

			// Either queue spanning more than 15000 after dividing by 90 triggers one soft reset;
			// flushPending stops repeats until the flush has run.
			if (videoQueueAmount > threshold || audioQueueAmount > threshold) {
				if (!flushPending) {
					Logger.error("Getting into buffer overflow condition");
					resetLive(false);
				}
			}

			// Wakes the pusher only when it has work; otherwise it stays in its timed or untimed
			// wait.
			if (shouldPush()) {
				pusher.notify();
			}
		}

		return result;
	}

	/**
	 * Hard mode stops engine clients, empties both queues and marks a restart for the next key
	 * frame. Soft mode requests a flush unless a restart is already pending. Both modes make video
	 * wait for a key frame. The monitor is reentrant, so calls from enqueuePacket and the pusher,
	 * which already hold it, do not block.
	 */
	public final void resetLive(boolean hard) {
		synchronized (pusher) {
			if (hard) {

				output.getVideoEngine().stopClients();

				clearQueues(true);
				restartPending = true;

				flushPending = false;
				playbackStarted = false;

			} else {

				if( !restartPending ) {
					flushPending = true;
					keyFrameTime = 0;
				}

			}
			waitingForKeyFrame = true;
		}
	}

	/**
	 * Takes no lock itself; callers in this class hold the pusher monitor. Video entries are cast
	 * to FrameBuffer, so every queued video frame must be one.
	 */
	public final void clearQueues(boolean audio) {

		Logger.info("Before Cleanup LIVE :: Audio Queue size = " + audioQueue.size() + " Video Queue size = " + videoQueue.size());

		if (audio) {
			for (int i = 0; i < audioQueue.size(); i++) {
				MediaFrame frame = audioQueue.elementAt(i);
				frame.release();
			}

			audioQueue.removeAllElements();
		}

		for (int i = 0; i < videoQueue.size(); i++) {
			FrameBuffer frame = (FrameBuffer) videoQueue.elementAt(i);
			frame.release();
		}

		videoQueue.removeAllElements();

		Logger.info("After Cleanup LIVE :: Audio Queue size = " + audioQueue.size() + " Video Queue size = " + videoQueue.size());
	}

	/**
	 * Needs a playing engine, queued audio, and a queued video frame with keyFrame set.
	 * Interleaved or unbuffered output then only requires that no key frame is awaited. Otherwise,
	 * once transport buffering has ended, frames flow while the amount ahead of the clock is at
	 * most lowerThreshold, or, except before Gingerbread, after 50 ms without a push. Example:
	 * threshold 1500, 1800 ahead and a push 20 ms ago gives false.
	 */
	private boolean shouldPush() {
		boolean data = false;

		if (running && output.getVideoEngine().isPlaying() && !audioQueue.isEmpty()) {

			for (int i = 0; i < videoQueue.size(); i++) {
				MediaFrame frame = videoQueue.elementAt(i);
				if (frame.keyFrame) {
					data = true;
					break;
				}
			}
		}

		if (output.getVideoEngine().isInterleaved() || bufferingDisabled) {
			if (data && !waitingForKeyFrame) {
				return true;
			}
			return false;
		}

		long currentTime = clock.getTimestamp();
		long pushTime = (pushedTime - playbackBase - discontinuity) / 90L;

		long currentBuffer = pushTime - currentTime;
		long maxTolerance = 50;

		if (!bufferingStarted && data) {
			data = currentBuffer <= lowerThreshold && running;
			if (!data) {
				if (!SdkVersions.isPreGingerbread()) {
					data = System.currentTimeMillis() - lastPushTime >= maxTolerance;
				}
			}
		}

		return data;
	}

	/**
	 * Example: video head 9000 with audio 8100 and 9900 releases 8100 and marks 9900. If audio
	 * runs out first, videoSyncPending stays set and the next enqueue tries again.
	 */
	private void syncAudioToVideo() {

		if (!videoQueue.isEmpty()) {
			final MediaFrame videoHead = videoQueue.firstElement();

			boolean found = false;

			while (!audioQueue.isEmpty()) {
				MediaFrame audioHead = audioQueue.elementAt(0);
				long delta = videoHead.pts - audioHead.pts;

				if (delta <= 0) {
					audioHead.syncPoint = true;
					found = true;
					Logger.info("After getting Video Key frame :: Best Sync audio found Diff = "
					        + delta + " Video Time = " + videoHead.pts + " Audio Time = "
					        + audioHead.pts);
					break;
				}

				audioQueue.removeElementAt(0);
				audioHead.release();
			}

			if (found) {
				videoSyncPending = false;
			}
		}
	}

	/*
	 * Drops queued video up to the latest sync point once a pending flush has enough buffered
	 */
	private void applyPendingFlush() {

		// Waits until video from the last key frame to the queue tail spans at least 500, unless
		// output is interleaved or unbuffered; for example, keyFrameTime 900000 and tail 945000
		// give exactly 500.
		if (flushPending && !videoQueue.isEmpty()) {

			long bufferingAmount = 0;
			int index = 0;

			if (keyFrameTime > 0) {
				MediaFrame lastPacket = videoQueue.lastElement();
				bufferingAmount = (lastPacket.pts - keyFrameTime) / 90L;

				if (bufferingAmount >= 500 || output.getVideoEngine().isInterleaved() || bufferingDisabled) {

					// Searches from the tail so the newest sync point is kept and everything
					// before it is dropped.
					for (int i = videoQueue.size() - 1; i >= 0; i--) {
						MediaFrame videoFrame = videoQueue.elementAt(i);
						if (videoFrame.syncPoint) {
							index = i;
							break;
						}
					}

					Logger.error("bufferingAmount bufferingAmount bufferingAmount = "
					        + bufferingAmount);
					flushPending = false;
				}
			}

			// Also reached with keyFrameTime 0 in interleaved or unbuffered mode, where index
			// stays 0, nothing is dropped and flushPending stays set.
			if (bufferingAmount >= 500 || output.getVideoEngine().isInterleaved() || bufferingDisabled) {

				Logger.warning("Buffering amount after flush = " + bufferingAmount
				        + " Media player buffering level = " + lowerThreshold);

				Logger.warning("discontCount = 0 forceFlush = false Index = " + index);

				// Clearing these makes the pusher take a new base timestamp from the next audio
				// head.
				playbackStarted = false;
				baseTimestamp = -1;

				if (!flushPending) {
					keyFrameTime = 0;
				}

				for (int i = 0; i < index; i++) {
					videoQueue.remove(0).release();
				}

				// A head without the sync flag means the marked frame was already pushed, so audio
				// is not realigned.
				if (!videoQueue.firstElement().syncPoint) {
					Logger.error("Looks like Video after discontinuity is alrready been passed to client so do nothing");
					return;
				}

				syncAudioToVideo();
			}
		}
	}

	/**
	 * Stops the pusher thread, passing the given clock to the engine's shutdown, and blocks until
	 * the thread exits.
	 */
	public final void setClock(Transport clock) {
		pusher.stop(clock);
	}

	/**
	 * Empties only the video queue, requests a soft flush and zeroes push timing so buffering is
	 * measured from scratch.
	 */
	public final void resetBuffers() {
		synchronized (pusher) {
			clearQueues(false);
			resetLive(false);
			pushedTime = 0;
			discontinuity = 0;
			playbackBase = 0;
			bufferingStarted = true;
		}
	}

	public final void dumpState() {
		synchronized (pusher) {

			long currentTime = clock.getTimestamp();
			long pushTime = (pushedTime - playbackBase - discontinuity) / 90L;
			long currentBuffering = pushTime - currentTime;

			Logger.warning("Current Time = " + clock.getTimestamp());
			Logger.warning("pushedTime = " + pushTime + " currentBuffering = " + currentBuffering);

			Logger.error("Current Audio Buffering in local buffers = " + queuedDuration(audioQueue));
			Logger.error("Current Video Buffering in local buffers = " + queuedDuration(videoQueue));
			Logger.warning("Maintain Buffering amount = " + lowerThreshold
			        + " bufferingStarted = " + bufferingStarted);
		}
	}

	/**
	 * Holds until updateBuffering next sees buffering turn on, which recomputes the threshold.
	 */
	public final void setLowerThreshold(long amount ) {
		synchronized (pusher) {
			Logger.error("Setting lower threshold to level = " + amount);
			this.lowerThreshold = amount;
		}
	}

	private final class BufferPusher extends Thread {

		long startTime = 0;

		/**
		 * Each pass under the lock moves either one audio frame, or a run of video frames ending
		 * at one with keyFrame set, into frameQueue; engine calls happen after the lock is
		 * released, so enqueuePacket is not blocked while frames are pushed.
		 */
		@Override
		public final void run() {

			Logger.error("Pusher starteddddddddddddddddd");

			Vector<MediaFrame> frameQueue = new Vector<MediaFrame>();

			while (running) {

				synchronized (pusher) {

					if (shouldPush()) {

						applyPendingFlush();

						if (videoQueue.isEmpty() || audioQueue.isEmpty()) {
							continue;
						}

						MediaFrame videoFrame = videoQueue.elementAt(0);
						MediaFrame audioFrame = audioQueue.elementAt(0);

						// The first pushed audio frame fixes both bases; video earlier than
						// baseTimestamp is clamped to it.
						if (playbackBase <= 0) {
							playbackBase = audioFrame.pts;
						}

						if (baseTimestamp < 0) {
							baseTimestamp = audioFrame.pts;
						}

						if (!playbackStarted) {

							playbackStarted = true;
							Logger.error("LIVE playback First Audio Timestamp = " + audioFrame.pts
							        + " First Video Timestamp = " + videoFrame.pts);
							Logger.error("baseTimestamp = " + baseTimestamp + " Playback base = "
							        + playbackBase);
						}

						if (videoFrame.pts < baseTimestamp) {
							videoFrame.pts = baseTimestamp;
						}

						/*
						 * Fix for audio timestamp jump
						 */

						if (pushedTime > 0) {
							// A forward audio gap beyond bufferWindowTicks is added to
							// discontinuity, but only when the video head is also past pushedTime.
							// Example: window 72000, pushedTime 900000 and audio head 1000000 give
							// 28000, so later frames are pushed 28000 earlier.
							long discont = audioFrame.pts - pushedTime;
							discont -= bufferWindowTicks;

							if (discont > 2) {

								if (videoFrame.pts > pushedTime ) {

									Logger.warning("OOOOOOOOO Audio discontinuity = " + discont
									        + " lets handle it by resetting again and starting with new sync Jump time Audio = "
									        + audioFrame.pts);

									Logger.warning("Head Audio time = " + audioFrame.pts
									        + " Head video time = " + videoFrame.pts);

									/*
									 * Reset paramters so that Buffering is done up to new time
									 */
									discontinuity += discont;
									Logger.error("Discontinuity = " + discontinuity);
									pushedTime = audioFrame.pts;
								}
							}
						}

						// On equal timestamps audio goes first.
						if (audioFrame.pts <= videoFrame.pts) {

							pushedTime = audioFrame.pts;

							audioQueue.removeElementAt(0);
							frameQueue.add(audioFrame);

						} else {

							// Moves video up to and including the next frame with keyFrame set, so
							// such a run is never split across passes.
							while (true) {
								MediaFrame frame = videoQueue.remove(0);

								frameQueue.add(frame);

								if (frame.pts < baseTimestamp) {
									frame.pts = baseTimestamp;
								}

								if (frame.keyFrame) {
									break;
								}
							}

							MediaFrame last = frameQueue.lastElement();

							Logger.checkCondition(last.keyFrame, "Last packet should have frame complete flag on");
						}
					}

					// Waits only when nothing was taken: 50 ms while playing so the time check in
					// shouldPush can fire, otherwise until notify from enqueuePacket or stop.
					if (running && frameQueue.isEmpty()) {
						try {
							if (output.getVideoEngine().isPlaying()) {
								pusher.wait(50);
							} else {
								pusher.wait();
							}
						} catch (InterruptedException e) {
							Logger.logException(e);
						}
					}
				}

				while (running && !frameQueue.isEmpty()) {
					MediaFrame frame = frameQueue.remove(0);

					// Each block is pushed at its running offset within the frame, and keyFrame is
					// passed only with the last block.
					int[] sampleSize = output.getVideoEngine().splitIntoBlocks(frame);
					int dataUsed = 0;
					for (int i = 0; i < sampleSize.length; i++) {
						int result = output.getVideoEngine().pushFrame(frame, sampleSize[i],
						        frame.pts - discontinuity, frame.frameFlags,
						        frame.isAudio(), i == sampleSize.length - 1 ? frame.keyFrame
						                : false, dataUsed);

						dataUsed += sampleSize[i];

						// An engine result of -1 forces a hard reset and skips the remaining
						// blocks; the frame is still released.
						if (result == -1) {
							resetLive(true);
							break;
						}
					}

					frame.release();

					lastPushTime = System.currentTimeMillis();
				}
			}

			/*
			 * Clear all the queues
			 */
			for (int i = 0; i < frameQueue.size(); i++) {
				MediaFrame frame = frameQueue.elementAt(i);
				frame.release();
			}
			frameQueue.removeAllElements();

			clearQueues(true);

			// The cached parameter sets hold their own retain, which is released here once.
			if (lastSpsPacket != null) {
				lastSpsPacket.release();
			}

			if (lastPpsPacket != null) {
				lastPpsPacket.release();
			}

			Logger.error("Pusher exited successfully");
		}

		/**
		 * Must be called from another thread, because joining the pusher from itself would never
		 * return. The monitor is released before join so the thread can finish its pass and exit.
		 */
		public final void stop(Transport clock) {
			synchronized (pusher) {
				Logger.error("Ask pusher thread to shutdown");

				running = false;

				if (output.getVideoEngine() != null) {
					output.getVideoEngine().shutdown(clock);
				}

				pusher.notify();
			}

			try {
				Logger.error("Lets join with BufferPusher");
				pusher.join();
				Logger.error("Joined with BufferPusher");
			} catch (InterruptedException e) {
				Logger.logException(e);
			}
		}
	}
}
