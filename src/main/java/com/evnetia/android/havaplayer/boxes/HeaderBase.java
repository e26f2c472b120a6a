/*
 * Abstract base that adds raw data plus char and int header values to EntryBase; because
 * getHeaderSize is final here, subclasses keep EntryBase's size.
 */
package com.evnetia.android.havaplayer.boxes;

public abstract class HeaderBase extends EntryBase {
    protected byte[] data = null;

    protected char typeCode = 0;

    protected char channelCount = 0;

    protected char sampleSize = 0;

    protected char preDefined = 0;

    protected int sampleRate = 0;

    protected char flags = 0;

    public HeaderBase(int boxType) {
        super(boxType);
    }

    @Override
    protected final int getHeaderSize() {
        return super.getHeaderSize();
    }
}
