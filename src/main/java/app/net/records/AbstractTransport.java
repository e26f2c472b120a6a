/*
 * Base for a packet transport: holds an enabled flag, a type, an attached listener with its
 * payload, and abstract lifecycle and processing hooks.
 */
package app.net.records;

import p2p.session.Packet;

public abstract class AbstractTransport {
    /**
     * Starts true; subclasses can change it, while outside code can only read it through
     * isEnabled.
     */
    protected boolean enabled = true;
    public int type;
    public Object payload;
    public PacketHandler listener;

    public final boolean isEnabled() {
        return enabled;
    }

    public int getBufferSize() {
        return 512;
    }

    public final void attach(PacketHandler listener, Object payload) {
        this.listener = listener;
        this.payload = payload;
    }

    public abstract int process(Packet packet, int timeoutMs);

    public abstract boolean isReady();

    public abstract void start();

    public abstract void stop();

    public abstract void close();

    public abstract void flush();

    public abstract int getStatus();

    public abstract int[] getSlots();
}
