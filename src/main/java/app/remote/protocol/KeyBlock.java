/*
 * Holder of three int fields and a 16 byte key buffer.
 */
package app.remote.protocol;

public final class KeyBlock {

    public int tag = 0;
    public int length = 0;
    public int kind = 0;
    public byte[] key = new byte[16];
}
