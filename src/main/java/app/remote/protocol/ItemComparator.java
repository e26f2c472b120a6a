package app.remote.protocol;

/**
 * Compares two items as a pair; the sign of the result gives their order.
 */
public interface ItemComparator {

    int compare(Object a, Object b);
}
