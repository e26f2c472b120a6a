package app.remote.protocol;

import app.log.BufferStream;
import app.log.Logger;
import app.netaddr.BinaryStreams;
import app.soltetia.BoosterPacket;
import device.booster.BoosterController;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Chunked schedule XML transfer: get (client code 48, command 203) and set (52, command 202).
 * Each request is a 16 byte header of type (0 start, 1 data, 3 end), header size 16, length and
 * offset; a set data request carries length XML bytes after it. mode: 0 start, 1 data, 2 done,
 * 3 failed.
 */
public final class ReadChannel {

    public int mode = 0;
    public int commandId = 0;
    public Port port = new Port();

    public final class Port {
        public int remaining = 0;
        public int savedOffset = 0;
        public int received = 0;
        public int chunkSize = 1430;
        /** The XML read from the device (get) goes to output.stream. */
        public Sink output = new Sink();
        /** The XML sent to the device (set). */
        public InputStream input = null;

        /** Opens one side of the transfer: the input for a set, the output for a get. */
        public void setEnabled(boolean forInput) {
            savedOffset = 0;
            received = 0;
            if (!forInput) {
                output.stream = new BufferStream();
            }
        }

        /** Closes one side of the transfer. */
        public void setActive(boolean forInput) {
            try {
                if (forInput && input != null) {
                    input.close();
                } else if (!forInput && output.stream != null) {
                    output.stream.close();
                }
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
    }

    public static final class Sink {
        public OutputStream stream;
    }

    /**
     * Queues the next step of a set transfer for the current mode.
     */
    public void runEventRecording(BoosterController controller) {
        int type = 3;
        int length = 0;
        int offset = 0;
        byte[] chunk = new byte[0];
        if (mode == 0) {
            port.setEnabled(true);
            commandId = 53;
            type = 0;
            length = port.remaining;
        } else if (mode == 1) {
            commandId = 54;
            type = 1;
            chunk = new byte[Math.min(port.chunkSize, port.remaining)];
            try {
                int n = 0;
                while (n < chunk.length) {
                    int r = port.input.read(chunk, n, chunk.length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                if (n < chunk.length) {
                    chunk = new byte[0];
                    port.remaining = 0;
                }
            } catch (IOException e) {
                Logger.logException(e);
                chunk = new byte[0];
                port.remaining = 0;
            }
            length = chunk.length;
            offset = port.savedOffset;
            port.savedOffset += length;
            port.remaining -= length;
        } else {
            port.setActive(true);
            commandId = 56;
        }
        ProfileHolder command = new ProfileHolder(52);
        command.profile.payload = new BoosterPacket();
        BufferStream output = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(output);
        command.profile.size = BoosterController.writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 202, 16 + chunk.length);
        BinaryStreams.writeInt(buffer, type);
        BinaryStreams.writeInt(buffer, 16L);
        BinaryStreams.writeInt(buffer, length);
        BinaryStreams.writeInt(buffer, offset);
        try {
            buffer.write(chunk);
        } catch (IOException e) {
            Logger.logException(e);
        }
        ((BoosterPacket) command.profile.payload).payloads.addElement(output.toByteArray());
        controller.enqueueCommand(command);
    }
}
