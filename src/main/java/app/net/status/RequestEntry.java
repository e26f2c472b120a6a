/*
 * Plain request record; construction zeroes the timestamp and nulls the request.
 */
package app.net.status;

import app.net.records.MicroTime;

public final class RequestEntry {
	public boolean pending;
	public MicroTime request;
	public long timestamp;

	public RequestEntry() {
		this.timestamp = 0;
		this.request = null;
	}
}
