/*
 * Holds a value and a ratio rescaled from 0–255 to 0–10000; for example, 128 gives 5019.
 */
package app.remote.protocol;

public final class Percent {

    public int value;
    public int percent;

    public Percent() {
        this.value = 0;
        this.percent = 0;
    }

    public Percent(int ratio, int full) {
        this.percent = ratio * 10000 / 255;
        this.value = full;

    }
}
