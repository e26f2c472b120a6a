/*
 * Holder of two public long fields, each starting at zero.
 */
package app.remote.protocol;

public final class LongPair {

    public long first = 0;
    public long second = 0;
}
