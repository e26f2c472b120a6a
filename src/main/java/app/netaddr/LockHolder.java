package app.netaddr;

/**
 * Holds a shared and a per instance lock object.
 */
public final class LockHolder
{
  // Member Variables for this object
  private static final Object sharedLock = new Object();
  /**
   * These flags and locks are only set here and not read by any shown code.
   */
  private static boolean sharedFlag = false;

  private Object instanceLock = null;
  private boolean instanceFlag = false;

  /**
   * Creates the instance lock
   */
  public LockHolder() {
    // Each instance gets its own monitor, separate from the class-wide sharedLock.
    instanceLock = new Object();
  }
}
