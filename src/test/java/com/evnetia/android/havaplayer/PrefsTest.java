package com.evnetia.android.havaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import app.log.LiveBufferController;
import app.log.StreamSession;

import com.calvabex.api.RangeHolder;

import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.androidplayer.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: the settings screen's main page from home, and its input page from live TV. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

  @Before
  public void reset() throws Exception {
    Field f = HavaManager.class.getDeclaredField("instance");
    f.setAccessible(true);
    f.set(null, null);
    HavaManager.getInstance(RuntimeEnvironment.getApplication()).addEntry("Den", "pass1");
    RangeHolder.setRange(854, 480); // the phone's screen, as the home screen's sideloader service records it
  }

  private static Prefs open(String caller) {
    return Robolectric.buildActivity(Prefs.class, new Intent().putExtra("calling_activity", caller)).setup().get();
  }

  @Test
  public void mainPageOpensDevicesAndStoresOptions() {
    Prefs prefs = open("Idle");
    Preference device = prefs.findPreference("selected_device");
    device.getOnPreferenceClickListener().onPreferenceClick(device);
    assertEquals(Devices.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());

    ListPreference optimize = (ListPreference) prefs.findPreference("optimize_channel_change");
    assertTrue(optimize.getOnPreferenceChangeListener().onPreferenceChange(optimize, "0"));
    assertTrue(LiveBufferController.bufferingDisabled);
    assertEquals("0", AppPreferences.getOptimizeChannelChange(prefs));
    assertTrue(optimize.getOnPreferenceChangeListener().onPreferenceChange(optimize, "1"));
    assertFalse(LiveBufferController.bufferingDisabled);

    // the Live TV quality chosen here is the one Live TV asks for
    ListPreference quality = (ListPreference) prefs.findPreference("live_streaming_profile");
    assertTrue(quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "3"));
    assertEquals("High", quality.getSummary());
    assertEquals(3, AppPreferences.getLiveStreamingProfile(prefs));
  }

  @Test
  public void videoPageChangesTheInputWhenTheDeviceAnswers() throws Exception {
    VideoConnectionController controller =
        VideoConnectionController.getOrCreate(Robolectric.buildActivity(Activity.class).setup().get());
    Field f = VideoConnectionController.class.getDeclaredField("connectionContext");
    f.setAccessible(true);
    StreamSession session = (StreamSession) f.get(null);
    session.engine.mode = 2; // two inputs, ids 1 and 2; input 1 is showing
    session.engine.statusBuffer = new int[] {1, 2};
    session.tunerState.stage = 1;
    session.deviceType = 7;

    Prefs prefs = open("Video");
    ListPreference input = (ListPreference) prefs.findPreference("video_input");
    String[] names = prefs.getResources().getStringArray(R.array.video_input_strings);
    assertEquals(names[1], input.getSummary());
    assertTrue(input.getOnPreferenceChangeListener().onPreferenceChange(input, "2"));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(5, session.engine.currentCommand); // the device's input command went out

    controller.open(); // the device reports the new input streaming
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(names[2], input.getSummary());
  }
}
