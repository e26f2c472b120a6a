/*
 * Common record for pooled audio and video frames. It holds a byte buffer with payload and header
 * offsets, timestamps, grouping sizes and a manual reference count. Subclasses supply reset,
 * release and duplicate; retain and unref only adjust the count, and the subclass's release
 * decides when the frame returns to its pool.
 */
package media.hls;

import app.log.Logger;
import app.net.records.LinkNode;

/**
 * Base class for a single audio/video frame record.
 */
public abstract class MediaFrame {

	public MediaFrame(int kind) {
		mediaKind = kind;
		// Each frame owns the node that links it into a pool, so pooling needs no allocation per
		// use.
		poolEntry = new LinkNode(this);
		refCount = 0;
	}
	public int mediaKind;
	public long sourcePts;
	public long pts;
	public long dts;
	/**
	 * Bytes this frame adds to a muxed group, including any start code or ADTS header written in
	 * front of it.
	 */
	public int muxedLength;
	public int groupSize;
	public int dataOffset = 0;   //Start of the frame data; moves back when a header is prepended
	public int payloadStart = 0; //Follows dataOffset when a header is prepended
	public int length;
	public boolean keyFrame = false;
	public int size = 0;
	public int refCount = 0;
	public boolean syncPoint = false;
	public boolean pending = false;
	public byte data[];
	public LinkNode poolEntry;
	public byte frameFlags;

	public abstract void reset();

	public final void retain() {
		refCount++;
	}

	public abstract void release();

	/**
	 * Logs and clamps the count at zero, so an unmatched release never leaves it negative.
	 */
	public final void unref() {
		refCount--;
		if (refCount < 0) {
			Logger.error("Object = " + this + " Possibily double free. Refcount must be >= 0 current = " + refCount + " isAudio = " + isAudio());
			refCount = 0;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return duplicate();
	}

	/**
	 * Duplicates the frame. Caution while implementing if required.
	 * @return Duplicate of the frame
	 */
	public abstract MediaFrame duplicate();


	/**
	 * Tests if this frame carries video payload.
	 */
	public final boolean isVideo() {
		return mediaKind == 2;
	}

	/**
	 * Tests if this frame carries audio payload.
	 */
	public final boolean isAudio() {
		return mediaKind == 1;
	}
}
