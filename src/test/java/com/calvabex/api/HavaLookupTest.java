package com.calvabex.api;

import static org.junit.Assert.assertEquals;

import app.log.ClientInfoProvider;
import com.evnetia.android.havaplayer.Idle;

import java.util.Arrays;

import host.MakerServers;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The device lookup (type 0) against the catalogue stand-in's registered devices. */
@RunWith(RobolectricTestRunner.class)
public class HavaLookupTest {

  @ClassRule public static final MakerServers SERVERS = new MakerServers();

  @Before
  public void identifyClient() {
    ClientInfoProvider.getInstance().setActivity(Robolectric.buildActivity(Idle.class).get());
  }

  private static HavaLookupResponse lookUp(String name) throws Exception {
    ServiceRequestFactory factory = new ServiceRequestFactory(0);
    ((HavaLookupRequest) factory.envelope.request).havaName = name;
    return (HavaLookupResponse) factory.envelope.request.fetch(null);
  }

  @Test
  public void registeredDeviceGivesItsAddresses() throws Exception {
    HavaLookupResponse r = lookUp("Den");
    assertEquals(0, r.statusCode);
    assertEquals(0, r.expectedType);
    assertEquals("127.0.0.1", r.ip);
    assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), r.ipAddresses);
    assertEquals("Den", r.havaName);
  }

  @Test
  public void unknownAndInactiveDevicesGiveTheirErrorCodes() throws Exception {
    HavaLookupResponse unknown = lookUp("Nobody");
    assertEquals(1, unknown.statusCode);
    assertEquals(204, unknown.responseCode);
    assertEquals("", unknown.ip);
    HavaLookupResponse inactive = lookUp("Attic");
    assertEquals(1, inactive.statusCode);
    assertEquals(408, inactive.responseCode);
  }
}
