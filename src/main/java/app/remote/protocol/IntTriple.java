/*
 * Holder of three public int fields, each starting at zero.
 */
package app.remote.protocol;

public final class IntTriple {

    public int third = 0;
    public int second = 0;
    public int first = 0;
}
