package com.calvabex.api;

/**
 * An interface class used to expose an event handler for storing the details
 * of a request, and for processing server responses. 
 *
 */
public interface RequestCallback {

  /**
   * This is called when starting a request. It passes the request back so that
   * it can be maintained in the context of the caller.
   * 
   * @param request Request handle
   * @return Status. A value < 0 means the event failed, and this will be 
   * converted to a cancelation.
   */
  public abstract int startRequest(ServerRequest request);

  /**
   * Processes a response from the server.
   * 
   * @param response The response from the server
   * @return Status
   */
  public abstract int handleResponse(ServerResponse response);

  /**
   * Called when the request task has been cancelled.
   */
  public abstract void cancel();
}
