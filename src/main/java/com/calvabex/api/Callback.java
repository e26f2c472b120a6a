/*
 * Declares one no-argument hook, onComplete, for completion notices.
 */
package com.calvabex.api;

public interface Callback {

	/** Callback function */
	public void onComplete();

}
