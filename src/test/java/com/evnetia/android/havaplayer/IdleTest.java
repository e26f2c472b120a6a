package com.evnetia.android.havaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvabex.scheduler.AutoSideloaderService;
import com.calvabex.scheduler.MyRecordingsActivity;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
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

/** The launcher's home screen, with and without a saved device. */
@RunWith(RobolectricTestRunner.class)
public class IdleTest {

  @Before
  public void reset() throws Exception {
    for (Class<?> c : new Class<?>[] {HavaManager.class, VideoConnectionController.class}) {
      Field f = c.getDeclaredField("instance");
      f.setAccessible(true);
      f.set(null, null);
    }
    sideloaderRunning();
  }

  /** The sideloader service that the home screen starts is running, so binding to it connects. */
  public static void sideloaderRunning() {
    Application app = RuntimeEnvironment.getApplication();
    AutoSideloaderService service = Robolectric.buildService(AutoSideloaderService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AutoSideloaderService.class), service.onBind(null));
  }

  static Intent launcher() {
    return RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
  }

  @Test
  public void launcherWithNoDeviceStartsTheSideloaderAndOpensDevices() {
    Intent start = launcher();
    assertEquals(Idle.class.getName(), start.getComponent().getClassName());
    Idle home = Robolectric.buildActivity(Idle.class, start).setup().get();

    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
        .anyMatch(i -> AutoSideloaderService.class.getName().equals(i.getComponent().getClassName())));
    Intent next = shadowOf(home).getNextStartedActivity();
    assertEquals(Devices.class.getName(), next.getComponent().getClassName());
    assertTrue(next.getBooleanExtra("showAddDialogIfNoHavaExists", false));
    assertNull(next.getStringExtra("openActivity"));
  }

  @Test
  public void withASavedDeviceEachButtonReachesItsScreen() {
    HavaManager manager = HavaManager.getInstance(RuntimeEnvironment.getApplication());
    manager.addEntry("Den", "pass1");
    HavaEntry den = manager.getSelectedEntry();
    den.setAutoSideload(false); // a device with a guide
    den.setRemote(false);       // and recordings
    manager.selectEntry(den);

    Idle home = Robolectric.buildActivity(Idle.class, launcher()).setup().get();
    assertEquals("Den", ((TextView) home.findViewById(R.id.idle_device_name)).getText().toString());

    home.findViewById(R.id.settings).performClick();
    Intent next = shadowOf(home).getNextStartedActivity();
    assertEquals(Prefs.class.getName(), next.getComponent().getClassName());
    assertEquals("Idle", next.getStringExtra("calling_activity"));

    home.findViewById(R.id.recorded_tv_button).performClick();
    assertEquals(MyRecordingsActivity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());

    // Live TV connects to the device: the home screen shows the progress and locks its buttons.
    assertEquals(View.VISIBLE, home.findViewById(R.id.tv_guide_button).getVisibility());
    home.findViewById(R.id.live_tv_button).performClick();
    assertEquals(View.VISIBLE, home.findViewById(R.id.progress_dialog_view).getVisibility());
    assertEquals(View.INVISIBLE, home.findViewById(R.id.text_layout).getVisibility());
    assertFalse(home.findViewById(R.id.tv_guide_button).isEnabled());
    assertTrue(((TextView) home.findViewById(R.id.msg_buffering)).getText().toString().contains("Den"));
    VideoConnectionController.getInstance().setRecordingActive(false);
  }

  @Test
  public void calledActivityOpensTheNamedScreen() {
    HavaManager.getInstance(RuntimeEnvironment.getApplication()).addEntry("Den", "pass1");
    Idle home = Robolectric.buildActivity(Idle.class,
        new Intent(RuntimeEnvironment.getApplication(), Idle.class).putExtra("called_activity", "RecordedTV"))
        .setup().get();
    assertEquals(MyRecordingsActivity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void trialExpiryShowsTheMessageInsteadOfAScreen() {
    Idle home = Robolectric.buildActivity(Idle.class, new Intent(RuntimeEnvironment.getApplication(), Idle.class)
        .putExtra("called_activity", "SHOW_TRIAL_EXPIRY_MSG")).setup().get();
    assertEquals(home.getString(R.string.idle_trial_expired),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    assertNull(shadowOf(home).getNextStartedActivity());
  }
}
