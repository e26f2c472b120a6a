package app.booster;

/*
 * Handler for a task queued to the data manager thread.
 */

public interface TaskHandler {
	/**
	 * Runs on the data manager thread, one task at a time and in queue order.
	 */
	public void processTask(Object parameters);
}
