/*
 * Adds creation, modification and duration values to the inherited timescale.
 */
package com.evnetia.android.havaplayer.boxes;

public final class TimeInfo extends TimeBase {
    public long creationTime = 0;
    public long modificationTime = 0;
    public long duration = 0;
}
