/*
 * Base for records sent as a frame. Each subclass writes this header first and its own fields
 * after it.
 */
package app.net.records;

abstract public class Packet extends Message2 {
	public FrameHeader header;
}
