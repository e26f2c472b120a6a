/*
 * Base for wire messages: getSize and getBytes recompute through the subclass hooks on every call.
 */
package app.net.packets;

public abstract class Message2 {
    protected abstract int computeSize();

    protected abstract byte[] serialize();

    public final int getSize() {
        return computeSize();
    }

    public final byte[] getBytes() {
        return serialize();
    }
}
