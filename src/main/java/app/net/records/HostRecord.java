package app.net.records;

import app.netaddr.BinaryStreams;
import app.netaddr.StringUtils;
import app.log.Logger;
import app.remote.protocol.EpgInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Fixed 284-byte layout: 4-byte timestamp, four 16-bit ids, 16-byte token, then two 128-byte text
 * areas.
 */
public final class HostRecord {
    public long timestamp;
    public QuadId quadId;
    public String token;
    public String deviceName;
    public String description;

    public final int getSize() {
        // timestamp, id, token, device name and description
        return 4 + 8 + 16 + 128 + 128;
    }

    public final byte[] toBytes() {
        byte[] out;
        byte[] bytes;
        int i;

        out = new byte[getSize()];

        BinaryStreams.putInt(out, 0, timestamp);
        bytes = quadId.toBytes();
        System.arraycopy(bytes, 0, out, 4, 8);
        // Token bytes are copied as they are; reading produces a 32-character hex string, so a
        // round trip writes 32 bytes, not 16.
        bytes = token.getBytes();
        System.arraycopy(bytes, 0, out, 12, bytes.length);
        i = bytes.length + 12;
        bytes = deviceName.getBytes();
        // Copy lengths use character counts, so multibyte text is cut short, and text past the
        // field bound overflows into the next area.
        System.arraycopy(bytes, 0, out, i, deviceName.length());
        i += deviceName.length();
        bytes = description.getBytes();
        System.arraycopy(bytes, 0, out, i, description.length());
        i += description.length();

        return out;
    }

    public static HostRecord read(DataInputStream in) {
        HostRecord record = new HostRecord();

        record.timestamp = BinaryStreams.readInt(in);
        record.quadId = new QuadId(BinaryStreams.readChar(in), BinaryStreams.readChar(in), BinaryStreams.readChar(in), BinaryStreams.readChar(in));

        try {
            byte buffer[] = new byte[16];
            in.read(buffer);

            String tmp = "";
            for (int i = 0; i < buffer.length; i++) {
                // Pads each byte to two hex digits, for example 0x0A becomes "0a".
                if ((buffer[i] & 0xff) <= 0x0F)
                    tmp += "0";

                tmp += Integer.toHexString(buffer[i] & 0xff);
            }
            record.token = tmp;

            buffer = new byte[128];
            in.read(buffer);
            // Text stops at the first zero byte; the name is then URL-encoded with spaces as %20
            // instead of +.
            record.deviceName = StringUtils.replace(URLEncoder.encode(new String(buffer, 0, EpgInfo.cStringLength(buffer)), "UTF-8"), "+", "%20");

            buffer = new byte[128];
            in.read(buffer);
            record.description = new String(buffer, 0, EpgInfo.cStringLength(buffer));
        } catch (IOException e) {
            Logger.logException(e);
        }

        return record;
    }
}
