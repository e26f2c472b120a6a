package com.calvabex.api;

/**
 * Holds a request together with a status value.
 *
 */
public final class RequestHolder {

  /**
   * -1 means no status has been set yet.
   */
  public int status = -1;
  public ServerRequest request = null;
}
/* EOF */
