package com.calvabex.api;

public final class RangeHolder {

	/** Larger stored value */
	private static int max = 0;
	/** Smaller stored value */
	private static int min = 0;

	/**
	 * Stores both values if they are positive, keeping the larger one as max
	 * @param valMax
	 * @param valMin
	 */
	public static void setRange(int valMax, int valMin)	{
		// Both values must be above zero; otherwise nothing changes and the earlier pair stays.
		if (valMin > 0 && valMax > 0) {
            max = valMax;
            min = valMin;
			// Holds the first value so the two can be swapped when they arrive in reverse order,
			// e.g. (3, 7) stores max 7, min 3.
			int temp = max;
			if (min > max) {
				max = min;
				min = temp;
			}
		}
	}

	/** Gets the larger value */
    public static int getMax() {	return max;	}
	/** Gets the smaller value */
    public static int getMin() { return min;	}
}
