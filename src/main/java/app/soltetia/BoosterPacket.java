/*
 * Mutable packet record with an empty payload vector and a nested event record whose kinds are the
 * three constants below.
 */
package app.soltetia;

import java.io.DataInputStream;
import java.util.Vector;

public final class BoosterPacket {
	public static final class Event {
		final static int kind_connect = 0;
		final static int kind_disconnect = 1;
		final static int kind_reset = 2;

		public int code;
		public long value;
		public int kind;

		public Event() {
			code = 0;
			// Starts as kind_disconnect, whose value is 1.
			kind = 1;
			value = 0;
		}
	}

	public DataInputStream input;
	public short length;
	public short type;
	public Vector payloads;

	public BoosterPacket() {
		this.input = null;
		this.length = 0;
		this.type = 0;
		this.payloads = new Vector();
	}
}
