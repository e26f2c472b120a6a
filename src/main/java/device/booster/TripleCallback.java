/*
 * A callback interface that takes three untyped arguments and returns nothing.
 */
package device.booster;

public interface TripleCallback
{

    public abstract void accept(Object first, Object second, Object third);
}
