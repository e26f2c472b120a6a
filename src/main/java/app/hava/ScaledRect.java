/*
 * Computes a rectangle of fixed aspect ratio inside a width x height area and centers it. The
 * ratio is height over width. It comes from one of two private two-entry tables, chosen by whether
 * the source height is one of four listed values, and the mode picks the entry. fit then either
 * keeps the whole rectangle inside the area or makes it cover the area, depending on flag. The
 * offsets center the result and go negative when the rectangle is larger than the area.
 */
package app.hava;

public final class ScaledRect
{

    public int offsetX;
    public int offsetY;
    public int scaledWidth;
    public int scaledHeight;

    private ScaledRect()
    {
        offsetX = 0;
        offsetY = 0;
        scaledWidth = 0;
        scaledHeight = 0;
    }

    private ScaledRect(int width, int height)
    {
        offsetX = 0;
        offsetY = 0;
        scaledWidth = width;
        scaledHeight = height;
    }

    /**
     * The table for sources whose height matched the list in fit; flag true selects the first
     * entry.
     */
    private static double primaryRatio(boolean flag)
    {
        double ratio;
        if(flag)
            ratio = 0.73333333333333;
        else
            ratio = 0.55000000000000004D;
        return ratio;
    }

    private static double secondaryRatio(boolean flag)
    {
        double ratio;
        if(flag)
            ratio = 0.74074074074074;
        else
            ratio = 0.55096419000000001D;
        return ratio;
    }

    /**
     * Mode 0 picks the entry by whether sourceWidth is at most 720, mode 1 always takes the first
     * entry and mode 2 the second. Any other mode returns the whole area at offset zero.
     */
    public static ScaledRect fit(int mode, int width, int height, int sourceWidth, int sourceHeight, boolean flag)
    {
        double widthValue = width;
        double heightValue = height;
        ScaledRect assignment = new ScaledRect(width, height);
        boolean palSource;
        double ratio;
        // PAL-derived source heights use the primary ratio table
        if(sourceHeight == 576 || sourceHeight == 288 || sourceHeight == 192 || sourceHeight == 144)
            palSource = true;
        else
            palSource = false;
        switch(mode)
        {
        default:
            return assignment;

        case 0: // '\0'
            ratio = palSource ? primaryRatio(sourceWidth <= 720) : secondaryRatio(sourceWidth <= 720);
            break;

        case 1: // '\001'
            ratio = palSource ? primaryRatio(true) : secondaryRatio(true);
            break;

        case 2: // '\002'
            ratio = palSource ? primaryRatio(false) : secondaryRatio(false);
            break;
        }
        // Flag true keeps the side that makes the rectangle cover the area, and false the side
        // that keeps it inside. Example: 400x300 with ratio 0.55 gives 400x220 at offsetY 40 for
        // false, and (int)(300/0.55)=545 by 300 at offsetX -72 for true.
        if(widthValue * ratio > heightValue)
        {
            if(flag)
            {
                assignment.scaledWidth = width;
                assignment.scaledHeight = (int)(ratio * widthValue);
            } else
            {
                assignment.scaledWidth = (int)(heightValue / ratio);
                assignment.scaledHeight = height;
            }
        } else
        if(flag)
        {
            assignment.scaledHeight = height;
            assignment.scaledWidth = (int)(heightValue / ratio);
        } else
        {
            assignment.scaledWidth = width;
            assignment.scaledHeight = (int)(ratio * widthValue);
        }
        // Integer division truncates toward zero, so an odd leftover puts the extra pixel on the
        // far side.
        assignment.offsetX = (width - assignment.scaledWidth) / 2;
        assignment.offsetY = (height - assignment.scaledHeight) / 2;
        return assignment;
    }
}
