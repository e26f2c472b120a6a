package app.remote.protocol;

import app.log.BufferStream;
import app.log.Logger;
import app.netaddr.BinaryStreams;
import app.soltetia.BoosterPacket;
import device.booster.BoosterController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Download of the device's scanned channel list (client code 22, command 157) in three steps:
 * start (19), data blocks (20) and end (21).
 * Wire order (chosen here after the schedule XML transfer): every request is a 16 byte header of
 * type (0 start, 1 data, 3 end), header size 16, length and offset. The start reply is that header
 * (type 0, length 16, offset = total list bytes) and the words start, end, step, count. A data
 * request asks for length bytes at byte offset; its reply is the header (type 1, the same offset,
 * length = bytes that follow) and 16 byte entries: id, group and two words not used here. The
 * step word names the list; it goes back as the list id when a channel is tuned.
 */
public final class ScanChannel {

    public int mode = 0;
    public int pendingCount = 0;
    public int commandId = 0;
    public State scanState = new State();
    private Vector ranges = new Vector();

    public final class ScanStart {
        public int start;
        public int end;
        public int step;
        public int count;
    }

    public static final class Range {
        public int id;
        public int group;
    }

    public final class State {
        public Object owner;
        public int start;
        public int end;
        public int step;
        public int total;
        public BlockList blockList = new BlockList();
    }

    /** start: bytes asked per data block; offset: entries still to come; position: entries read. */
    public final class BlockList {
        public int start;
        public int offset;
        public int position;
    }

    /**
     * Queues the request for the current mode: 0 start, 1 next data block, 2 or 3 end.
     */
    public int sendCommand(BoosterController controller) {
        int type;
        int length = 0;
        int offset = 0;
        if (mode == 0) {
            commandId = 19;
            type = 0;
            ranges = new Vector();
            scanState.owner = controller;
        } else if (mode == 1) {
            commandId = 20;
            type = 1;
            pendingCount = Math.min(Math.max(scanState.blockList.start / 16, 1), scanState.blockList.offset);
            length = pendingCount * 16;
            offset = scanState.blockList.position * 16;
        } else {
            commandId = 21;
            type = 3;
        }
        ProfileHolder command = new ProfileHolder(22);
        command.profile.payload = new BoosterPacket();
        BufferStream output = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(output);
        command.profile.size = BoosterController.writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 157, 16);
        BinaryStreams.writeInt(buffer, type);
        BinaryStreams.writeInt(buffer, 16L);
        BinaryStreams.writeInt(buffer, length);
        BinaryStreams.writeInt(buffer, offset);
        ((BoosterPacket) command.profile.payload).payloads.addElement(output.toByteArray());
        return controller.enqueueCommand(command);
    }

    /**
     * Reads one data block reply. Returns 0, or -1 when the header does not match the request.
     */
    public int readChannelData(DataInputStream is, int commandSize) throws IOException {
        if (commandSize < 16 || commandSize > is.available()) {
            Logger.error("Error : Invalid response in Scan channel data, got = " + commandSize + " buffer size" + is.available());
            return -1;
        }
        Header header = new Header();
        header.read(is);
        int count = header.length / 16;
        if (header.type != 1 || header.size != 16 || header.size + header.length != commandSize
                || header.length % 16 != 0 || count > pendingCount
                || header.offset != scanState.blockList.position * 16) {
            Logger.error("Error : Incorrect response is received in Scan channel data");
            return -1;
        }
        for (int i = 0; i < count; ++i) {
            Range range = new Range();
            range.id = is.readInt();
            range.group = is.readInt();
            is.skipBytes(8);
            ranges.addElement(range);
        }
        scanState.blockList.position += count;
        scanState.blockList.offset -= count;
        // A block with no entries ends the list, so a short device list cannot loop forever.
        if (count == 0) {
            scanState.blockList.offset = 0;
        }
        return 0;
    }

    public SlotTable buildSegments() {
        SlotTable table = new SlotTable(scanState.step, ranges.size(), scanState.start, scanState.end);
        for (int i = 0; i < ranges.size(); ++i) {
            table.entries[i] = (Range) ranges.elementAt(i);
        }
        table.size = ranges.size();
        return table;
    }
}
