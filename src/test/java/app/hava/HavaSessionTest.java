package app.hava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import app.remote.protocol.ChannelInfo;

import device.booster.BoosterControllerTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HavaSessionTest {

    static final class Session extends HavaSession {
        Session(Transport transport) { super(transport); }
        @Override protected StreamSelection createStreamParams() { return null; }
        @Override protected void applyKeyMap() {}
        @Override protected int startStream(boolean a, boolean b, boolean c) { return 0; }
        @Override protected void handleUnknownAspect() {}
        @Override public void onFlushRequest(int t, boolean s) {}
    }

    private final RecordingTransport transport = new RecordingTransport();
    private final Session session = new Session(transport);

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The connect event of a session that is connecting. */
    private void connected() {
        session.state = 2;
        session.accept(Integer.valueOf(1), null);
        idle();
        assertArrayEquals(new int[] {1, 0}, transport.results.firstElement());
    }

    @Test
    public void refusedLicenceEndsTheConnectWithCode14() throws Exception {
        connected();
        // The licence key goes first and alone.
        assertEquals(38, session.engine.currentCommand);
        session.accept(Integer.valueOf(0), BoosterControllerTest.reply(103, 5, new byte[0]));
        idle();
        assertArrayEquals(new int[] {0, 14}, transport.lastResult());
    }

    @Test
    public void keyPressBecomesTheIrCommandForTheDevice() throws Exception {
        session.state = 3;
        session.engine.requestDeviceInfo2();
        session.engine.sendPendingCommand();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeInt(132);
        body.writeInt(1);
        body.writeInt(0x3005);
        body.write(new byte[20]);
        body.write(new byte[96]);
        body.writeInt(0);
        session.accept(Integer.valueOf(0), BoosterControllerTest.aggregateReply(bytes.toByteArray()));
        idle();
        ChannelInfo device = session.versionInfo.deviceInfo;
        assertEquals(0x3005, device.deviceId);
        assertEquals(3, session.deviceType);

        // The learned device's key map (IR blaster reply): keys 1 to 12.
        bytes = new ByteArrayOutputStream();
        body = new DataOutputStream(bytes);
        body.writeInt(1);
        body.writeInt(0);
        body.writeByte(13);
        body.writeByte(0);
        for (int key = 1; key <= 12; key++) {
            body.writeByte(key);
        }
        session.accept(Integer.valueOf(0), BoosterControllerTest.aggregateReply(bytes.toByteArray()));
        idle();

        assertEquals(-1, session.sendKey(40, false));
        assertEquals(0, session.sendKey(12, false));
        DataInputStream cmd = new DataInputStream(new ByteArrayInputStream(
                BoosterControllerTest.command(session.engine, "sent", 0)));
        cmd.skipBytes(4);
        assertEquals(15, cmd.readInt());
        cmd.skipBytes(8);
        assertEquals(268, cmd.readInt());
        assertEquals(1, cmd.readInt());
        assertEquals(0, cmd.readInt());
        assertEquals(7, cmd.readByte());
        assertEquals(1, cmd.readByte());
        assertEquals(0x3005, cmd.readShort());
        assertEquals(12, cmd.readByte());
    }
}
