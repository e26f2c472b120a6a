package p2p.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.net.records.FrameHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketDigestTest {

    private static Packet received(byte[] bytes) {
        Packet in = Packet.obtain();
        in.setPayload(bytes, bytes.length);
        return in;
    }

    /** A signed packet verifies with its key; a changed byte or another key fails. */
    @Test
    public void digestFailsOnChangedByteOrOtherKey() {
        byte[] key = "session-key-0001".getBytes();
        Packet out = Packet.obtain();
        out.addMessage(new FrameHeader(2, 0x1234), 0);
        out.setKey(key);
        byte[] wire = out.getBytes();

        assertTrue(received(wire.clone()).checkDigest(key));
        assertFalse(received(wire.clone()).checkDigest("session-key-0002".getBytes()));
        byte[] changed = wire.clone();
        changed[3] ^= 1;
        assertFalse(received(changed).checkDigest(key));
    }
}
