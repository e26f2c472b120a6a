package media.hls;

import app.hava.Transport;
import app.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * HLS segmenter: cuts the muxed TS packets into segments through a
 * {@link SegmentWriter}, stores them through the {@link Transport} and keeps
 * the live playlist of the last closed segments.
 */
public final class StreamManager implements SegmentWriter.SegmentStore {

	private static final int WINDOW = 5;

	/** One closed segment of the playlist. */
	public final class DownloadTask {
		final long index;
		final String name;
		final double duration;
		final boolean discontinuity;
		String failure = null;

		DownloadTask(long index, String name, double duration, boolean discontinuity) {
			this.index = index;
			this.name = name;
			this.duration = duration;
			this.discontinuity = discontinuity;
		}

		public final String getUrl() {
			return name;
		}

		public final long getSequenceNumber() {
			return index;
		}

		public final void markFailed(String reason) {
			failure = reason;
			Logger.error("Segment " + name + " failed: " + reason);
		}
	}

	private final Transport transport;
	private final SegmentWriter writer = new SegmentWriter(this);
	private final Vector<DownloadTask> playlist = new Vector<DownloadTask>();
	private boolean running = false;
	private boolean ended = false;
	private long lastFinished = -1;

	public StreamManager(Transport t) {
		transport = t;
	}

	/** Starts a new stream: old segment files and the playlist are dropped. */
	public final synchronized void prepare() {
		writer.reset();
		playlist.removeAllElements();
		transport.clear();
		lastFinished = -1;
		running = true;
		ended = false;
	}

	public final synchronized void resume() {
		ended = false;
	}

	public final synchronized void finish() {
		ended = true;
	}

	public final synchronized void reset() {
		running = false;
		writer.reset();
		playlist.removeAllElements();
	}

	/** Writes one TS packet of the given frame type (1 audio, 2 video) into the current segment. */
	public final synchronized boolean writeNal(byte[] packet, int length, long pts, int frameType, byte firstByte, boolean discontinuity) throws IOException {
		if (!running) {
			return false;
		}
		long next = playlist.isEmpty() ? -1 : playlist.lastElement().index + 1;
		return writer.writeFrame(packet, length, pts, frameType, firstByte, discontinuity, next);
	}

	public final boolean writeOutput(OutputStream out, String uri, long offset, long end) throws IOException {
		return transport.download(out, uri, offset, end);
	}

	/** The live playlist. */
	public final synchronized String getDebugInfo() {
		int target = 1;
		for (DownloadTask t : playlist) {
			target = Math.max(target, (int) Math.ceil(t.duration));
		}
		StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + target
				+ "\n#EXT-X-MEDIA-SEQUENCE:" + (playlist.isEmpty() ? 0 : playlist.firstElement().index) + "\n");
		for (DownloadTask t : playlist) {
			if (t.discontinuity) {
				sb.append("#EXT-X-DISCONTINUITY\n");
			}
			sb.append("#EXTINF:").append(String.format(java.util.Locale.US, "%.3f", t.duration)).append(",\n").append(t.name).append('\n');
		}
		if (ended) {
			sb.append("#EXT-X-ENDLIST\n");
		}
		return sb.toString();
	}

	/** Size in bytes of the stored segment. */
	public final long getLongStat(String uri) {
		return transport.parseId(uri);
	}

	public final synchronized boolean isRunning() {
		return running;
	}

	public final synchronized boolean endOfStream() {
		return ended;
	}

	/** The first playlist segment after the given one and after the last finished one. */
	public final synchronized DownloadTask nextTask(DownloadTask current) {
		long after = Math.max(lastFinished, current == null ? -1 : current.index);
		for (DownloadTask t : playlist) {
			if (t.index > after) {
				return t;
			}
		}
		return null;
	}

	public final synchronized void taskFinished(DownloadTask task) {
		lastFinished = Math.max(lastFinished, task.index);
	}

	@Override
	public final int writeBytes(byte[] bytes, int count) throws IOException {
		return transport.readBytes(bytes, count);
	}

	@Override
	public final void createSegment(long segmentIndex, String segmentFilename) throws IOException {
		transport.writeRecord(segmentIndex, segmentFilename);
	}

	@Override
	public final void closeSegment(long segmentIndex, String filename, double length, boolean discontinuity) throws IOException {
		transport.send(segmentIndex, filename);
		playlist.addElement(new DownloadTask(segmentIndex, filename, length, discontinuity));
		while (playlist.size() > WINDOW) {
			DownloadTask old = playlist.remove(0);
			transport.sendRecord(old.index, old.name, false);
		}
	}

	@Override
	public final boolean deleteSegment(long segmentIndex, String filename) throws IOException {
		return transport.sendRecord(segmentIndex, filename, true);
	}
}
