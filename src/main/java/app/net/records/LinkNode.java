/*
 * Node of a circular doubly linked list; a lone node links to itself and counts as empty.
 */
package app.net.records;

public final class LinkNode {
    public LinkNode next = this, prev = this;
    public Object value;

    public LinkNode(Object value) {
        this.value = value;
    }

    public final boolean isEmpty() {
        return (prev == this);
    }

    public final void reset() {
        next = prev = this;
    }

    public final void unlink() {
        next.prev = prev;
        prev.next = next;
        next = prev = this;
    }

    final public Object pop() {
        unlink();
        return value;
    }

    public final void insertAfter(LinkNode node) {
        // Unlinking first detaches node from any list it is in before it is spliced in right after
        // this.
        node.unlink();
        next.prev = node;
        node.next = next;
        node.prev = this;
        next = node;
    }
}
