package com.evnetia.android.havaplayer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.androidplayer.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The client recording request turns a title and a stop time into a scheduled recording. */
@RunWith(RobolectricTestRunner.class)
public class ClientRecordingRequestTest {
  private ClientRecordingRequest screen;

  @Before
  public void start() throws Exception {
    for (Class<?> c : new Class<?>[] {HavaManager.class, VideoConnectionController.class}) {
      Field f = c.getDeclaredField("instance");
      f.setAccessible(true);
      f.set(null, null);
    }
    HavaManager.getInstance(RuntimeEnvironment.getApplication()).addEntry("Den", "pass1");
    screen = Robolectric.buildActivity(ClientRecordingRequest.class).setup().get();
    VideoConnectionController.getOrCreate(screen);
  }

  private void record(String title, String minutes) {
    ((EditText) screen.findViewById(R.id.recording_title_edit)).setText(title);
    screen.findViewById(R.id.fixed_duration_option).performClick();
    ((EditText) screen.findViewById(R.id.enter_duration_edit)).setText(minutes);
    screen.findViewById(R.id.record_button).performClick();
  }

  @Test
  public void timedRecordingIsScheduledAndStreamingGoesOn() {
    record("Match", "5");
    assertEquals(2, shadowOf(screen).getResultCode());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void zeroDurationIsRefused() {
    record("Match", "0");
    assertFalse(screen.isFinishing());
    assertEquals(screen.getString(R.string.please_enter_valid_duration), ShadowToast.getTextOfLatestToast());
  }
}
