/*
 * Mutable holder of two long values and a flag, all zeroed.
 */
package app.net.records.fields;

final public class TimerSnapshot {
    public long total = 0, base = 0;
    public boolean flag = false;
}
