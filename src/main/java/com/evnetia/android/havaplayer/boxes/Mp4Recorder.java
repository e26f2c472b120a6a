/*
 * Muxes incoming H.264 video and audio frames into an MP4 file on external storage from a
 * background dumper thread, and keeps the file's header only in encrypted form. writeFrame is the
 * producer: it captures SPS and PPS, drops video until a key frame, lines audio up with that key
 * frame, and queues retained frames. The dumper thread opens a temp file once SPS and PPS are
 * known, writes one interleaved sample per pass, records it in the index boxes, and checks storage
 * and size limits after each write. The dumperThread object is the monitor that both sides lock,
 * and the dumper waits on it for notifies. On close, the header is encrypted and appended as a
 * trailer, the temp file is renamed and the listener is told; the static helpers later write the
 * decrypted header into the file's start with reference counting and zero it again when the last
 * user releases it.
 */
package com.evnetia.android.havaplayer.boxes;

import android.os.Environment;

import app.netaddr.BufferedRandomAccessFile;
import app.log.FrameUtils;
import app.log.LiveBufferController;
import app.log.Logger;
import media.hls.AudioFrameQueue;
import media.hls.MediaFrame;
import media.hls.NalParser;
import media.hls.SpsParser;
import media.hls.VideoFrameAssembler;
import com.android.vending.licensing.ValidationException;
import com.calvabex.api.HttpUtils;
import com.calvabex.scheduler.DownloadListManager;
import com.evnetia.android.havaplayer.SdkVersions;
import com.evnetia.android.havaplayer.video.VideoConnectionController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.Vector;

public final class Mp4Recorder
{
	/**
	 * Copies of the first SPS and PPS payloads; a later SPS or PPS whose bytes differ sets
	 * errorCode 6, which ends the dumper loop.
	 */
	private byte[] sps = null, pps = null;
	/**
	 * frameIndex is the sample number passed to setTimeRange; it restarts at 0 for each new file.
	 */
	private int sampleRate = 0, channelCount = 0, frameIndex = 0;
	private long frameDuration = 0;
	/**
	 * Collects the serialized header boxes; openFile recreates it after measuring the reserved
	 * space.
	 */
	private ByteArrayOutputStream headerBuffer = null;
	private BufferedRandomAccessFile outputFile = null;
	private SizedBox trackWriter = null;
	private MovieBox indexWriter = null;
	private FileTypeBox moovBuilder = null;	
	/**
	 * openStatus is -1 before opening, 0 while open, 1 when opening failed and 2 once closed or
	 * out of space. errorCode -1 means keep running; any other value stops the dumper loop and is
	 * passed to the listener.
	 */
	private int openStatus = -1, errorCode = -1;
	/**
	 * recordingBase is the first written audio dts, baseTimestamp the first audio dts after the
	 * latest sync, lastDumpedTimestamp the dts of the last written audio, and accumulatedDrift the
	 * audio gaps subtracted from the duration.
	 */
	private long recordingBase = -1,
		lastDumpedTimestamp = 0, accumulatedDrift = 0,
		baseTimestamp = -1;	
	/**
	 * Frames in these queues have been retained; every frame is released when it is written or
	 * flushed.
	 */
	private Vector<MediaFrame> pendingAudio = new Vector<MediaFrame>(),
		pendingVideo = new Vector<MediaFrame>();
	/**
	 * awaitingKeyFrame drops video until an IDR arrives; awaitingAudioSync drops early audio until
	 * one frame lines up with the first queued video.
	 */
	private boolean awaitingKeyFrame = true,
			awaitingAudioSync = false, timestampsLogged = false;
	private DownloadListManager.DownloadItem metaData = null;
	private RecordingStateListener listener = null;
	private String cipherPassword = null, filePrefix;
	/**
	 * All three are in seconds. requestedDuration 0 means no time limit, and previousDuration sums
	 * the files already closed by a 2 GiB rollover.
	 */
	private long requestedDuration = 0, recordedDuration = 0, previousDuration = 0;
	private int videoWidth = 0, videoHeight = 0;
	/**
	 * Last dts seen per track for backward-jump detection; 0 means none seen yet.
	 */
	private long lastVideoTimestamp = 0, lastAudioTimestamp = 0;
	private File tempFile = null;
	/**
	 * Suffix number of the last rollover file, used to build names like prefix_1.mp4.
	 */
	int fileIndex = 0;
	private long lastLogTime = System.currentTimeMillis();
	private SpsParser avcConfig = null;
	private boolean audioEnabled = false;
	private Thread dumperThread = null;
	public static final byte[] key =
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0 };
	/**
	 * When false, reaching the 2 GiB limit rolls over to a new file (status 9); when true, the 4
	 * GiB limit stops the recording (status 12).
	 */
	public static boolean isGreaterThan2GBSupported = false;
	/**
	 * Counts, per path, the callers that currently need the file's header in decrypted form.
	 * decryptor holds width (first), height (second) and header length (third).
	 */
	public static final class DecryptEntry
	{
		public String path = null;
		public int counter = 0;
		public IntTriple decryptor = null;
		public DecryptEntry(String path, IntTriple decryptor)
		{
			this.path = path;
			this.decryptor = decryptor;
			counter = 1;
		}
	}
	/**
	 * Created lazily by openDecryptedFile; reEncryptFile locks it, so at least one
	 * openDecryptedFile call must come first.
	 */
	public static Vector<DecryptEntry> openDecryptedFiles = null;
	/**
	 * Reads the trailer that closeFile appended, decrypts it and copies it into output, which must
	 * be at least as long as the decrypted header. Any exception is only logged.
	 */
	public static int readEncryptedHeader(DownloadListManager.DownloadItem item,
			byte[] output, String cipherSalt)
	{
		int decryptedHeaderSize = 0;
		try
		{
			AesCipher cipher = new AesCipher(key, cipherSalt, cipherSalt);
			RandomAccessFile file = new RandomAccessFile(item.filePath, "r");
			// fileSize holds, as a decimal string, the file length that closeFile recorded just
			// before the trailer, so the seek lands on the trailer's 8-byte length field.
			file.seek(Long.parseLong(item.fileSize));
			long headerSize = file.readLong();
			byte[] eData = new byte[(int) headerSize];
			file.read(eData, 0, (int) headerSize);
			byte[] decryptedData = cipher.decrypt(eData);
			Logger.error("Header size at decryption = " + decryptedData.length);
			decryptedHeaderSize = decryptedData.length;
			System.arraycopy(decryptedData, 0, output, 0, decryptedHeaderSize);
			file.close();
		} catch (Exception ex)
		{
			Logger.logException(ex);
		}
		return decryptedHeaderSize;
	}
	/**
	 * If the path (compared case-insensitively) is already listed, only its counter goes up and
	 * the same IntTriple is returned without touching the file. Otherwise the trailer is decrypted
	 * and written over the zeroed space openFile reserved at the start.
	 */
	public static IntTriple openDecryptedFile(String path, long headerOffset,
			String cipherSalt) throws ValidationException, IOException
	{
		// The list is created outside the lock; each later use synchronizes on it.
		if (openDecryptedFiles == null) openDecryptedFiles = new Vector<DecryptEntry>();
		synchronized (openDecryptedFiles)
		{
			DecryptEntry info = null;
			for (int i = 0; i < openDecryptedFiles.size(); i++)
			{
				info = openDecryptedFiles.elementAt(i);
				Logger.info("Current entry in decryption vector = " + info.path
						+ " Counter = " + info.counter);
				if (info.path.equalsIgnoreCase(path))
				{
					info.counter++;
					Logger.info("Decryption :: file already found as decrypted = "
							+ path + " info.decryptCounter = " + info.counter);
					return info.decryptor;
				}
			}
			Logger.warning("Decryption :: lets decrypt file with name = " + path);
			info = new DecryptEntry(path, new IntTriple());
			openDecryptedFiles.addElement(info);
			AesCipher cipher = new AesCipher(key, cipherSalt, cipherSalt);
			RandomAccessFile file = new RandomAccessFile(path, "rw");
			// Layout at headerOffset: an 8-byte header length, the encrypted header, then two
			// ints (video width and height as written by closeFile).
			file.seek(headerOffset);
			long headerSize = file.readLong();
			byte[] eData = new byte[(int) headerSize];
			file.read(eData, 0, (int) headerSize);
			byte[] decryptedData = cipher.decrypt(eData);
			Logger.error("Header size at decryption = " + decryptedData.length);
			int decryptedHeaderSize = decryptedData.length;
			info.decryptor.third = decryptedHeaderSize;
			info.decryptor.first = file.readInt();
			info.decryptor.second = file.readInt();
			// the decrypted header replaces the start of the file
			file.seek(0);
			file.write(decryptedData);
			file.close();
			return info.decryptor;
		}
	}
	/**
	 * Undoes one openDecryptedFile call. When the counter reaches zero, the first size bytes of
	 * the file are overwritten with zeros and the entry is removed. An unknown path is only
	 * logged.
	 */
	public static void reEncryptFile(String path, int size) throws IOException
	{
		synchronized (openDecryptedFiles)
		{
			for (int i = 0; i < openDecryptedFiles.size(); i++)
			{
				DecryptEntry info = openDecryptedFiles.elementAt(i);
				Logger.info("Current file name = " + info.path + " Decryption count = "
						+ info.counter);
				if (info.path.equalsIgnoreCase(path))
				{
					Logger.info("Encryption :: Entry found it is previously decrpted info.decryptCounter = "
							+ info.counter + " info.filePath = " + info.path);
					info.counter--;
					if (info.counter == 0)
					{
						Logger.warning("Encrption :: No one else want to keep it decrypted so encrpt it now");
						RandomAccessFile file = new RandomAccessFile(path, "rw");
						for (int k = 0; k < size; k++)
							file.writeByte((byte) 0);
						file.close();
						openDecryptedFiles.removeElementAt(i);
					}
					return;
				}
			}
			Logger.error("Encryption code should not be hitting this hereeeeeeeeeeeeeeeeeeeeeeee");
		}
	}
	/**
	 * Drops queued video but keeps audio, then waits for a new key frame and a new audio sync. The
	 * lock is reentrant, so callers that already hold it can call this.
	 */
	public final void resetPending()
	{
		synchronized (dumperThread)
		{
			flushPending(false);
			awaitingKeyFrame = true;
			awaitingAudioSync = true;
			timestampsLogged = false;
		}
	}
	/**
	 * Called by the producer for each frame part. The payload starts at skipSize: 20 for audio, 18
	 * for video with addHeader, 16 otherwise.
	 */
	public final void writeFrame(MediaFrame frame, boolean addHeader)
			throws IOException
	{
		synchronized (dumperThread)
		{
			// Ignores frames once opening has failed or the file is closed.
			if (openStatus != 0 && openStatus != -1) return;
			int skipSize = 0;
			if (frame.isAudio()) skipSize = 4;
			else if (addHeader) skipSize = 2;
			skipSize += 16;
			if (frame.isVideo())
			{
				// NAL unit type
				byte nalType = (byte) (frame.frameFlags
						& 0x1f);
				if (addHeader)
				{
					// SPS (type 7) and PPS (type 8) are never queued as samples; they only feed
					// MovieBox.create in initMuxers. The notify lets the dumper open the file once
					// both exist.
					if (nalType == 7)
					{
						if (sps == null)
						{
							sps = new byte[frame.length];
							System.arraycopy(frame.data, skipSize, sps, 0,
									frame.length);
							// avcConfig supplies the coded width and height to initMuxers, so the
							// first SPS must arrive before the file opens.
							avcConfig = new SpsParser(sps);
						} else if (sps.length != frame.length
								|| !FrameUtils.matchesAt(sps, frame.data, frame.length,
										skipSize))
						{
							Logger.warning("SPS is cahangedddddddddd lets stop the client recording");
							new SpsParser(frame);
							// stream configuration changed
							errorCode = 6;
						}
						dumperThread.notify();
						return;
					} else if (nalType == 8)
					{
						if (pps == null)
						{
							pps = new byte[frame.length];
							System.arraycopy(frame.data, skipSize, pps, 0,
									frame.length);
						} else if (pps.length != frame.length
								|| !FrameUtils.matchesAt(pps, frame.data, frame.length,
										skipSize))
						{
							Logger.warning("PPS is cahangedddddddddd lets stop the client recording");
							// stream configuration changed
							errorCode = 6;
						}
						dumperThread.notify();
						return;
					} else if (!NalParser.isSupportedNal(frame))
						return;
				}
				// A backward step of at least 180000 ticks (2 s at 90 kHz) is taken as a restart.
				// For example, last 500000 and new 300000 give a jump of 200000, so both queues
				// are flushed and sync starts over. Smaller backward steps pass.
				if (lastVideoTimestamp != 0
						&& (frame.dts - lastVideoTimestamp < 0))
				{
					long jump = lastVideoTimestamp - frame.dts;
					if (jump >= 180000)
					{
						Logger.error("Probably encoder is restarted so restart us as well... Video Timestamp jump = -"
								+ jump);
						flushPending(true);
						resetPending();
						lastVideoTimestamp = 0;
						lastAudioTimestamp = 0;
					}
				}
				// keyFrame here marks the last part of a frame, as the dumper's do-while shows. A
				// new pts after an unfinished frame means parts were lost, so the queued video is
				// dropped.
				if (!pendingVideo.isEmpty())
				{
					MediaFrame lastFrame = pendingVideo
							.lastElement();
					if (frame.pts != lastFrame.pts && !lastFrame.keyFrame)
					{
						Logger.warning("Partial video frame need to remove. Current Frame PTS = "
								+ frame.pts + " Last Frame PTS = " + lastFrame.pts);
						resetPending();
					}
				}
				// On the first IDR, audio that starts more than frameDuration before the key frame
				// is released. For example, with frameDuration 1920 and video dts 10000, audio at
				// 7000 (diff 3000) is dropped and audio at 8500 (diff 1500) is kept, marked
				// pending and ends the audio wait.
				if (awaitingKeyFrame && nalType == 5)
				{
					Logger.info("Video key frame is found in MP4 muxing Video time = "
							+ frame.dts);
					awaitingKeyFrame = false;
					awaitingAudioSync = true;
					baseTimestamp = -1;
					// pending marks the first sample after a sync; it is passed to setTimeRange
					// and exempts the frame from the discontinuity check.
					frame.pending = true;
					while (!pendingAudio.isEmpty())
					{
						MediaFrame audioFrame = pendingAudio.elementAt(0);
						long vjump = frame.dts - audioFrame.dts;
						if (vjump <= frameDuration)
						{
							awaitingAudioSync = false;
							audioFrame.pending = true;
							Logger.info("After getting Video Key frame :: Best Sync audio found Diff = "
									+ vjump + " Video Time = " + frame.dts
									+ " Audio Time = " + audioFrame.dts);
							break;
						}
						audioFrame.release();
						pendingAudio.removeElementAt(0);
					}
				}
				// Video is queued only after a key frame. retain balances the release in
				// flushPending or dumpPendingFrames.
				if (!awaitingKeyFrame)
				{
					frame.retain();
					pendingVideo.addElement(frame);
					VideoFrameAssembler.FrameBuffer.reportStats(pendingVideo.size());
					lastVideoTimestamp = frame.dts;
				}
			} else
			{
				// Same restart rule as for video, with the same 180000-tick threshold.
				if (lastAudioTimestamp != 0
						&& (frame.dts - lastAudioTimestamp < 0))
				{
					long jump = lastAudioTimestamp - frame.dts;
					if (jump >= 180000)
					{
						Logger.error("Probably encoder is restarted so restart us as well... Audio Timestamp jump = -"
								+ jump);
						flushPending(true);
						resetPending();
						lastAudioTimestamp = 0;
						lastVideoTimestamp = 0;
					}
				}
				// While waiting for sync with video queued, audio earlier than the first video by
				// more than frameDuration is not retained. With no video queued, audio is kept and
				// trimmed later by the key-frame branch.
				boolean queueAudioFrame = (!awaitingAudioSync);
				if (awaitingAudioSync)
				{
					if (!pendingVideo.isEmpty())
					{
						long vtime = pendingVideo.firstElement().dts;
						long diff = vtime - frame.dts;
						if (diff <= frameDuration)
						{
							awaitingAudioSync = false;
							frame.pending = true;
							queueAudioFrame = true;
							Logger.info("Queueing Audio ::: Best Sync audio found Diff = "
									+ diff + " Video time = " + vtime + " Audio Time = "
									+ frame.dts);
						}
					} else
						queueAudioFrame = true;
				}
				if (queueAudioFrame)
				{
					frame.retain();
					pendingAudio.addElement(frame);
					AudioFrameQueue.PooledAudioFrame.logPoolUsage(pendingAudio.size());
					lastAudioTimestamp = frame.dts;
				}
			}
			// Wakes the dumper only under the same condition its loop uses to write a sample.
			if (!awaitingAudioSync && !awaitingKeyFrame && !pendingAudio.isEmpty()
					&& NalParser.containsKeyFrame(pendingVideo))
			{
				dumperThread.notify();
			}
		}
	}
	/**
	 * Callers other than closeFile hold the monitor. The video queue must hold only
	 * VideoFrameAssembler.FrameBuffer instances, or the cast throws.
	 */
	private void flushPending(boolean audio)
	{
		if (audio)
		{
			for (int i = 0; i < pendingAudio.size(); i++)
				pendingAudio.elementAt(i).release();
			pendingAudio.removeAllElements();
		}
		for (int i = 0; i < pendingVideo.size(); i++)
			((VideoFrameAssembler.FrameBuffer) pendingVideo.elementAt(i)).release();
		pendingVideo.removeAllElements();
	}
	/**
	 * Any reason other than -1 ends the dumper loop at its next check. closeFile then reports the
	 * reason to the listener.
	 */
	public final void stopRecording(int reason)
	{
		Logger.error("Lets stop client recording");
		synchronized (dumperThread)
		{
			errorCode = reason;
			dumperThread.notify();
		}
		Logger.error("Recording stop is notified we will get callback in UI code which need to be processed in UI thread context");
	}
	/**
	 * Blocks until the dumper has run closeFile and called the listener.
	 */
	public final void joinDumper()
	{
		Logger.error("Lets join with dumper thread");
		try
		{
			dumperThread.join();
		} catch (InterruptedException ex)
		{
			Logger.logException(ex);
		}
		Logger.error("Joined with dumper thread Recording complete");
	}
	/**
	 * Builds fresh ftyp, size and movie boxes; avcConfig must already be set from an SPS. Always
	 * returns 0.
	 */
	private long initMuxers() throws IOException
	{
		int[] compatibleBrands = new int[] { Defaults.COMPATIBLE_BRAND_MP42,
				Defaults.COMPATIBLE_BRAND_ISOM };
		moovBuilder = FileTypeBox.create(Defaults.BRAND_MP42, compatibleBrands);
		trackWriter = new SizedBox();
		indexWriter = MovieBox.create(sps, pps, avcConfig.getWidth(),
				avcConfig.getHeight(), sampleRate, channelCount, videoWidth, videoHeight);
		return 0;
	}
	/**
	 * With a null file, only the first two boxes are serialized; openFile uses this to size the
	 * reserved area. With a file, the index body is written to it, given the header size so far.
	 */
	private void writeMetadata(BufferedRandomAccessFile actualFile)
			throws IOException
	{
		moovBuilder.write(headerBuffer);
		trackWriter.write(headerBuffer);
		if (actualFile != null) indexWriter.writeBody(actualFile, headerBuffer.size());		
	}
	/**
	 * sampleRate must not be zero, or the frameDuration division throws. The dumper thread starts
	 * at once and waits until SPS and PPS arrive.
	 */
	public Mp4Recorder(int videoWidth, int videoHeight, int sampleRate, int channelCount,
			RecordingStateListener listener, String password, boolean enableAut)
	{
		this.listener = listener;
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		// Per-frame tolerance in timestamp ticks used for audio/video sync and gap checks: one
		// 1024-sample audio frame in 90 kHz ticks, 92160000 (1024 * 90000) divided by the sample
		// rate; for example, 92160000 / 48000 gives 1920.
		frameDuration = 92160000 / sampleRate;
		cipherPassword = password;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.audioEnabled = enableAut;
		dumperThread = new Thread(new Runnable()
		{
			@Override
			public final void run()
			{
				Vector<MediaFrame> toBeWritten = new Vector<MediaFrame>();
				Logger.warning("Dumper thread started with errorCode = " + errorCode
						+ " open status = " + openStatus + " stream = "
						+ outputFile + " sps = " + sps + " pps = " + pps);
				while (errorCode == -1
						&& (openStatus == 0 || openStatus == -1))
				{
					// the output file is opened once SPS and PPS are known
					if (outputFile == null && sps != null
							&& pps != null)
					{
						// Opening needs more than 11 MiB (11534336 bytes) free. Otherwise the file
						// is marked not opened, errorCode 1 is set and the loop ends.
						if (HttpUtils.getAvailableStorage() <= 11534336L)
						{
							openStatus = 2;
							// not enough space
							errorCode = 1;
						} else
						{
							try
							{
								openFile();
							} catch (IOException ex)
							{
								Logger.logException(ex);
								// openFile has already set status 1 and errorCode 4 and told the
								// listener.
								break;
							}
						}
					} else if (outputFile == null || awaitingAudioSync
							|| awaitingKeyFrame || pendingAudio.isEmpty()
							|| !NalParser.containsKeyFrame(pendingVideo))
					{
						synchronized (dumperThread)
						{
							try
							{
								// The checks above run outside the lock, so a notify may already have
								// come: the wait ends after 500 ms at most and the loop checks again.
								dumperThread.wait(500);
							} catch (InterruptedException ex)
							{
								Logger.logException(ex);
							}
						}
					} else
					{
						long currentFileLength = 0;
						try
						{
							dumpPendingFrames(toBeWritten);
							currentFileLength = outputFile.length();
						} catch (IOException ex)
						{
							Logger.logException(ex);
							// write failed
							errorCode = 5;
						}
						// This runs even after a failed write, and any status other than 10
						// overwrites errorCode 5.
						int limitStatus = checkRecordingLimits(currentFileLength);
						// 10 means recording may go on
						if (limitStatus != 10)
						{
							errorCode = limitStatus;
							// For a 2 GiB rollover, closeFile keeps openStatus 0. The state reset
							// lets the next pass open a new temp file, because sps and pps are
							// kept, and writing resumes at the next key frame.
							if (errorCode == 9)
							{
								// close this file and carry on in a new one
								Logger.note("Closing the stream as it exceeded 2GB");
								closeFile();
								resetPending();
								outputFile = null;
								frameIndex = 0;
								lastDumpedTimestamp = 0;
								recordingBase = -1;
								baseTimestamp = -1;
								errorCode = -1;
							}
						}
					}
				}
				closeFile();
				Logger.warning("Dumper thread stopped with open status = "
						+ openStatus + " Error code = " + errorCode);
			}
		});
		dumperThread.start();
	}
	/**
	 * The checks run in a fixed order, and the first match wins: storage removed (3), low space
	 * (1), duration reached (8), 2 GiB (9), 4 GiB (12), else 10.
	 */
	private int checkRecordingLimits(long currentFileLength)
	{
		long moovSize = 0;
		int status;
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED))
		{
			Logger.warning("Storage is absent that means it is removed. MP4 file is lost");
			status = 3;
		} else
		{
			long availSize = HttpUtils.getAvailableStorage();
			moovSize = indexWriter.getDataSize();
			// Needs room for the index (its table data size) plus a 10 MiB
			// margin. Without it, the status is 1.
			if (availSize <= (moovSize + 10485760L))
			{
				Logger.warning("We do not have enough space. please free some of it.");
				status = 1;
			} else if (requestedDuration != 0
					&& previousDuration + recordedDuration >= requestedDuration)
			{
				Logger.warning("Recording complete lets stop it now.");
				status = 8;
			} else if (!isGreaterThan2GBSupported && (indexWriter.getDataSize()
					+ currentFileLength + 10485760L) >= 2147483648L)
			{
				Logger.warning("Recording stopped as 2GB limit is crossed and this phone does not support more than this.");
				status = 9;
			} else if (isGreaterThan2GBSupported
					&& ((indexWriter.getDataSize()
					+ currentFileLength + 10485760L) >= 4294967296L))
			{
				Logger.warning("Recording stopped as 4GB limit is crossed and this file system does not support more than this.");
				status = 12;
			} else
			{
				status = 10;
			}
		}
		// Logs at most once every 10 seconds.
		if ((System.currentTimeMillis() - lastLogTime) >= 10000)
		{
			lastLogTime = System.currentTimeMillis();
			Logger.info("Client rec current length = "
					+ currentFileLength + " Available size = "
					+ HttpUtils.getAvailableStorage()
					+ " Moov size = " + moovSize);
		}
		return status;
	}
	/**
	 * Each call writes one sample: the first audio frame or the first whole video frame, whichever
	 * has the earlier dts, with audio winning ties. Frames are picked under the lock, but the file
	 * is written outside it, so writeFrame is not blocked during I/O.
	 */
	private void dumpPendingFrames(Vector<MediaFrame> toBeWritten) throws IOException
	{
		long audioTimeForwardJump = 0;
		long time;
		int frameSize;
		synchronized (dumperThread)
		{
			if (awaitingAudioSync || awaitingKeyFrame
					|| pendingAudio.isEmpty()
					|| !NalParser.containsKeyFrame(pendingVideo))
				return;
			MediaFrame audioFrame = pendingAudio
					.elementAt(0);
			MediaFrame videoFrame = pendingVideo
					.elementAt(0);
			if (!timestampsLogged)
			{
				timestampsLogged = true;
				Logger.error("Dumping into MP4 file First Audio Timestamp = "
						+ audioFrame.dts
						+ " First Video Timestamp = "
						+ videoFrame.dts);
				Logger.error("baseTimestamp = " + baseTimestamp
						+ " recordingBase = " + recordingBase);
			}
			// recordingBase is set once per file, because rollover resets it; baseTimestamp is
			// reset at each key-frame sync.
			if (recordingBase < 0)
				recordingBase = audioFrame.dts;
			if (baseTimestamp < 0)
				baseTimestamp = audioFrame.dts;
			if (lastDumpedTimestamp > 0)
			{
				// Gap beyond one frame period since the last written audio. For example, dts
				// 5760 after 1920 with frameDuration 1920 gives a jump of 1920.
				audioTimeForwardJump = audioFrame.dts - lastDumpedTimestamp
						- frameDuration;
				// Only a gap over 2 ticks, with video already past the last audio and on a frame
				// not marked as sync start, forces a resync.
				if (audioTimeForwardJump > 2
						&& videoFrame.dts > lastDumpedTimestamp
						&& !audioFrame.pending)
				{
					Logger.warning("OOOOOOOOO Audio discontinuity = "
							+ audioTimeForwardJump
							+ " lets handle it by resetting again and starting with new sync Jump time Audio = "
							+ audioFrame.dts);
					resetPending();
					return;
				}
			}
			if (audioFrame.dts <= videoFrame.dts)
			{
				audioFrame = pendingAudio.remove(0);
				toBeWritten.addElement(audioFrame);
				frameSize = audioFrame.length;
				time = audioFrame.dts;
				// Example: base 0, last dts 900000 and drift 0 give (900000 - 0 - 0) / 90000 = 10
				// seconds.
				accumulatedDrift += audioTimeForwardJump;
				lastDumpedTimestamp = audioFrame.dts;
				recordedDuration = (lastDumpedTimestamp - recordingBase - accumulatedDrift)
						/ 90000;
			} else
			{
				// take all video parts up to the end of the frame
				frameSize = 0;
				do
				{
					videoFrame = pendingVideo.remove(0);
					toBeWritten.addElement(videoFrame);
					frameSize += videoFrame.length;
				} while (!videoFrame.keyFrame);
				time = videoFrame.dts;
				// Clamped so that no video sample is timed before the first synced audio.
				if (time < baseTimestamp) time = baseTimestamp;
			}
		}
		try
		{
			MediaFrame ref = toBeWritten.elementAt(0);
			int actualSize = ref.size;
			int offset = 0;
			boolean isSync = false;
			if (ref.isVideo())
			{
				// Video samples get a 4-byte length prefix equal to the summed part lengths, so
				// the prefix is counted in frameSize.
				outputFile.appendInt(frameSize);
				actualSize += 4;
				frameSize += 4;
				isSync = LiveBufferController
						.isKeyFrame(ref.frameFlags, true);
				// Offsets skip the per-frame header bytes: 18 for video, 20 for audio.
				offset = 18;
			} else offset = 20;
			for (int i = 0; i < toBeWritten.size(); i++)
			{
				MediaFrame frame = toBeWritten
						.elementAt(i);
				outputFile.write(frame.data, offset,
						frame.length);
			}
			// actualSize comes from the first part's size field; a mismatch is only logged.
			if (frameSize != actualSize)
			{
				Logger.error("CRITICAL:: Computed Frame size and Actual Frame size do not match for type "
						+ frameIndex + "/" + ref.mediaKind
						+ "/" + ref.pts + "/"
						+ frameSize + "/"
						+ actualSize);
			}
			// Grows the media data size and adds the index entry; ref.pending flags the first
			// sample after a sync.
			trackWriter.addSize(frameSize);
			indexWriter.setTimeRange(frameIndex, time,
					ref.pending, ref.mediaKind,
					frameSize, isSync);
			frameIndex++;
		} catch (IOException ex)
		{
			throw ex;
		} finally
		{
			for (int i = 0; i < toBeWritten.size(); i++)
				toBeWritten.elementAt(i).release();
			toBeWritten.removeAllElements();
		}
	}
	/**
	 * stat keeps the status from before closing. A rollover (errorCode 9) leaves openStatus 0 so
	 * the dumper loop goes on.
	 */
	private void closeFile()
	{
		int stat = 0;
		synchronized (dumperThread)
		{
			stat = openStatus;
			if (errorCode != 9)
				openStatus = 2;
		}
		Logger.error("Close called with error code = " + errorCode
				+ " Open status = " + stat + " metaData = " + metaData);
		try
		{
			flushPending(true);
			// A removed card cannot be finalized, so the file is closed and the throw makes the
			// catch report error 3.
			if (errorCode == 3)
			{
				outputFile.close();
				throw new IOException("ERROR_STORAGE_REMOVED");
			} else if (stat == 0)
			{
				if (metaData != null)
				{
					// The start of the file keeps the zeroed placeholder from openFile. The header
					// exists only encrypted in the trailer until openDecryptedFile writes it back.
					writeMetadata(outputFile);
					AesCipher cipher = new AesCipher(key, cipherPassword,
							cipherPassword);
					byte[] encrypted = cipher.encrypt(headerBuffer
							.toByteArray());
					// Size recorded before the trailer, which readEncryptedHeader later seeks to:
					// an 8-byte length, the encrypted header, then video width and height.
					long currentSize = outputFile.length();
					outputFile.appendLong(encrypted.length);
					outputFile.write(encrypted);
					outputFile.appendInt(videoWidth);
					outputFile.appendInt(videoHeight);
					metaData.encryptedHeader = true;
					outputFile.addPending(true, 0);
					outputFile.close();
					if (tempFile.exists())
					{
						// Example: two rollovers produce prefix_1.mp4 and prefix_2.mp4, and the
						// final close produces prefix_3.mp4. Without a rollover, the name is
						// prefix.mp4 with state 0.
						if (errorCode == 9)
						{
							previousDuration += recordedDuration;
							metaData.state = ++fileIndex;
							metaData.filePath = filePrefix + "_"
									+ metaData.state + ".mp4";
						} else
						{
							metaData.state = (fileIndex > 0) ? ++fileIndex : 0;
							metaData.filePath = (fileIndex <= 0) ? filePrefix
									+ ".mp4" : filePrefix + "_" + metaData.state
									+ ".mp4";
						}
						Logger.note("Closing with filepath "
								+ metaData.filePath);
						File file = new File(metaData.filePath);
						if (file.exists())
						{
							file.delete();
							Logger.error("This flile already exist... Critical FIXMEEEEEEEEEEEE");
						}
						new File(file.getParent()).mkdirs();
						if (!tempFile.renameTo(file))
						{
							Logger.error("Failed to rename file... Critical FIXMEEEEEEEEE");
							listener.onRecordingStopped(metaData, errorCode);
						} else
						{
							// The duration covers this file only, in seconds. fileSize is the
							// trailer offset that readEncryptedHeader seeks to.
							metaData.duration = "" + recordedDuration;
							metaData.fileSize = "" + currentSize;
							listener.onRecordingStopped(metaData, errorCode);
						}
					} else
					{
						Logger.error("Unable to access the file in which data was dumped");
						listener.onRecordingStopped(metaData, errorCode);
					}
				} else
				{
					outputFile.close();
					Logger.error("Meta data not found so deleting the temp MP4 file created");
					if (tempFile.exists())
						if (!tempFile.delete())
							Logger.error("We failed to delete temp file... Unlikely...");
					listener.onRecordingStopped(metaData, errorCode);
				}
			} else
				listener.onRecordingStopped(metaData, errorCode);
		} catch (IOException ex)
		{
			Logger.logException(ex);
			listener.onRecordingStopped(metaData,
					errorCode = 3);
		}
		Logger.error("Close Completed with error code = " + errorCode
				+ " openStatus = 2");
		// The profile switch is turned off when the recording ends, but not on a rollover.
		if (SdkVersions.isHoneycombMr1OrLater()
				&& errorCode != 9)
			VideoConnectionController.getInstance().setProfileSwitch(false);
	}
	/**
	 * Tries up to 100 random temp names in the external storage root, skipping existing files it
	 * cannot delete.
	 */
	private void openFile() throws IOException
	{
		try
		{
			Random rand = new Random();
			for (int iter = 0; iter < 100; iter++)
			{
				tempFile = new File(
						Environment.getExternalStorageDirectory(),
						"temp" + rand.nextInt() + ".bin");
				if (tempFile.exists())
					if (!tempFile.delete()) continue;
				Logger.error("Client Recording:: Temp file name = "
						+ tempFile.getName()
						+ " Iteration index = " + iter);
				try
				{
					outputFile = new BufferedRandomAccessFile(tempFile,
							"rw");
					outputFile.setLength(0);
					break;
				} catch (Exception ex)
				{
					Logger.logException(ex);
					outputFile = null;
				}
			}
			if (outputFile == null)
				throw new IOException(
						"Client recording:: Failed to open file to write. Critical....");
			headerBuffer = new ByteArrayOutputStream();
			Defaults.DEFAULT_TIME = 0;
			// The first box pass only measures the header size for the zeroed placeholder. The
			// boxes and buffer are then rebuilt so that no state from the measuring pass carries
			// into the real recording.
			initMuxers();
			writeMetadata(null);
			// reserve room for the header at the start of the file
			byte[] dummy = new byte[headerBuffer.toByteArray().length];
			outputFile.write(dummy, 0, dummy.length);
			headerBuffer = new ByteArrayOutputStream();
			initMuxers();
			openStatus = 0;
		} catch (IOException ex)
		{
			Logger.error("Unable to open the file might be SD-card is inaccesible");
			Logger.logException(ex);
			openStatus = 1;
			// file could not be opened
			errorCode = 4;
			listener.onRecordingStopped(metaData, 4);
			throw ex;
		}
	}
	/**
	 * The duration must be a numeric string, or parseLong throws. filePrefix is saved here because
	 * closeFile overwrites metaData.filePath with each file's final name.
	 */
	public final void setMetaData(DownloadListManager.DownloadItem meta)
	{
		synchronized (dumperThread)
		{
			this.metaData = meta;
			filePrefix = metaData.filePath;
			requestedDuration = Long.parseLong(metaData.duration);
			Logger.error("OOOOOOOOOOOOOOOOOOO Requested Duration of the recording = "
					+ requestedDuration);
		}
	}
	/**
	 * Read without the lock; this is the current file's duration in seconds only.
	 */
	public final long getRecordedDuration()
	{
		return recordedDuration;
	}
}
