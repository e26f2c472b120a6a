/*
 * Runs one repeating background request, chosen from refreshItems by id. startRefresh checks the
 * id, then tears down any running refresh: it clears refreshActive, sets the stop flag, cancels
 * the current ServerRequestTask and joins the thread. It then stores the id and starts a
 * RefreshThread. That thread waits about ten seconds, builds a ServerRequestTask from the matching
 * RefreshItem, executes it, and repeats until refreshActive is cleared. onStop runs the same
 * teardown and waits for the thread before the base onStop. Items must be in refreshItems before
 * startRefresh is called.
 */
package com.calvabex.common;

import android.content.Context;
import android.os.Bundle;

import app.log.Logger;

import com.calvabex.api.ServerRequestTask;
import com.calvabex.api.RequestCallback;

import java.util.Vector;

/**
 * Activity that periodically re-issues a registered request
 * in a background refresh thread.
 */
public class HBaseAutoRefreshingHttpActivity extends HBaseHttpActivity {
	protected ServerRequestTask refreshTask = null;
	protected Boolean taskLock = false;
	/**
	 * The refresh thread reads this about once a second, and clearing it is how every stop path
	 * ends that thread.
	 */
	protected Boolean refreshActive = false;
	protected StopFlag refreshState = null;
	/**
	 * Id of the item the current thread runs; -1 before any start and after onDestroy.
	 */
	private int refreshId = -1;
	protected Vector<RefreshItem> refreshItems = null;
	public RefreshThread refreshThread = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		refreshState = new StopFlag();
		// refreshItems starts empty, so startRefresh rejects every id until items are added.
		refreshItems = new Vector<RefreshItem>();

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		Logger.warning("onStop of HBaseAutoRefreshingHttpActivity");

		// Unblock refresh thread first
		synchronized (refreshActive) {
			if (refreshActive == true) {
				setRefreshActive(false);
			}
		}

		synchronized (taskLock) {
			requestRefreshStop();

			if (refreshTask != null) {
				refreshTask.cancel(true);
				refreshTask = null;
			}

			resetTaskLock();
		}

		if (refreshThread != null) {
			try {
				// join blocks the calling thread until the refresh thread sees the cleared flag,
				// which usually happens within its one-second sleep.
				refreshThread.join();
			} catch (final InterruptedException e) {
				Logger.logException(e);
			}

			refreshThread = null;
			System.gc();
		}

		Logger.info(this.logTag + ": Stopped REFRESH. [" + refreshId + "]");

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		refreshTask = null;
		refreshState = null;
		refreshId = -1;
		refreshItems.removeAllElements();
		refreshItems = null;
		refreshThread = null;

		super.onDestroy();
	}

	protected final void setRefreshActive(final boolean refreshActivity) {
		synchronized (refreshActive) {
			refreshActive = refreshActivity;
		}
	}

	private void resetTaskLock() {
		synchronized (taskLock) {
			taskLock = false;
		}
	}

	public final void requestRefreshStop() {
		synchronized (refreshState) {
			refreshState.stopRequested = true;
		}
	}

	protected final void startRefresh(final int itemId) {
		boolean isValidId = false;
		int itemCount = refreshItems.size();

		// Check if ID is valid, else the first REFRESH task will just stop
		for (int r = 0; isValidId == false && r < itemCount; r++) {
			if (itemId == refreshItems.elementAt(r).itemId) {
				isValidId = true;
			}
		}

		if (isValidId == false) {
			Logger.error(this.logTag + ": REFRESH thread will NOT be strated - Invalid ID. [" + itemId + "]");
			// An invalid id clears refreshActive without joining, so a thread that is already
			// running ends on its own at its next check.
			setRefreshActive(false);
			return;
		}

		Logger.error(this.logTag + ": REFRESH thread is to be started. [" + itemId + "]");

		// Check if an existing refresh thread exist, stop and remove it
		synchronized (refreshActive) {
			if (refreshActive == true) {
				setRefreshActive(false);
			}
		}

		synchronized (taskLock) {
			requestRefreshStop();

			if (refreshTask != null) {
				refreshTask.cancel(true);
				refreshTask = null;
			}

			resetTaskLock();
		}

		if (refreshThread != null) {
			try {
				refreshThread.join();
			} catch (final InterruptedException e) {
				Logger.logException(e);
			}

			refreshThread = null;
			System.gc();
		}

		// Mark identifier and spawn thread
		refreshId = itemId;

		// Now signal new refresh thread to start
		refreshThread = new RefreshThread();
		// The flag is set before start, so the new thread's first check finds refresh active.
		setRefreshActive(true);
		refreshThread.start();

		Logger.info(this.logTag + ": Started REFRESH. [" + refreshId + "]");
	}

	protected final void refreshById(final int itemId) {
		startRefresh(itemId);
	}

	private final class RefreshThread extends Thread {
		@Override
		public final void run() {
			RefreshItem refreshDetails = null;
			boolean isValidId = false;
			// The id is checked again against the current refreshItems; the item found here is the
			// one every request of this thread uses.
			int itemCount = refreshItems.size(), itemIndex = 0;

			// Check if ID is valid, else the REFRESH task will just stop
			for (itemIndex = 0; isValidId == false && itemIndex < itemCount; itemIndex++) {
				refreshDetails = refreshItems.elementAt(itemIndex);

				if (refreshId == refreshDetails.itemId) {
					isValidId = true;
				}
			}

			if (isValidId == false) {
				Logger.error(HBaseAutoRefreshingHttpActivity.this.logTag +
						": REFRESH thread stopped - Invalid ID. [" + refreshId + "]");
				setRefreshActive(false);
				return;
			}

			// Loop until refresh is deactivated
			Logger.error(HBaseAutoRefreshingHttpActivity.this.logTag + ": REFRESH thread started. [" + refreshId + "]");
			do {
				synchronized (refreshActive) {
					if (refreshActive == false) {
						break;
					}
				}

				// Wait about 10 seconds, cut short when refresh is deactivated
				long expiryTime = System.currentTimeMillis() + (1000 * 10);
				// The wait comes before the request, so the first request goes out about 10 s
				// after start, and later ones roughly every 10 s plus the time taken to create and
				// start each task.
				do {
					try {
						Thread.sleep(1000);
					} catch (final InterruptedException e) {
						// An interrupt is only logged and the wait continues; stopping depends on
						// refreshActive alone.
						Logger.error(HBaseAutoRefreshingHttpActivity.this.logTag +
								": REFRESH interrupted while waiting for next iteration. [" +
								refreshId + "]");
						Logger.logException(e);
					}

					synchronized (refreshActive) {
						if (refreshActive == false) {
							break;
						}
					}
				} while (System.currentTimeMillis() < expiryTime);

				// No request is sent once refresh has been deactivated; the check and the new
				// request share the task lock used when the task is cancelled.
				synchronized (taskLock) {
					if (refreshActive == false) {
						break;
					}

					refreshTask = new ServerRequestTask(refreshDetails.host, refreshDetails.name,
							refreshDetails.source, refreshDetails.context,
							refreshDetails.url, refreshDetails.path);

					refreshTask.disableScreenWake();
					refreshTask.setScreenWakeFlag(refreshDetails.enabled);

					refreshTask.execute();
				}

				synchronized (refreshActive) {
					if (refreshActive == false) {
						break;
					}
				}
			} while (true);

			// Thread.run does nothing here, because this thread was created without a Runnable.
			super.run();

			Logger.error(HBaseAutoRefreshingHttpActivity.this.logTag +
					": REFRESH thread stopped. [" + refreshId + "]");
		}
	}

	/**
	 * Describes one refreshable request; itemId is what startRefresh and the thread match against,
	 * and the other fields are passed to the ServerRequestTask constructor and its screen wake
	 * setting.
	 */
	public final class RefreshItem {
		public int itemId = 0;
		public int host = 0;
		public String name = null;
		public RequestCallback source = null;
		public Context context = null;
		public String url = null;
		public String path = null;
		/** Screen wake flag passed to the request task. */
		public boolean enabled = false;
	}
}
