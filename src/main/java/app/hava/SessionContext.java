/*
 * Holds per-session device data as public mutable fields with no behavior: identity strings,
 * version numbers, a connection flag and protocol blocks. Strings start empty, numbers at zero and
 * object references as null.
 */
package app.hava;

import device.booster.PacketBuffer;
import app.remote.protocol.ChannelInfo;
import app.remote.protocol.DeviceBlock;
import app.remote.protocol.TunerState;

public final class SessionContext {
    public TunerState generalInfo = null;
    public String productId = "";
    public int sessionId = 0;
    public PacketBuffer settings = null;
    public String firmwareVersion = "";
    public String name = "";
    public String address = "";
    public ChannelInfo deviceInfo = null;
    public DeviceBlock learnedDevice = null;
    public boolean connected = false;
    public int irVersion = 0;
    public int hardwareVersion = 0;
    public int firmwareMajor = 0;
}
