/*
 * Holder for a size, min and max levels, ten offsets and one Slot, which carries three int values
 * and a count. Slot is an inner class, so it can only be created through a Slots instance.
 */
package app.remote.protocol;

public final class Slots {

    public int size = 0;
    public int maxLevel = 0;
    public int minLevel = 0;
    public int offsetJ = 0;
    public int offsetI = 0;
    public int offsetH = 0;
    public int offsetG = 0;
    public int offsetF = 0;
    public int offsetE = 0;
    public int offsetD = 0;
    public int offsetC = 0;
    public int offsetB = 0;
    public int offsetA = 0;
    public Slot slot = new Slot();

    public final class Slot {

        public int[] values = new int[3];
        public int count = 0;
    }
}
