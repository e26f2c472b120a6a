/*
 * Mutable holder of twelve public int fields, each starting at zero, with no behaviour of its own.
 */
package app.remote.protocol;

public final class Counters {

    public int lastSeen = 0;
    public int retries = 0;
    public int timeouts = 0;
    public int errors = 0;
    public int bytesOut = 0;
    public int bytesIn = 0;
    public int packets = 0;
    public int frames = 0;
    public int sequence = 0;
    public int window = 0;
    public int offset = 0;
    public int length = 0;
}
