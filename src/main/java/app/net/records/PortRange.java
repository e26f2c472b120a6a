/*
 * Plain mutable holder for a low and a high port.
 */
package app.net.records;

public final class PortRange {
    public int low;
    public int high;
}
