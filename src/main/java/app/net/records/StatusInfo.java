/*
 * Plain holder for sent, received and error counts.
 */
package app.net.records;

public final class StatusInfo {
	public int sent;
	public int received;
	public int errors;

    public StatusInfo() {
    }
}
