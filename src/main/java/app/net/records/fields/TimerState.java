/*
 * Same shape as TimerSnapshot: two longs at 0 and a false flag.
 */
package app.net.records.fields;

final public class TimerState {
    public long total = 0, base = 0;
    public boolean flag = false;
}
