package app.remote.protocol;

/**
 * Plain holder for five length values.
 */
public final class LengthSet {

    public int lengthE;
    public int aspectRatio = 0;
    public int height = 0;
    public int width = 0;
    public int lengthA = 0;
}
