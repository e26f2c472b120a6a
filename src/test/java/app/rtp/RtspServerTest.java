package app.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.hava.RecordingTransport;

import com.evnetia.android.havaplayer.video.Video;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import media.hls.MediaFrame;
import media.hls.VideoFrameAssembler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtspServerTest {

	private static final byte[] SPS = { 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0x95 };
	private static final byte[] PPS = { 0x68, (byte) 0xCE, 0x3C, (byte) 0x80 };

	private static String exchange(Socket socket, String request) throws Exception {
		OutputStream out = socket.getOutputStream();
		out.write(request.getBytes());
		out.flush();
		InputStream in = socket.getInputStream();
		byte[] buffer = new byte[4096];
		String response = "";
		while (!response.contains("\r\n\r\n") || (response.contains("Content-Length: ")
				&& response.length() < response.indexOf("\r\n\r\n") + 4 + Integer.parseInt(
						response.substring(response.indexOf("Content-Length: ") + 16).split("\r\n")[0]))) {
			int n = in.read(buffer);
			response += new String(buffer, 0, n);
		}
		return response;
	}

	/** A server on a free port, which becomes Video.rtspPort. */
	static RtspServer onAFreePort() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		Video.rtspPort = probe.getLocalPort();
		probe.close();
		return new RtspServer(Video.rtspPort, null);
	}

	@Test
	public void describeSetupPlayThenRtp() throws Exception {
		int defaultPort = Video.rtspPort;
		RtspServer server = onAFreePort();
		server.appendVideoConfig(1, SPS, true);
		server.appendVideoConfig(1, PPS, false);
		server.setAudioConfig(48000, 2);
		server.startServer();
		assertTrue(server.isRunning());

		DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		rtp.setSoTimeout(5000);
		int port = rtp.getLocalPort();
		Socket client = new Socket(InetAddress.getLoopbackAddress(), Video.rtspPort);
		client.setSoTimeout(5000);
		String base = "rtsp://localhost:" + Video.rtspPort + "/local.sdp";

		String describe = exchange(client, "DESCRIBE " + base + " RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n");
		assertTrue(describe, describe.startsWith("RTSP/1.0 200 OK\r\nCSeq: 2\r\n"));
		assertTrue(describe, describe.contains("a=fmtp:96 packetization-mode=1;profile-level-id=42c01e;sprop-parameter-sets=Z0LAHpU=,aM48gA==\r\n"));
		assertTrue(describe, describe.contains("a=rtpmap:97 mpeg4-generic/48000/2\r\n"));
		assertTrue(describe, describe.contains(";config=1190;"));

		String setup = exchange(client, "SETUP " + base + "/trackID=0 RTSP/1.0\r\nCSeq: 3\r\n"
				+ "Transport: RTP/AVP;unicast;client_port=" + port + "-" + (port + 1) + "\r\n\r\n");
		assertTrue(setup, setup.startsWith("RTSP/1.0 200 OK\r\nCSeq: 3\r\nSession: "));
		assertTrue(setup, setup.contains("Transport: RTP/AVP;unicast;server_port="));
		assertTrue(setup, setup.contains(";client_port=" + port + "-" + (port + 1) + ";ssrc="));
		String session = setup.substring(setup.indexOf("Session: ") + 9).split("\r\n")[0];

		String play = exchange(client, "PLAY " + base + " RTSP/1.0\r\nCSeq: 4\r\nSession: " + session + "\r\nRange: npt=now-\r\n\r\n");
		assertTrue(play, play.startsWith("RTSP/1.0 200 OK\r\nCSeq: 4\r\nSession: " + session + "\r\n"));
		assertTrue(play, play.contains("RTP-Info: url=" + base + "/trackID=0;seq="));

		// an SPS goes out as one RTP packet: header, then the NAL unit as it is
		VideoFrameAssembler.headerLength = 18;
		MediaFrame frame = VideoFrameAssembler.FrameBuffer.obtain();
		System.arraycopy(SPS, 0, frame.data, 18, SPS.length);
		frame.length = SPS.length;
		frame.frameFlags = SPS[0];
		frame.keyFrame = true;
		assertEquals(0, server.pushFrame(frame, SPS.length, 0, SPS[0], false, true, 0));
		DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
		rtp.receive(packet);
		byte[] got = Arrays.copyOf(packet.getData(), packet.getLength());
		assertEquals(12 + SPS.length, got.length);
		assertEquals((byte) 0x80, got[0]);
		assertEquals((byte) (0x80 | 96), got[1]);
		int seq = Integer.parseInt(play.substring(play.indexOf(";seq=") + 5).split(";")[0]);
		assertEquals(seq, ((got[2] & 0xFF) << 8) | (got[3] & 0xFF));
		assertArrayEquals(new byte[4], Arrays.copyOfRange(got, 4, 8));
		assertArrayEquals(SPS, Arrays.copyOfRange(got, 12, got.length));

		String teardown = exchange(client, "TEARDOWN " + base + " RTSP/1.0\r\nCSeq: 5\r\nSession: " + session + "\r\n\r\n");
		assertTrue(teardown, teardown.startsWith("RTSP/1.0 200 OK\r\nCSeq: 5\r\n"));
		client.close();
		rtp.close();
		Video.rtspPort = defaultPort;
	}

	@Test
	public void clientThatLeavesWithoutTeardownFreesTheServerForTheNext() throws Exception {
		int defaultPort = Video.rtspPort;
		RtspServer server = onAFreePort();
		server.setAudioConfig(48000, 2);
		server.startServer();
		String options = "OPTIONS rtsp://localhost:" + Video.rtspPort + "/local.sdp RTSP/1.0\r\nCSeq: 1\r\n\r\n";

		Socket first = new Socket(InetAddress.getLoopbackAddress(), Video.rtspPort);
		first.setSoTimeout(5000);
		assertTrue(exchange(first, options).startsWith("RTSP/1.0 200 OK\r\nCSeq: 1\r\n"));
		first.close();

		Socket second = new Socket(InetAddress.getLoopbackAddress(), Video.rtspPort);
		second.setSoTimeout(5000);
		assertTrue(exchange(second, options).startsWith("RTSP/1.0 200 OK\r\nCSeq: 1\r\n"));
		// shutting down while a client is still connected returns
		Thread stop = new Thread(() -> server.shutdown(new RecordingTransport()));
		stop.start();
		stop.join(5000);
		assertTrue(!stop.isAlive());
		second.close();
		Video.rtspPort = defaultPort;
	}
}
