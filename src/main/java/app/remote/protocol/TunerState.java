package app.remote.protocol;

/**
 * Tuner state with fixed size data buffers and hardware caps.
 */
public final class TunerState {

    public long timeA = 0;
    public long timeB = 5;
    public String name;
    public int flagE = 0;
    public int flagD = 0;
    public int flagC = 0;
    public int flagA = 0;
    public byte[] data16 = new byte[16];
    public byte[] data24 = new byte[24];
    public byte[] data8 = new byte[8];
    public HwCaps header = new HwCaps();
}
