package app.protocol.client;

import app.net.records.LinkNode;

/**
 * A registered callback together with the object it is notified with
 * @see Listener
 */
public final class Subscription {
    Listener callback = null;
    Object target = null;
    
    /**
     * Node that links this record into the manager's subscription list.
     */
    LinkNode node = new LinkNode(this);
}
