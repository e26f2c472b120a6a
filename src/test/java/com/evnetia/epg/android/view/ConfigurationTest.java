package com.evnetia.epg.android.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.EpgManager;
import host.MakerServers;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Guide set-up against the listings stand-in: country, provider type, zip, headend. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
  @ClassRule public static final MakerServers SERVERS = new MakerServers();
  private Configuration config;

  @Before public void open() throws Exception {
    // not yet configured; the device has input 1
    EpgManager.getInstance().getSettings().setSourceParams("USA", new int[] {1}, 1, 1);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), Configuration.class);
    intent.putExtra("hava_name", "Den");
    intent.putExtra("hava_ip", "");
    intent.putExtra("video_input", 1);
    intent.putExtra("launch_activity", 0);
    config = Robolectric.buildActivity(Configuration.class, intent).setup().get();
    // the default country asks for the provider types, then the tiers
    await(() -> ((LinearLayout) config.findViewById(R.id.package_layout)).getChildCount() > 1);
  }

  @After public void reset() {
    EpgManager.getInstance().shutdown();
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(done.getAsBoolean());
  }

  private RadioButton button(RadioGroup g, String text) {
    for (int i = 0; i < g.getChildCount(); i++)
      if (((RadioButton) g.getChildAt(i)).getText().toString().equals(text)) return (RadioButton) g.getChildAt(i);
    fail(text + " not offered");
    return null;
  }

  @Test public void aCountryProviderAndZipLeadToTheHeadendsAndSaving() throws Exception {
    assertTrue(button(config.findViewById(R.id.country_group), "United States").isChecked());
    ((EditText) config.findViewById(R.id.zip_code_txt)).setText("10001");
    button(config.providerGroup, "Cable").setChecked(true);
    // the headends of that provider type at that zip
    await(() -> config.providerRadioGroup.getChildCount() == 1);
    button(config.providerRadioGroup, "Metro Cable Manhattan").setChecked(true);
    await(() -> config.findViewById(R.id.save_settings_btn).isEnabled());
  }

  @Test public void anInvalidZipIsAnsweredAsSuch() throws Exception {
    ((EditText) config.findViewById(R.id.zip_code_txt)).setText("99999");
    button(config.providerGroup, "Antenna").setChecked(true);
    await(() -> config.getString(R.string.invalid_zip_code).equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(config.findViewById(R.id.save_settings_btn).isEnabled());
  }
}
