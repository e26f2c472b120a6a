package com.evnetia.android.havaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.evnetia.android.havaplayer.video.Video;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;

import host.MakerServers;
import host.P2pStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's default route: Live TV with the default quality and no device heard on the LAN asks
 * the catalogue stand-in and opens the P2P session through the P2P stand-in (server and device side).
 */
@RunWith(RobolectricTestRunner.class)
public class P2pLiveTvTest {
  /** The device's password, as the stand-in's seed holds it. */
  private static final String PASSWORD = "sofa-remote";
  private Idle home;

  @After
  public void tearDown() {
    VideoConnectionController.getInstance().setRecordingActive(false);
    LiveTvTest.endManager();
  }

  /** Presses Live TV, for the entry with the given password, with the catalogue and the P2P stand-in running. */
  private void liveTv(String password, final String[] standIn, final Statement check) throws Throwable {
    home = LiveTvTest.open(null, password);
    new MakerServers().apply(new P2pStandIn(standIn).apply(new Statement() {
      @Override
      public void evaluate() throws Throwable {
        LiveTvTest.controller(home);
        home.findViewById(R.id.live_tv_button).performClick();
        check.evaluate();
      }
    }, Description.EMPTY), Description.EMPTY).evaluate();
  }

  @Test
  public void liveTvOverP2pReachesTheLicenceRefusal() throws Throwable {
    liveTv(PASSWORD, new String[0], new Statement() {
      @Override
      public void evaluate() throws Throwable {
        assertTrue(LiveTvTest.until(() -> ShadowDialog.getLatestDialog() != null));
      }
    });
    assertEquals(home.getString(R.string.msg_connection_denied, BrandConfig.getProductName(home)),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
  }

  @Test
  public void behindTheCheckLiveTvOverP2pStreams() throws Throwable {
    liveTv(PASSWORD, new String[] {"--accept-licence"}, new Statement() {
      @Override
      public void evaluate() throws Throwable {
        assertTrue(LiveTvTest.until(() -> shadowOf(home).peekNextStartedActivity() != null));
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(Video.class.getName(), video.getComponent().getClassName());
        assertTrue(LiveTvTest.until(() -> LiveTvTest.session().engine.getBitrateKbps() > 0));
        // the device's address, from the catalogue's records
        assertEquals("127.0.0.1", VideoConnectionController.getServerName());
      }
    });
  }

  @Test
  public void theServerRefusesAWrongPassword() throws Throwable {
    liveTv("not-the-password", new String[] {"--accept-licence"}, new Statement() {
      @Override
      public void evaluate() throws Throwable {
        assertTrue(LiveTvTest.until(() -> ShadowDialog.getLatestDialog() != null));
      }
    });
    assertEquals(home.getString(R.string.msg_authfailed),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
  }
}
