package com.evnetia.epg;

import static org.junit.Assert.*;

import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.Headend;
import com.evnetia.epg.cache.Listing;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.cache.ProgramDetail;
import com.evnetia.epg.cache.Provider;
import com.evnetia.epg.cache.Tier;
import com.evnetia.epg.cache.TypedName;
import com.evnetia.epg.cache.ValidationStatus;
import com.evnetia.epg.query.EpgClient;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EpgEngine against a listings server on loopback that answers each operation with the test's own XML. */
@RunWith(RobolectricTestRunner.class)
public class EpgEngineTest {
  private HttpServer server;
  private final Map<String, String> answers = new HashMap<>();
  private final LinkedBlockingQueue<String> queries = new LinkedBlockingQueue<>();
  private final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
  private final EpgListener listener = new EpgListener() {
    public void onResponse(int type, EpgResponse r) { replies.add(new Object[] {type, r, true}); }
    public void onError(int type, EpgResponse r) { replies.add(new Object[] {type, r, false}); }
  };
  private EpgEngine engine;
  private volatile CountDownLatch hold = new CountDownLatch(0);

  @Before public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/currenttime", x -> {
      byte[] b = "2026-12-14 10:30:00+00".getBytes("UTF-8");
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.createContext("/xmlquery", x -> {
      String q = URLDecoder.decode(x.getRequestURI().getRawQuery().replaceFirst("^responseType=ZIP&xmlq=", ""), "UTF-8");
      Matcher m = Pattern.compile("operation=\"(\\w+)\"").matcher(q);
      String xml = m.find() ? answers.get(m.group(1)) : null;
      queries.add(q);
      if (q.contains("\"selectProviderTypes\"")) try { hold.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { }
      if (xml == null) { x.sendResponseHeaders(404, -1); x.close(); return; }
      x.sendResponseHeaders(200, 0);
      try (OutputStream out = new GZIPOutputStream(x.getResponseBody())) { out.write(xml.getBytes("UTF-8")); }
      x.close();
    });
    server.start();
    Vector<Listing> servers = new Vector<>();
    servers.add(new Listing("USA", "United States", "listings-host.example", "" + server.getAddress().getPort(), "listings-host.example"));
    EpgClient client = new EpgClient(servers);
    // headend, name, tiers 1|2, device type B, cable, zip, input 1
    client.initialize("H100", "Town Cable", 3, 2, 1, "12345", 1, "USA", new int[] {1}, 1);
    engine = EpgEngine.create(client);
  }

  @After public void stop() {
    engine.shutdown();
    server.stop(0);
  }

  private EpgResponse reply(int type, boolean ok) throws Exception {
    Object[] r = replies.poll(20, TimeUnit.SECONDS);
    assertNotNull("no reply of type " + type, r);
    assertEquals(type, r[0]);
    assertEquals("reply of type " + type + " ok", ok, r[2]);
    return (EpgResponse) r[1];
  }

  /** the last query the server saw for the operation */
  private String query(String operation) throws Exception {
    String q, last = null;
    while ((q = queries.poll(1, TimeUnit.SECONDS)) != null) if (q.contains('"' + operation + '"')) last = q;
    return last;
  }

  @Test public void browsesChannelsProgrammesDetailsTimesAndKeywords() throws Exception {
    engine.requestCurrentTime(listener);
    Calendar now = (Calendar) reply(3, true).payload;
    assertEquals(10, now.get(Calendar.HOUR_OF_DAY));
    assertEquals(30, now.get(Calendar.MINUTE));

    String channel = "prgSvcId=\"S1\" sourceId=\"10\" sourceName=\"News One\" channelNum=\"7 12\" offset=\"0\"";
    answers.put("selectCableSources", "<channels><channel " + channel + "/><channel sourceName=\"broken\"/></channels>");
    engine.getChannels(listener);
    Vector<Channel> channels = (Vector<Channel>) ((Vector) reply(0, true).payload).elementAt(0);
    String q = query("selectCableSources");
    assertTrue(q, q.contains("headendId=\"H100\"") && q.contains("tiers=\"1,2\"") && q.contains("deviceType=\"B\""));
    assertEquals(2, channels.size());
    assertEquals(12, channels.elementAt(1).getChannelNumber());

    answers.put("selectPrograms", "<programs><program TMSId=\"EP1\" airDuration=\"PT01H30M\" airTime=\"10:30\" date=\"2026-12-14\" name=\"Morning\"/></programs>");
    engine.requestChannelEpg(listener, channels.elementAt(0));
    Vector programs = ((Channel) ((Vector) ((Vector) reply(1, true).payload).elementAt(0)).elementAt(0)).getSiblings();
    assertTrue(query("selectPrograms").contains("prgSvcId=\"S1\""));
    Program program = (Program) programs.elementAt(0);
    assertEquals(5400, program.getDurationSeconds());

    answers.put("selectProgramDetail", "<programDetail><desc>Headlines.</desc><episodeinfo rating=\"TV-G\">Part one</episodeinfo></programDetail>");
    engine.requestEventDetail(listener, program);
    ProgramDetail detail = (ProgramDetail) reply(2, true).payload;
    assertTrue(query("selectProgramDetail").contains("TMSId=\"EP1\""));
    assertEquals("Headlines.", detail.getDescription());
    assertEquals("Part one", detail.getEpisodeTitle());

    String event = "<event " + channel + " TMSId=\"EP1\" airDuration=\"PT00H30M\" airTime=\"10:30\" date=\"2026-12-14\" name=\"Morning\"/>";
    answers.put("searchCableChannelsByDatetime", "<events>" + event + "</events>");
    Calendar at = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    at.clear();
    at.set(2026, Calendar.DECEMBER, 14, 10, 30);
    Vector<Calendar> times = new Vector<>();
    times.add(at);
    engine.requestEpgAtTimes(listener, times);
    Vector groups = (Vector) reply(4, true).payload;
    assertTrue(query("searchCableChannelsByDatetime").contains("datetime=\"2026-12-14 10:30\""));
    assertEquals(1, groups.size());
    assertEquals(2, ((Vector) groups.elementAt(0)).size());

    answers.put("searchCableChannelsByKeyword", "<result><event_group name=\"Morning\">" + event + "</event_group>" + event.replace("EP1", "EP2") + "</result>");
    engine.forwardQuery(listener, "morning", 20);
    groups = (Vector) reply(5, true).payload;
    q = query("searchCableChannelsByKeyword");
    assertTrue(q, q.contains("keyword=\"morning\"") && q.contains("limit=\"20\""));
    // the named group and one group for the event outside it
    assertEquals(2, groups.size());
    assertEquals("Morning", ((Program) ((Channel) ((Vector) groups.elementAt(0)).elementAt(0)).getSiblings().elementAt(0)).getName());
  }

  @Test public void standaloneEventsBeforeAGroupAreKept() throws Exception {
    String channel = "prgSvcId=\"S1\" sourceId=\"10\" sourceName=\"News One\" channelNum=\"7\" offset=\"0\"";
    String event = "<event " + channel + " TMSId=\"EP1\" airDuration=\"PT00H30M\" airTime=\"10:30\" date=\"2026-12-14\" name=\"Morning\"/>";
    answers.put("searchCableChannelsByKeyword", "<result>" + event.replace("EP1", "EP2") + "<event_group name=\"Morning\">" + event + "</event_group></result>");
    engine.forwardQuery(listener, "morning", 20);
    Vector groups = (Vector) reply(5, true).payload;
    assertEquals(2, groups.size());
    assertEquals("EP2", ((Program) ((Channel) ((Vector) groups.elementAt(1)).elementAt(0)).getSiblings().elementAt(0)).getTmsId());
  }

  @Test public void aChannelRequestIsAnsweredAfterALateTimeSlot() throws Exception {
    EpgManager manager = EpgManager.getInstance();
    manager.setSettings(engine.getSettings());
    try {
      answers.put("selectProviderTypes", "<providers/>");
      answers.put("searchCableChannelsByDatetime", "<events/>");
      answers.put("selectPrograms", "<programs><program TMSId=\"EP1\" airDuration=\"PT01H30M\" airTime=\"10:30\" date=\"2026-12-14\" name=\"Morning\"/></programs>");
      // the server holds this query, so the time slot is answered only after the channel request
      hold = new CountDownLatch(1);
      manager.requestProviderTypes(listener);
      Calendar at = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      at.clear();
      at.set(2026, Calendar.DECEMBER, 14, 10, 30);
      manager.requestEpgAtTime(listener, "", at, 0);
      manager.requestChannelEpg(listener, "", new Channel("7", "News One"));
      hold.countDown();
      reply(9, true);
      reply(1, true);
    } finally {
      manager.shutdown();
    }
  }

  @Test public void answersTheGuideSetUpQueries() throws Exception {
    answers.put("selectProviderTypes", "<providers><provider id=\"1\">Cable</provider><provider id=\"3\">Antenna</provider></providers>");
    engine.requestProviderTypes(listener);
    Vector types = (Vector) reply(9, true).payload;
    assertEquals(3, ((Provider) types.elementAt(1)).getId());
    assertEquals("Antenna", ((Provider) types.elementAt(1)).getName());

    answers.put("selectTiers", "<tiers><tier id=\"1\">Basic</tier><tier id=\"2\">Sports</tier></tiers>");
    engine.requestTiers(listener);
    assertEquals("Sports", ((Tier) ((Vector) reply(8, true).payload).elementAt(1)).getName());

    answers.put("selectHeadends", "<headends><headend headendId=\"H100\" name=\"Town Cable\" msoId=\"M1\" msoName=\"Town\"/></headends>");
    engine.requestHeadends(listener, 1, "12345");
    Headend headend = (Headend) ((Vector) reply(6, true).payload).elementAt(0);
    String q = query("selectHeadends");
    assertTrue(q, q.contains("zip=\"12345\"") && q.contains("providerType=\"1\""));
    assertEquals("H100", headend.getHeadendId());
    assertEquals(1, headend.getSourceType());

    answers.put("selectCableProviders", "<providers><provider id=\"1\">Cable</provider></providers>");
    engine.requestProviders(listener);
    assertEquals(1, ((Provider) ((Vector) reply(11, true).payload).elementAt(0)).getId());

    answers.put("selectCableDevices", "<devices><device name=\"Box B\" type=\"B\"/></devices>");
    engine.requestDevices(listener, headend);
    Vector devices = (Vector) reply(7, true).payload;
    assertEquals("B", ((TypedName) devices.elementAt(0)).getType());
    assertSame(devices, headend.getDevices());

    answers.put("validateZip", "<status>VALID</status>");
    engine.validateZip(listener, "Antenna", "12345");
    assertTrue(((ValidationStatus) reply(10, true).payload).isValid());
    answers.put("validateZip", "<status>INVALID</status>");
    engine.validateZip(listener, "Antenna", "1234X");
    assertFalse(((ValidationStatus) reply(10, true).payload).isValid());
  }

  @Test public void failedQueriesAreErrorsAndCancelledOnesAreNotAnswered() throws Exception {
    // no answer for the operation: the server says 404
    engine.getChannels(listener);
    EpgResponse r = reply(0, false);
    assertTrue(r.payload instanceof Exception);
    assertEquals(0, r.request.type);

    // a malformed body is an error too
    answers.put("selectTiers", "<tiers><tier id=\"1\">");
    engine.requestTiers(listener);
    assertTrue(reply(8, false).payload instanceof Exception);

    // paused while the server is still answering: that reply is dropped, later requests still run
    answers.put("selectProviderTypes", "<providers/>");
    answers.put("selectTiers", "<tiers/>");
    hold = new CountDownLatch(1);
    engine.requestProviderTypes(listener);
    assertNotNull(queries.poll(20, TimeUnit.SECONDS));
    engine.pause();
    hold.countDown();
    engine.requestTiers(listener);
    reply(8, true);
    assertTrue(replies.isEmpty());
  }
}
