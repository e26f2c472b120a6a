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

import app.booster.DataManager;
import app.log.StreamSession;
import app.net.records.WlanManager;
import app.soltetia.HavaService;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.video.Video;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.android.view.EPG;

import host.DeviceStandIn;
import host.MakerServers;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Job 4: Live TV from the home screen against the device stand-in, on the LAN path that the app takes
 * for a visible device heard on Wi-Fi (here 127.0.0.1) with a Live TV quality above 1. Other live-TV
 * tests reuse its set-up, {@link #press} and {@link #until}.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
  Idle home;

  @Before
  public void setUp() throws Exception {
    new IdleTest().reset();
    Context app = RuntimeEnvironment.getApplication();
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("live_streaming_profile", "2").commit();
    HavaManager.getInstance(app).addEntry("LivingRoom", "127.0.0.1");
    home = Robolectric.buildActivity(Idle.class, IdleTest.launcher()).setup().get();
  }

  @After
  public void tearDown() {
    VideoConnectionController.getInstance().setRecordingActive(false);
    WlanManager.getInstance().stop();
  }

  /** Runs the main looper in step with the clock until the condition holds or 20 s pass. */
  static boolean until(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
        VideoConnectionController.getOrCreate(home);
        final HavaService service = session().engine.session.handler;
        // A discovery left running by an earlier test may have ended the manager thread while no controller existed.
        Field manager = DataManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        if (!((Thread) manager.get(null)).isAlive()) {
          manager.set(null, null);
          service.startDataManager();
        }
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

  @Test
  public void behindTheCheckLiveTvReachesStreaming() throws Throwable {
    press(R.id.live_tv_button, new String[] {"--accept-licence"}, new Statement() {
      @Override
      public void evaluate() throws Throwable {
        assertTrue(until(() -> shadowOf(home).peekNextStartedActivity() != null));
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(Video.class.getName(), video.getComponent().getClassName());
        assertTrue(until(() -> session().engine.getBitrateKbps() > 0));
      }
    });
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
