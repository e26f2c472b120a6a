package app.remote.protocol;

/**
 * Device info 2 reply: the controlled device, with a 32 byte name and a 64 byte description.
 */
public final class ChannelInfo {

    public int extra = 0;
    public int state = 0;
    public int outputs = 0;
    public int inputs = 0;
    public int capabilities = 0;
    public int flags = 0;
    public int deviceId = 0;
    public int version = 0;
    public int structSize = 0;
    public byte name[] = new byte[32];
    public byte description[] = new byte[64];
}
