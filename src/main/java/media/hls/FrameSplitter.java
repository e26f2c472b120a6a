package media.hls;

import app.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * MPEG-2 transport stream packetiser and demuxer.
 * split() wraps a group of frames into one PES and cuts it into 188-byte TS
 * packets; parse()/feed() read TS (188) or M2TS (192) packets, hand each TS
 * packet on under the PIDs of the segment writer's tables and rebuild the
 * frames of every PES. Both go to the {@link NalParser.NalSink}.
 */
public final class FrameSplitter extends NalParser {

	private static final int[] PIDS = { 0x101, 0x100 }; // audio, video
	private static final int[] RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	private static int packetSize = 0;
	private int inputPacketSize = 0;

	private final NalParser.NalSink sink;
	private BitrateTracker source = null;
	private final byte[] packet = new byte[188];
	private final int[] continuity = new int[2];
	private boolean discontinuity = false;
	private final int[] inputPids = { -1, -1 };
	private final ByteArrayOutputStream[] pes = { new ByteArrayOutputStream(), new ByteArrayOutputStream() };
	private final long[] pesPts = new long[2];
	private byte[] pending = new byte[0];

	public FrameSplitter(NalParser.NalSink sink) {
		this.sink = sink;
	}

	public final void setSource(BitrateTracker source) {
		this.source = source;
	}

	public static int getPacketSize() {
		return packetSize;
	}

	public final void reset() {
		resync();
		discontinuity = false;
		Arrays.fill(continuity, 0);
		Arrays.fill(inputPids, -1);
		inputPacketSize = 0;
	}

	/** Drops partial input; the next video group starts a discontinuous segment. */
	public final void resync() {
		pes[0].reset();
		pes[1].reset();
		pending = new byte[0];
		discontinuity = true;
	}

	public final void setRestartOnRevision(boolean restart) {
		if (restart) {
			resync();
		} else {
			pes[0].reset();
			pes[1].reset();
		}
	}

	/** Muxes one frame group (a video access unit or one ADTS audio frame); true when it carried a discontinuity. */
	public final boolean split(Vector<MediaFrame> frames, boolean audio) {
		MediaFrame first = frames.elementAt(0);
		boolean pulse = discontinuity && !audio;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] header = new byte[14];
			header[2] = 1;
			header[3] = (byte) (audio ? 0xC0 : 0xE0);
			int size = 8;
			for (MediaFrame m : frames) {
				size += m.muxedLength;
			}
			if (audio || size <= 0xFFFF) {
				writeBigEndian(header, 4, size, 2);
			}
			header[6] = (byte) 0x80;
			header[7] = (byte) 0x80;
			header[8] = 5;
			long pts = first.sourcePts;
			header[9] = (byte) (0x21 | ((pts >> 29) & 0x0E));
			writeBigEndian(header, 10, ((pts >> 14) & 0xFFFE) | 1, 2);
			writeBigEndian(header, 12, ((pts << 1) & 0xFFFE) | 1, 2);
			out.write(header, 0, header.length);
			for (MediaFrame m : frames) {
				out.write(m.data, m.payloadStart, m.muxedLength);
			}
			byte[] data = out.toByteArray();
			int stream = audio ? 0 : 1;
			for (int pos = 0; pos < data.length;) {
				boolean start = pos == 0;
				int take = Math.min(data.length - pos, 184 - (start && !audio ? 8 : 0));
				int af = 184 - take;
				packet[0] = 0x47;
				packet[1] = (byte) ((start ? 0x40 : 0) | (PIDS[stream] >> 8));
				packet[2] = (byte) PIDS[stream];
				packet[3] = (byte) ((af > 0 ? 0x30 : 0x10) | continuity[stream]);
				continuity[stream] = (continuity[stream] + 1) & 0x0F;
				if (af > 0) {
					packet[4] = (byte) (af - 1);
					Arrays.fill(packet, 5, 4 + af, (byte) 0xFF);
					if (af > 1) {
						packet[5] = 0;
					}
					if (start && !audio) { // PCR 100 ms ahead of the PTS, random access on key groups
						packet[5] = (byte) (0x10 | (pulse ? 0x80 : 0) | (isKeyNalType(first.frameFlags) ? 0x40 : 0));
						long pcr = Math.max(0, pts - 9000);
						writeBigEndian(packet, 6, pcr >> 1, 4);
						packet[10] = (byte) (((pcr & 1) << 7) | 0x7E);
						packet[11] = 0;
					}
				}
				System.arraycopy(data, pos, packet, 4 + af, take);
				pos += take;
				sink.writeNal(packet, 188, pts, audio ? 1 : 2, audio ? 0 : first.frameFlags, start && pulse);
			}
		} catch (IOException e) {
			Logger.logException(e);
		}
		if (pulse) {
			discontinuity = false;
		}
		return pulse;
	}

	/** Demuxes what the stream holds, keeping a partial packet for the next call. */
	public final void feed(DataInputStream in) throws IOException {
		byte[] data = Arrays.copyOf(pending, pending.length + in.available());
		in.readFully(data, pending.length, data.length - pending.length);
		int used = (int) parse(new DataInputStream(new java.io.ByteArrayInputStream(data)));
		pending = Arrays.copyOfRange(data, used, data.length);
	}

	/** Demuxes the whole packets the stream holds; returns the bytes consumed. */
	public final long parse(DataInputStream in) throws IOException {
		long used = 0;
		byte[] buf = new byte[192];
		while (in.available() >= Math.max(inputPacketSize, 188)) {
			if (inputPacketSize == 0) {
				in.mark(8);
				int b0 = in.read();
				in.skip(3);
				int b4 = in.read();
				in.reset();
				inputPacketSize = (b0 == 0x47) ? 188 : (b4 == 0x47 ? 192 : 0);
				if (inputPacketSize == 0) {
					used += in.skip(1);
					continue;
				}
				packetSize = inputPacketSize;
				if (in.available() < inputPacketSize) {
					break;
				}
			}
			in.readFully(buf, 0, inputPacketSize);
			used += inputPacketSize;
			if (buf[inputPacketSize - 188] != 0x47) {
				Logger.error("TS sync lost");
				inputPacketSize = 0;
				continue;
			}
			if (source != null) {
				source.addBytes(inputPacketSize);
			}
			System.arraycopy(buf, inputPacketSize - 188, packet, 0, 188);
			demux();
		}
		return used;
	}

	private void demux() throws IOException {
		int pid = ((packet[1] & 0x1F) << 8) | (packet[2] & 0xFF);
		boolean start = (packet[1] & 0x40) != 0;
		int p = 4;
		if ((packet[3] & 0x20) != 0) {
			p += 1 + (packet[4] & 0xFF);
		}
		if ((packet[3] & 0x10) == 0 || p >= 188) {
			return;
		}
		int stream = pid == inputPids[0] ? 0 : (pid == inputPids[1] ? 1 : -1);
		if (stream < 0 && start && p + 3 < 188 && packet[p] == 0 && packet[p + 1] == 0 && packet[p + 2] == 1) {
			int id = packet[p + 3] & 0xFF;
			stream = (id & 0xF0) == 0xE0 ? 1 : ((id & 0xE0) == 0xC0 ? 0 : -1);
			if (stream >= 0) {
				inputPids[stream] = pid;
			}
		}
		if (stream < 0) {
			return; // tables and other streams: the segment writer writes its own tables
		}
		byte firstByte = 0;
		if (start) {
			emit(stream);
			if ((packet[p + 7] & 0x80) != 0) {
				pesPts[stream] = ((long) (packet[p + 9] & 0x0E) << 29) | ((packet[p + 10] & 0xFF) << 22)
						| ((packet[p + 11] & 0xFE) << 14) | ((packet[p + 12] & 0xFF) << 7) | ((packet[p + 13] & 0xFF) >> 1);
			}
			p += 9 + (packet[p + 8] & 0xFF);
			for (int i = p; stream == 1 && i + 3 < 188; i++) {
				if (packet[i] == 0 && packet[i + 1] == 0 && packet[i + 2] == 1 && (packet[i + 3] & 0x1F) != 9) {
					firstByte = packet[i + 3];
					break;
				}
			}
		}
		pes[stream].write(packet, p, 188 - p);
		packet[1] = (byte) ((packet[1] & 0xE0) | (PIDS[stream] >> 8));
		packet[2] = (byte) PIDS[stream];
		boolean pulse = start && stream == 1 && discontinuity;
		if (pulse) {
			discontinuity = false;
		}
		sink.writeNal(packet, 188, pesPts[stream], stream == 1 ? 2 : 1, firstByte, pulse);
	}

	/** Hands the frames of the finished PES of a stream to the sink: NAL units or raw AAC frames. */
	private void emit(int stream) {
		byte[] d = pes[stream].toByteArray();
		pes[stream].reset();
		long pts = pesPts[stream];
		if (stream == 1) {
			int start = nextStartCode(d, 0);
			while (start >= 0 && start < d.length) {
				int end = nextStartCode(d, start);
				int stop = end < 0 ? d.length : end - 3;
				while (stop > start && d[stop - 1] == 0) {
					stop--;
				}
				for (int off = start; off < stop;) {
					MediaFrame f = VideoFrameAssembler.FrameBuffer.obtain();
					int n = Math.min(stop - off, f.data.length - f.dataOffset);
					System.arraycopy(d, off, f.data, f.dataOffset, n);
					f.length = f.size = n;
					f.frameFlags = d[start];
					f.pts = f.dts = pts;
					off += n;
					f.keyFrame = off == stop;
					sink.addFrame(f);
				}
				start = end;
			}
		} else {
			for (int i = 0; i + 7 <= d.length && (d[i] & 0xFF) == 0xFF;) {
				int len = ((d[i + 3] & 3) << 11) | ((d[i + 4] & 0xFF) << 3) | ((d[i + 5] & 0xFF) >> 5);
				int head = (d[i + 1] & 1) != 0 ? 7 : 9;
				if (len <= head || i + len > d.length) {
					break;
				}
				MediaFrame f = AudioFrameQueue.PooledAudioFrame.obtain();
				int n = Math.min(len - head, f.data.length - f.dataOffset);
				System.arraycopy(d, i + head, f.data, f.dataOffset, n);
				f.length = f.size = n;
				f.pts = f.dts = pts;
				f.keyFrame = true;
				pts += 1024L * 90000 / RATES[Math.min((d[i + 2] >> 2) & 0x0F, RATES.length - 1)];
				sink.addFrame(f);
				i += len;
			}
		}
	}

	/** Index just past the next 00 00 01 at or after from, or -1. */
	private static int nextStartCode(byte[] d, int from) {
		for (int i = from; i + 2 < d.length; i++) {
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
				return i + 3;
			}
		}
		return -1;
	}
}
