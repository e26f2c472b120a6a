/*
 * Builds two fixed-size IR blaster requests that carry a packed device id, and checks the 10 byte
 * header of a reply. Both writers share encodeDeviceId and its range check, write version 1 and
 * sequence 0, and pad with 256 zero bytes. readPacket leaves any payload after the header in the
 * stream for the caller.
 */
package app.remote.protocol;

import app.log.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IrPacket {

    public int version = 1;
    public int sequence = 0;
    public byte result = 0;
    public byte length = 0;

    /**
     * Keeps the low 12 bits and moves bits 12 to 16 up by four, so 0x3005 becomes 0x30005.
     */
    public static int encodeDeviceId(int p_deviceId) {
        int deviceId = p_deviceId & 0x00000fff;
        int tier = (p_deviceId & 0x0001f000) << 4;

        return tier | deviceId;
    }

    public static void writeDeviceId(DataOutputStream os, int deviceId) {
        int deviceIdTest = encodeDeviceId(deviceId);

        // The upper half holds at most five bits, so this check rejects only an id with bit 16
        // set. An invalid id is logged and nothing is written.
        if (((deviceIdTest >> 16) & 0xffff) > 0xf
                || (deviceIdTest & 0xffff) > 0xfff) {
            Logger.fatal("Invalid device ID");
            return;
        }

        try {
            os.writeInt(1);
            os.writeInt(0);
            os.writeByte(3);
            os.writeByte(2);

            // Repacks the two halves into 16 bits, which gives back the input's low 16 bits:
            // 0x30005 returns 0x3005.
            int finalId = ((((deviceIdTest >> 16) & 0xffff) << 12) | (deviceIdTest & 0xffff)) & 0xffff;
            os.writeShort((short) finalId);

            // 268 bytes in all: 12 header bytes plus 256 zeros.
            for (int i = 12; i < 12 + 256; ++i) {
                os.writeByte(0);
            }
        } catch (IOException ex) {
            Logger.logException(ex);
        }
    }

    public static void writeDevice(DataOutputStream os, ByteValue device) {
        int deviceIdTest = encodeDeviceId(device.value);

        if (((deviceIdTest >> 16) & 0xffff) > 0xf
                || (deviceIdTest & 0xffff) > 0xfff) {
            Logger.fatal("Invalid device ID");
            return;
        }

        try {
            os.writeInt(1);
            os.writeInt(0);
            os.writeByte(7);
            os.writeByte(1);
            int finalId = ((((deviceIdTest >> 16) & 0xffff) << 12) | (deviceIdTest & 0xffff)) & 0xffff;
            os.writeShort((short) finalId);

            os.writeByte(device.flag);
            os.writeByte(128);
            os.writeByte(0);
            os.writeByte(0);

            // 272 bytes in all: 16 header bytes plus 256 zeros.
            for (int i = 16; i < 16 + 256; ++i) {
                os.writeByte(0);
            }
        } catch (IOException ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Returns 0 only for version 1, a positive length and result 0. The fields are set even when
     * it fails, and the local result hides the field of the same name.
     */
    public int readPacket(DataInputStream is, int commandSize) throws IOException {

        int result = -1;
        int length = commandSize;


        if (length >= 10 && length <= is.available()) {
            this.version = is.readInt();
            this.sequence = is.readInt();

            // length is a signed byte, so values of 128 and up read as negative and are rejected
            // below.
            this.length = is.readByte();
            this.result = is.readByte();

            if (this.version != 1) {
                Logger.error("Error : Invalid IRBlaster packet version");
            } else if (this.length <= 0) {
                Logger.error("Error : Invalid IRBlaster packet length");
            } else if (this.result != 0) {
                Logger.error("Error : IRBlaster returns erroer");
            } else {
                result = 0;
            }

        } else {

            //Something is wrong
            Logger.error("Error : Invalid response irbPacket, "
                    + "expected = " + 10 + "got = " + commandSize + "buffer size" + is.available());

            result = -1;
        }

        return result;
    }
}
