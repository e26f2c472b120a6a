package com.evnetia.android.havaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MotionEvent;

import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.havaplayer.video.Video;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.android.view.ChannelBrowser;

import host.MakerServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Live TV in a trial build (the tests set BrandConfig.debug themselves) is a trial connect to
 * the saved device, counted in trial sessions; at 5 sessions the trial has expired.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {
  final LiveTvTest live = new LiveTvTest();

  @Rule
  public final ExternalResource liveTv = live.around();

  @Before
  public void setUp() {
    BrandConfig.debug = true;
  }

  @After
  public void tearDown() {
    BrandConfig.debug = false;
  }

  /** The message of the latest dialog, unless that is a progress dialog. */
  static String alert() {
    Dialog latest = ShadowDialog.getLatestDialog();
    return latest instanceof AlertDialog && !(latest instanceof ProgressDialog)
        ? shadowOf((AlertDialog) latest).getMessage().toString() : null;
  }

  @Test
  public void atFiveSessionsLiveTvShowsTheExpiryAndConnectsNot() throws Throwable {
    AppPreferences.saveTrialSessionCount(live.home, 5);
    live.press(R.id.live_tv_button, new String[0], new Statement() {
      @Override
      public void evaluate() {
        Intent next = shadowOf(live.home).getNextStartedActivity();
        assertEquals("SHOW_TRIAL_EXPIRY_MSG", next.getStringExtra("called_activity"));
        assertFalse(VideoConnectionController.getInstance().isConnecting());
      }
    });
  }

  @Test
  public void aTrialConnectReachesTheLicenceRefusalWhichUsesNoSession() throws Throwable {
    AppPreferences.saveTrialSessionCount(live.home, 4);
    live.press(R.id.live_tv_button, new String[0], new Statement() {
      @Override
      public void evaluate() throws Throwable {
        assertTrue(LiveTvTest.until(() -> alert() != null));
      }
    });
    // The device refuses the licence key; with no other trial device to try, the trial reports it busy.
    assertEquals(live.home.getString(R.string.trial_hava_busy), alert());
    assertEquals(4, AppPreferences.getTrialSessionCount(live.home));
  }

  @Test
  public void behindTheCheckATrialSessionCountsWhenTheViewerLeaves() throws Throwable {
    live.press(R.id.live_tv_button, new String[] {"--accept-licence"}, new Statement() {
      @Override
      public void evaluate() throws Throwable {
        assertTrue(LiveTvTest.until(() -> shadowOf(live.home).peekNextStartedActivity() != null));
        Robolectric.buildActivity(Video.class, shadowOf(live.home).getNextStartedActivity()).setup().pause().stop();
      }
    });
    assertEquals(1, AppPreferences.getTrialSessionCount(live.home));
  }

  @Test
  public void liveTvFromAGuideScreenConnectsToTheTrialList() throws Throwable {
    new MakerServers().apply(new Statement() {
      @Override
      public void evaluate() throws Throwable {
        live.press(() -> Robolectric.buildActivity(ChannelBrowser.class, new Intent(live.home, ChannelBrowser.class)
            .putExtra("hava_name", "LivingRoom").putExtra("hava_ip", "").putExtra("video_input", 1)).setup().get()
            .findViewById(R.id.live_tv_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)),
            new String[0], new Statement() {
          @Override
          public void evaluate() throws Throwable {
            assertTrue(LiveTvTest.until(() -> alert() != null));
          }
        });
        // The trial list names the device heard on the LAN, whose licence refusal ends the trial.
        assertEquals(live.home.getString(R.string.trial_hava_busy), alert());
      }
    }, Description.EMPTY).evaluate();
  }
}
