/*
 * Bundles a time box, a handler box and a media box into one box. Per-sample calls pass straight
 * through to the children. updateTimes() sends each frame's time to both the time box and the
 * media box. write() emits the total size, the type, and then the three children in a fixed order.
 */
package com.evnetia.android.havaplayer.boxes;

import app.netaddr.BufferedRandomAccessFile;

import java.io.IOException;

public final class Track extends Box {
    protected TimeBox timeBox = null;
    protected HandlerBox sampleInfo = null;
    protected MediaBox dataBox = null;

    public Track() {
        super(BoxTypes.MDIA);
    }

    /**
     * All three child boxes are built from the same type; every child must be set before
     * write() or size() is called.
     */
    public static Track create(int type, byte[] sps, byte[] pps, int w, int h, int sampleRate, int channelCount) {
        Track track = new Track();
        track.timeBox = TimeBox.create(type);
        track.sampleInfo = HandlerBox.create(type);
        track.dataBox = MediaBox.create(type, sps, pps, w, h, sampleRate, channelCount);
        return track;
    }

    public final long getDataSize() {
        return dataBox.getDataSize();
    }

    /**
     * The time box only tracks duration. The media box also receives the sample index, size and
     * sync flag for its sample tables.
     */
    public final long updateTimes(long sampleIndex, long time, boolean firstAfterSync, int size, boolean isSync) {
        timeBox.updateTime(time, firstAfterSync);
        dataBox.setSampleRange(sampleIndex, time, firstAfterSync, size, isSync);
        return 0;
    }

    /**
     * size() is computed before any child is written, so it reflects the children's state at this
     * moment. Only the media box receives delta.
     */
    public final long write(BufferedRandomAccessFile f, long delta) throws IOException {
        f.appendInt(size());
        writeType(f);

        timeBox.write(f);
        sampleInfo.write(f);
        dataBox.writeBody(f, delta);
        return 0;
    }

    public final long addChunk(long sampleIndex, int type, int size) {
        dataBox.addChunk(sampleIndex, type, size);
        return 0;
    }

    /**
     * This must add up the same children that write() emits. The media box is measured with
     * computeSize(), matching its writeBody() output.
     */
    protected final int size() {
        return super.getHeaderSize() +
                4//size field
                + timeBox.size()
                + sampleInfo.getSize()
                + dataBox.computeSize();
    }
}
