/*
 * Full box built with caller-given flags; getHeaderSize is pinned to FullBox's value and cannot be
 * overridden further.
 */
package com.evnetia.android.havaplayer.boxes;

public abstract class FlaggedFullBox extends FullBox {
    public FlaggedFullBox( int type, byte [] flags ) {

        super( type, flags );
    }
    @Override
    protected final int getHeaderSize() {

        return super.getHeaderSize();
    }
}
