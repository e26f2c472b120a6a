package app.hava;

import device.booster.PacketBuffer;
import app.remote.protocol.ChannelInfo;
import app.remote.protocol.DeviceBlock;
import app.remote.protocol.TunerState;

/**
 * Plain holder of per-session connection fields; nothing here checks or links their values.
 */
public final class SessionContext {
    public TunerState channelList = null;
    public String title = "";
    public int sessionId = 0;
    public PacketBuffer settings = null;
    public String host = "";
    public String name = "";
    public String address = "";
    public ChannelInfo tunerState = null;
    public DeviceBlock listener = null;
    public boolean connected = false;
    public int port = 0;
    public int timeout = 0;
    public int retryCount = 0;
}
