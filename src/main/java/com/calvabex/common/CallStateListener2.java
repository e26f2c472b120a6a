package com.calvabex.common;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/** Listens to phone call states and notifies the activity when the phone is ringing or not */
public final class CallStateListener2 extends PhoneStateListener {
	
	/** The activity to be notified of the phone state */
	private HomeBaseActivity activity = null;

    /**
     * Sets the activity to be notified of the phone call state.
     * @param homeActivity The home activity to be notified of the call state.
     */
    public CallStateListener2(HomeBaseActivity homeActivity) {
    	// A null activity is allowed. Call state changes are then ignored until setActivity
    	// supplies one.
    	activity = homeActivity;
    }

    /**
     * Gets notified when the phone call state changes and notifies the activity.
     * {@inheritDoc}
     */
    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
    	// We are only interested in whether the phone is RINGING
		switch (state) {
			// IDLE and OFFHOOK share one branch, so answering a call clears suppression just as
			// hanging up does.
			case TelephonyManager.CALL_STATE_IDLE:
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				// Notify the activity that we are no longer ringing
				if (null != activity)
					activity.setSuppressUnbind(false);
				break;
			}
			
			// Unbinding stays suppressed while ringing, and is allowed again once the call is
			// answered or ends.
			case TelephonyManager.CALL_STATE_RINGING: {
				// Notify the activity that we are ringing
				if (null != activity)
					activity.setSuppressUnbind(true);
				break;
			}
		}
    }
  
    /**
     * Sets the home activity to be notified.
     * @param homeActivity The home activity to be notified.
     */
    public final void setActivity(HomeBaseActivity homeActivity) {
    	// Replaces the target for later notifications. Passing null stops them without
    	// unregistering the listener.
    	activity = homeActivity;
    }
}
