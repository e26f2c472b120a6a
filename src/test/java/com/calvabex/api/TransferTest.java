package com.calvabex.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.calvabex.common.StopFlag;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Recording transfers and request failures against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private final byte[] recording = new byte[1000];
  private final List<String> ranges = new ArrayList<>();
  private HttpServer server;

  @Before
  public void serve() throws Exception {
    for (int i = 0; i < recording.length; i++) {
      recording[i] = (byte) (i * 7);
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/rec/42.mp4", exchange -> {
      String range = exchange.getRequestHeaders().getFirst("Range");
      ranges.add(range);
      int from = Integer.parseInt(range.replaceAll("\\D", ""));
      exchange.sendResponseHeaders(206, recording.length - from);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(recording, from, recording.length - from);
      }
    });
    server.createContext("/web/config", exchange -> {
      ranges.add("config");
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private String base() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Test
  public void partialRecordingResumesFromItsLength() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    File target = new File(folder.getRoot(), "42.mp4");
    try (FileOutputStream out = new FileOutputStream(target)) {
      out.write(recording, 0, 400);
    }
    ServiceRequestFactory factory = new ServiceRequestFactory(8);
    ConfigUpdateRequest request = (ConfigUpdateRequest) factory.envelope.request;
    request.settings = new DeviceSettings();
    request.settings.startTime = recording.length;
    request.path = "/rec/42.mp4";
    request.destinationFilePath = target.getPath();
    final List<Long> positions = new ArrayList<>();
    request.callback = (position, range) -> positions.add(position);

    ServerResponse response = request.fetch(base());

    assertEquals(0, response.statusCode);
    assertEquals(List.of("bytes=400-"), ranges);
    assertEquals(Long.valueOf(400), positions.get(0));
    assertArrayEquals(recording, Files.readAllBytes(target.toPath()));
  }

  @Test
  public void httpErrorReachesTheCallback() throws Exception {
    final ServerResponse[] handled = new ServerResponse[1];
    ServerRequestTask task = new ServerRequestTask(7, base(), new RequestCallback() {
      public int startRequest(ServerRequest request) {
        request.session = new StopFlag((byte) 0);
        return 0;
      }
      public int handleResponse(ServerResponse response) {
        handled[0] = response;
        return 0;
      }
      public void cancel() {
      }
    }, RuntimeEnvironment.getApplication(), "", "");
    task.setShowDialog(false);

    task.execute();
    task.get(30, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(handled[0] instanceof NullResponse);
    assertEquals(1, handled[0].statusCode);
    assertEquals(-14, handled[0].responseCode);
    assertEquals(List.of("config", "config"), ranges);
  }
}
