package app.protocol.client;

/**
 * Callback notified through a subscription with the discovery manager
 */
public interface Listener {
    /**
     * Called when subscribers are notified
     * 
     * @param target the object that was given when subscribing
     */
    void onMessage(Object target);
}
