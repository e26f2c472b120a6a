package com.evnetia.android.havaplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.androidplayer.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device's screen selects it and opens the home screen on the chosen row. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

  @Test
  public void dvrRowSelectsTheDeviceAndOpensHomeOnRecordedTv() throws Exception {
    Field f = HavaManager.class.getDeclaredField("instance");
    f.setAccessible(true);
    f.set(null, null);
    HavaManager manager = HavaManager.getInstance(RuntimeEnvironment.getApplication());
    manager.addEntry("Den", "pass1");
    manager.addEntry("Loft", "pass2");
    HavaEntry den = manager.findEntryByName("Den");
    den.setRemote(false);
    long id = manager.getEntries().indexOf(den);

    DeviceActivity screen = Robolectric.buildActivity(DeviceActivity.class,
        new Intent().putExtra("hava_id", id)).setup().get();
    screen.findViewById(R.id.dvr_clickable).performClick();

    Intent next = shadowOf(screen).getNextStartedActivity();
    assertEquals(Idle.class.getName(), next.getComponent().getClassName());
    assertEquals("RecordedTV", next.getStringExtra("called_activity"));
    assertEquals("DeviceActivity", next.getStringExtra("calling_activity"));
    assertEquals(den, manager.getSelectedEntry());
  }
}
