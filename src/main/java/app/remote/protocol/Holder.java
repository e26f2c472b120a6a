package app.remote.protocol;

/**
 * Holds a value together with the comparator for it.
 */
public final class Holder {

    public ItemComparator key = null;
    public Object value = null;
}
