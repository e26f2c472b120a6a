package com.calvabex.api;

/**
 * Interfaces for callbacks from API functions
 */
public final class Listeners {

	/**
	 * Reports a current position within a range; both are longs.
	 */
	public interface RangeListener {
        public void update(long currentPosition, long range);
	}

	/**
	 * Speed and progress interface
	 */
	public interface ChannelProgressListener {
		/**
		 * Reports progress and speed for the channel given by id.
		 */
		public void update(int id, long progress, long speed);
	}

	/**
	 * Status interface
	 */
	public interface ChannelStatusListener {
		/**
		 * Reports progress and a status code for the channel given by id.
		 */
		public void update(int id, long progress, int status);
	}

	/** Interface to play time callbacks */
	public interface TimeListener {
		public void update(long playTime);
	}

}
