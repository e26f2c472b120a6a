package com.evnetia.epg.android.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.android.view.adapter.ChannelNameAdapter;
import host.DeviceStandIn;
import host.MakerServers;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A recording scheduled on the device from a programme, and a conflict, against the listings and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RecordingFromGuideTest {
  @ClassRule public static final MakerServers SERVERS = new MakerServers();
  // a device with nothing scheduled yet
  @ClassRule public static final DeviceStandIn DEVICE = new DeviceStandIn("--seed", "src/test/resources/com/evnetia/epg/android/view/no_schedules.json");

  @Before public void settings() {
    EpgManager.getInstance().getSettings().initialize("NY0001", "Metro Cable Manhattan", 32, 4, 1, "10001", 1, "USA", new int[] {1}, 1);
    HavaManager devices = HavaManager.getInstance(RuntimeEnvironment.getApplication());
    devices.addEntry("Den", "127.0.0.1");
    // a device that is not on the service path: the details offer recording
    devices.getSelectedEntry().setAslLocal(false);
    devices.selectEntry(devices.getSelectedEntry());
    // the phone's screen, as the app measures it
    com.calvabex.api.RangeHolder.setRange(854, 480);
  }

  @After public void reset() {
    EpgManager.getInstance().shutdown();
    HavaManager.getInstance(RuntimeEnvironment.getApplication()).selectEntry(null);
  }

  /** the details of tomorrow's showing of the programme, reached through the channel list */
  private ShowInfoDetails tomorrows(String channel, String programme) throws Exception {
    Intent intent = GuideScreensTest.open(ChannelBrowser.class);
    intent.putExtra("hava_ip", "127.0.0.1");
    ChannelBrowser browser = Robolectric.buildActivity(ChannelBrowser.class, intent).setup().get();
    ListView channels = browser.findViewById(R.id.channelListView);
    GuideScreensTest.await(() -> channels.getAdapter() instanceof ChannelNameAdapter);
    channels.performItemClick(null, GuideScreensTest.position((ChannelNameAdapter) channels.getAdapter(), channel), 0);
    EventBrowser events = Robolectric.buildActivity(EventBrowser.class, shadowOf(browser).getNextStartedActivity()).setup().get();
    ListView programmes = events.findViewById(R.id.eventList);
    GuideScreensTest.await(() -> programmes.getAdapter() != null);
    int last = -1;
    for (int i = 0; i < programmes.getAdapter().getCount(); i++) {
      Object p = programmes.getAdapter().getItem(i);
      if (p != null && ((com.evnetia.epg.cache.Program) p).getName().equals(programme)) last = i;
    }
    programmes.performItemClick(null, last, 0);
    return Robolectric.buildActivity(ShowInfoDetails.class, shadowOf(events).getNextStartedActivity()).setup().get();
  }

  private static void record(ShowInfoDetails details) {
    details.findViewById(R.id.record_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    // keep the stored recording profile
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void aRecordingIsScheduledAndAnOverlappingOneShowsTheConflict() throws Exception {
    ShowInfoDetails news = tomorrows("City News", "Overnight Headlines");
    record(news);
    GuideScreensTest.await(() -> news.getString(R.string.recording_scheduled).equals(ShadowToast.getTextOfLatestToast()));

    // the film runs from the same hour: the device refuses it and lists the news as the conflict
    ShowInfoDetails film = tomorrows("Movie House", "Night Movie Marathon");
    record(film);
    GuideScreensTest.await(() -> shadowOf(film).peekNextStartedActivity() != null);
    Intent next = shadowOf(film).getNextStartedActivity();
    assertEquals(ConflictEditor.class.getName(), next.getComponent().getClassName());
    ConflictEditor editor = Robolectric.buildActivity(ConflictEditor.class, next).setup().get();
    ListView conflicts = editor.findViewById(R.id.conflict_record_list);
    assertEquals(1, conflicts.getAdapter().getCount());
    assertEquals("Overnight Headlines", ((com.calvabex.api.DeviceSettings) conflicts.getAdapter().getItem(0)).serial);
  }

  @Test public void aGenreWithAnAmpersandKeepsItsShowCard() throws Exception {
    com.calvabex.api.ScheduleRecordingRequest schedule = new com.calvabex.api.ScheduleRecordingRequest();
    schedule.fileId = "amp1";
    schedule.searchTime = System.currentTimeMillis() / 1000 + 7 * 86400;
    schedule.duration = 1800;
    schedule.genre = "Science & Nature";
    schedule.fetch("http://127.0.0.1:49177");
    com.calvabex.api.RecordingsRequest list = new com.calvabex.api.RecordingsRequest();
    list.mode = 2;
    java.util.Vector<?> records = ((com.calvabex.api.SearchResponseParser) list.fetch("http://127.0.0.1:49177")).results.items;
    com.calvabex.api.DeviceSettings record = (com.calvabex.api.DeviceSettings) records.elementAt(records.size() - 1);
    assertEquals("amp1", record.name);
    assertEquals("Science & Nature", record.handler.genre);
  }
}
