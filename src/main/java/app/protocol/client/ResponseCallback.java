/*
 * Callback handed a client and an integer outcome code.
 */
package app.protocol.client;

public interface ResponseCallback {
	void onResult(ProtocolClient client, int outcome);
}
