package app.booster;

import app.log.Logger;
import app.protocol.client.WlanDiscoveryManager;
import p2p.session.Packet;
import timer.TimeoutTimer;

import java.util.Vector;

/*
 * Data manager thread to execute all the queued requests
 *
 * Implements a single Data Manager thread but thread safe can be used in muti-threaded environment
 * Has methods to start and stop Data manager, Enqueue request.
 */

public final class DataManager extends Thread {
	/**
	 * Created once by startManager and never cleared, so a stopped manager still counts as
	 * started.
	 */
	private static DataManager	instance;
	//Simple vector to represent the Queue.
	private Vector queue;
	private boolean running;
	private float	cpuTimeMs;
	private long	lastReportMs;
	private final long reportIntervalMs;
	private int		insertIndex;

	private DataManager(String name) {
		super(name);
		this.queue = null;
		this.running = false;
		this.cpuTimeMs = 0;
		this.lastReportMs = 0;
		this.reportIntervalMs = 1000 * 20;
		this.insertIndex = 0;
	}

	public static void startManager() {
		if (instance == null) {
			instance = new DataManager("BoosterMain");
			instance.queue = new Vector();
			instance.cpuTimeMs = 0;
			instance.lastReportMs = 0;
			instance.insertIndex = 0;
			instance.running = true;
			Logger.error("Start the Data Manager thread");
			instance.start();
		} else {
			Logger.error("FIXME ::: Starting already started Data Manager");
		}

	}

	public static void stopManager() {
		if (instance != null) {
			// Locks the same queue object that enqueueRequest and run lock, so cleanup cannot
			// interleave with inserts or removals.
			synchronized(instance.queue) {
				// The index only advances past a kept entry; after a removal the next entry slides
				// into the same slot.
				for (int index = 0; index < instance.queue.size();) {
					Object[] pairs = (Object[]) instance.queue.elementAt(index);
					//Keep the timer of the search request, which always runs
					if ((pairs[1] instanceof TimeoutTimer) && (((TimeoutTimer) pairs[1]).getData() instanceof WlanDiscoveryManager)) {
						Logger.info("Skipping this request in cleanup as it is search request which always runs");
						++index;
					} else {
						// Packets removed here are released, since processTask will never see
						// them.
						if (pairs[1] instanceof Packet) {
							//Release the packet
							((Packet) pairs[1]).release();
						}
						instance.queue.removeElementAt(index);
					}
				}
				// Only high-priority entries sit in front of insertIndex and those are removed
				// above, so the count restarts at zero.
				instance.insertIndex = 0;
				// Wakes the worker if it is waiting; running stays true, so the thread keeps
				// serving the kept entries.
				instance.queue.notify();
			}
		} else {
			Logger.error("FIXME ::: Stopping already stopped Data Manager");
		}

	}

	/**
	 * Requests are dropped with a log line when the manager was never started.
	 */
	public static void enqueueRequest(TaskHandler h, Object ob, boolean highPriority) {
		/* If the data manager thread is not actively processing requests, do not queue the requests */
		if (instance != null && instance.running == true) {
			synchronized(instance.queue) {
				if (highPriority) { /*Add packet which should be queued at front of packet queue*/
					// High-priority entries go after earlier high-priority ones and before all
					// normal ones, so they stay first in, first out among themselves.
					instance.queue.insertElementAt(new Object[] { h, ob }, instance.insertIndex);
					instance.insertIndex++;
				} else { /*Add control packet and packet at end of list*/
					instance.queue.addElement(new Object[] { h, ob });
				}
				instance.queue.notify();
			}
		} else {
			Logger.error("Data Manager thread is asked to leave so do not Queue any more requests");
		}
	}

	public final void run() {
		long start;
		long end;
		float cycles;

		Object[] pair;
		while(running) {
			pair = null;
			synchronized(queue) {
				// Takes at most one entry per lock hold, so the task runs without holding the
				// queue lock.
				if (queue.size() > 0) {
					pair = (Object[])queue.elementAt(0);
					queue.removeElementAt(0);

					// Removing the head shifts the high-priority boundary down by one; it never
					// drops below zero.
					if (insertIndex > 0)
						insertIndex--;
				} else {
					try {
						// An interrupt only ends the wait; the loop checks running again and goes
						// on.
						queue.wait();
					} catch(InterruptedException ex) {
						Logger.error("Data Manager thread interrupted");
					}
				}
			}

			/* Calculate CPU time usage for processing items from queue */
			if (pair != null) {
				/* Get start time */
				start = System.currentTimeMillis();

				((TaskHandler)pair[0]).processTask(pair[1]);

				/* Get end time */
				end = System.currentTimeMillis();
				// cpuTimeMs sums the wall-clock time spent inside processTask since the last
				// report.
				cycles = cpuTimeMs + (end - start);
				cpuTimeMs = cycles;

				/* Print after reportIntervalMs ticks */
				cycles = (float) (end - lastReportMs);
				// Reports at most once per 20 s window, and only after a task has run. With 500 ms
				// busy over 25 s it logs 2 %.
				if (cycles > (float) reportIntervalMs) {
					// On the first report lastReportMs is 0, so the divisor is the whole epoch
					// time and the figure is close to zero.
					cycles = cpuTimeMs / cycles * 100;
					Logger.verbose("CPU Usage in SDK processing = " + cycles + " %");
					cpuTimeMs = 0;
					lastReportMs = end;
				}
			}
		}
		Logger.error("Data Manager thread exiting");
	}
}
