package media.hls;

/**
 * Consumer of assembled audio and video frames.
 */
public interface FrameSink {

	/** Delivers one assembled frame. */
	int submitFrame(Object f, Object s, Object context);

	/** Signals a change of the stream's revision bits. */
	void onRevisionBegin(int streamIndex);

	/** Signals a change of the discontinuity bit. */
	void onRevisionEnd(int mtype);

	/** Asks the sink to flush its buffered state for the given stream type. */
	void onFlushRequest(int t, boolean structured);

	/** Closes the sink. */
	void close();
}
