package p2p.session;

import app.log.Logger;
import app.log.P2PConnection;
import app.net.records.LinkNode;

import java.util.Enumeration;

public final class PortTable {
    private final class PortEnumerator implements Enumeration {
        public PortEnumerator(LinkNode node) {
            this.node = node;
        }

        @Override
        public final boolean hasMoreElements() {
            return this.node.prev != PortTable.this.ports;
        }

        @Override
        public final Object nextElement() {
            Object value = this.node.prev.value;
            this.node = this.node.prev;
            return value;
        }

        private LinkNode node;
    }

    public PortTable(PacketReceiver owner, Object attachment) {
        this.owner = owner;
        this.attachment = attachment;
        this.refCount = 1;
    }

    public final void release() {
        this.refCount--;
        if (this.refCount <= 0) {
            while (!this.ports.isEmpty()) {
                this.freePort((P2PConnection) this.ports.prev.value);
            }
        }

    }

    public final void freePort(P2PConnection port) {
        Logger.checkCondition(port.portTable == this, "Port.porttable != this");
        port.portTable = null;
        port.listener.unlink();
        port.release();
    }

    public final Enumeration enumeratePorts() {
        return new PortEnumerator(this.ports);
    }

    public PacketReceiver owner;
    public Object attachment;
    public int refCount;
    public int nextPort;
    public int portCount;
    public LinkNode ports = new LinkNode(this);

}
