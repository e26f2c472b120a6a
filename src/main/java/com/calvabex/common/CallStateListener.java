/*
 * Telephony call-state listener that holds an HBaseActivity reference, which setActivity can
 * replace or clear; call-state changes reach onCallStateChanged, whose body is empty.
 */
package com.calvabex.common;

import android.telephony.PhoneStateListener;

public final class CallStateListener extends PhoneStateListener {
	private HBaseActivity activity = null;

	public CallStateListener(HBaseActivity activity) {
		this.activity = activity;
	}

	public final void setActivity(HBaseActivity activity) {
		this.activity = activity;
	}

	public final void onCallStateChanged(int stateId, String phoneNumber) {
	}
}
