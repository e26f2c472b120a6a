package app.remote.protocol;

/**
 * General info 2 reply: fixed size data buffers, versions and hardware caps.
 */
public final class TunerState {

    public long buildNumber = 0;
    public long permissions = 5;
    public String name;
    public int irVersion = 0;
    public int firmwareCode = 0;
    public int hardwareCode = 0;
    public int structSize = 0;
    public byte[] data16 = new byte[16];
    public byte[] data24 = new byte[24];
    public byte[] data8 = new byte[8];
    public HwCaps header = new HwCaps();
}
