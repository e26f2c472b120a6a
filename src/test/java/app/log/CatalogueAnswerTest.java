package app.log;

import static org.junit.Assert.assertEquals;

import device.booster.PacketBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueAnswerTest {

    /** One 256-character peer record: family, flags, port, address, 16 unused, padding. */
    private static String record(String family, String port, String address) {
        StringBuilder s = new StringBuilder(family + "00" + port + address + "0000000000000000");
        while (s.length() < 256) s.append('0');
        return s.toString();
    }

    /** The lines after the nonce become the device's IPv4 unicast addresses; others are dropped. */
    @Test
    public void answerBecomesTheDeviceAddresses() {
        String answer = "nonce 0123456789abcdef0123456789abcdef\n"
                + record("02", "db3b", "7f000001")   // 127.0.0.1:56123
                + record("02", "06f2", "e00017a1")   // multicast group: dropped
                + record("0a", "db3b", "7f000001")   // not IPv4: dropped
                + record("02", "06f2", "7f000001");  // 127.0.0.1:1778
        int start = answer.indexOf('\n') + 1;
        PacketBuffer peers = new PacketBuffer();

        assertEquals(0, CatalogueClient.parseResponse(answer, start, peers));
        assertEquals(2, peers.tail);
        assertEquals("127.0.0.1:56123", peers.buffers[0].toString());
        assertEquals("127.0.0.1:1778", peers.buffers[1].toString());

        assertEquals(65543, CatalogueClient.parseResponse(answer + "0", start, new PacketBuffer()));
    }
}
