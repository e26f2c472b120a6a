/*
 * Holder of three int fields and a payload array that starts null.
 */
package app.remote.protocol;

public final class ResponsePayload {

    public int status = 0;
    public int length = 0;
    public int type = 0;
    public byte[] payload = null;
}
