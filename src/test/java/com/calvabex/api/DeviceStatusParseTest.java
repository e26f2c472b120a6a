package com.calvabex.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device's status block (ping): codes are read by element name under Android's SAX parser. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusParseTest {

  @Test
  public void statusBlockGivesCodesAndDecodedDetail() throws Exception {
    PingResponse r = new PingResponse();
    r.parse("<?xml version=\"1.0\"?><RESPONSE><STATUS>1</STATUS><RESPONSECODE>14</RESPONSECODE>"
        + "<RESPONSEDETAIL>disk%20full</RESPONSEDETAIL><OTHER>9</OTHER></RESPONSE>");
    assertEquals(1, r.statusCode);
    assertEquals(14, r.responseCode);
    assertEquals("disk full", r.responseDetail);
    assertEquals(9, r.expectedType);
  }
}
