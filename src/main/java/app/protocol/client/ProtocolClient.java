package app.protocol.client;

import app.log.Logger;
import app.net.records.AbstractTransport;
import app.net.records.AddressMessage;
import app.net.records.AddressRecord;
import app.net.records.BlobRecord;
import app.net.records.DisconnectMessage;
import app.net.records.EmptyPacket;
import app.net.records.FrameHeader;
import app.net.records.IntPairRecord;
import app.net.records.InterfaceAddress;
import app.net.records.MicroTime;
import app.net.records.PacketHandler;
import app.net.records.PayloadPacket;
import app.net.records.QuadId;
import app.net.records.ValuePacket;
import app.netaddr.IpAddress;
import app.netaddr.PeerRecord;
import p2p.session.Packet;
import timer.TimeoutListener;
import timer.TimeoutTimer;

import java.io.DataInputStream;
import java.util.Random;

/**
 * Client side of the device session, over either transport: SessionHandler (P2P session, where the
 * frame follows the session's own header) or WlanConnection (LAN, one frame per UDP datagram).
 *
 * Frame layout, big-endian: u8 version (3), u8 type, u16 sequence (FrameHeader), then the body:
 *  client to device
 *   0 CHELLO     AddressMessage: u32 client id, 6-byte MAC (zero), u16 flags (1 = paused),
 *                4 x u16 (3, 0, 0, 0); sent every second until SHELLO, 10 times at most
 *   3 CACK       ValuePacket: u32 sequence of the SDATA frame it acknowledges
 *   4 CLOSE      DisconnectMessage: u8 client id, u8 reason, u8 detail, u8 flags
 *   7 OOB_DATA   PayloadPacket: the bytes (device commands); sequence counts up
 *   8 OOB_ACK    IntPairRecord: u16 sequence of the OOB_DATA acknowledged, u16 0
 *   9 PING       header only, every 5 s while connected; 10 PONG, header only, answers PING
 *  12 OOB_SRVOPT IntPairRecord: u16 1 (pause), u16 mode (0 streams, 1-3 paused)
 *  device to client
 *   1 SHELLO     BlobRecord: u16 id, u16 version, u16 checksum, 32-byte hash, u16 count, u32 created,
 *                u32 updated, HostRecord (u32, 4 x u16, 16-byte id, 128-byte name, 128-byte text)
 *   2 SDATA      AddressRecord: u32 sequence, u16 burst id, u8 burst length, u8 offset in burst,
 *                u8 index, u8 flags (1 = probe), u8 offset, u8 length, then the A/V data
 *   4 CLOSE, 7 OOB_DATA (device replies), 8 OOB_ACK, 9 PING, 10 PONG as above
 *   5 SEOB       header only: end of a burst
 * SDATA goes to the data callback, OOB_DATA to the out-of-band one; results 1 connect, 2 disconnect
 * (also after 15 s without a frame) and 3 reset (SHELLO while connected) go to the ResponseCallback.
 */
public final class ProtocolClient implements PacketHandler, TimeoutListener {
	private final AbstractTransport transport;
	private ResponseCallback resultCallback;
	private PeerRanker dataCallback;
	private PeerCostFunction oobCallback;
	private Object attachment;
	private PeerRecord peer;
	private int state; /* 0 disconnected, 1 hello sent, 2 connected */
	private int receiving; /* 1 once A/V data has come on this connection */
	private int flags;
	private int paused;
	private int retries;
	private int sequence;
	private final long clientId = new Random().nextInt() & 0xFFFFFFFFL;
	private final MicroTime lastHeard = new MicroTime();
	private final TimeoutTimer helloTimer = new TimeoutTimer(this, this, 0);
	private final TimeoutTimer keepAlive = new TimeoutTimer(this, this, 1);
	private final BurstTracker bursts = new BurstTracker();
	/** The SHELLO of the connected device; its HostRecord token is the device id. */
	public BlobRecord server;

	public ProtocolClient(AbstractTransport transport) {
		this.transport = transport;
		bursts.init();
	}

	public final void connect() {
		if (state != 0) return;
		state = 1;
		receiving = 0;
		retries = 0;
		lastHeard.setNow();
		transport.stop(); /* WlanConnection: opens the adapter (or reopens a stale one); SessionHandler: nothing */
		sendHello();
		helloTimer.schedule(1000);
	}

	public final void disconnect() {
		if (state == 0) return;
		send(new DisconnectMessage(new FrameHeader(4, sequence++), (int) clientId));
		close(2);
	}

	public final void shutdown() {
		helloTimer.cancel();
		keepAlive.cancel();
		state = 0;
		resultCallback = null;
		dataCallback = null;
		oobCallback = null;
	}

	public final boolean isConnected() {
		return state == 2;
	}

	public final boolean isReady() {
		return state == 2 && transport.isReady();
	}

	/** Non-zero once the device's A/V data flows on this connection (the engine's "connected"). */
	public final int getState() {
		return receiving;
	}

	/** Bit n is set when result n was reported since the last reset. */
	public final int getFlags() {
		return flags;
	}

	public final void resetFlags() {
		flags = 0;
	}

	public final void setPaused(int mode) {
		paused = mode;
		if (state == 2) {
			IntPairRecord opt = new IntPairRecord();
			opt.header = new FrameHeader(12, sequence++);
			opt.tag = 1;
			opt.value = mode;
			send(opt);
		}
	}

	public final void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public final Object getAttachment() {
		return attachment;
	}

	public final void onTimer(ResponseCallback callback) {
		resultCallback = callback;
	}

	public final void sendMessage(PeerRanker callback) {
		dataCallback = callback;
	}

	public final void setMessageHook(PeerCostFunction callback) {
		oobCallback = callback;
	}

	public final PeerRecord getLocalAddress() {
		InterfaceAddress[] list = InterfaceAddress.listAddresses(false);
		return (list != null) ? new PeerRecord(list[0].address, 0) : new PeerRecord("0.0.0.0", 0);
	}

	/** The device's address on the LAN; frames go to its discovery port. */
	public final void setPeerAddress(IpAddress address) {
		peer = new PeerRecord(address.numericValue, WlanDiscoveryManager.devicePort);
	}

	/** The device's LAN address, or null before it is heard (and on the P2P path). */
	public final PeerRecord getPeer() {
		return peer;
	}

	/** Sends device commands as OOB_DATA; dropped unless connected. */
	public final void sendPayload(Packet pkt, PayloadPacket payload) {
		if (state != 2) {
			pkt.release();
			return;
		}
		payload.header = new FrameHeader(7, sequence++);
		pkt.appendRecord(payload);
		transmit(pkt);
	}

	private void sendHello() {
		AddressMessage hello = new AddressMessage(clientId, new QuadId(3, 0, 0, 0));
		hello.header = new FrameHeader(0, sequence++);
		hello.flags = (paused != 0) ? 1 : 0;
		send(hello);
	}

	private void send(app.net.records.Packet frame) {
		Packet pkt = Packet.obtain();
		pkt.appendRecord(frame);
		transmit(pkt);
	}

	private void transmit(Packet pkt) {
		if (peer != null) pkt.address = peer;
		transport.process(pkt, (peer != null) ? 0 : 2); /* LAN: to the devices' discovery group until the peer is known */
	}

	private void close(int result) {
		helloTimer.cancel();
		keepAlive.cancel();
		state = 0;
		report(result);
	}

	private void report(int result) {
		flags |= 1 << result;
		if (resultCallback != null) resultCallback.onResult(this, result);
	}

	@Override
	public final void onTimeout(TimeoutTimer timer) {
		if (timer.getIndex() == 0) {
			if (state != 1) return;
			if (++retries >= 10) {
				Logger.error("No SHELLO from the device");
				close(2);
			} else {
				sendHello();
				helloTimer.schedule(1000);
			}
		} else if (state == 2) {
			MicroTime now = new MicroTime();
			now.setNow();
			if (now.millisSince(lastHeard) > 15000L) {
				Logger.error("Device silent for 15 s");
				close(2);
			} else {
				send(EmptyPacket.create(new FrameHeader(9, sequence++)));
				keepAlive.schedule(5000);
			}
		}
	}

	/** One received frame; the packet is released here or by the callback it is handed to. */
	@Override
	public final void onPacket(Packet pkt, Object owner, DataInputStream in) {
		FrameHeader header = FrameHeader.readHeader(in);
		if (header.version != 3 || state == 0) {
			pkt.release();
			return;
		}
		lastHeard.setNow();
		switch (header.type) {
		case 1: /* SHELLO */
			server = BlobRecord.parse(in, header);
			pkt.release();
			boolean reset = (state == 2);
			state = 2;
			helloTimer.cancel();
			keepAlive.schedule(5000);
			report(reset ? 3 : 1);
			return;
		case 2: { /* SDATA */
			AddressRecord data = AddressRecord.parse(in, header);
			pkt.message = data;
			bursts.onPacket(pkt, false, data);
			ValuePacket ack = new ValuePacket();
			ack.header = new FrameHeader(3, sequence++);
			ack.value = data.sequence;
			send(ack);
			receiving = 1;
			if (dataCallback != null) dataCallback.rank(this, pkt);
			else pkt.release();
			return;
		}
		case 4: /* CLOSE */
			Logger.info("Device closed the session: " + DisconnectMessage.reasonName(DisconnectMessage.read(in, header).reason));
			pkt.release();
			close(2);
			return;
		case 5: /* SEOB */
			bursts.onPacket(pkt, false, EmptyPacket.create(header));
			break;
		case 7: { /* OOB_DATA */
			pkt.message = PayloadPacket.read(in, header);
			IntPairRecord ack = new IntPairRecord();
			ack.header = new FrameHeader(8, sequence++);
			ack.tag = header.sequence;
			send(ack);
			if (oobCallback != null) oobCallback.cost(this, pkt);
			else pkt.release();
			return;
		}
		case 9: /* PING */
			send(EmptyPacket.create(new FrameHeader(10, header.sequence)));
			break;
		case 8: /* OOB_ACK */
		case 10: /* PONG */
			break;
		default:
			Logger.error("Unexpected frame type " + header.type);
		}
		pkt.release();
	}
}
