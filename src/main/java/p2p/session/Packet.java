package p2p.session;

import app.log.Logger;
import app.log.Md5Digest;
import app.net.packets.Message2;
import app.net.records.LinkNode;
import app.net.records.MicroTime;
import app.net.records.StatusInfo;
import app.netaddr.PeerRecord;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

public final class Packet {
	public int refCount;
	public LinkNode ring;
	private Packet() {
		this.serial = 0;
		this.serial = nextSerial++;
	}

	public static Packet obtain() {
		Packet packet;
		synchronized (pool) {
			if (pool.isEmpty()) {
				packet = new Packet();
				stats.sent++;
				stats.received++;
			} else {
				packet = (Packet) pool.prev.pop();
				stats.errors--;
				stats.received++;
			}

			packet.free = false;
			packet.refCount = 1;
		}

		if (packet.address == null) {
			packet.address = new PeerRecord("0.0.0.0", 0);
		}

		packet.refCount = 1;
		if (packet.ring == null) {
			packet.ring = new LinkNode(packet);
		}

		packet.ring.reset();
		packet.resetPointers();
		return packet;
	}

	/**
	 * Reserve this much of space before Actual Buffer for Header.
	 * 
	 */
	public final void reserveHeader() {
		int offset = 64-head;
		head = 64;
		writeOffset += offset;
	}

	private void resetPointers() {
		tail = 64;
		head = 64;/* Space for preallocation header */
		writeOffset = 0;// length of the data between head and tail
	}

	public final void append(Message2 message) {
		byte[] data = message.getBytes();
		int length = message.getSize();
		System.arraycopy(data, 0, this.buffer, this.tail, length);
		this.tail += length;
		this.writeOffset += length;
	}

	public final void addMessage(Message2 message, int dropCount) {
		this.append(message);
		this.dropCount = dropCount;
	}

	public final void appendRecord(app.net.records.Message2 record) {
		this.message = record;
		this.append(record);
		this.dropCount = 10;
	}

	public final void prepend(Message2 message) {
		if (this.head == 0) {
			this.resetPointers();
		}

		byte[] data = message.getBytes();
		int length = message.getSize();
		this.head -= length;
		System.arraycopy(data, 0, this.buffer, this.head, length);
		this.writeOffset += length;
	}

	public final void setKey(byte[] key) {
		int length = this.tail - this.head;
		byte[] digest = Md5Digest.md5Concat(this.buffer, this.head, length, key);
		System.arraycopy(digest, 0, this.buffer, this.tail, digest.length);
		this.tail += digest.length;
		this.writeOffset += digest.length;
	}

	public final byte[] getBytes() {
		byte[] data = new byte[this.tail - this.head];
		System.arraycopy(this.buffer, this.head, data, 0, data.length);
		return data;
	}

	public final int getDropCount() {
		return this.dropCount;
	}

	public final void release() {
        synchronized(pool) {
        	this.refCount--;
        	if (this.refCount < 0) {
        		Logger.error("Suspected double Freeing of Packet : " + this.serial + " NewRefCount : " + this.refCount);
        	}
        	if (this.refCount <= 0) {
        		this.address = null;
        		pool.insertAfter(this.ring);
        		this.free = true;
        		stats.errors++;
        		stats.received--;
        		Arrays.fill(this.buffer, (byte) 0);
        		this.tail = 64;
        		this.head = 64;
        		this.writeOffset = 0;
        		this.message = null;
        	}
        }
	}

	public final DataInputStream getStream() {
		ByteArrayInputStream bais = new ByteArrayInputStream(this.buffer, this.head, this.tail - this.head);
		return new DataInputStream(bais);
	}

	public final boolean checkDigest(byte[] key) {
		byte[] digest = Md5Digest.md5Concat(this.buffer, this.head, this.tail - 16, key);
		byte[] tail = new byte[16];
		System.arraycopy(this.buffer, this.tail - 16, tail, 0, 16);
		return Arrays.equals(digest, tail);
	}

	public final void addRef() {
		++this.refCount;
	}

	public static void releaseAll(LinkNode head) {
		while (!head.isEmpty()) {
			Packet p = (Packet) head.prev.value;
			head.prev.unlink();
			p.release();
		}

	}

	public final void setPayload(byte[] buffer, int length) {
		this.buffer = buffer;
		this.writeOffset = length;
		this.head = 0;
		this.tail = this.writeOffset;
	}

	public int length;
	public PeerRecord address;
	private int dropCount = -1;
	public app.net.records.Message2 message;
	private static final LinkNode pool;

	private boolean free = true;
	static {
		pool = new LinkNode((Packet) null);
	}

	private static final StatusInfo stats = new StatusInfo();
	private static int nextSerial = 0;
	public byte[] buffer = new byte[1564];
	public MicroTime header = new MicroTime();
	public int serial;
	public int writeOffset = 0;
	private int head = 64;
	private int tail = 64;
}
