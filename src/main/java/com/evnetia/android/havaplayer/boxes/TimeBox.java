/*
 * Keeps one media time record and writes it as a fixed-length box. create() fills in defaults and
 * current timestamps. updateTime() grows the duration as frame times arrive. write() appends the
 * fields in the same order that size() counts them. timeInfo is always read through a cast to
 * TimeInfo, so it must hold a TimeInfo before updateTime() or write() is called.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;

import java.io.IOException;

public final class TimeBox extends FullBox {
    protected static final byte[] reserved = {0x15, (byte) 0xc7};

    protected int trackId = 0;
    protected TimeBase timeInfo = null;
    protected byte[] extraData = null;
    protected char padding = 0;

    protected long lastTime = 0;

    public TimeBox() {
        super(BoxTypes.MDHD, null);
    }

    public static TimeBox create(int type) {
        TimeBox box = new TimeBox();
        box.trackId = type;
        box.timeInfo = new TimeInfo();
        ((TimeInfo) box.timeInfo).creationTime = System.currentTimeMillis();
        ((TimeInfo) box.timeInfo).modificationTime = System.currentTimeMillis();
        ((TimeInfo) box.timeInfo).timescale = 90000;
        ((TimeInfo) box.timeInfo).duration = 0;
        box.extraData = reserved;
        box.padding = 0;
        box.lastTime = 0;

        return box;
    }

    /**
     * Adds the gap since the previous time to duration; the first frame after a sync and a previous
     * time of 0 add nothing.
     */
    public final long updateTime(long time, boolean firstAfterSync) {
        // A previous time of 0 also means no frame has been seen yet. For example, calls with
        // 1000, 4000 and 7000 add 0, then 3000, then 3000, for a duration of 6000. lastTime is
        // still recorded when the gap is skipped.
        if (!firstAfterSync && (lastTime != 0))
            ((TimeInfo) timeInfo).duration += (time - lastTime);
        lastTime = time;
        return 0;
    }

    /**
     * Each long field is cast to int and appended as 4 bytes. The order here must match size(), or
     * the length written at the start will not match the bytes that follow.
     */
    public final long write(BufferedRandomAccessFile f) throws IOException {
        f.appendInt(size());
        writeFullHeader(f);

        f.appendInt((int) ((TimeInfo) timeInfo).creationTime);
        f.appendInt((int) ((TimeInfo) timeInfo).modificationTime);
        f.appendInt(((TimeInfo) timeInfo).timescale);
        f.appendInt((int) ((TimeInfo) timeInfo).duration);
        f.write(extraData);
        f.appendShort(padding);
        return 0;
    }

    /**
     * The header size, plus 4 for the size field, 16 for the four time values, the extraData
     * length and 2 for the padding char.
     */
    protected final int size() {
        return super.getHeaderSize() +
                4//size field
                + (4 + 4 + 4 + 4)//4 time descriptors
                + extraData.length
                + 2//charSize
                ;
    }

}
