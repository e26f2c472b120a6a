package app.remote.protocol;

import app.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Hardware and software versions, 4 bytes each.
 */
public final class VersionInfo {

    byte[] hwVersion = new byte[4];
    byte[] swVersion = new byte[4];

    public int readVersionInfo(DataInputStream is, int commandSize) throws IOException {

        IrPacket irbPacket = new IrPacket();
        int result = irbPacket.readPacket(is, commandSize);
        if (result == 0) {

            // A version reply must have packet length 9. Any other length is logged and the
            // method returns a non-zero result.
            if (irbPacket.length != 9) {
                Logger.error("Error : Invalid response for the version info");
                result = -1;
            } else {
                is.read(this.hwVersion, 0, 4);
                is.read(this.swVersion, 0, 4);
                result = 0;
            }
        }


        return result;
    }
}
