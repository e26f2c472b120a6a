/*
 * Holds an eleven-word device configuration and serializes it in a fixed order with writeTo. The
 * five-argument constructor puts product into deviceId, vendor into vendorId, protocol into modeD,
 * address into codeI and command into codeJ, and zeroes the rest. The default constructor leaves
 * every field zero.
 */
package app.remote.protocol;

import app.netaddr.BinaryStreams;

import java.io.DataOutputStream;

public final class DeviceConfig {

    public int checksum = 0;
    public int codeJ = 0;
    public int codeI = 0;
    public int levelH = 0;
    public int levelG = 0;
    public int levelF = 0;
    public int levelE = 0;
    public int modeD = 0;
    public int modeC = 0;
    public int vendorId = 0;
    public int deviceId = 0;

    public DeviceConfig() {
    }

    public DeviceConfig(int productId, int vendor, int protocol, int addr, int cmd) {
        this.deviceId = productId;
        this.vendorId = vendor;
        this.modeC = 0;
        this.modeD = protocol;
        this.levelE = 0;
        this.levelF = 0;
        this.levelG = 0;
        this.levelH = 0;
        this.codeI = addr;
        this.codeJ = cmd;
        this.checksum = 0;
    }

    /**
     * Writes deviceId, vendorId, modeC, modeD, levelE to levelH, codeI, codeJ, then checksum,
     * which is the reverse of the declaration order. checksum is written as stored and is never
     * computed here.
     */
    public void writeTo(DataOutputStream os) {

        BinaryStreams.writeInt(os, this.deviceId);
        BinaryStreams.writeInt(os, this.vendorId);
        BinaryStreams.writeInt(os, this.modeC);

        BinaryStreams.writeInt(os, this.modeD);
        BinaryStreams.writeInt(os, this.levelE);

        BinaryStreams.writeInt(os, this.levelF);
        BinaryStreams.writeInt(os, this.levelG);

        BinaryStreams.writeInt(os, this.levelH);

        BinaryStreams.writeInt(os, this.codeI);
        BinaryStreams.writeInt(os, this.codeJ);

        BinaryStreams.writeInt(os, this.checksum);
    }
}
