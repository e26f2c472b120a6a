/*
 * Holds a host's timestamp, four-part id, token and two texts, and converts them to and from a
 * fixed 284-byte block: 4 bytes of timestamp, 8 of id, 16 of token, then two 128-byte text areas.
 * Reading turns the token into hex text and URL-encodes the device name. Writing turns a
 * 32-character token back into bytes.
 */
package app.net.records;

import app.netaddr.BinaryStreams;
import app.netaddr.StringUtils;
import app.log.Logger;
import app.remote.protocol.EpgInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLEncoder;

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
        // A 32-character hex token, as produced by reading, is converted back to its 16 bytes;
        // other tokens are copied as they are.
        bytes = token.getBytes();
        if (bytes.length == 32) {
            byte[] raw = new byte[16];
            for (int j = 0; j < 16; j++)
                raw[j] = (byte) Integer.parseInt(token.substring(j * 2, j * 2 + 2), 16);
            bytes = raw;
        }
        System.arraycopy(bytes, 0, out, 12, bytes.length);
        i = 12 + 16;
        bytes = deviceName.getBytes();
        // Each text is copied into its own fixed 128-byte area, cut at the area bound.
        System.arraycopy(bytes, 0, out, i, Math.min(bytes.length, 128));
        i += 128;
        bytes = description.getBytes();
        System.arraycopy(bytes, 0, out, i, Math.min(bytes.length, 128));
        i += 128;

        return out;
    }

    public static HostRecord read(DataInputStream in) {
        HostRecord record = new HostRecord();

        record.timestamp = BinaryStreams.readInt(in);
        // Java evaluates arguments left to right, so the four readChar calls fill first to fourth
        // in stream order.
        record.quadId = new QuadId(BinaryStreams.readChar(in), BinaryStreams.readChar(in), BinaryStreams.readChar(in), BinaryStreams.readChar(in));

        try {
            byte buffer[] = new byte[16];
            in.readFully(buffer);

            String tmp = "";
            for (int i = 0; i < buffer.length; i++) {
                // Bytes below 0x10 get a leading zero, so byte 0x0A becomes 0a and a fully read
                // token is 32 lowercase hex characters.
                if ((buffer[i] & 0xff) <= 0x0F)
                    tmp += "0";

                tmp += Integer.toHexString(buffer[i] & 0xff);
            }
            record.token = tmp;

            buffer = new byte[128];
            in.readFully(buffer);
            // The name is URL-encoded as UTF-8, then each + that the encoding made from a space is
            // replaced by %20.
            record.deviceName = StringUtils.replace(URLEncoder.encode(new String(buffer, 0, EpgInfo.cStringLength(buffer)), "UTF-8"), "+", "%20");

            buffer = new byte[128];
            in.readFully(buffer);
            record.description = new String(buffer, 0, EpgInfo.cStringLength(buffer));
        } catch (IOException e) {
            // After a failure here, the text fields not yet reached stay null.
            Logger.logException(e);
        }

        return record;
    }
}
