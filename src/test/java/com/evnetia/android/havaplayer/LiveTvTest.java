package com.evnetia.android.havaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import app.booster.DataManager;
import app.log.StreamSession;
import app.net.records.WlanManager;
import app.soltetia.HavaService;
import app.upload.AudioEngine;
import com.calvabex.scheduler.DownloadListManager;
import com.calvabex.scheduler.MyRecordingsActivity;
import com.calvabex.scheduler.StoragePaths;
import com.evnetia.android.havaplayer.boxes.Mp4Recorder;
import com.evnetia.android.havaplayer.boxes.Mp4RecorderTest;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.video.ClientRecordingRequest;
import com.evnetia.android.havaplayer.video.Video;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.android.view.EPG;

import host.DeviceStandIn;
import host.MakerServers;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Live TV from the home screen against the device stand-in, on the LAN path that the app takes
 * for a visible device heard on Wi-Fi (here 127.0.0.1) with a Live TV quality above 1. Other live-TV
 * tests reuse its set-up, {@link #press} and {@link #until}. Also recording that stream on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
  Idle home;
  /** The home screen's lifecycle, for the screens that go over it. */
  static ActivityController<Idle> homeScreen;

  @Before
  public void setUp() throws Exception {
    home = open("2", "127.0.0.1");
  }

  /** The home screen on Wi-Fi at 127.0.0.1 with the LivingRoom entry and the Live TV quality (null: the default). */
  static Idle open(String quality, String key) throws Exception {
    new IdleTest().reset();
    Context app = RuntimeEnvironment.getApplication();
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    if (quality != null) {
      PreferenceManager.getDefaultSharedPreferences(app).edit().putString("live_streaming_profile", quality).commit();
    }
    HavaManager.getInstance(app).addEntry("LivingRoom", key);
    homeScreen = Robolectric.buildActivity(Idle.class, IdleTest.launcher()).setup();
    return homeScreen.get();
  }

  @After
  public void tearDown() {
    VideoConnectionController.getInstance().setRecordingActive(false);
    endManager();
  }

  /** This set-up and tear-down around the tests of another class that drives Live TV. */
  ExternalResource around() {
    return new ExternalResource() {
      @Override
      protected void before() throws Exception {
        setUp();
      }

      @Override
      protected void after() {
        tearDown();
      }
    };
  }

  /**
   * Ends the request manager's thread, then the interface scan: a discovery left running would go on
   * into the next test, whose own discovery would then not hear the device.
   */
  static void endManager() {
    try {
      Field instance = DataManager.class.getDeclaredField("instance");
      Field running = DataManager.class.getDeclaredField("running");
      instance.setAccessible(true);
      running.setAccessible(true);
      DataManager manager = (DataManager) instance.get(null);
      if (manager != null) {
        DataManager.enqueueRequest(task -> {
          try {
            running.setBoolean(manager, false);
          } catch (IllegalAccessException e) {
            throw new AssertionError(e);
          }
        }, null, true);
        manager.join(5000);
        instance.set(null, null);
      }
      WlanManager.getInstance().stop();
    } catch (ReflectiveOperationException | InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** Runs the main looper in step with the clock until the condition holds or 20 s pass. */
  static boolean until(BooleanSupplier condition) throws InterruptedException {
    return until(condition, Duration.ofMillis(50));
  }

  /** The same, moving the looper's clock on by the given step each 50 ms (zero: only what is due runs). */
  static boolean until(BooleanSupplier condition, Duration step) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(step);
      Thread.sleep(50);
    }
    return condition.getAsBoolean();
  }

  /** The controller's live session. */
  static StreamSession session() {
    try {
      Field f = VideoConnectionController.class.getDeclaredField("connectionContext");
      f.setAccessible(true);
      return (StreamSession) f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Starts the live-TV controller from the home screen. */
  static HavaService controller(Idle home) {
    VideoConnectionController.getOrCreate(home);
    return session().engine.session.handler;
  }

  /** Presses a home button, with the device stand-in started with the given arguments. */
  void press(int button, String[] standIn, final Statement check) throws Throwable {
    press(() -> home.findViewById(button).performClick(), standIn, check);
  }

  /** Runs the action once the device stand-in, started with the given arguments, is heard. */
  void press(Runnable action, String[] standIn, final Statement check) throws Throwable {
    new DeviceStandIn(standIn).apply(new Statement() {
      @Override
      public void evaluate() throws Throwable {
        // LAN discovery runs from the controller's start; Live TV takes the LAN path to a device it has heard.
        final HavaService service = controller(home);
        assertTrue(until(() -> service.matchesServer("LivingRoom")));
        action.run();
        check.evaluate();
      }
    }, Description.EMPTY).evaluate();
  }

  @Test
  public void liveTvReachesTheLicenceRefusal() throws Throwable {
    press(R.id.live_tv_button, new String[0], new Statement() {
      @Override
      public void evaluate() throws Throwable {
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null));
      }
    });
    assertEquals(home.getString(R.string.msg_connection_denied, BrandConfig.getProductName(home)),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
  }

  /** Opens the Video screen the controller started, as the system would. */
  Video openVideo() throws InterruptedException {
    assertTrue(until(() -> shadowOf(home).peekNextStartedActivity() != null));
    Intent intent = shadowOf(home).getNextStartedActivity();
    assertEquals(Video.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(Video.class, intent).setup().get();
  }

  /** Video's playing state: startPlayback has run and the controller has recorded it. */
  static boolean playing() {
    return VideoConnectionController.getInstance().getQuality() == 3;
  }

  static VideoView videoView(View v) {
    if (v instanceof VideoView) {
      return (VideoView) v;
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      VideoView found = videoView(((ViewGroup) v).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  static byte[] fetch(String url) throws Exception {
    try (InputStream in = new URL(url).openStream()) {
      return in.readAllBytes();
    }
  }

  @Test
  public void behindTheCheckLiveTvPlaysTheLocalPlaylist() throws Throwable {
    press(R.id.live_tv_button, new String[] {"--accept-licence"}, new Statement() {
      @Override
      public void evaluate() throws Throwable {
        Video video = openVideo();
        homeScreen.pause().stop();
        // The first closed HLS segment starts playback.
        assertTrue(until(LiveTvTest::playing));
        String playlistUrl = "http://localhost:" + AudioEngine.port + "/prog_index.m3u8";
        assertEquals(playlistUrl, shadowOf(videoView(video.getWindow().getDecorView())).getVideoURIString());
        String playlist = new String(fetch(playlistUrl), "US-ASCII");
        Matcher m = Pattern.compile("#EXTINF:([0-9.]+),\n(\\S+\\.ts)\n").matcher(playlist);
        assertTrue(playlist, m.find());
        assertTrue(Double.parseDouble(m.group(1)) > 3.5);
        byte[] segment = fetch("http://localhost:" + AudioEngine.port + "/" + m.group(2));
        assertTrue(segment.length >= 3 * 188 && segment.length % 188 == 0);
        int videoPackets = 0;
        for (int at = 0; at < segment.length; at += 188) {
          assertEquals(0x47, segment[at]);
          videoPackets += ((segment[at + 1] & 0x1f) << 8 | (segment[at + 2] & 0xff)) == 0x100 ? 1 : 0;
        }
        // the stand-in's 25 frames a second, for the segment's length
        assertTrue(videoPackets >= 25 * 3);
        // Back in Video: the home screen is ready again and its Recorded TV opens.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(video.isFinishing());
        homeScreen.restart().resume();
        View recorded = home.findViewById(R.id.recorded_tv_button);
        assertTrue(recorded.isEnabled());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.progress_dialog_view).getVisibility());
        recorded.performClick();
        assertEquals(MyRecordingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
      }
    });
  }

  static void touch(View v) {
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
  }

  @Test
  public void paidRecordingFromVideoWritesAnMp4OfTheStandInsFrames() throws Throwable {
    BrandConfig.paidApp = true; // the test's own paid switch
    Mp4RecorderTest.mountStorage();
    try {
      // A device without recording storage of its own (software capability bit 8 clear): the phone records.
      press(R.id.live_tv_button, new String[] {"--accept-licence", "--seed", "src/test/resources/com/evnetia/android/havaplayer/no_dvr.json"}, new Statement() {
        @Override
        public void evaluate() throws Throwable {
          Video video = openVideo();
          assertTrue(until(LiveTvTest::playing));
          // From here the looper's clock stands still: Robolectric's VideoView plays nothing, so Video's
          // buffering poller (every 250 ms) would find the player stalled and flush the stream.
          Duration still = Duration.ZERO;
          touch(video.findViewById(R.id.client_recording_layout));
          ShadowActivity.IntentForResult request = shadowOf(video).getNextStartedActivityForResult();
          assertEquals(ClientRecordingRequest.class.getName(), request.intent.getComponent().getClassName());
          ClientRecordingRequest dialog = Robolectric.buildActivity(ClientRecordingRequest.class, request.intent).setup().get();
          ((EditText) dialog.findViewById(R.id.recording_title_edit)).setText("News");
          // the device answers the profile switch that the record control asked for
          assertTrue(until(() -> !VideoConnectionController.isSwitchingProfile(), still));
          dialog.findViewById(R.id.record_button).performClick();
          shadowOf(video).receiveResult(request.intent, shadowOf(dialog).getResultCode(), null);
          View recording = video.findViewById(R.id.client_recording);
          assertEquals(true, recording.getTag());
          // three seconds of the stand-in's stream
          long end = System.currentTimeMillis() + 3000;
          until(() -> System.currentTimeMillis() >= end, still);
          touch(video.findViewById(R.id.client_recording_cancel));
          ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
          assertTrue(until(() -> Boolean.FALSE.equals(recording.getTag()), still));
        }
      });
    } finally {
      BrandConfig.paidApp = false;
    }
    // the recording in the phone's list for the device, and its MP4
    Context app = RuntimeEnvironment.getApplication();
    DownloadListManager list = new DownloadListManager(StoragePaths.getVideoDirectory(app), "LivingRoom", false);
    list.loadItems(true);
    assertEquals(1, list.items.size());
    DownloadListManager.DownloadItem item = list.items.get(0);
    assertEquals("News", item.fileTitle);
    assertTrue(item.filePath.startsWith(StoragePaths.getVideoDirectory(app)) && item.filePath.endsWith(".mp4"));
    long fileSize = Long.parseLong(item.fileSize);
    Mp4Recorder.openDecryptedFile(item.filePath, fileSize, app.getPackageName());
    List<String> boxes = new ArrayList<String>();
    List<Integer> sampleCounts = new ArrayList<Integer>();
    try (RandomAccessFile raf = new RandomAccessFile(item.filePath, "r")) {
      Mp4RecorderTest.walk(raf, 0, fileSize, "", boxes, sampleCounts);
    }
    assertEquals("ftyp:24", boxes.get(0));
    assertTrue(boxes.get(1).startsWith("mdat:"));
    // the stand-in's 25 frames and 48000 / 1024 AAC frames a second, about three seconds of them
    assertEquals(2, sampleCounts.size());
    int frames = sampleCounts.get(0);
    int audioFrames = sampleCounts.get(1);
    assertTrue(sampleCounts.toString(), frames >= 50 && Math.abs(audioFrames - frames * 1.875) < frames * 0.1);
  }

  @Test
  public void behindTheCheckTheGuideButtonReachesTheGuide() throws Throwable {
    // The trial build fetches the country configuration before it opens a guide screen.
    new MakerServers().apply(new Statement() {
      @Override
      public void evaluate() throws Throwable {
        press(R.id.tv_guide_button, new String[] {"--accept-licence"}, new Statement() {
          @Override
          public void evaluate() throws Throwable {
            assertTrue(until(() -> shadowOf(home).peekNextStartedActivity() != null));
          }
        });
      }
    }, Description.EMPTY).evaluate();
    Intent guide = shadowOf(home).getNextStartedActivity();
    // The stand-in's guide configuration is valid, so the guide itself opens, for the input in use.
    assertEquals(EPG.class.getName(), guide.getComponent().getClassName());
    assertEquals("LivingRoom", guide.getStringExtra("hava_name"));
    assertEquals(1, guide.getIntExtra("video_input", -1));
  }
}
