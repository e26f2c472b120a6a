/*
 * Table of ScanChannel.Range slots with an id and start and end indices. The four-argument
 * constructor allocates maxSize empty slots and sets size to zero; the default one leaves entries
 * null.
 */
package app.remote.protocol;

public final class SlotTable {

    public int endIndex = 0;
    public int startIndex = 0;
    public int size = 0;
    public int id = 0;
    public ScanChannel.Range[] entries = null;

    public SlotTable() {
    }

    public SlotTable(int tableId, int maxSize, int startIdx, int endIdx) {

        this.id = tableId;
        this.size = 0;
        this.startIndex = startIdx;
        this.endIndex = endIdx;

        this.entries = new ScanChannel.Range[maxSize];
    }
}
