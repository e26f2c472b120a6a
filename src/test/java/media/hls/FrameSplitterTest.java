package media.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import app.hava.RecordingTransport;
import app.net.records.AddressRecord;
import app.soltetia.BoosterPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameSplitterTest {

	private final List<MediaFrame> frames = new ArrayList<MediaFrame>();
	private final ByteArrayOutputStream packets = new ByteArrayOutputStream();
	private final List<Boolean> discontinuities = new ArrayList<Boolean>();

	private final NalParser.NalSink sink = new NalParser.NalSink() {
		@Override
		public int addFrame(MediaFrame frame) {
			frames.add(frame);
			return 0;
		}

		@Override
		public boolean writeNal(byte[] packet, int length, long pts, int frameType, byte firstByte, boolean discontinuity) {
			packets.write(packet, 0, length);
			discontinuities.add(discontinuity);
			return false;
		}
	};

	private static final byte[] SPS = { 0x67, 0x42, 0x00, 0x1e, (byte) 0x95 };
	private static final byte[] AAC = { 0x21, 0x10, 0x05, 0x40, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 };

	private static byte[] idr() {
		byte[] nal = new byte[400];
		nal[0] = 0x65;
		for (int i = 1; i < nal.length; i++) {
			nal[i] = (byte) (i % 200 + 2);
		}
		return nal;
	}

	private static Vector<MediaFrame> group(MediaFrame f, byte[] payload, long pts, byte flags) {
		System.arraycopy(payload, 0, f.data, f.dataOffset, payload.length);
		f.payloadStart = f.dataOffset;
		f.muxedLength = payload.length;
		f.sourcePts = pts;
		f.frameFlags = flags;
		Vector<MediaFrame> v = new Vector<MediaFrame>();
		v.add(f);
		return v;
	}

	private static Vector<MediaFrame> video(long pts) {
		ByteArrayOutputStream au = new ByteArrayOutputStream();
		au.write(new byte[] { 0, 0, 0, 1 }, 0, 4);
		au.write(SPS, 0, SPS.length);
		au.write(new byte[] { 0, 0, 0, 1 }, 0, 4);
		byte[] idr = idr();
		au.write(idr, 0, idr.length);
		return group(VideoFrameAssembler.FrameBuffer.obtain(), au.toByteArray(), pts, (byte) 0x67);
	}

	private static Vector<MediaFrame> audio(long pts) {
		ByteArrayOutputStream adts = new ByteArrayOutputStream();
		byte[] header = NalParser.buildAdtsHeader(null, 48000, AAC.length);
		adts.write(header, 0, header.length);
		adts.write(AAC, 0, AAC.length);
		return group(AudioFrameQueue.PooledAudioFrame.obtain(), adts.toByteArray(), pts, (byte) 0);
	}

	private static byte[] payload(MediaFrame f) {
		return Arrays.copyOfRange(f.data, f.dataOffset, f.dataOffset + f.length);
	}

	@Test
	public void m2tsInputIsSplitIntoFrames() throws Exception {
		VideoFrameAssembler.headerLength = 18;
		FrameSplitter muxer = new FrameSplitter(sink);
		muxer.split(video(90000), false);
		muxer.split(audio(91000), true);
		muxer.split(video(93003), false);
		muxer.split(audio(92920), true);
		byte[] ts = packets.toByteArray();
		assertEquals(0, ts.length % 188);
		// first video packet: payload start on PID 0x100, PCR and random access, then the PES with its PTS
		assertEquals(0x47, ts[0]);
		assertEquals(0x41, ts[1]);
		assertEquals(0x00, ts[2]);
		assertEquals(0x30, ts[3] & 0xF0);
		assertEquals(0x50, ts[5]);
		assertArrayEquals(new byte[] { 0, 0, 1, (byte) 0xE0 }, Arrays.copyOfRange(ts, 12, 16));

		// the same packets as M2TS: a 4-byte time code ahead of each
		ByteArrayOutputStream m2ts = new ByteArrayOutputStream();
		for (int i = 0; i < ts.length; i += 188) {
			m2ts.write(new byte[4], 0, 4);
			m2ts.write(ts, i, 188);
		}
		m2ts.write(new byte[100], 0, 100); // a partial packet stays unread
		packets.reset();
		FrameSplitter demuxer = new FrameSplitter(sink);
		long used = demuxer.parse(new DataInputStream(new ByteArrayInputStream(m2ts.toByteArray())));

		assertEquals(ts.length / 188 * 192, used);
		assertEquals(192, FrameSplitter.getPacketSize());
		assertEquals(ts.length, packets.size());
		assertEquals(3, frames.size());
		MediaFrame sps = frames.get(0);
		MediaFrame slice = frames.get(1);
		MediaFrame aac = frames.get(2);
		assertTrue(sps.isVideo());
		assertArrayEquals(SPS, payload(sps));
		assertEquals(90000, sps.pts);
		assertTrue(sps.keyFrame);
		assertEquals(0x65, slice.frameFlags);
		assertArrayEquals(idr(), payload(slice));
		assertTrue(aac.isAudio());
		assertArrayEquals(AAC, payload(aac));
		assertEquals(91000, aac.pts);
	}

	@Test
	public void resyncMarksTheNextVideoGroupOnly() {
		VideoFrameAssembler.headerLength = 18;
		FrameSplitter muxer = new FrameSplitter(sink);
		muxer.reset();
		assertFalse(muxer.split(video(0), false));
		muxer.resync();
		assertFalse(muxer.split(audio(100), true));
		int before = discontinuities.size();
		assertTrue(muxer.split(video(3003), false));
		assertTrue(discontinuities.get(before));
		assertFalse(discontinuities.get(before + 1));
		assertFalse(muxer.split(video(6006), false));
	}

	@Test
	public void adtsHeaderCarriesA44100Rate() {
		assertEquals(0x50, NalParser.buildAdtsHeader(null, 44100, AAC.length)[2]);
	}

	@Test
	public void tsAfterM2tsIsReadWhole() throws Exception {
		VideoFrameAssembler.headerLength = 18;
		new FrameSplitter(sink).split(video(90000), false);
		byte[] ts = packets.toByteArray();
		ByteArrayOutputStream m2ts = new ByteArrayOutputStream();
		for (int i = 0; i < ts.length; i += 188) {
			m2ts.write(new byte[4], 0, 4);
			m2ts.write(ts, i, 188);
		}
		new FrameSplitter(sink).parse(new DataInputStream(new ByteArrayInputStream(m2ts.toByteArray())));
		packets.reset();
		new FrameSplitter(sink).parse(new DataInputStream(new ByteArrayInputStream(ts)));
		assertArrayEquals(ts, packets.toByteArray());
	}

	private List<MediaFrame> pushVideo(boolean parsed, byte[] payload) throws Exception {
		final List<MediaFrame> got = new ArrayList<MediaFrame>();
		StreamSession session = new StreamSession(new RecordingTransport());
		session.start(parsed, 16, 48000, 3, false);
		session.registerSink(new FrameSink() {
			public int submitFrame(Object f, Object s, Object context) { got.add((MediaFrame) f); return 0; }
			public void onRevisionBegin(int streamIndex) {}
			public void onRevisionEnd(int mtype) {}
			public void onFlushRequest(int t, boolean structured) {}
			public void close() {}
		}, null, false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(510);
		out.writeInt(0x80); // key frame
		out.writeInt(3600); // time stamp: low word, then high word
		out.writeInt(0);
		out.writeInt(3600); // presentation time
		out.writeInt(0);
		out.writeInt(payload.length);
		out.write(payload);
		AddressRecord record = new AddressRecord();
		record.index = 1;
		record.input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		BoosterPacket pkt = new BoosterPacket();
		pkt.payloads.add(record);
		pkt.length = (short) bytes.size();
		session.pushPacket(pkt);
		return got;
	}

	@Test
	public void videoPacketLongerThanAFrameBufferIsSplit() throws Exception {
		byte[] payload = new byte[2000];
		Arrays.fill(payload, (byte) 7);
		List<MediaFrame> got = pushVideo(false, payload);
		assertEquals(2, got.size());
		assertEquals(2000, got.get(0).length + got.get(1).length);
		assertFalse(got.get(0).keyFrame);
		assertTrue(got.get(1).keyFrame);
		assertEquals(3600, got.get(1).pts);
	}

	@Test
	public void threeByteStartCodeKeepsTheNalHeader() throws Exception {
		byte[] payload = new byte[100];
		Arrays.fill(payload, (byte) 7);
		payload[2] = 1;
		payload[3] = 0x65;
		payload[0] = payload[1] = 0;
		List<MediaFrame> got = pushVideo(true, payload);
		assertEquals(1, got.size());
		assertEquals(97, got.get(0).length);
		assertEquals(0x65, got.get(0).data[got.get(0).dataOffset]);
	}
}
