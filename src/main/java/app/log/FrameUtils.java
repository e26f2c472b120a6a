/*
 * Static byte helpers for media frames: a clone, a prefix match against a packet at an offset, and
 * a parameter-set comparison that logs the first differing byte.
 */
package app.log;

import media.hls.MediaFrame;

public final class FrameUtils {

	public static byte[] copyBytes(byte[] data) {
		byte[] copy = data.clone();
		return copy;
	}

	/**
	 * Returns false instead of throwing when either array is too short; for example, length 4 at
	 * offset 3 needs a packet of at least 7 bytes.
	 */
	public static boolean matchesAt(byte[] data, byte[] packet, int length, int offset) {
		if (data.length < length || packet.length < length + offset) {
			return false;
		}

		for (int i = 0; i < length; i++) {
			if (data[i] != packet[i + offset]) {
				return false;
			}
		}

		return true;
	}

	public static boolean isSameParameterSet(MediaFrame previous, MediaFrame current) {
		// Comparison starts at index 18 and spans length bytes; a null frame or data, or unequal
		// lengths, counts as different.
		final int offset = 1 + 16 + 1;

		if (previous != null && current != null && previous.data != null && current.data != null
		        && previous.length == current.length) {

			for (int i = offset; i < previous.length + offset; i++) {
				if (previous.data[i] != current.data[i]) {

					Logger.error("Old[" + i + "] = " + (previous.data[i] & 0xff));
					Logger.error("New[" + i + "] = " + (current.data[i] & 0xff));

					return false;
				}
			}

			return true;
		}

		return false;
	}
}
