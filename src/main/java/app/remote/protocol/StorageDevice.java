/*
 * Holder of five int fields, a 32 byte serial and a 64 byte label.
 */
package app.remote.protocol;

public final class StorageDevice {

    public int flags = 0;
    public int bus = 0;
    public int slot = 0;
    public int kind = 0;
    public int size = 0;
    public byte[] serial = new byte[32];
    public byte[] label = new byte[64];
}
