package app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.log.StreamSession;

import com.evnetia.android.havaplayer.video.VideoConnectionController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import media.hls.AudioFrameQueue;
import media.hls.FrameSink;
import media.hls.MediaFrame;
import media.hls.VideoFrameAssembler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

	private static void video(FrameSink sink, long pts, int... types) {
		for (int type : types) {
			MediaFrame f = VideoFrameAssembler.FrameBuffer.obtain();
			f.length = 300;
			Arrays.fill(f.data, f.dataOffset, f.dataOffset + f.length, (byte) type);
			f.data[f.dataOffset] = (byte) (0x60 | type);
			f.frameFlags = f.data[f.dataOffset];
			f.keyFrame = true;
			f.pts = pts;
			sink.submitFrame(f, media.hls.StreamSession.VIDEO_KEY, null);
		}
	}

	private static void audio(FrameSink sink, long pts) {
		MediaFrame f = AudioFrameQueue.PooledAudioFrame.obtain();
		f.length = f.size = 20;
		f.pts = pts;
		sink.submitFrame(f, media.hls.StreamSession.AUDIO_KEY, null);
	}

	private static HttpURLConnection get(String path, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AudioEngine.port + path).openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		return c;
	}

	private static byte[] body(HttpURLConnection c) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = c.getInputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void playlistAndSegmentRangeAreServed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StreamSession session = new StreamSession(VideoConnectionController.getOrCreate(activity));
		media.hls.StreamSession output = session.engine.transport;
		output.start(false, 16, 48000, 3, false);
		output.registerSink(session, session, true);
		FrameSink muxer = output.sinkBinding.sink;

		// two key frames 4 s apart close the first segment
		video(muxer, 0, 7, 8, 5);
		audio(muxer, 1000);
		video(muxer, 360000, 7, 8, 5);
		audio(muxer, 370000);

		AudioEngine engine = new AudioEngine(session);
		try {
			String playlist = new String(body(get("/prog_index.m3u8", null)), "UTF-8");
			assertTrue(playlist, playlist.startsWith("#EXTM3U\n"));
			assertTrue(playlist, playlist.contains("#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:4.000,\nfileSequence-0.ts\n"));

			byte[] file = Files.readAllBytes(new File(activity.getFilesDir(), "fileSequence-0.ts").toPath());
			assertEquals(0, file.length % 188);
			HttpURLConnection c = get("/fileSequence-0.ts", "bytes=188-375");
			assertEquals(206, c.getResponseCode());
			assertEquals("bytes 188-375/" + file.length, c.getHeaderField("Content-Range"));
			byte[] pmt = body(c);
			assertArrayEquals(Arrays.copyOfRange(file, 188, 376), pmt);
			assertEquals(0x47, pmt[0]);
			assertEquals(0x0FFF, ((pmt[1] & 0x1F) << 8) | (pmt[2] & 0xFF));

			assertEquals(416, get("/fileSequence-0.ts", "bytes=" + file.length + "-").getResponseCode());
		} finally {
			engine.stop();
		}
	}
}
