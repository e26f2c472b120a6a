/*
 * Callback interface with one no-argument method, onFinished, for implementers to supply.
 */
package com.calvabex.common;

public abstract interface FinishListener {
	public abstract void onFinished();
}
