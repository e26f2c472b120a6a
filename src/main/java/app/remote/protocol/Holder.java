package app.remote.protocol;

/**
 * Holds the command-result listener together with the context it was set with.
 */
public final class Holder {

    public ItemComparator listener = null;
    public Object context = null;
}
