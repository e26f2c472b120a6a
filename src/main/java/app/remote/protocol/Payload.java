/*
 * Holder of a 64 byte data buffer and an int length.
 */
package app.remote.protocol;

public final class Payload {

    public byte[] data = new byte[64];
    public int length = 0;
}
