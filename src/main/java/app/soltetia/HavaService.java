package app.soltetia;

import app.booster.DataManager;
import app.booster.TaskHandler;
import app.log.BufferStream;
import app.log.Logger;
import app.net.packets.SessionConfig;
import app.net.packets.SessionHandler;
import app.net.records.AbstractTransport;
import app.net.records.AddressEntry;
import app.net.records.AddressRecord;
import app.net.records.FrameHeader;
import app.net.records.PayloadPacket;
import app.net.records.PortRange;
import app.net.records.ServerEntry;
import app.netaddr.BinaryStreams;
import app.netaddr.IpAddress;
import app.protocol.client.Listener;
import app.protocol.client.PeerCostFunction;
import app.protocol.client.PeerRanker;
import app.protocol.client.ProtocolClient;
import app.protocol.client.ResponseCallback;
import app.protocol.client.WlanConnection;
import device.booster.BiCallback;
import device.booster.BoosterController;
import device.booster.RequestInfo;
import media.hls.StreamSession;
import p2p.session.Packet;
import timer.TimeoutListener;
import timer.TimeoutTimer;

import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Implements the main Service class serving device request and acting as interface to underlying SDK.
 */
public final class HavaService implements ResponseCallback, PeerRanker,
	PeerCostFunction, Listener, TimeoutListener, TaskHandler {
	/**
	 * Port connection status value as set by the callback
	 * */
	private int lastPort; //Connect Port
	/**
	 * Port given to the session config on connect; reaching it is not logged as a new port.
	 */
	private int fallbackPort; //Server port
	private static LockHolder packetFactory = new LockHolder();
	/*NOTE: This property below holds the Timer instance to get scheduled at a specific interval of time to generate the events*/
	private TimeoutTimer pendingEvent = null;
	/**
	 * One WLAN connection per service, shared by the WLAN connect, disconnect and message paths.
	 */
	WlanConnection wlan = (WlanConnection) WlanConnection.create();
	private Runtime runtime = Runtime.getRuntime();
	
	public HavaService() {
	}

	/**
	 * Checks if the given name or ID has a matching entry.
	 *
	 * @param name
	 * @return true if the server id or name matches
	 */
	public final boolean matchesServer(String name) {
		// Returns false when no server entry is found for the name.
		ServerEntry serverEntry = wlan.findServer(name);
		boolean matched = false;
		if (serverEntry != null) {
			//If the existing list contain the expected then return true;
			AddressEntry tmpAddress;
			// Falls back to the secondary address when there is no primary.
			if(serverEntry.primary != null){
				tmpAddress = serverEntry.primary;
			} else{
				tmpAddress = serverEntry.secondary;
			}
			Logger.error("ID = " + serverEntry.id + " Name = " + serverEntry.name + " Description = " + serverEntry.description + " Address = " + IpAddress.toDottedString(tmpAddress.address.numericValue) + " Adapter = " + new String(tmpAddress.label));
			Logger.info("srv.name.len = " + (serverEntry.name == null ? 0 : serverEntry.name.length()) + " srv.id.len = " + serverEntry.id.length() + " nameOrID.len = " + name.length());
			Logger.error("srv.name = " + serverEntry.name + " srv.id = " + serverEntry.id + " nameOrID = " + name);
			// The id is compared ignoring case; the name must match exactly and may be null.
			if (serverEntry.id.equalsIgnoreCase(name)
					|| ((serverEntry.name != null) &&
							serverEntry.name.equals(name))) {
				matched = true;
			}
		}
		return matched;
	}

	/**
	 * Start the Data Manager which runs as Thread to process all Requests
	 *
	 */
	public final void startDataManager() {
		DataManager.startManager();
		// Queued as high priority so the server list is cleared before any normal requests.
		DataManager.enqueueRequest(this, new Boolean(true), true);//Call back parameter is taken as boolean obj True
	}

	/**
	 * Open the device: fill the device context and register this service on the client.
	 *
	 * @param client - the protocol client.
	 * @param transport - the used transport
	 * @param controller -the providing Booster controller
	 * @param device - the device context to fill.
	 * @return the {@code DeviceContext}.
	 */

	private DeviceContext openDevice(ProtocolClient client, AbstractTransport transport,
			BoosterController controller, DeviceContext device) {
		// The device name is the client flags value as text.
		device.name = "" + client.getFlags();
		client.setPaused(0);
		device.client = client;
		device.transport = transport;
		// The controller is stored on the client so the callbacks can find the session through
		// getAttachment.
		client.setAttachment(controller); /* link to the device context */
		client.onTimer(this);
		client.sendMessage(this);
		client.setMessageHook(this);
		return device;
	}

	/**
	 * Close the given device.
	 *
	 * @param client - the protocol client .
	 * @param controller -the providing Booster controller
	 */
	private static void closeDevice(ProtocolClient client, BoosterController controller) {
		// Uses the controller's session, so the given client and device.client are assumed to be
		// the same object.
		DeviceContext device = controller.session;
		client.onTimer(null);
		client.sendMessage(null);
		client.setMessageHook(null);
		// Callbacks are detached first so the disconnect does not reach this service.
		device.client.disconnect(); //Disconnect the client

		Logger.debug(device.name + ": device closed");
		// Clearing the name comes after the log line that uses it.
		device.name = null;
	}

	/**
	 * Let's start with the transport status. Get the port number,
	 * set possible events and deduce the connection state.
	 *
	 * @param device - the device context.
	 * @return the current booster state (low bits) with asserted events (high bits).
	 */
	public final PortRange pollStatus(DeviceContext device) {
		PortRange result = new PortRange();

		if (device != null && device.transport != null) {
			// Slot 0 holds the status and slot 1 holds the error code.
			int[] slots = device.transport.getSlots();
			int status = slots[0];
			int error = slots[1];
			Logger.info(" nettrans_p2p_get_status retval p2p_status " + status + ", p2p_error " + error);
			switch (status) {
			case 1:
			case 2:
				// Statuses 1 and 2 leave low at its default value.
				Logger.checkCondition(false, "internal error");
				break;
			case 0:
				result.low = 0;
				break;
			case 3:
				result.low = 1;
				break;
			case 4: {
				result.low = 3;
				int port_connected = device.transport.getStatus();
				Logger.error("Port connected on " + port_connected);
				// Only logs a port that differs from the last one seen and from the fallback port.
				if (port_connected != lastPort && port_connected != fallbackPort) {
					lastPort = port_connected;
					logConnectedPort();
				}
			}
			break;
			case 5:
				result.low = 4;
				break;
			case 6:
				result.low = 2;
				break;
			}
			/*
			 * Map transport errors into Booster events.
			 */
			result.high = 0;
			switch (error) {
			case 0:
				result.high = 0;
				break;
			case 1:
				result.high = 1;
				break;
			case 2:
				result.high = 5;
				break;
			case 3:
				result.high = 6;
				break;
			case 4:
				result.high = 3;
				break;
			case 5:
				result.high = 4;
				break;
			case 6:
				result.high = 2;
				break;
			case 7:
				result.high = 7;
				break;
			case 8:
				result.high = 8;
				break;
			case 9:
				result.high = 9;
				break;
			case 10:
				result.high = 10;
				break;
			}
		} else {
			// With no device or transport the result is low 1, high 0, the same as status 3.
			result.low = 1;
			result.high = 0;
		}
		return result;
	}

	/**
	 * Write the long value into a new buffer stream.
	 *
	 * @param value
	 */
	private static void sendLongValue(long value) {
		BufferStream tmp_bufStream = new BufferStream();
		// The written bytes stay in a local buffer that is never read here.
		BinaryStreams.writeInt(new DataOutputStream(tmp_bufStream), value);
	}

	/**
	 * Build the text of our new connection port.
	 */
	private void logConnectedPort() {
		// Builds the port text but does not keep it.
		new StringBuilder().append("").append(lastPort);
	}

	/**
	 * This is called when Connection is done or disconnected with the Peer
	 */
	public final void onResult(ProtocolClient client, int status) {
		final BoosterController bc = (BoosterController) client.getAttachment();
		final DeviceContext device = bc.session;
		BoosterPacket requiredPacket = new BoosterPacket();
		int event;
		/*   Initialize event data */
		switch (status) {
		// A connect result is dropped when there is no transport to read the port from.
		case 1:
			Logger.debug("havamobile_interface0.c :" + "Setting CONNECT event");
			event = BoosterPacket.Event.kind_connect;
			/* Connected port */
			{
				if (device != null && device.transport != null) {
					int port_connected = device.transport.getStatus();
					Logger.debug("Port connected on " + port_connected);
					if (port_connected != lastPort && port_connected != fallbackPort) {
						lastPort = port_connected;
						logConnectedPort();
					}
				} else {
					//If Null just return and don't send event as no client is there to handle it
					return;
				}
			}
			break;
		case 2:
			Logger.debug("havamobile_interface0.c :" + "Setting DISCONNECT event");
			event = BoosterPacket.Event.kind_disconnect;
			break;
		case 3:
			event = BoosterPacket.Event.kind_reset;
			break;
		default:
			// Any other status sends no event.
			return;
		}
		/* initialize event data */
		Packet.obtain();
		BoosterPacket controlPkt = new BoosterPacket();
		BoosterPacket.Event orgEvent = new BoosterPacket.Event();
		orgEvent.kind = event;
		// The event value is the client's local numeric address.
		orgEvent.value = client.getLocalAddress().address.numericValue;
		// Type 2 sends it down the event branch of dispatchPacket.
		controlPkt.type = 2;
		controlPkt.payloads.addElement(orgEvent);
		dispatchPacket(bc, controlPkt);
	}

	/**
	 * Dispatch packet
	 *
	 * @param bc - the providing Booster controller.
	 * @param packet - the packet to send.
	 * @return none.
	 */
	private static void dispatchPacket(BoosterController bc, BoosterPacket packet) {
		LockHolder livess = packetFactory;
		final DeviceContext ptr = bc.session;
		final StreamSession transport = bc.transport;
		BiCallback address = ptr.link.address;
		Object adapter = ptr.link.adapter;
		/* Dispatch the packet */
		switch (packet.type) {
		// The packet type picks the route: 0 goes to the stream transport, 1 to the link callback,
		// 2 becomes an event.
		case 0: /* type + data */
			transport.pushPacket(packet);
			break;
		case 1: /* type + out of band data */
			ptr.link.address.accept(new Integer(0), packet);
			break;
		case 2: {
			int event = 0;
			// Only the first payload is read; an empty payload list throws.
			BoosterPacket.Event orgEvent = (BoosterPacket.Event) packet.payloads.elementAt(0);
			switch (orgEvent.kind) {
			case BoosterPacket.Event.kind_reset:
				Logger.error("Received event BOOSTER_EVENT_DISCONTINUITY");
				// A reset flushes the stream before the client hears of it.
				transport.flush();
				event = 3;
				break;
			case BoosterPacket.Event.kind_connect:
				Logger.info("Received event BOOSTER_EVENT_CONNECTED");
				event = 1;
				break;
			case BoosterPacket.Event.kind_disconnect:
				Logger.info("Received event BOOSTER_EVENT_DISCONNECTED");
				event = 2;
				break;
			default:
				Logger.error("Invalid event code");
				event = 0;
			}
			/* Forward event to the client (no out of band data) */
			ptr.link.address.accept(new Integer(event), null);
			break;
		}
		default:
			Logger.error("Unrecognized booster message " + packet.type + "  received");
		}
	}

	/**
	 * This is called by network on data received from the client.
	 * Map the received message to a Booster protocol packet.
	 *
	 * @param client - the protocol client generating the callback.
	 * @param packet - the received packet.
	 */

	public final int rank(ProtocolClient client, Packet packet) {
		final BoosterController bc = (BoosterController) client.getAttachment();
		final BoosterPacket bp = new BoosterPacket();
		// Every message is assumed to be a FrameMessage and is cast without a check.
		final FrameHeader header = ((app.net.records.Packet) packet.message).header;
		int messageType;
		/* Map the message to Booster protocol packet */
		switch (header.type) {
		// Payload data takes its length from the bytes left in the input, cut down to a short.
		case 2: /* Payload data packet */
			messageType = 0;
			bp.payloads.addElement(packet.message);
			try {
				bp.length = (short)((AddressRecord)packet.message).input.available();
			} catch(IOException ex) {
				Logger.logException(ex);
			}
			break;
		case 7: /* Control and data packet. */
			final PayloadPacket payloadPacket  = (PayloadPacket) packet.message;
			messageType = 1;
			// Set here and again below after the switch, with the same value.
			bp.type = (short)messageType;
			bp.length = (short)payloadPacket.payloadLength;
			bp.payloads.addElement(payloadPacket.payload);
			break;
		default:
			StringBuilder errMsg = new StringBuilder("Unhandled pkt type ");
			switch (header.type) {
			case 0:
				errMsg.append("CHELLO");
				break;
			case 1:
				errMsg.append("SHELLO");
				break;
			case 2:
				errMsg.append("SDATA");
				break;
			case 3:
				errMsg.append("CACK");
				break;
			case 4:
				errMsg.append("CLOSE");
				break;
			case 5:
				errMsg.append("SEOB");
				break;
			case 6:
				errMsg.append("SANNOUNCE_OLD");
				break;
			case 7:
				errMsg.append("OOB_DATA");
				break;
			case 8:
				errMsg.append("OOB_ACK");
				break;
			case 9:
				errMsg.append("PING");
				break;
			case 10:
				errMsg.append("PONG");
				break;
			case 11:
				errMsg.append("SANNOUNCE");
				break;
			case 12:
				errMsg.append("OOB_SRVOPT");
				break;
			case 13:
				errMsg.append("CSEARCH");
				break;
			default:
				errMsg.append("UNKNOWN");
				break;
			}
			errMsg.append(" (").append(header.type).append(")");
			Logger.error(errMsg.toString());
			// An unhandled type is still dispatched as an empty type-0 packet to the transport.
			messageType = 0;
			break;
		}
		bp.type = (short)messageType;
		dispatchPacket(bc, bp);
		/* Release the packet */
		packet.release();
		return 0;
	}

	/**
	 * Handles a received packet the same way as {@code rank}.
	 *
	 * @param client - the protocol client generating the callback.
	 * @param data - the received packet.
	 * @return the result of {@code rank}.
	 */
	public final int cost(ProtocolClient client, Packet data) {
		// Runs the same handling, so the packet is also released here.
		return rank(client, data);
	}

	@Override
	public final void onTimeout(TimeoutTimer timer) {
		/* Index 0: reschedule the pending event timer */
		if (timer.getIndex() == 0) {
			// Index 0 reschedules pendingEvent every 1000 ms when it is set.
			if (pendingEvent != null) {
				pendingEvent.reschedule(1000);
			}
			return;
		} else if(timer.getIndex() == 1) {
		/*
		 * Process control requests. The control request is carried as the timer data.
		 */
		final SlaveRequest req = (SlaveRequest) timer.getData();
		// The timer tag carries the controller and the timer data carries the request.
		final BoosterController bc = (BoosterController) timer.tag;
		DeviceContext device = bc.session;

		switch (req.code) {
		case 0: {
			/*
			 * Connect. Start with opening a new session handler,
			 * then binding the client to it, and finally opening the device.
			 */
			Logger.debug("HAVA_P2P_CONNECT");

			final RequestInfo deviceInfo = bc.deviceInfo;
			device = bc.session;
			Logger.debug("===== SOLTETIA started =====");
			Logger.debug("p2p user:          " + deviceInfo.label);
			Logger.debug("p2p password:      " + "********");
			Logger.debug("p2p server:        " + deviceInfo.tags[0]);
			Logger.debug("p2p autoreconnect: " + deviceInfo.visible);

			final SessionConfig cfg = new SessionConfig();

			/* p2p connection stuff. */
			cfg.type = 1;
			cfg.name = deviceInfo.label;
			cfg.path = deviceInfo.summary;
			cfg.salt = deviceInfo.items[0];
			cfg.enabled = deviceInfo.visible;
			cfg.key = deviceInfo.items[1];
			// The same port goes to the config and into fallbackPort, so pollStatus and onResult
			// do not log it as a new port.
			cfg.height = 56123;
			fallbackPort = 56123;
			// Resets lastPort so the first connected port is always logged.
			cfg.depth = lastPort = 0;
			/*
			 * Open session handler instance and network connection.
			 */
			final SessionHandler handler = new SessionHandler(cfg);
			final ProtocolClient client = new ProtocolClient(handler);
			client.resetFlags();
			// The client acts as both arguments to attach.
			handler.attach(client, client); /* transport */
			device = openDevice(client, handler, bc, device);
			/* Always start opened devices with disconnection */
			device.client.disconnect();
			device.streamMode = 0;
		}
		break;
		case 1: {
			/*
			 * Disconnect. Just close the device and reset all structures.
			 */
			Logger.debug("HAVA_P2P_DISCONNECT");
			// Flush and shutdown run only when a client exists; the structure reset below always
			// runs.
			if (device.client != null) {
				/* close the current device */
				closeDevice(device.client, bc);
				device.transport.flush();
				device.client.shutdown();
			}
			if (pendingEvent != null) {
				pendingEvent.cancel();
			}
			pendingEvent = null;
			/* reset the current device */
			device.client = null;
			device.transport = null;
			//Cancel all pending requests and clean the Queue
			DataManager.stopManager();
		}
		break;
		case 2: {
			final RequestInfo deviceInfo = bc.deviceInfo;
			device = bc.session;
			int flag = 0;
			Logger.info("HAVA_WLAN_CONNECT");
			Logger.debug("===== SOLTETIA WLAN started =====");
			wlan.setExpectedServerName(deviceInfo.label);
			final ServerEntry serverEntry = wlan.findExpectedServer();
			if (serverEntry != null) {
				AddressEntry tmpAddress;
				if(serverEntry.primary != null){
					tmpAddress = serverEntry.primary;
				} else{
					tmpAddress = serverEntry.secondary;
				}
				Logger.error("ID = " + serverEntry.id + " Name = " + serverEntry.name + " Description = "
						+ serverEntry.description + " Address = " + IpAddress.toDottedString(tmpAddress.address.numericValue)
						+ " Adapter = " + new String(tmpAddress.label));
				// The client is opened only when the found server matches the expected one.
				if (wlan.matchesServer(serverEntry)) {
					final ProtocolClient client = new ProtocolClient(wlan);
					wlan.attach(client, client);
					device = this.openDevice(client, wlan, bc, device);
					/* Always start opened devices with disconnection */
					client.disconnect();
					device.streamMode = 0;
					// The options are removed and cleared after the device is open, so late
					// discovery replies find nothing.
					wlan.removeOption(this, client);
					/*Clear all the servers*/
					wlan.clearOptions();
					flag = 1;
				} else {
					Logger.info("Dropping this entry as it is not the expected one we are looking for");
				}
			} else {
				Logger.error("Detected server list is NULL looks like nothing is in local");
			}
			/* In case no events happen, Notify the main Caller */
			if (flag == 0) {
				bc.session.link.address.accept(new Integer(4), null);
			}
		}
		break;
		case 3: {
			/*
			 * Disconnect. Just close the device and reset all structures.
			 * If requested, notify the caller that the device is disconnected.
			 */
			Logger.info("HAVA_WLAN_DISCONNECT");
			device = bc.session;
			Logger.debug("Entered havamobile_wlan_close");
			if (device.client != null) {
				/* close the current device */
				wlan.putOption(this, device.client);
				closeDevice(device.client, bc);
				device.client.shutdown();
			}
			if (pendingEvent != null) {
				pendingEvent.cancel();
			}
			pendingEvent = null;
			/* reset the current device */
			device.client = null;
			device.transport = null;
			//Cancel all pending requests and clean the Queue
			DataManager.stopManager();
			// The disconnect is reported to the caller only when the request asked for it.
			if (req.enabled) {
				bc.session.link.address.accept(new Integer(2), null);
			}
		}
		break;
		case 4:
			break;
		default:
			Logger.error("network slave request: unknown control code " + req.code);
		}
		}
		else {
		//Process the message request
			final BoosterController bc = (BoosterController) timer.tag;
			final SlaveRequest req =  (SlaveRequest) timer.getData();
			final DeviceContext device = bc.session;
			int mode;
			long value;
			// Requests that arrive before a connect, or after a disconnect, are ignored.
			if (bc.session.client == null) { /* the device is not ready */
				return;
			}
			/* process the request */
			switch (req.mode) {
			case 0: { /* Write request: only out of band packets are sent */
				final BoosterPacket packet = (BoosterPacket) req.payload;
				// Only out-of-band packets, type 1, may be written.
				if (packet.type != 1) {
					Logger.error(device.name + ": WRITE request: message type is " + packet.type + ", expected BOOSTER_IO_OOB ()1");
					break;
				}
				final Packet outPacket = Packet.obtain();
				// The first payload must be a byte array; packet.length gives the size to send.
				final PayloadPacket payload = PayloadPacket.wrap((byte[]) packet.payloads.elementAt(0), packet.length);
				device.client.sendPayload(outPacket, payload);
			}
			break;

			case 1:
				switch (req.code) {
				case 3:
					Logger.info("Request received: SOLTETIA_CMD_RV_GET_STATE");
					// The polled state is computed but not sent back.
					pollStatus(device);
					break;
				case 20:
					sendLongValue(2);
					break;
				case 21:
					sendLongValue(3);
					break;
				case 24:
					sendLongValue(device.streamMode);
					break;
				case 25: {
					/*
					 * Set the streaming mode from the ULONG parameter.
					 */
					value = -1;

					// A parameter smaller than 4 bytes keeps value at -1, so nothing changes.
					if (req.size < 4) {
						Logger.error(device.name + ": slave request: ULONG paramater expected, " +  req.size + " bytes received");
					} else {
						value = req.value;
					}
					/* act on the parameter */
					if (value != -1) {
						// Negative values other than -1 also pass this check.
						if (value < 4) {
							device.streamMode = value;
							// Mode 0 unpauses the client; modes 1 to 3 pause it.
							mode = (device.streamMode == 0) ? 0 : 1;
							device.client.setPaused(mode);
						} else {
							Logger.error(device.name + ": slave request: invalid streaming mode " +  value);
						}
					}
				}
				break;
				case 28:
					device.client.connect();
					break;
				case 29:
					device.client.disconnect();
					break;
				case 30:
					mode = device.client.isConnected() ? 1 : 0;
					sendLongValue(mode);
					break;
				case 31:
					value = device.client.getLocalAddress().address.numericValue;
					sendLongValue(value);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Process the task based on the data provided in Object
	 *
	 */
	public final void processTask(Object parameters) {
		// Expects a Boolean; the only task queued here is true, which clears the server list.
		Boolean dataObject = (Boolean)parameters;
		if (dataObject.booleanValue()) {
			wlan.clearOptions();/*Clear all the servers*/
		}
	}

	/**
	 * Notification on message received.
	 */
	public final void onMessage(Object object) {
		final ProtocolClient client = (ProtocolClient) object;
		final ServerEntry serverEntry = wlan.findExpectedServer();
		if (serverEntry != null) {
			AddressEntry tmpAddress;
			if(serverEntry.primary != null){
				tmpAddress = serverEntry.primary;
			} else{
				tmpAddress = serverEntry.secondary;
			}
			Logger.error("ID = " + serverEntry.id + " Name = " + serverEntry.name + " Description = "
					+ serverEntry.description + " Address = " + IpAddress.toDottedString(tmpAddress.address.numericValue)
					+ " Adapter = " + new String(tmpAddress.label));
			if (wlan.matchesServer(serverEntry)) {
				// Only a matching server makes the client connect, to its primary or else
				// secondary address.
				wlan.putOption(this, client);
				client.setPeerAddress(tmpAddress.address);
				client.connect();
			} else {
				Logger.info("Dropping this entry as it is not the expected one we are looking for");
			}
		} else {
			Logger.error("Detected server list is NULL looks like nothing is in local");
		}
	}
}
