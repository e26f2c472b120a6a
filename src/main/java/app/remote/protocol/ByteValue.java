package app.remote.protocol;

/**
 * A device id and one key code, as the IR key commands send them.
 */
public final class ByteValue {

    public int value = 0;
    public int flag = 0;

    public ByteValue(int value, int flag) {
        this.value = value;
        this.flag = flag;
    }
}
