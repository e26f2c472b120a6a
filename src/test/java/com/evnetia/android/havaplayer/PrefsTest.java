package com.evnetia.android.havaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import app.log.LiveBufferController;

import com.calvabex.api.RangeHolder;

import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.util.AppPreferences;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen's main page from home (its input page from live TV: RemoteControlTest). */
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
  public void theMediaServerIsSwitchedOffWithNoConnection() {
    // a new entry is local, so opening the screen makes no media server connection
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("upnp_server", "1").commit();
    Prefs prefs = open("Idle");
    ListPreference upnp = (ListPreference) prefs.findPreference("upnp_server");
    assertTrue(upnp.getOnPreferenceChangeListener().onPreferenceChange(upnp, "0"));
    assertEquals("0", AppPreferences.getUpnpServer(prefs));
  }
}
