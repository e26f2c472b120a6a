/*
 * A callback interface that takes two untyped arguments and returns nothing.
 */
package device.booster;

public interface BiCallback
{

    public abstract void accept(Object first, Object second);
}
