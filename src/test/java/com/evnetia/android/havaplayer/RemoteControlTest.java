package com.evnetia.android.havaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.ListPreference;

import com.evnetia.android.havaplayer.video.Video;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.androidplayer.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Video screen that Live TV opens against the device stand-in: the on-screen
 * remote's channel numbers and keys reach the device, a long press on a key the device's remote
 * lacks opens the picker, and an input chosen in Settings is switched to.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
  private final LiveTvTest live = new LiveTvTest();
  private Video video;

  @Rule
  public final ExternalResource liveTv = live.around();

  /** Starts Live TV behind the licence check and runs the check on the Video screen the app starts. */
  private void watch(final Statement check) throws Throwable {
    live.press(R.id.live_tv_button, new String[] {"--accept-licence"}, new Statement() {
      @Override
      public void evaluate() throws Throwable {
        video = live.openVideo();
        assertTrue(LiveTvTest.until(() -> VideoConnectionController.getInstance().isIrLoaded()));
        check.evaluate();
      }
    });
  }

  private void tap(int id) {
    LiveTvTest.touch(video.findViewById(id));
  }

  /** The stand-in's session: its channel and the keys it was sent. */
  private static JSONObject device() {
    try (InputStream in = new URL("http://127.0.0.1:49177/standin/sessions").openStream()) {
      JSONArray sessions = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
      return sessions.getJSONObject(sessions.length() - 1);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void channelNumbersAndAKeyReachTheDevice() throws Throwable {
    watch(new Statement() {
      @Override
      public void evaluate() throws Throwable {
        // Keys go out while the video plays.
        assertTrue(LiveTvTest.until(LiveTvTest::playing));
        tap(R.id.remote_keypad_7);
        tap(R.id.remote_button_enter);
        assertTrue(LiveTvTest.until(() -> device().optInt("channel") == 7));
        tap(R.id.remote_keypad_1);
        tap(R.id.remote_keypad_1);
        tap(R.id.remote_button_enter);
        assertTrue(LiveTvTest.until(() -> device().optInt("channel") == 11));
        tap(R.id.remote_button_channel_up);
        // Channel up is key 4 of the device's key map.
        assertTrue(LiveTvTest.until(() -> device().optJSONArray("keys").toString().equals("[4]")));
      }
    });
  }

  @Test
  public void longPressOnAKeyTheRemoteLacksOpensThePicker() throws Throwable {
    watch(new Statement() {
      @Override
      public void evaluate() throws Throwable {
        // The stand-in's remote has no recorder keys: Play is unmapped.
        video.findViewById(R.id.dvr_button_vcr_play).performLongClick();
        tap(R.id.dvr_button_vcr_play);
        assertEquals(video.getString(R.string.select_ir_command),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
      }
    });
  }

  @Test
  public void inputChosenInSettingsIsSwitchedTo() throws Throwable {
    watch(new Statement() {
      @Override
      public void evaluate() throws Throwable {
        tap(R.id.settings);
        Intent settings = shadowOf(video).getNextStartedActivity();
        assertEquals("Video", settings.getStringExtra("calling_activity"));
        Prefs prefs = Robolectric.buildActivity(Prefs.class, settings).setup().get();
        ListPreference input = (ListPreference) prefs.findPreference("video_input");
        assertEquals("Input 1", input.getSummary());
        // the device-info line names the address the device was heard from
        String info = prefs.findPreference("vulkano_data").getSummary().toString();
        assertTrue(info, info.endsWith(prefs.getString(R.string.ip_address) + " 127.0.0.1"));
        // The user picks Input 3 from the input list.
        assertTrue(input.getOnPreferenceChangeListener().onPreferenceChange(input, "3"));
        Dialog changing = ShadowDialog.getLatestDialog();
        assertTrue(changing.isShowing());
        assertTrue(LiveTvTest.until(() -> !changing.isShowing()));
        assertEquals("Input 3", input.getSummary());
      }
    });
  }
}
