/*
 * Holder for an int id, four byte flags, and fixed 32 and 64 byte buffers.
 */
package app.remote.protocol;

public final class DeviceBlock {

    public int id = 0;
    public byte flagG = 0;
    public byte flagF = 0;
    public byte flagE = 0;
    public byte flagD = 0;
    public byte buffer32[] = new byte[32];
    public byte buffer64[] = new byte[64];
}
