/*
 * Pairs an int code, which is -1 until set, with an untyped payload.
 */
package app.remote.protocol;

public final class Result {
    public int code = -1;
    public Object payload = null;
}
