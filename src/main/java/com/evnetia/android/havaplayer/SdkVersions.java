/*
 * Answers coarse Android version checks by parsing Build.VERSION.SDK as an integer, falling back
 * to the older-version answer when the string isn't a number.
 */
package com.evnetia.android.havaplayer;

import android.os.Build;

public final class SdkVersions {
    
    /**
     * True below API level 9, e.g. SDK "8" gives true and "10" gives false.
     */
    public static boolean isPreGingerbread() {
        try {
            if(Integer.parseInt(Build.VERSION.SDK) >= 9)
                return false;
            else
                return true;
        }
        catch(NumberFormatException x) {
            //if can't find out, assume pre-Gingerbread
            return true;
        }
    }
    
    /**
     * True from API level 12 up, e.g. SDK "12" gives true and "11" gives false.
     */
    public static boolean isHoneycombMr1OrLater() {
        try {
            if(Integer.parseInt(Build.VERSION.SDK) >= 12)
                return true;
            else
                return false;
        }
        catch(NumberFormatException x) {
            //if can't find out, assume an older version
            return false;
        }
    }
}
