package com.calvabex.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device's web answers: each parser on a small body of its own. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParseTest {

  @Test
  public void configGivesInputsAndCapabilities() throws Exception {
    ConfigResponse r = (ConfigResponse) new ConfigResponse().parse("<?xml version=\"1.0\"?><RESPONSE>"
        + "<STATUS>0</STATUS><RESPONSECODE>0</RESPONSECODE><FIRMWARE_REVISION>5020001</FIRMWARE_REVISION>"
        + "<CURRENT_TIME>1765700000</CURRENT_TIME><LAST_INPUT_ID>-1</LAST_INPUT_ID><INPUT_IDS>1 3 4</INPUT_IDS>"
        + "<OEM_ID>7</OEM_ID><SW_CAP>9</SW_CAP></RESPONSE>");
    assertEquals(0, r.statusCode);
    assertEquals(5020001L, r.firmwareRevision);
    assertEquals(1765700000L, r.currentTime);
    assertEquals(1, r.lastInputId);
    assertArrayEquals(new int[] {1, 3, 4}, r.inputIds);
    assertEquals("7", r.oemId);
    assertFalse(r.dvrDisabled);
    assertTrue(r.epgDisabled);
    assertTrue(r.feature8Enabled);
  }

  @Test
  public void recordingsListGivesRecordsWithTheirShowCard() throws Exception {
    String custom = URLEncoder.encode("<custom_data><showcardid>SC1</showcardid><genre>News</genre>"
        + "<prgsvcid>10001</prgsvcid><callLetters>CNWS</callLetters><regionCode>USA</regionCode></custom_data>", "UTF-8")
        .replace("+", "%20");
    SearchResponseParser parser = new SearchResponseParser();
    parser.allowedProfiles = new int[] {4};
    parser.maxWidth = 1280;
    parser.maxHeight = 720;
    parser.parse("<?xml version=\"1.0\"?><RESPONSE><STATUS>0</STATUS><RESPONSECODE>0</RESPONSECODE>"
        + "<FILE_ID>42</FILE_ID><FILE_TITLE>Morning%20Report</FILE_TITLE><FILE_URL>/rec/42.mp4</FILE_URL>"
        + "<FILE_SIZE>1000</FILE_SIZE><RECORDING_PROFILE>4</RECORDING_PROFILE><VIDEO_WIDTH>640</VIDEO_WIDTH>"
        + "<VIDEO_HEIGHT>480</VIDEO_HEIGHT><CUSTOM_DATA>" + custom + "</CUSTOM_DATA><STATE>recorded</STATE>"
        + "<FILE_ID>43</FILE_ID><RECORDING_PROFILE>4</RECORDING_PROFILE><VIDEO_WIDTH>1920</VIDEO_WIDTH>"
        + "<VIDEO_HEIGHT>1080</VIDEO_HEIGHT><STATE>failed</STATE></RESPONSE>");
    assertEquals(2, parser.results.items.size());
    DeviceSettings first = (DeviceSettings) parser.results.items.elementAt(0);
    assertEquals("42", first.name);
    assertEquals("Morning Report", first.serial);
    assertEquals("/rec/42.mp4", first.token);
    assertEquals(1000L, first.startTime);
    assertEquals(0, first.retryCount);
    assertTrue(first.enabled);
    assertEquals("SC1", first.handler.showCardId);
    assertEquals("10001", first.handler.prgSvcId);
    assertEquals("CNWS", first.handler.callLetter);
    DeviceSettings second = (DeviceSettings) parser.results.items.elementAt(1);
    assertEquals(3, second.retryCount);
    assertFalse(second.enabled);
  }

  @Test
  public void scheduleConflictGivesCodeAndConflictingRecord() throws Exception {
    ScheduleRecordingResponse r = (ScheduleRecordingResponse) new ScheduleRecordingResponse().parse(
        "<?xml version=\"1.0\"?><RESPONSE><STATUS>1</STATUS><RESPONSECODE>2</RESPONSECODE>"
        + "<RESPONSEDETAIL>date%2Ftime%20conflict</RESPONSEDETAIL><RECORD><FILE_ID>7</FILE_ID>"
        + "<FILE_TITLE>Live%20Football</FILE_TITLE><SEARCH_TIME>1765713600</SEARCH_TIME><DURATION>3600</DURATION>"
        + "<CHAN_ID>5</CHAN_ID><SCHEDULE_ID>s7</SCHEDULE_ID></RECORD></RESPONSE>");
    assertEquals(1, r.statusCode);
    assertEquals(2, r.responseCode);
    assertEquals("date/time conflict", r.responseDetail);
    assertEquals(1, r.records.items.size());
    DeviceSettings conflict = (DeviceSettings) r.records.items.elementAt(0);
    assertEquals("7", conflict.name);
    assertEquals("Live Football", conflict.serial);
    assertEquals(1765713600L, conflict.lastSeen);
    assertEquals(3600L, conflict.endTime);
    assertEquals(5, conflict.maxRetries);
    assertEquals("s7", conflict.message);
  }
}
