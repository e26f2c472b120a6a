/*
 * Mutable per-slot key record; its codes start at -1 and learned starts false.
 */
package app.hava;

public final class KeyState {
    public int code = -1;
    public int pendingCode = -1;
    public boolean learned = false;
    public int defaultCode = -1;
}
