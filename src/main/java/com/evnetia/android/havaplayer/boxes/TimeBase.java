/*
 * Holds the timescale shared by time records; TimeInfo extends it.
 */
package com.evnetia.android.havaplayer.boxes;

public class TimeBase {
    public int timescale = 0;
}
