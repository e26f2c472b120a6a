package app.remote.protocol;

/**
 * Video format reply: struct size, width, height, aspect ratio and one more word.
 */
public final class LengthSet {

    public int lengthE;
    public int aspectRatio = 0;
    public int height = 0;
    public int width = 0;
    public int structSize = 0;
}
