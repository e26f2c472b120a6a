package com.evnetia.epg.android.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.storage.ChannelFavourites;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.android.view.adapter.ChannelDateTimeAdapter;
import com.evnetia.epg.android.view.adapter.ChannelNameAdapter;
import com.evnetia.epg.android.view.adapter.SearchGroupAdapter;
import com.evnetia.epg.cache.Channel;
import host.MakerServers;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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

/** The guide's browse screens against the listings stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {
  @ClassRule public static final MakerServers SERVERS = new MakerServers();

  @Before public void settings() {
    // Metro Cable (listings.json), all tiers, digital cable box, zip 10001, input 1
    EpgManager.getInstance().getSettings().initialize("NY0001", "Metro Cable Manhattan", 32, 4, 1, "10001", 1, "USA", new int[] {1}, 1);
  }

  @After public void reset() {
    EpgManager.getInstance().shutdown();
    HavaManager.getInstance(RuntimeEnvironment.getApplication()).selectEntry(null);
  }

  static Intent open(Class<?> screen) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
    intent.putExtra("hava_name", "Den");
    intent.putExtra("hava_ip", "");
    intent.putExtra("video_input", 1);
    return intent;
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(done.getAsBoolean());
  }

  static int position(ChannelNameAdapter adapter, String name) {
    for (int i = 0; i < adapter.getCount(); i++)
      if (adapter.getProgramAt(i) != null && adapter.getProgramAt(i).getSourceName().equals(name)) return i;
    return -1;
  }

  @Test public void channelsThenAChannelsProgrammesThenAProgrammesDetails() throws Exception {
    ChannelBrowser browser = Robolectric.buildActivity(ChannelBrowser.class, open(ChannelBrowser.class)).setup().get();
    ListView channels = browser.findViewById(R.id.channelListView);
    await(() -> channels.getAdapter() instanceof ChannelNameAdapter);
    ChannelNameAdapter byName = (ChannelNameAdapter) channels.getAdapter();
    // Metro Cable's lineup: City News, Sports Central on 5 and 105, Movie House, sorted by name with section headers
    int news = position(byName, "City News");
    assertTrue(news >= 0);
    assertEquals(2, byName.getProgramAt(news).getChannelNumber());

    channels.performItemClick(null, news, 0);
    EventBrowser events = Robolectric.buildActivity(EventBrowser.class, shadowOf(browser).getNextStartedActivity()).setup().get();
    ListView programmes = events.findViewById(R.id.eventList);
    await(() -> programmes.getAdapter() != null);
    // today's and tomorrow's three programmes, below a header for each day
    int shown = 0;
    for (int i = 0; i < programmes.getAdapter().getCount(); i++) if (programmes.getAdapter().getItem(i) != null) shown++;
    assertEquals(6, shown);
    assertNull(programmes.getAdapter().getItem(0));

    programmes.performItemClick(null, 1, 0);
    ShowInfoDetails details = Robolectric.buildActivity(ShowInfoDetails.class, shadowOf(events).getNextStartedActivity()).setup().get();
    assertEquals("Overnight Headlines", ((TextView) details.findViewById(R.id.title)).getText().toString());
    await(() -> "News through the night.".equals(((TextView) details.findViewById(R.id.description)).getText().toString()));
    assertEquals("Night desk", ((TextView) details.findViewById(R.id.summary)).getText().toString());
  }

  /** the main screen as it opens outside service mode: the device's lookup first */
  static EPG openMainScreen(String device) {
    app.log.ClientInfoProvider.getInstance().setActivity(Robolectric.buildActivity(com.evnetia.android.havaplayer.Idle.class).get());
    HavaManager devices = HavaManager.getInstance(RuntimeEnvironment.getApplication());
    devices.addEntry(device, "");
    devices.getSelectedEntry().setAslLocal(false);
    devices.selectEntry(devices.getSelectedEntry());
    com.calvabex.common.HBaseHttpActivity.currentLogo = null;
    return Robolectric.buildActivity(EPG.class, open(EPG.class)).setup().get();
  }

  @Test public void theMainScreenLooksTheDeviceUpThenOpensEachBrowser() throws Exception {
    EPG epg = openMainScreen("Den");
    // the lookup's address, then the server time, then the logo refresh
    await(() -> com.calvabex.common.HBaseHttpActivity.currentLogo != null);
    assertEquals("127.0.0.1", epg.havaIp);
    assertEquals("USA", com.calvabex.common.HBaseHttpActivity.currentLogo.region);
    assertFalse(epg.isFinishing());
    int[] buttons = {R.id.channel_browser_button, R.id.channel_browser_datetime_button, R.id.search_button};
    Class<?>[] screens = {ChannelBrowser.class, DatetimePicker.class, SearchByKeywords.class};
    for (int i = 0; i < buttons.length; i++) {
      tap(epg.findViewById(buttons[i]));
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(epg).getNextStartedActivity();
      assertEquals(screens[i].getName(), next.getComponent().getClassName());
      assertEquals("127.0.0.1", next.getStringExtra("hava_ip"));
      while (shadowOf(epg).getNextStartedActivity() != null);
    }
  }

  @Test public void anUnknownDeviceClosesTheMainScreen() throws Exception {
    EPG epg = openMainScreen("Nobody");
    await(epg::isFinishing);
    assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
  }

  @Test public void theDailyIrCodeUpdateDownloadsAndExtractsTheCodes() throws Exception {
    ChannelBrowser browser = Robolectric.buildActivity(ChannelBrowser.class, open(ChannelBrowser.class)).setup().get();
    browser.checkIrXmlUpdate();
    // the version that IRversion.xml names is saved once its archive is extracted under it
    await(() -> AppPreferences.getIrXmlVersion(browser) == 3);
    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/maker/IRxml/default.xml")),
        Files.readAllBytes(new File(browser.getDir("irxmls_3", 0), "IRxml/default.xml").toPath()));
  }

  @Test public void channelsAtADateAndTimePicked() throws Exception {
    HavaManager.getInstance(RuntimeEnvironment.getApplication()).addEntry("Den", "");
    DatetimePicker picker = Robolectric.buildActivity(DatetimePicker.class, open(DatetimePicker.class)).setup().get();
    ListView dates = picker.findViewById(R.id.date_picker_list);
    ListView times = picker.findViewById(R.id.time_picker_list);
    await(() -> dates.getAdapter() != null);
    // five days from today; today offers only the slots still to come
    assertEquals(5, dates.getAdapter().getCount());
    Calendar now = Calendar.getInstance();
    assertEquals(now.get(Calendar.HOUR_OF_DAY) + (now.get(Calendar.MINUTE) < 30 ? ":00" : ":30"), times.getAdapter().getItem(0));
    // tomorrow, 13:00
    dates.performItemClick(null, 1, 0);
    assertEquals(48, times.getAdapter().getCount());
    times.performItemClick(null, 26, 0);
    tap(picker.findViewById(R.id.getlistings_button));
    Intent[] started = new Intent[1];
    await(() -> started[0] != null || (started[0] = shadowOf(picker).getNextStartedActivity()) != null);
    Intent intent = started[0];
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DATE, 1);
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + ",13:00", intent.getStringExtra("datetime"));

    ChannelBrowserDatetime browser = Robolectric.buildActivity(ChannelBrowserDatetime.class, intent).setup().get();
    ListView list = browser.findViewById(R.id.channelList);
    await(() -> list.getAdapter() instanceof ChannelDateTimeAdapter);
    ChannelDateTimeAdapter adapter = (ChannelDateTimeAdapter) list.getAdapter();
    StringBuilder shown = new StringBuilder();
    for (int i = 0; i < adapter.getCount(); i++) {
      Channel c = adapter.getProgramAt(i);
      if (c != null) shown.append(c.getChannelNumber()).append(' ').append(((com.evnetia.epg.cache.Program) c.getSiblings().elementAt(0)).getName()).append(';');
    }
    // what airs at 13:00 on each channel of the lineup
    String s = shown.toString();
    assertTrue(s, s.contains("2 News All Day;") && s.contains("5 Live Football;") && s.contains("105 Live Football;") && s.contains("11 Morning Report Movie;"));
  }

  @Test public void aKeywordSearchAndAGroupOfResults() throws Exception {
    SearchByKeywords search = Robolectric.buildActivity(SearchByKeywords.class, open(SearchByKeywords.class)).setup().get();
    android.widget.EditText keywords = search.findViewById(R.id.search_keywords);
    keywords.setText("   ");
    tap(search.findViewById(R.id.search_button));
    assertNull(shadowOf(search).getNextStartedActivity());
    keywords.setText(" football ");
    tap(search.findViewById(R.id.search_button));
    Intent intent = shadowOf(search).getNextStartedActivity();
    assertEquals("football", intent.getStringExtra("search_keywords"));

    SearchResultBrowser results = Robolectric.buildActivity(SearchResultBrowser.class, intent).setup().get();
    ListView list = results.findViewById(R.id.resultList);
    await(() -> list.getAdapter() instanceof SearchGroupAdapter);
    // one row per programme name: its showings on channels 5 and 105 together
    SearchGroupAdapter groups = (SearchGroupAdapter) list.getAdapter();
    assertEquals(1, groups.getCount());
    assertEquals(SearchGroupAdapter.TYPE_GROUP, groups.getItemViewType(0));
    list.performItemClick(null, 0, 0);
    Intent expand = shadowOf(results).getNextStartedActivity();
    ExpandedSearchResultBrowser expanded = Robolectric.buildActivity(ExpandedSearchResultBrowser.class, expand).setup().get();
    ListView shown = expanded.findViewById(R.id.resultList);
    assertEquals("Live Football", ((TextView) expanded.findViewById(R.id.title)).getText().toString());
    assertEquals(2, shown.getAdapter().getCount());
    shown.performItemClick(null, 0, 0);
    assertEquals(ShowInfoDetails.class.getName(), shadowOf(expanded).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void aFavouriteChannelAddedAndRemoved() throws Exception {
    ChannelBrowser browser = Robolectric.buildActivity(ChannelBrowser.class, open(ChannelBrowser.class)).setup().get();
    ListView channels = browser.findViewById(R.id.channelListView);
    await(() -> channels.getAdapter() instanceof ChannelNameAdapter);
    ChannelNameAdapter byName = (ChannelNameAdapter) channels.getAdapter();
    int movies = position(byName, "Movie House");
    View row = byName.getView(movies, null, channels);
    ((CheckBox) row.findViewById(R.id.is_favorite)).setChecked(true);
    assertTrue(browser.getFavoritesManager().hasFavourite("Den", 1, "10003"));

    HavaManager.getInstance(RuntimeEnvironment.getApplication()).addEntry("Den", "");
    FavoriteEditor editor = Robolectric.buildActivity(FavoriteEditor.class, open(FavoriteEditor.class)).setup().get();
    ListView favourites = editor.findViewById(R.id.favoriteList);
    // the list is loaded again once the logo refresh is done
    await(() -> editor.downloadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
    assertEquals(1, favourites.getAdapter().getCount());
    View delete = favourites.getAdapter().getView(0, null, favourites).findViewById(R.id.delete_favorite);
    // a first tap selects it, a second removes it
    tap(delete);
    assertTrue(editor.isEditMode());
    tap(delete);
    assertEquals(0, favourites.getAdapter().getCount());
    assertFalse(browser.getFavoritesManager().hasFavourite("Den", 1, "10003"));
  }

  @Test public void aFavouriteStoredWithoutARegionCodeIsKeptWhenAnotherIsAdded() throws Exception {
    String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
    Files.write(Paths.get(dir, "Den_1.xml"), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Favourites>"
        + "<Item ChannelNumbers=\"4\" ProgramServiceID=\"10001\" SourceID=\"1\" SourceName=\"News One\" ImageID=\"\" CallLetter=\"NWS1\" />"
        + "</Favourites>").getBytes("UTF-8"));
    ChannelFavourites store = new ChannelFavourites(dir);
    ChannelFavourites.FavouriteItem movies = store.new FavouriteItem();
    movies.channelNumbers = "7";
    movies.programServiceId = "10003";
    movies.sourceId = "3";
    movies.sourceName = "Movie House";
    movies.imageId = "";
    movies.callLetter = "MOVH";
    assertTrue(store.addFavourite("Den", 1, movies));
    assertTrue(store.hasFavourite("Den", 1, "10001"));
    assertTrue(store.hasFavourite("Den", 1, "10003"));
  }

  static void tap(View v) {
    v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
    v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
  }
}
