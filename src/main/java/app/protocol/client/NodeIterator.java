/*
 * Walks a circular LinkNode list backwards through prev from the head until it returns to the
 * head; next reads the upcoming value without moving.
 */
package app.protocol.client;

import app.net.records.LinkNode;

public final class NodeIterator {
    public NodeIterator(final LinkNode head) {
        iter = head;
        end = head;
    }
    
    public final boolean hasNext() {
        return iter.prev != end;
    }
    
    public final Object next() {
        return iter.prev.value;
    }
    
    public final void advance() {
        iter = iter.prev;
    }
    
    private LinkNode iter = null;
    private LinkNode end = null;
}
