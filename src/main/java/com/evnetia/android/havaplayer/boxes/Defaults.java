/*
 * Brand codes and default time, count and frame sizes; any code can reassign the fields not marked
 * final, which changes them for every reader.
 */
package com.evnetia.android.havaplayer.boxes;

public final class Defaults
{
    public static final int BRAND_MP42 = BoxUtil.fourCC("mp42");
    public static final int COMPATIBLE_BRAND_MP42 = BoxUtil.fourCC("mp42");
    public static final int COMPATIBLE_BRAND_ISOM = BoxUtil.fourCC("isom");
    public static long DEFAULT_TIME = 0;
    public static int DEFAULT_COUNT = 0;
    public static int DEFAULT_WIDTH = 320;
    public static int	DEFAULT_HEIGHT = 240;
    public static int	PAL_HEIGHT = 288;
}
