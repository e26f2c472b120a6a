package com.evnetia.android.havaplayer;

import static com.evnetia.android.havaplayer.LiveTvTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evnetia.androidplayer.R;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.android.view.Configuration;
import com.evnetia.epg.android.view.EPG;
import com.evnetia.epg.query.EpgClient;

import host.MakerServers;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Guide set-up opened from the guide's menu, saved on the device stand-in behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class GuideSetupTest {
  private final LiveTvTest live = new LiveTvTest();

  @Rule
  public final ExternalResource liveTv = live.around();

  @After
  public void tearDown() {
    EpgManager.getInstance().shutdown();
  }

  /** Taps the group's button with that label once it is offered. */
  private static void choose(RadioGroup group, String text) throws InterruptedException {
    assertTrue(text, until(() -> {
      for (int i = 0; i < group.getChildCount(); i++) {
        RadioButton button = (RadioButton) group.getChildAt(i);
        if (button.getText().toString().equals(text)) {
          button.performClick();
          return true;
        }
      }
      return false;
    }));
  }

  @Test
  public void fromTheGuidesMenuACountryAndZipAreSavedOnTheDevice() throws Throwable {
    new MakerServers().apply(new Statement() {
      @Override
      public void evaluate() throws Throwable {
        live.press(R.id.tv_guide_button, new String[] {"--accept-licence"}, new Statement() {
          @Override
          public void evaluate() throws Throwable {
            assertTrue(until(() -> shadowOf(live.home).peekNextStartedActivity() != null));
            EPG epg = Robolectric.buildActivity(EPG.class, shadowOf(live.home).getNextStartedActivity()).setup().get();
            Menu menu = new RoboMenu(epg);
            epg.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            epg.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
            Configuration setUp = Robolectric.buildActivity(Configuration.class, shadowOf(epg).getNextStartedActivity()).setup().get();
            // The device's record names the United States for input 1; pick Canada, then a zip and its headend.
            assertTrue(until(() -> ((LinearLayout) setUp.findViewById(R.id.package_layout)).getChildCount() > 1));
            choose(setUp.findViewById(R.id.country_group), "Canada");
            assertTrue(until(() -> ((LinearLayout) setUp.findViewById(R.id.package_layout)).getChildCount() > 1));
            ((EditText) setUp.findViewById(R.id.zip_code_txt)).setText("90210");
            choose(setUp.providerGroup, "Cable");
            choose(setUp.providerRadioGroup, "Valley Cable");
            assertTrue(until(() -> setUp.findViewById(R.id.save_settings_btn).isEnabled()));
            setUp.findViewById(R.id.save_settings_btn).performClick();
            assertTrue(until(setUp::isFinishing));
            // The guide button reads the device's record again, and the settings take it on.
            live.home.findViewById(R.id.tv_guide_button).performClick();
            assertTrue(until(() -> shadowOf(live.home).peekNextStartedActivity() != null));
          }
        });
      }
    }, Description.EMPTY).evaluate();
    EpgClient settings = EpgManager.getInstance().getSettings();
    assertEquals("CAN", settings.currentCountry);
    assertEquals("90210", settings.zipCode);
    assertEquals("CA0001", settings.headendId);
  }
}
