package com.evnetia.resources;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import com.evnetia.androidplayer.R;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePinTest {
  private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_DeviceDefault);

  @Test public void drawablesHoldTheIdsAppResourcesGives() throws Exception {
    // every drawable res/ holds sits at the number AppResources gives its name
    for (Field f : R.drawable.class.getFields())
      assertEquals(f.getName(), AppResources.Drawable2.class.getField(f.getName()).getInt(null), f.getInt(null));
    // a channel logo looked up by name, as HBaseHttpActivity does, loads
    int logo = AppResources.Drawable2.class.getField("s10035_h4_aa").getInt(null);
    assertNotNull(context.getResources().getDrawable(logo));
    assertEquals("drawable", context.getResources().getResourceTypeName(AppResources.Drawable2.home_live_tv_multistate));
  }

  @Test public void layoutsInflateWithTheViewsTheCodeCasts() throws Exception {
    LayoutInflater inflater = LayoutInflater.from(context);
    for (Field f : R.layout.class.getFields())
      assertNotNull(f.getName(), inflater.inflate(f.getInt(null), null));
    View video = inflater.inflate(R.layout.belkin_video, null);
    assertTrue(video.findViewById(R.id.favorites_gallery) instanceof ListView);
    assertTrue(video.findViewById(R.id.volumeseekbar) instanceof SeekBar);
    assertNotNull(context.getAssets().open("Roboto-Bold.ttf"));
  }
}
