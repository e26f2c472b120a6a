package app.remote.protocol;

/**
 * Plain holder for five length values.
 */
public final class LengthSet {

    public int lengthE;
    public int lengthD = 0;
    public int lengthC = 0;
    public int lengthB = 0;
    public int lengthA = 0;
}
