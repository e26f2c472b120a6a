package com.evnetia.android.havaplayer.boxes;

public abstract class HeaderBase extends EntryBase {
    protected byte[] data = null;

    protected char typeCode = 0;

    protected char version = 0;

    protected char reserved = 0;

    protected char mode = 0;

    protected int length = 0;

    protected char flags = 0;

    public HeaderBase(int boxType) {
        super(boxType);
    }

    @Override
    protected final int getHeaderSize() {
        return super.getHeaderSize();
    }
}
