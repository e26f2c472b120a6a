package com.evnetia.android.havaplayer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import app.remote.protocol.ChannelInfo;

import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.androidplayer.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: a channel typed on the on-screen remote goes to the device through the controller. */
@RunWith(RobolectricTestRunner.class)
public class VideoRemoteTest {

  private static void tap(Video video, int id) {
    video.onTouch(video.findViewById(id), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
  }

  @Test
  public void typedChannelIsSentAsAKey() throws Exception {
    for (Class<?> c : new Class<?>[] {HavaManager.class, VideoConnectionController.class}) {
      Field f = c.getDeclaredField("instance");
      f.setAccessible(true);
      f.set(null, null);
    }
    HavaManager.getInstance(RuntimeEnvironment.getApplication()).addEntry("Den", "pass1");
    VideoConnectionController controller =
        VideoConnectionController.getOrCreate(Robolectric.buildActivity(Activity.class).setup().get());
    VideoConnectionController.connectionContext.engine.transport.start(false, 16, 48000, 0, false); // the device's stream began (48 kHz)
    Video video = Robolectric.buildActivity(Video.class, new Intent().putExtra("hava_name", "Den")).setup().get();
    VideoConnectionController.connectionContext.versionInfo.tunerState = new ChannelInfo(); // its info reply arrived
    controller.setListener(VideoConnectionController.connectionContext); // the device's key map arrived
    controller.markVideoStarting();                                      // and its stream plays
    int before = VideoConnectionController.connectionContext.engine.currentCommand;

    tap(video, R.id.remote_keypad_4);
    tap(video, R.id.remote_keypad_2);
    assertEquals("42", ((TextView) video.findViewById(R.id.remote_channel_text)).getText().toString());
    tap(video, R.id.remote_button_enter);
    assertNotEquals(before, VideoConnectionController.connectionContext.engine.currentCommand);
  }
}
