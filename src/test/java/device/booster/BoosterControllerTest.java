package device.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.hava.ChannelTuner;
import app.hava.RecordingTransport;
import app.remote.protocol.CommandParams;
import app.remote.protocol.DeviceBlock;
import app.remote.protocol.ItemComparator;
import app.remote.protocol.LongPair;
import app.remote.protocol.ProfileHolder;
import app.remote.protocol.Result;
import app.remote.protocol.SlotTable;
import app.remote.protocol.StreamProfile;
import app.remote.protocol.TunerState;
import app.soltetia.BoosterPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BoosterControllerTest {

    private final Vector<Object[]> replies = new Vector<Object[]>();
    private BoosterController controller;

    @Before
    public void setUp() {
        controller = new BoosterController(0, new RecordingTransport());
        controller.setResponseCallback(new ItemComparator() {
            @Override
            public int onCommandResult(Object result, Object code) {
                replies.add(new Object[] {result, code});
                return 0;
            }
        }, null);
    }

    public static byte[] queued(BoosterController bc, int index) throws Exception {
        return command(bc, "requests", index);
    }

    /** The bytes of a command in the controller's queue ("requests") or in its last aggregate ("sent"). */
    public static byte[] command(BoosterController bc, String list, int index) throws Exception {
        Field q = BoosterController.class.getDeclaredField("commandQueue");
        q.setAccessible(true);
        Field r = AggregateSender.class.getDeclaredField(list);
        r.setAccessible(true);
        ProfileHolder holder = (ProfileHolder) ((Vector) r.get(q.get(bc))).elementAt(index);
        return (byte[]) ((BoosterPacket) holder.profile.payload).payloads.elementAt(0);
    }

    /** A reply as the device sends it: the 20 byte header, then the body. */
    public static BoosterPacket reply(int commandId, int error, byte[] body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(20);
        out.writeInt(commandId);
        out.writeInt(0);
        out.writeInt(error);
        out.writeInt(body.length);
        out.write(body);
        BoosterPacket packet = new BoosterPacket();
        packet.type = 1;
        packet.length = (short) (20 + body.length);
        packet.payloads.addElement(bytes.toByteArray());
        return packet;
    }

    /** An aggregate reply (command 11) with one unit: u32 status 0, u16 length, u16 checksum, body. */
    public static BoosterPacket aggregateReply(byte[] unit) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(8);
        out.writeByte(8);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(0);
        out.writeShort(unit.length);
        out.writeShort(0);
        out.write(unit);
        return reply(11, 0, bytes.toByteArray());
    }

    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    private Result lastReply(int code) {
        Object[] last = replies.lastElement();
        assertEquals(code, ((Integer) last[1]).intValue());
        return (Result) last[0];
    }

    @Test
    public void generalInfoReplyGivesGenerationFirmwareAndInputs() throws Exception {
        controller.requestGeneralInfo2();
        DataInputStream cmd = in(queued(controller, 0));
        assertEquals(20, cmd.readInt());
        assertEquals(122, cmd.readInt());
        cmd.skipBytes(8);
        assertEquals(4, cmd.readInt());
        assertEquals(208, cmd.readInt());
        controller.sendPendingCommand();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeInt(208);
        body.write(new byte[16]);
        body.writeInt(6123456);
        body.writeInt(12034056);
        body.writeInt(3);
        body.write("OEM".getBytes());
        body.write(new byte[21]);
        body.write(new byte[8]);
        body.write("PROD\0\0\0\0".getBytes());
        // hardware caps: sizes, flags, input list (2 entries, stride 4, at offset 40), caps words
        body.writeShort(128);
        body.writeShort(36);
        body.writeInt(1);
        body.writeByte(4);
        body.writeByte(2);
        body.writeShort(40);
        body.write(new byte[4]);
        body.write(new byte[4]);
        body.writeInt(0);
        body.writeInt(1);
        body.writeInt(0);
        body.writeInt(0);
        byte[] raw = new byte[92];
        raw[4] = 2;
        raw[8] = 0;
        body.write(raw);
        body.writeInt(0x00050007);
        body.writeInt(13);
        controller.handleResponse(aggregateReply(bytes.toByteArray()), 0);

        Result result = lastReply(31);
        assertEquals(0, result.code);
        TunerState info = (TunerState) result.payload;
        assertEquals(12034056, info.firmwareCode);
        assertEquals(3, info.irVersion);
        assertEquals("PROD", info.name);
        assertEquals(13L, info.permissions);
        assertEquals(0x00050007L, info.buildNumber);
        assertEquals('O', info.data24[0]);
        assertEquals(6, controller.hardwareRevision);
        assertEquals(2, controller.inputTypeCount);
        assertEquals(0, controller.inputTypes[0]);
        assertEquals(2, controller.inputTypes[1]);
    }

    @Test
    public void videoInputIsWrittenAndReadBack() throws Exception {
        controller.setVideoInput(3);
        controller.requestVideoInput();
        DataInputStream set = in(queued(controller, 0));
        set.skipBytes(4);
        assertEquals(12, set.readInt());
        set.skipBytes(8);
        assertEquals(44, set.readInt());
        assertEquals(28, set.readInt());
        set.skipBytes(8);
        assertEquals(3, set.readInt());
        controller.sendPendingCommand();
        controller.handleResponse(reply(12, 0, new byte[44]), 0);
        assertEquals(0, lastReply(5).code);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeInt(29);
        body.writeInt(0);
        body.writeInt(0);
        body.writeInt(2);
        body.write(new byte[28]);
        controller.handleResponse(reply(12, 0, bytes.toByteArray()), 0);
        Result result = lastReply(4);
        assertEquals(0, result.code);
        assertEquals(Integer.valueOf(2), result.payload);
    }

    @Test
    public void failedTvCommandReportsItsStatus() throws Exception {
        controller.setVideoInput(1);
        controller.sendPendingCommand();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeInt(28);
        body.writeInt(0);
        body.writeInt(0x33);
        body.write(new byte[32]);
        controller.handleResponse(reply(12, 0, bytes.toByteArray()), 0);
        assertEquals(0x33, lastReply(5).code);

        // a channel reply of another length than the four bytes expected is a failure
        controller.requestFixedChannel();
        controller.sendPendingCommand();
        controller.handleResponse(aggregateReply(new byte[8]), 0);
        assertEquals(-1, lastReply(23).code);
    }

    @Test
    public void streamProfilesAreWrittenAndTheChosenOneReadBack() throws Exception {
        Vector<CommandParams> profiles = new Vector<CommandParams>();
        for (int i = 0; i < 2; i++) {
            CommandParams p = new CommandParams(false, true);
            p.width = 352 * (i + 1);
            p.height = 240 * (i + 1);
            p.frameRate = 30;
            p.sampleRate = 48000;
            p.extraFlag = i;
            profiles.add(p);
        }
        controller.sendStreamProfiles(profiles);
        DataInputStream cmd = in(queued(controller, 0));
        cmd.skipBytes(4);
        assertEquals(27, cmd.readInt());
        cmd.skipBytes(8);
        assertEquals(2 * CommandParams.sizeFor(false) + 12, cmd.readInt());
        assertEquals(2, cmd.readInt());
        cmd.skipBytes(8);
        for (int i = 0; i < 2; i++) {
            CommandParams back = new CommandParams(true, true);
            assertEquals(0, back.readFrom(cmd, CommandParams.sizeFor(false)));
            assertEquals(352 * (i + 1), back.width);
            assertEquals(240 * (i + 1), back.height);
            assertEquals(48000, back.sampleRate);
            assertEquals(i, back.extraFlag);
        }
        controller.sendPendingCommand();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeInt(2);
        body.writeInt(1);
        body.writeInt(0);
        body.writeInt(0);
        body.writeInt(0);
        controller.handleResponse(aggregateReply(bytes.toByteArray()), 0);
        Result result = lastReply(76);
        assertEquals(0, result.code);
        assertEquals(1L, ((StreamProfile) result.payload).status);
    }

    @Test
    public void clockAndLearnedDeviceRepliesAreReadWhole() throws Exception {
        controller.requestTime();
        DataInputStream cmd = in(queued(controller, 0));
        cmd.skipBytes(4);
        assertEquals(193, cmd.readInt());
        controller.sendPendingCommand();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeInt(1700000000);
        body.writeLong(0);
        controller.handleResponse(aggregateReply(bytes.toByteArray()), 0);
        assertEquals(1700000000L, ((LongPair) lastReply(67).payload).first);

        controller.requestIrlDevice(0x14001);
        controller.sendPendingCommand();
        bytes = new ByteArrayOutputStream();
        body = new DataOutputStream(bytes);
        body.writeInt(104);
        body.write(new byte[32]);
        for (int i = 0; i < 64; i++) {
            body.writeByte('d');
        }
        body.write(new byte[] {5, 6, 7, 8});
        controller.handleResponse(aggregateReply(bytes.toByteArray()), 0);
        DeviceBlock device = (DeviceBlock) lastReply(32).payload;
        assertEquals('d', device.buffer64[63]);
        assertEquals(5, device.flagD);
    }

    private static byte[] scanReply(int type, int length, int offset, int[] words) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeInt(type);
        body.writeInt(16);
        body.writeInt(length);
        body.writeInt(offset);
        for (int word : words) {
            body.writeInt(word);
        }
        return bytes.toByteArray();
    }

    private static int[] channels(int first, int count) {
        int[] words = new int[count * 4];
        for (int i = 0; i < count; i++) {
            words[i * 4] = 100 + first + i;
            words[i * 4 + 1] = first + i;
        }
        return words;
    }

    @Test
    public void scannedChannelListIsDownloadedInBlocksAndTuned() throws Exception {
        controller.startScan();
        DataInputStream cmd = in(queued(controller, 0));
        cmd.skipBytes(4);
        assertEquals(157, cmd.readInt());
        cmd.skipBytes(12);
        assertEquals(0, cmd.readInt());
        controller.sendPendingCommand();
        controller.handleResponse(reply(157, 0, scanReply(0, 16, 8 * 16, new int[] {2, 69, 7, 8})), 0);
        controller.handleResponse(reply(157, 0, scanReply(1, 6 * 16, 0, channels(0, 6))), 0);
        controller.handleResponse(reply(157, 0, scanReply(1, 2 * 16, 6 * 16, channels(6, 2))), 0);
        assertTrue(replies.isEmpty());
        controller.handleResponse(reply(157, 0, scanReply(3, 0, 0, new int[0])), 0);
        Result result = lastReply(22);
        assertEquals(0, result.code);
        SlotTable table = (SlotTable) result.payload;
        assertEquals(8, table.size);
        assertEquals(7, table.id);
        assertEquals(107, table.entries[7].id);

        ChannelTuner tuner = new ChannelTuner();
        tuner.applyState(table, true);
        assertEquals(0, tuner.tune(4, true, false, false, 0, 0, controller));
        DataInputStream tune = in(queued(controller, 0));
        tune.skipBytes(20);
        assertEquals(19, tune.readInt());
        assertEquals(127, tune.readInt());
        tune.skipBytes(4);
        assertEquals(1, tune.readInt());
        tune.skipBytes(16);
        assertEquals(101, tune.readInt());
        assertEquals(7, tune.readInt());
    }

    @Test
    public void replyForAnotherCommandIsRefused() throws Exception {
        controller.requestVideoInput();
        controller.sendPendingCommand();
        assertEquals(null, controller.handleResponse(reply(21, 0, new byte[0]), 0));
        assertTrue(replies.isEmpty());
    }

    @Test
    public void unansweredCommandFailsAfterFortySeconds() throws Exception {
        controller.requestVideoInput();
        controller.sendPendingCommand();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(39, TimeUnit.SECONDS);
        assertTrue(replies.isEmpty());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNotNull(replies.lastElement());
        assertEquals(-1, lastReply(4).code);
    }

    @Test
    public void streamProfilesTooLargeForAnAggregateGoAloneAndTheQueueMovesOn() throws Exception {
        Vector<CommandParams> profiles = new Vector<CommandParams>();
        for (int i = 0; i < 18; i++) {
            profiles.add(new CommandParams(false, true));
        }
        controller.sendStreamProfiles(profiles);
        controller.requestTime();
        controller.sendPendingCommand();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeInt(0);
        body.writeInt(1);
        body.writeInt(0);
        controller.handleResponse(reply(27, 0, bytes.toByteArray()), 0);
        assertEquals(0, lastReply(76).code);

        bytes = new ByteArrayOutputStream();
        body = new DataOutputStream(bytes);
        body.writeInt(1700000000);
        body.writeLong(0);
        controller.handleResponse(aggregateReply(bytes.toByteArray()), 0);
        assertEquals(1700000000L, ((LongPair) lastReply(67).payload).first);
    }
}
