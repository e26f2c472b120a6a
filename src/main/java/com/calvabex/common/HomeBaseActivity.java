/*
 * Adds device details from the launch intent, call-state listening and a binding to
 * AutoSideloaderService on top of HBaseHttpActivity. onStart registers the call-state tracker and
 * binds; onStop unregisters it, cancels loadTask and unbinds. In the default path, onStop first
 * asks the service to start auto sideload, while onServiceConnected stops it when this activity is
 * the task root. The flags skipNextStart, bindingPending, keepBound and suppressUnbind choose
 * which of these paths onStart and onStop take.
 */
package com.calvabex.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import app.log.Logger;

import com.calvabex.api.ServerRequestTask;
import com.calvabex.scheduler.AutoSideloaderInterface;
import com.calvabex.scheduler.AutoSideloaderService;

public class HomeBaseActivity extends HBaseHttpActivity {
	public ServerRequestTask loadTask = null;
	protected Boolean running = Boolean.valueOf(false);
	/**
	 * Hides the parent's field of the same name; the parent's methods keep using their own flag,
	 * and this one is created separately in onCreate.
	 */
	public StopFlag cancelFlag = null;
	public TelephonyManager telephonyManager = null;
	protected CallStateListener2 phoneStateTracker = null;
	protected AutoSideloaderInterface sideloaderService = null;
	public String deviceName = null;
	public String deviceIp = null;
	public int videoInput = -1;
	public String logTag = "HBaseActivity";
	private boolean keepBound = false;
	protected StateCallback callStateListener = null;
	private boolean skipNextStart = false;
	private boolean bindingPending = false;
	private boolean suppressUnbind = false;

	public interface StateCallback {
	}

	public final void setSuppressUnbind(boolean suppress) {
		suppressUnbind = suppress;
	}

	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFormat(1);
		super.onCreate(savedInstanceState);
		cancelFlag = new StopFlag();
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			deviceName = extra.getString("hava_name");
			deviceIp = extra.getString("hava_ip");
			// When extras exist but lack this key, getInt returns 0, replacing the -1 default.
			videoInput = extra.getInt("video_input");
		}
		telephonyManager = (TelephonyManager) getSystemService("phone");
		phoneStateTracker = new CallStateListener2(this);
		// Only the task root starts the service, so later binds with flags 0 find it running.
		if (isTaskRoot()) {
			Intent serviceIntent = new Intent(this,
					AutoSideloaderService.class);
			startService(serviceIntent);
		}
	}

	protected void onStop() {
		// Same stop pattern as the parent: raise the flag, cancel the task, clear running.
		synchronized (running) {
			synchronized (cancelFlag) {
				cancelFlag.stopRequested = true;
			}
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			synchronized (running) {
				running = false;
			}
		}
		super.onStop();
		// Mask 0 is LISTEN_NONE, undoing the LISTEN_CALL_STATE (32) registration made in onStart.
		telephonyManager.listen(phoneStateTracker, 0);
		phoneStateTracker.setActivity(null);

		// A pending bind only unbinds, without starting auto sideload.
		if (bindingPending) {
			bindingPending = false;
			try {
				Logger.info(logTag
						+ ": Un-binding from AutoSideloader Service");
				unbindService(sideloaderConnection);
				sideloaderService = null;
			} catch (Exception ex) {
				Logger.logException(ex);
			}
			return;
		} else if (!skipNextStart) {
			if (!keepBound) {
				if (!suppressUnbind) {
					if (!isTaskRoot() && isFinishing()) {
						try {
							Logger.info(logTag
									+ ": Un-binding from AutoSideloader Service");
							unbindService(sideloaderConnection);
							sideloaderService = null;
						} catch (Exception ex) {
							Logger.logException(ex);
						}
						return;
					}
					try {
						if (sideloaderService != null) {
							sideloaderService.startAutoSideload();
						}
					} catch (Exception ex) {
						Logger.logException(ex);
					}
					try {
						Logger.info(logTag
								+ ": Un-binding from AutoSideloader Service");
						unbindService(sideloaderConnection);
						sideloaderService = null;
					} catch (Exception ex) {
						Logger.logException(ex);
					}
					return;
				}
			}
		}

		// Reached when skipNextStart, keepBound or suppressUnbind is set: plain unbind with no
		// sideload change.
		try {
			Logger.info(logTag + ": Un-binding from AutoSideloader Service");
			unbindService(sideloaderConnection);
			sideloaderService = null;
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	protected ServiceConnection sideloaderConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Logger.info("Connected to " + name);
			sideloaderService = AutoSideloaderInterface.AutoSideloaderStub
					.asInterface(binder);
			// Only the task root stops auto sideload on connect, so returning to the home activity
			// pauses it.
			if (isTaskRoot())
				try {
					sideloaderService.stopAutoSideload();
				} catch (RemoteException rex) {
					Logger.logException(rex);
				}
		}

		public final void onServiceDisconnected(ComponentName name) {
			sideloaderService = null;
			Logger.info("Disconnected from " + name);
		}

	};

	protected void onStart() {
		super.onStart();
		phoneStateTracker.setActivity(this);
		telephonyManager.listen(phoneStateTracker, 32);
		Logger.info(logTag + ": Binding from AutoSideloader Service");
		// Flags 0 omit BIND_AUTO_CREATE, so the connection forms only if the service is already
		// running. The connection is asynchronous, which means sideloaderService may still be null
		// just below.
		bindService(new Intent(this, AutoSideloaderService.class),
				sideloaderConnection, 0);
		// Each of these flags suppresses the stop request for one start only, and is consumed
		// here.
		if (skipNextStart) {
			skipNextStart = false;
		} else if (bindingPending) {
			bindingPending = false;
		} else {
			try {
				if (sideloaderService != null) {
					sideloaderService.stopAutoSideload();
				}
			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}
	}

	protected void onDestroy() {
		loadTask = null;
		running = false;
		cancelFlag = null;
		telephonyManager = null;
		phoneStateTracker = null;
		sideloaderConnection = null;
		callStateListener = null;
		deviceName = null;
		deviceIp = null;
		keepBound = false;
		skipNextStart = false;
		bindingPending = false;
		suppressUnbind = false;
		// Only a request to the runtime; release of the objects nulled above is not guaranteed.
		System.gc();
		super.onDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
