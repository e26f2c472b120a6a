package com.evnetia.epg.query;

import static org.junit.Assert.assertEquals;

import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.query.parse.impl.ChannelListParser;
import com.evnetia.epg.query.transport.ResponseFetcher;

import java.util.Hashtable;
import java.util.Vector;

import host.MakerServers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A listings query through the guide's own request classes to the listings stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListingsQueryTest {

  @ClassRule public static final MakerServers SERVERS = new MakerServers();

  private static Vector channels(String headendId) throws Exception {
    EpgClient client = new EpgClient(null);
    client.selectCountry("USA");
    Hashtable criteria = new Hashtable();
    criteria.put("headendId", headendId);
    criteria.put("tiers", "");
    ResponseFetcher fetcher = new ResponseFetcher(1);
    try {
      Vector lists = (Vector) new ChannelListParser(null).parseStream(
          fetcher.open(client.getQueryUrl(), new QueryOperation("selectCableSources", criteria)));
      return (Vector) lists.elementAt(0);
    } finally {
      fetcher.close();
    }
  }

  @Test
  public void channelQueryGivesTheHeadendsLineup() throws Exception {
    Vector metro = channels("NY0001");
    assertEquals(4, metro.size());
    assertEquals("City News", ((Channel) metro.elementAt(0)).getSourceName());
    Vector valley = channels("CA0001");
    assertEquals(2, valley.size());
    assertEquals("MOVH", ((Channel) valley.elementAt(1)).getCallLetters());
  }
}
