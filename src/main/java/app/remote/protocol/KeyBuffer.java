/*
 * Holder of a 16 byte key, a 16 byte iv, two 6 byte arrays and three ints.
 */
package app.remote.protocol;

public final class KeyBuffer {

    public byte[] key = new byte[16];
    public int irVersion = 0;
    public int firmwareCode = 0;
    public int length = 0;
    public byte[] addrA = new byte[6];
    public byte[] addrB = new byte[6];
    public byte[] iv = new byte[16];
}
