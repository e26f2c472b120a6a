package app.remote.protocol;

/**
 * Channel information with a 32 byte name and a 64 byte description.
 */
public final class ChannelInfo {

    public int levelK = 0;
    public int levelH = 0;
    public int levelG = 0;
    public int levelF = 0;
    public int levelE = 0;
    public int levelD = 0;
    public int levelC = 0;
    public int levelB = 0;
    public int levelA = 0;
    public byte name[] = new byte[32];
    public byte description[] = new byte[64];
}
