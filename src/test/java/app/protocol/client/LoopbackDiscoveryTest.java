package app.protocol.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.booster.DataManager;
import app.booster.TaskHandler;
import app.net.records.AddressRecord;
import app.net.records.PayloadPacket;
import app.net.records.ServerEntry;
import app.net.records.WlanManager;
import app.netaddr.IpAddress;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import p2p.session.Packet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * A discovery round and a session over loopback: the app's interface is 127.0.0.1:1778 (the Wi-Fi
 * address), and a socket of this test on another loopback port plays the device.
 */
@RunWith(RobolectricTestRunner.class)
public class LoopbackDiscoveryTest {
    private static final byte[] TOKEN = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static final String ID = "0102030405060708090a0b0c0d0e0f10";
    private DatagramSocket device;

    @Before
    public void setUp() throws Exception {
        device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        WlanDiscoveryManager.devicePort = device.getLocalPort();
        device.setSoTimeout(5000);
        WlanDiscoveryManager.broadcastAddress = "127.0.0.1";
        WlanInterface.multicastGroup = "127.0.0.1";
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        VideoConnectionController.getOrCreate(Robolectric.buildActivity(Activity.class).setup().get());
        DataManager.startManager();
    }

    @After
    public void tearDown() {
        device.close();
        WlanManager.getInstance().stop();
    }

    private static byte[] frame(int type, int seq, byte[] body) {
        byte[] out = new byte[4 + body.length];
        out[0] = 3;
        out[1] = (byte) type;
        out[2] = (byte) (seq >> 8);
        out[3] = (byte) seq;
        System.arraycopy(body, 0, out, 4, body.length);
        return out;
    }

    /** HostRecord: timestamp, four ids, 16-byte token, 128-byte name, 128-byte description. */
    private static void host(DataOutputStream o) throws IOException {
        o.writeInt(0);
        o.write(new byte[8]);
        o.write(TOKEN);
        o.write(Arrays.copyOf("Living Room".getBytes(), 128));
        o.write(Arrays.copyOf("test device".getBytes(), 128));
    }

    private static byte[] announce() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(7);          // id
        o.write(new byte[6]);   // MAC, all zero
        o.writeShort(0);        // capability
        host(o);
        return frame(11, 0, b.toByteArray());
    }

    private static byte[] hello() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(1);
        o.writeShort(1);
        o.writeShort(0);
        o.write(new byte[32]);
        o.writeShort(0);
        o.writeInt(0);
        o.writeInt(0);
        host(o);
        return frame(1, 0, b.toByteArray());
    }

    private boolean announcing = true;
    private SocketAddress from;

    /** The next datagram of the given type; CSEARCH frames on the way are answered while announcing. */
    private byte[] receive(int type) throws IOException {
        while (true) {
            DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
            device.receive(p);
            byte[] data = Arrays.copyOf(p.getData(), p.getLength());
            if (data[1] == 13 && announcing) send(announce(), p.getSocketAddress());
            if (data[1] == type) {
                from = p.getSocketAddress();
                return data;
            }
        }
    }

    private void send(byte[] data, SocketAddress to) throws IOException {
        device.send(new DatagramPacket(data, data.length, to));
    }

    /** Waits for the entry to be there (or gone), answering CSEARCH meanwhile while announcing. */
    private ServerEntry waitFor(WlanConnection wlan, boolean present, long millis) throws IOException {
        long end = System.currentTimeMillis() + millis;
        ServerEntry e = wlan.findServer(ID);
        device.setSoTimeout(100);
        while ((e != null) != present && System.currentTimeMillis() < end) {
            try { receive(-1); } catch (SocketTimeoutException t) { }
            e = wlan.findServer(ID);
        }
        device.setSoTimeout(5000);
        return e;
    }

    @Test
    public void discoveredDeviceServesASessionAndExpires() throws Exception {
        final WlanConnection wlan = (WlanConnection) WlanConnection.create();
        // Queued after the service's own discovery start: this one's listener takes the interfaces.
        DataManager.enqueueRequest(new TaskHandler() {
            public void processTask(Object o) {
                wlan.clearOptions();              // starts discovery: CSEARCH every second
                WlanManager.getInstance().stop();
            }
        }, null, false);
        ServerEntry entry = waitFor(wlan, true, 5000);
        assertNotNull(entry);
        assertEquals("Living%20Room", entry.name);
        assertEquals("127.0.0.1", entry.primary.address.text);

        // The session, joined as HavaService joins it.
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        ProtocolClient client = new ProtocolClient(wlan);
        wlan.attach(client, client);
        client.onTimer(new ResponseCallback() {
            public void onResult(ProtocolClient c, int outcome) { events.add(outcome); }
        });
        client.sendMessage(new PeerRanker() {
            public int rank(ProtocolClient c, Packet p) {
                AddressRecord r = (AddressRecord) p.message;
                byte[] rest = new byte[3];
                try { r.input.readFully(rest); } catch (IOException e) { }
                events.add(r.sequence + ":" + new String(rest));
                p.release();
                return 0;
            }
        });
        client.setMessageHook(new PeerCostFunction() {
            public int cost(ProtocolClient c, Packet p) {
                events.add(new String(((PayloadPacket) p.message).payload));
                p.release();
                return 0;
            }
        });
        client.setPeerAddress(entry.primary.address);
        client.connect();
        assertEquals(24, receive(0).length);      // CHELLO: header, id, MAC, flags, 4 ids
        send(hello(), from);
        assertEquals(1, events.poll(3, TimeUnit.SECONDS));
        assertTrue(client.isConnected());
        assertEquals(ID, client.server.header2.token);

        send(frame(2, 1, new byte[] {0, 0, 0, 77, 0, 5, 1, 1, 0, 0, 0, 0, 'a', 'v', '!'}), from);
        assertArrayEquals(new byte[] {3, 3, 0, 1, 0, 0, 0, 77}, zeroSeq(receive(3)));   // CACK 77
        assertEquals("77:av!", events.poll(3, TimeUnit.SECONDS));

        send(frame(7, 9, "reply".getBytes()), from);
        assertArrayEquals(new byte[] {3, 8, 0, 1, 0, 9, 0, 0}, zeroSeq(receive(8)));    // OOB_ACK of 9
        assertEquals("reply", events.poll(3, TimeUnit.SECONDS));

        client.sendPayload(Packet.obtain(), PayloadPacket.wrap("cmd".getBytes(), 3));
        assertEquals("cmd", new String(receive(7), 4, 3));
        client.disconnect();
        assertEquals(4, receive(4)[1]);
        assertEquals(2, events.poll(3, TimeUnit.SECONDS));

        // No more announces: the address is dropped after 15 s.
        announcing = false;
        long silent = System.currentTimeMillis();
        assertNull(waitFor(wlan, false, 20000));
        assertTrue(System.currentTimeMillis() - silent > 13000);
    }

    /** The sequence field, which counts the client's frames, set to 1 for comparison. */
    private static byte[] zeroSeq(byte[] f) {
        f[2] = 0;
        f[3] = 1;
        return f;
    }
}
