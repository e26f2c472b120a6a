/*
 * Drives one peer-to-peer session through a numbered state machine. The session first learns its
 * external addresses from one or two base servers. It then registers as a listener or sends a
 * connect through the base route, exchanges address offers, probes the peer's candidate addresses
 * and finally keeps the direct link alive. setState is the hub: each transition there releases
 * ports and routes, arms the Retransmitter for the new state, adjusts the reference count and
 * notifies the listener. onResult reacts to the timer ticks and timeouts that setState scheduled,
 * while onPacket parses the header, picks the session by receiver cookie and dispatches on message
 * type. Listening and incoming work runs in clone sessions linked in a ring under a topmost
 * master; clones share options and sessionInfo and are reached through SessionEnumerator,
 * findSession and the two counters.
 */
package p2p.session;

import app.log.Logger;
import app.log.Md5Digest;
import app.log.P2PConnection;
import app.net.packets.AddressedHeader;
import app.net.packets.AuthMessage;
import app.net.packets.BytesMessage;
import app.net.packets.FileSection;
import app.net.packets.CounterRecord;
import app.net.packets.DataMessage;
import app.net.packets.EntryBlock;
import app.net.packets.EntryGroup;
import app.net.packets.FrameMessage;
import app.net.packets.HashedRecord;
import app.net.packets.HeaderOnlyMessage;
import app.net.packets.LinkRecord;
import app.net.packets.OffsetRecord;
import app.net.packets.P2PMessageHeader;
import app.net.packets.RangeRecord;
import app.net.packets.RawRecord;
import app.net.packets.RecordGroup;
import app.net.packets.RecordHeader;
import app.net.packets.SimpleMessage;
import app.net.records.InterfaceAddress;
import app.net.records.LinkNode;
import app.net.records.MicroTime;
import app.net.status.ConnectionInfo;
import app.net.status.RequestEntry;
import app.netaddr.BinaryStreams;
import app.netaddr.IpAddress;
import app.netaddr.PeerRecord;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Acts as the Retransmitter's result handler (onResult) and as the packet receiver for its ports
 * (onPacket), so both callbacks run on whichever session they were registered with.
 */
public final class CipherCore
implements ResultHandler, Marker, PacketReceiver {

  /**
   * Keep-alive bounds in milliseconds used by handleProbe: the peer's period is clamped to
   * KEEPALIVE_MIN..KEEPALIVE_PERIOD, and the timeout is clamped from both sides to
   * KEEPALIVE_TIMEOUT. sendProbeWithType also advertises PERIOD and TIMEOUT to the peer.
   */
  private static final long KEEPALIVE_MIN      = 1500;   // msec
  private static final long KEEPALIVE_PERIOD   = 5000;   // msec
  private static final long KEEPALIVE_TIMEOUT  = 15000;  // msec
  /**
   * First retry delays handed to timer.start: 3000 ms on entering OFFER_SENT or CONNECT_SENT, and
   * 1500 ms on entering LEARNING or LISTEN_SENT or after two probe rounds.
   */
  private static final long INITIAL_PROBE_TIMEOUT = 3000L; // msec
  private static final long INITIAL_RETRANS_TIMEOUT = 1500L;    // msec
  /**
   * Clamp for the probeDelay that handleOffer derives from the peer's timestamp.
   * PROBE_DELAY_DEFAULT applies when the offer carries no timestamp.
   */
  private static final long PROBE_DELAY_MIN    = 200;    // msec
  private static final long PROBE_DELAY_MAX    = 1000;   // msec
  private static final long PROBE_DELAY_DEFAULT = 200;

  /**
   * One-shot timeouts in milliseconds: ACCEPTING closes after P2P_REFRESH_TIMEOUT, and
   * AUTO_RECONNECT restarts the connect after P2P_RECONNECT_TIMEOUT.
   */
  private static final int P2P_REFRESH_TIMEOUT = 30000;
  private static final int P2P_RECONNECT_TIMEOUT = 5000;

  /**
    * Context.
    */
  public Object context;

  /**
    * Session index number, unique among the linked sessions.
    * Used in the display name.
    */
  public int index;

  /**
    * Display name.
    * Used for logging.
    */
  public String displayName;


  // Peer identification

  /**
    * Peer identifier.
    */
  public String peerId;


  // Options

  /**
    * Connection options
    */
  public ConnectionInfo options;


  // Networking

  /**
    * Session events listener.
    */
  private PacketListener listener = null;

  /**
    * Retransmission context.
    */
  public Retransmitter timer = null;

  /**
    * Local cookie.
    */
  public Nonce localCookie;


  // Peer information

  /**
    * Peer cookie.
    */
  public Nonce peerCookie;

  /**
    * Routes to the local and external base addresses.
    */
  public DualRoute cookieStore;

  /**
    * Header received from the remote peer.
    */
  public Header peerKey;

  /**
    * Local header sent to the peer.
    */
  public Header key;

  /**
    * Peer address.
    */
  public PeerRecord peerAddress;

  /**
   * Role of the session as named by sessionTypeName: 1 CONNECT, 2 LISTEN, 3 ACCEPTING, 4
   * INCOMING_PENDING, 5 INCOMING_ACCEPTED. It stays 0 until startSession, startListen or
   * spawnClone sets it.
   */
  public int sessionType;

  /**
   * Starts at 1. retain and addRef raise it and release lowers it; the release that finds it at 1
   * tears the session down and marks it REMOVED.
   */
  public int refCount;

  /**
   * State code as named by stateName, from 0 NEW to 23 REMOVED. Change it only through setState,
   * so that timers, references and resources follow the change.
   */
  public int state;

  /**
   * Shared by reference with each clone made by spawnClone, so key changes made through a clone
   * are seen by its master as well.
   */
  public PeerPair sessionInfo;

  /** Port of the established peer connection. */
  public P2PConnection peerPort;

  /**
   * Candidates from the peer's OFFER after validation in handleOffer. Only the first
   * candidateCount entries are meaningful; sendProbes and the direct check in handleProbe read
   * them.
   */
  public AddressedHeader[] peerCandidates;

  public int candidateCount;

  /**
   * State entered when address learning completes, set by beginConnect and applied in
   * completeAuthentication. It is CONNECT_SENT for outgoing sessions, LISTEN_SENT for accepting
   * clones and OFFER_SENT for incoming clones.
   */
  public int pendingState;

  /**
   * Local ports for this session. The table can be shared with a clone, in which case beginConnect
   * raises its refCount; setState releases it on CONNECTED or on any non-active state.
   */
  public PortTable portTable;

  /**
   * Peer timestamp stored by startRequest when a relayed request carries one. sendOffer echoes it,
   * advanced by the time elapsed since it arrived.
   */
  public RequestEntry timeSync;

  /**
   * Last argument to timer.start on entering PROBE_SENT. beginConnect resets it to 0, and
   * handleOffer sets it on the connecting side.
   */
  public long probeDelay;

  /**
   * Ports that have received every WELCOME they waited for. beginConnect resets it together with
   * learningRemains, and onPacket moves one count from learningRemains to this field per completed
   * port.
   */
  public int learnedPeers;

  /**
   * Ports still waiting for a WELCOME. Learning completes when this reaches 0.
   */
  public int learningRemains;

  /**
   * Number of automatic reconnects after timeouts. setState allows five before it depends on
   * options.connected, and a nonzero value makes beginConnect alternate the base route.
   */
  public int retryCount;

  /**
    * Node linking the session into the clone list.
    */
  public LinkNode clones;

  /**
    * Number of clones linked to this session.
    */
  public int cloneCount;

  /**
    * Keys used for direct authentication.
    */
  public PeerKey[] peerAddresses;

  /**
    * Number of entries in peerAddresses.
    */
  public int addressCount;

  /** Reference to object that provides final stats and links clones.
    * For internal use.
    */
  public CipherCore master;

  /**
    * Time of the last packet received from the peer.
    */
  public MicroTime lastPeerTime = new MicroTime();

  /**
    * Keep-alive period value.
    */
  public long keepAlivePeriod;

  /**
    * Keep-alive timeout value.
    */
  public long keepAliveTimeout;

  /**
   * Last outcome worth reporting: CONNECTED, ACCEPTING, or a final state. getStatus maps it to a
   * status and error pair, and setState copies it to a master that has a single clone.
   */
  public int lastFinState;

  Runtime  runtime = Runtime.getRuntime();


  /** Session request.
    */
  public CipherCore( PeerRecord addr, String peerId, String name, PacketListener listener ) {
    // Creates a NEW session holding one reference. The given address becomes the primary base
    // address that beginConnect routes through.
    this.peerId = peerId;
    this.options = new ConnectionInfo();
    this.options.primaryPeer = addr;
    this.listener = listener;

    // Setup timer
    this.timer = new Retransmitter( this, this );

    // Fresh cookies; setState randomizes them again each time the session leaves the active
    // states.
    this.localCookie = new Nonce();
    this.peerCookie = new Nonce();
    this.cookieStore = new DualRoute( (byte) 0 );
    this.cookieStore.setDescriptor( this, this );
    // Local header built from Protocol.subVersion. The peer's handleOffer compares the received
    // header id with the same constant to decide whether to re-prune the candidate list.
    this.key = new Header( Protocol.subVersion, 3 );
    this.refCount = 1;
    this.sessionType = 0;
    this.state = 0;
    // A fresh PeerPair holds the peer id and display name. spawnClone hands this same object to
    // its clones instead of creating new ones.
    this.sessionInfo = new PeerPair( peerId, name );
    // Ring node whose value is this session. spawnClone inserts clone nodes after the topmost
    // master's node, and the enumerators walk the ring through prev.
    this.clones = new LinkNode(this);
    this.cloneCount = 0;
    this.master = null;

    // Maximum number of simultaneous incoming sessions
    options.flags = 8;
  }

  /** Returns name of session that can be used for logging purposes. */
  private String label() {
    // Falls back to the peer id while no display name is set, for example before setPeerName is
    // called or after setPeerName(null).
    return ((displayName != null) && (displayName.length() > 0)
        ? displayName : peerId
      );
  }

  /**
   * Unlike retain it returns nothing. setState and onResult pair it with the release at their end,
   * so the session outlives any release reached during the call.
   */
  private void addRef() {
    refCount++;
  }

  /** Returns name of session that can be used for logging purposes. */
  private String logLabel() {
    return ((displayName != null) && (displayName.length() > 0)
        ? displayName : peerId
      );
  }

  /** Derives the active key from the base key and the server nonce, then
    * switches to the pending state.
    */
  private void completeAuthentication() {
    // Server nonce from the selected base route's WELCOME. It is null when no route is selected or
    // when the WELCOME carried no nonce record.
    RouteState route = cookieStore.selectRoute();
    byte[] secret = (route != null ? route.bufferA : null);

    // A new PeerKey is created, so replacing its value below leaves the array in baseKey
    // untouched.
    sessionInfo.activeKey = new PeerKey();
    sessionInfo.activeKey.key = sessionInfo.baseKey.key;
    sessionInfo.activeKey.value = sessionInfo.baseKey.value;

    PeerKey pk = sessionInfo.activeKey;
    // With a nonce the active key value is MD5(base value followed by nonce); without one it is
    // MD5(base value). For example, a 16-byte base value and an 8-byte nonce hash a 24-byte
    // buffer.
    if ( secret != null ) {
      byte[] b = new byte[pk.value.length + secret.length];
      System.arraycopy(pk.value, 0, b, 0, pk.value.length);
      System.arraycopy(secret, 0, b, pk.value.length, secret.length);
      pk.value = Md5Digest.md5Bytes(b);
    }
    else {
      pk.value = Md5Digest.md5Bytes(pk.value);
    }
    Logger.verbose( "P2P \"" + logLabel() + "\": "
        + "server nonce: " + secret
      );
    // Moves to the state stored by beginConnect. LEARNING is always left through here, which
    // starts that state's timer in setState.
    setState( pendingState );
  }

//------------------------------------------------------------------------------
//-- Static services -----------------------------------------------------------
//------------------------------------------------------------------------------

  /** Checks if specified state characterizes active session, i.e. session
    * that has some network facilities allocated.
    */
  private static boolean isActive( int state ) {
    // AUTO_RECONNECT is in progress but holds no network facilities
    return ( ( isInProgress(state) )&&( state != 10 ) );
  }

  /** Checks if session still in progress (LEARNING..LISTEN_RENEWAL). */
  private static boolean isInProgress( int state ) {
    // LEARNING (2) through LISTEN_RENEWAL (11). In setState, crossing into this range calls retain
    // and crossing out of it calls release.
    return (2 <= state && state <= 11);
  }

  /** AUTH_FAILURE..LOGIN_FAILURE. */
  private static boolean isFailure( int state ) {
    // AUTH_FAILURE, PEER_UNKNOWN and LOGIN_FAILURE. These states never trigger auto-reconnect, and
    // setState copies them to a master that has a single clone.
    return ( state >= 15 && state <= 17 );
  }

  /** ACCEPTING, INCOMING_PENDING or INCOMING_ACCEPTED. */
  private static boolean isAccepting( int sessionType ) {
    // The three types a listener closes in close(), including incoming sessions that were already
    // accepted.
    return ( sessionType == 3
        || sessionType == 4
        || sessionType == 5
      );
  }

  /** Neither ACCEPTING nor INCOMING_PENDING. */
  private static boolean isDirect( int sessionType ) {
    // True for NEW, CONNECT, LISTEN and INCOMING_ACCEPTED. Only these types report CONN_FAILED or
    // DISCONNECTED, and only these skip the master propagation in setState.
    return ( sessionType != 3
        && sessionType != 4
      );
  }

  /** NETWORK_DOWN..CLOSED. */
  private static boolean isFinal( int state ) {
    // Covers the failures, CONNECTION_LOST, PEER_BUSY, CLOSE_RECV and CLOSED; REMOVED (23) falls
    // outside the range.
    return (12 <= state && state <= 22);
  }

  /** Send disconnect notice to peer. */
  private void sendDisconnectNotice( int error ) {
    Packet p = Packet.obtain();

    // Type 13 notice carrying an error code. The receiving onPacket turns code 1 into PEER_BUSY
    // and any other code into CLOSE_RECV.
    p.addMessage(
        new SimpleMessage(
            new P2PMessageHeader(
                13,
                localCookie,
                peerCookie
              ),
            error
          ),
        13
      );
    p.address.port = peerAddress.port;
    p.address.setAddress( peerAddress.address.numericValue );
    attachCookie( p );

    // While CONNECTED the notice goes directly over peerPort. Otherwise it travels through the
    // base route with an ACK appended by sendAck, which requires a base cookie.
    if ( state == 9 ) {
      logSent( peerPort, p );
      peerPort.sendPacket( p );
    }
    else {
      sendAck( p );
    }
  }

  /** Sets new state. Also:
    * - prints state change info to the logging facility;
    * - allocates/deallocates/clears information according to new state;
    * - starts timer, if any;
    * - sends disconnect notice messages, if necessary;
    * - releases session resources, in occasion;
    * - tracks session resources usage.
    */
  private void setState(int newState) {
    final int oldState = state;

    // Re-entering the current state does nothing, so running timers are not restarted.
    if ( oldState == newState ) {
      return;
    }

    // Holds an extra reference for the whole transition; the release at the end balances it. A
    // release triggered by the range crossing below therefore cannot free the session partway
    // through.
    addRef();

    // This runs before state is overwritten because sendDisconnectNotice checks state == 9 to
    // choose peerPort over the base route.
    if ( ( ! isActive(newState) )
      &&( oldState == 9 ) )
    {
      sendDisconnectNotice(2);
    }

    Logger.note( "P2P \"" + logLabel() + "\": "
        + "state switch: "
        + stateName(oldState) + "->" + stateName(newState)
      );

    state = newState;

    // Ports and base routes are dropped on reaching CONNECTED, where traffic uses peerPort and the
    // reference handleProbe took on it, and also on any non-active state.
    if ( ( newState == 9 )
      || ! isActive(newState) )
    {
      if ( portTable != null ) {
        portTable.release();
        portTable = null;
      }
      cookieStore.releaseRoutes();
    }

    // New random cookies make onPacket's cookie checks reject packets from the abandoned exchange.
    // The peer address and peerPort are cleared as well.
    if ( ! isActive(newState) ) {
      localCookie.randomize();
      peerCookie.randomize();
      peerAddress = new PeerRecord();

      if ( peerPort != null ) {
        peerPort.release();
      }
      peerPort = null;
    }

    // Stops any pending retry before the new state's timer is armed.
    timer.cancelRetry();

    // Each in-progress state arms the Retransmitter, whose ticks and timeouts come back to
    // onResult with the state that was set here.
    switch ( newState ) {
      case 2: // LEARNING
        timer.start( INITIAL_RETRANS_TIMEOUT, 5, 0L );
        break;

      case 3: // LISTEN_SENT
        timer.start( INITIAL_RETRANS_TIMEOUT, 5, 0L );
        break;

      case 4: // ACCEPTING
        timer.startOnce( P2P_REFRESH_TIMEOUT );
        break;

      case 5: // OFFER_SENT
        timer.start( INITIAL_PROBE_TIMEOUT, 1, 0L );
        break;

      case 6: // CONNECT_SENT
        timer.start( INITIAL_PROBE_TIMEOUT, 6, 0L );
        break;

      case 7: { // PROBE_SENT
        Logger.debug( "P2P \"" + logLabel() + "\": "
            + "Starting probing; probe_delay = " + probeDelay + " msec"
          );
        // Probing first fires after a fixed 200 ms; the probeDelay computed in handleOffer is
        // passed as the last argument.
        long jitter = 200;
        timer.start( jitter, 5, probeDelay );
        break;
      }

      case 8: // PROBE_RECV
        timer.startOnce( 5000 );
        break;

      case 9: // CONNECTED
        // Starts the keep-alive clock. Each CONNECTED tick in onResult compares it with
        // keepAliveTimeout.
        lastPeerTime.setNow();
        timer.start( keepAlivePeriod, 0, keepAlivePeriod );
        break;

      case 10: // AUTO_RECONNECT
        timer.startOnce( P2P_RECONNECT_TIMEOUT );
        break;

      case 11: // LISTEN_RENEWAL
        timer.start( 10000L, 0, 0L );
        break;

      default:
        timer.cancelRetry();
        break;
    }

    // Any session type records CONNECTED, ACCEPTING and states 12..20. CLOSE_RECV and CLOSED are
    // recorded only for CONNECT sessions, so a closing listener keeps its earlier outcome for
    // getStatus.
    if ( (newState == 9) || (newState == 4) )
    {
      lastFinState = newState;
      Logger.debug("P2P: last_fin_state . " + stateName( newState ) + " (session type: "
             + sessionTypeName(sessionType) +")");
      if(master!=null)
      Logger.debug("P2P: master type: "+sessionTypeName(master.sessionType));
    }
    else if((newState >= 12 && newState <= 20)){
      lastFinState = newState;
      Logger.debug("P2P: last_fin_state . " + stateName( newState ) + " (session type: "
             + sessionTypeName(sessionType) +")");
      if(master!=null)
      Logger.debug("P2P: master type: "+sessionTypeName(master.sessionType));
    }
    else if(((newState == 22) || (newState == 21))&&(sessionType == 1)){
      lastFinState = newState;
      Logger.debug("P2P: last_fin_state . " + stateName( newState ) + " (session type: "
             + sessionTypeName(sessionType) +")");
    }

    // Crossing into the in-progress range takes a reference and crossing out of it drops one. For
    // example, CONNECT_SENT (6) to PEER_TIMEOUT (14) calls release here.
    final boolean startedBefore = isInProgress(oldState);
    final boolean startedNow = isInProgress(newState);
    if ( startedBefore && ( ! startedNow ) ) {
      release();
    }
    else if ( ( ! startedBefore ) && startedNow ) {
      retain();
    }

    // Applies to types 3 and 4, which spawnClone always links to a master. When that master has
    // exactly one clone, a failure state and a final lastFinState are mirrored onto it.
    if(isFailure(newState) && (!isDirect(sessionType)) && ( master.cloneCount == 1) ){
      master.setState(newState);
    }
    if( (lastFinState >= 12) && (!isDirect(sessionType)) && ( master.cloneCount == 1) ){
      master.lastFinState = lastFinState;
    }

    // A CONNECT session reaching a non-failure final state may schedule AUTO_RECONNECT. After
    // BASE_TIMEOUT, PEER_TIMEOUT or PEER_NOT_FOUND it retries while ++retryCount stays below 6
    // (five tries); otherwise it reconnects only if options.connected is set, which also resets
    // the counter.
    if ( ( isFinal(newState) )
      &&( ! isFailure(newState) ) )
    {
      switch ( sessionType ) {
        case 1:
          // BASE_TIMEOUT, PEER_TIMEOUT or PEER_NOT_FOUND: limited retries
          if ( ( ( state == 14 )||
                 ( state == 13 )||
                 ( state == 18 ) )
              &&( ++retryCount < 6 ) )
          {
            setState(10);
          }
          else{
            Logger.debug("before reconect attempt opt.autoreconnect " + options.connected);
            if(options.connected){
              retryCount=0;
              setState(10);
            }
          }
          break;
      }
    }
    // Reads state rather than newState because the recursive setState(10) above may already have
    // moved the session on. An incoming clone reports ACCEPT to its master, and a CONNECT session
    // reports CONNECTED.
    if ( state == 9 ) {
      switch ( sessionType ) {
        case 4:
          master.notifySessionEvent(1);
          break;

        case 1:
          notifySessionEvent(0);
          break;
      }
    }

    // A direct session that was in progress and is now final reports DISCONNECTED if it came from
    // CONNECTED, and CONN_FAILED otherwise.
    if ( ( isDirect(sessionType) )
      && (startedBefore) && ( isFinal(state) ) )
    {
      if(oldState == 9)
        notifySessionEvent(3);
      else
        notifySessionEvent(2);
    }

    // Balances the addRef at entry. If the range crossing above dropped the last other reference,
    // the session is torn down here.
    release();
  }

  /** Pure closing without fail notification.
    */
  public final void close() {
    // options.connected is cleared around the CLOSED transition, so setState does not schedule
    // AUTO_RECONNECT, and is restored afterwards. Clones share this options object.
    final boolean open = options.connected;

    // A listener first closes its accepting and incoming clones, then closes itself.
    if(sessionType == 2) {
      Enumeration e = new SessionEnumerator(clones);
      while(e.hasMoreElements()) {
        CipherCore lss = (CipherCore)e.nextElement();
        if(isAccepting(lss.sessionType)) {
            lss.setState(22);
        }
      }
    }
    options.connected = false;
    setState(22);
    options.connected = open;
  }

  private void notifySessionEvent(int event) {
    String eventName;

    // The name is used only in the log; onSessionEvent receives no argument.
    switch ( event ) {
      case 0:    eventName = "CONNECTED";    break;
      case 1:    eventName = "ACCEPT";       break;
      case 2:    eventName = "CONN_FAILED";  break;
      case 3:    eventName = "DISCONNECTED"; break;
      default:   eventName = "UNKNOWN";      break;
    }

    Logger.debug( "P2P \"" + label() + "\": session event " + eventName );

    if ( listener != null ) {
      listener.onSessionEvent();
    }
  }

  private CipherCore retain() {
    refCount++;
    return this;
  }

  public final void release() {
    if ( refCount > 1 ) {
      --refCount;
    }
    else {
      // Last reference: the session must already be outside the in-progress states.
      Logger.checkCondition( refCount == 1, getClass().getName()
          + " refcnt == 1" );
      Logger.checkCondition( ! isInProgress(state), "Session state is active " );

      // REMOVED is not in the in-progress range, so this setState makes no retain or release
      // crossing. Its own addRef/release pair returns refCount to 1.
      setState(23);

      // Unlinks the clone from its master's ring and returns the reference that spawnClone took
      // with pm.retain().
      if ( master != null ) {
        clones.unlink();
        clones.reset();
        Logger.checkCondition( master.cloneCount > 0, getClass().getName() + " "
            + "ss_master.ss_clones_count > 0"
          );
        --master.cloneCount;
        master.release();
      }

      Logger.checkCondition( clones.isEmpty(), "ss_clones.isEmpty()" );
      Logger.checkCondition( cloneCount == 0, "ss_clones_count == 0");

      if ( portTable != null ) {
        portTable.release();
      }

      if ( peerPort != null ) {
        peerPort.release();
      }

      cookieStore.releaseRoutes();
      timer.cancelRetry();
      timer.timeout = null;
      // A count of 0 clears the derived address keys.
      setAddresses((String[])null, (String[])null, 0 );
    }
  }

  /** Sets list of keys derived from the given address pairs. */
  public final void setAddresses( String[] localAddresses, String[] externalAdresses, int count ) {
    // Entry i pairs localAddresses[i] with externalAdresses[i], so both arrays need at least count
    // elements. A count of 0 or less nulls the old array only if addressCount was positive.
    if ( addressCount > 0 ) {
      peerAddresses = null;
    }

    addressCount = count;

    if ( count > 0 ) {
      peerAddresses = new PeerKey[count];

      for ( int i = 0; i < count; ++i ) {
        peerAddresses[i] = PeerKey.derive(localAddresses[i], externalAdresses[i]);
      }
    }
  }

  /** Timer activity notification. */
  @Override
  public final void onResult( CipherCore context, int what ) {
    // what 0 is a timer tick and 1 a timeout, as the log lines below show. The reference taken
    // here is dropped by the release at the end.
    context.addRef();

    switch ( what ) {
      case 0:
        Logger.verbose( "P2P \"" + label() + "\": TIMER TICK" );
        switch ( context.state ) {
          // A LEARNING tick either completes learning or pings the base addresses again.
          case 2: {
            checkKeepAlive();
            break;
          }

          // A LISTEN_SENT tick resends the type 2 registration, with the local address list,
          // through the base route.
          case 3: {
            Packet p = Packet.obtain();
            Nonce handle = cookieStore.getPacketHandle();
            AddressedHeader addrList[] = buildLocalAddressList();
            EntryBlock accept = new EntryBlock(
                new P2PMessageHeader(
                    2,
                    localCookie, handle
                  ),
                key, sessionInfo.baseKey.key, addrList
              );
            Logger.checkCondition(handle != null, "BaseCookie != null");
            p.addMessage(accept, 2 );
            attachCookie( p);
            cookieStore.sendPacket( p );
            break;
          }

          // ACCEPTING's one-shot refresh timeout expired, so the clone closes.
          case 4:
            setState(22);
            break;

          case 5:
          {
            sendOffer();
            break;
          }

          case 6:{
            // Send CONNECT through the base routes
            Packet p = Packet.obtain();
            MicroTime timstamp = new MicroTime();

            Nonce handle = cookieStore.getPacketHandle();
            Logger.info("BaseCookie : "+ handle);

            FrameMessage connect = new FrameMessage(
                new P2PMessageHeader(
                    3,
                    CipherCore.this.localCookie, handle
                  ),
                CipherCore.this.key,
                CipherCore.this.sessionInfo.baseKey.key
              );
            Logger.checkCondition(handle != null, "BaseCookie != null");
            Logger.debug("Cookie sender: "+localCookie.toString());
            Logger.debug("Cookie receiver:");
            p.addMessage(connect, 3);
            // When the low bit of the base header's sequence is set, direct authentication is on
            // and a HashedRecord of the peer key is added. The listener's onPacket case 5 matches
            // it against its address keys.
            if ( ( cookieStore.getHeader().sequence & 1 ) > 0 ) {
              Logger.verbose( "P2P \"" + logLabel() + "\": "
                  + "trying direct authentication"
                );
              p.append(new HashedRecord(sessionInfo.peerKey.key, localCookie, handle, sessionInfo.peerKey.value));
            }
            // The send time travels as an OffsetRecord. The listener stores it with startRequest,
            // and it comes back in the OFFER so handleOffer can derive probeDelay.
            timstamp.setNow();
            p.append(new OffsetRecord( timstamp ));
            attachCookie( p);
            cookieStore.sendPacket( p );
            break;
          }
          case 7:
          {
            int retries = timer.retries;

            sendProbes();
            // After two probe rounds the retry interval drops to INITIAL_RETRANS_TIMEOUT and the
            // pending timeout is rescheduled.
            if(timer.retries == 2){
              timer.sendTime = INITIAL_RETRANS_TIMEOUT;
              timer.timeout.cancel();
              timer.timeout.schedule(INITIAL_RETRANS_TIMEOUT);
            }
            break;
          }

          case 8:
            // No message received within timeout period
            setState(14);
            break;

          case 9: {
            // Check timestamp and send a keepalive message
            MicroTime tm = new MicroTime();
            tm.setNow();
            if ( tm.millisSince(lastPeerTime) >= keepAliveTimeout ) {
              // No message exchange happen within timeout period
              setState(19);
            }
            else {
              Packet p = Packet.obtain();
              p.address.port = peerAddress.port;
              p.address.setAddress(peerAddress.address.text);
              p.addMessage(
                  new HeaderOnlyMessage(
                      new P2PMessageHeader(
                          12,
                          localCookie, peerCookie
                        )
                    ),
                  12
                );
              attachCookie( p);
              peerPort.sendPacket(p);
            }
            break;
          }

          // AUTO_RECONNECT's timer restarts the connect with flags 0, so retryCount keeps
          // counting.
          case 10: {
            startSession( 0 );
            break;
          }

          // LISTEN_RENEWAL ticks spawn or refresh accepting clones.
          case 11: {
            renewListen();
            break;
          }

          default:
            break;
        }
        break;
      case 1:
        Logger.debug( "P2P \"" + context.logLabel() + "\": TIMEOUT" );

        // A timeout in LEARNING still completes when cookieStore.hasRoute(-1) reports a route.
        // Otherwise LEARNING and LISTEN_SENT end as BASE_TIMEOUT and every other state ends as
        // PEER_TIMEOUT.
        if ( context.state == 2 && context.cookieStore.hasRoute( -1 ) ) {
          completeAuthentication();
        }
        else if ( context.state != 2 && context.state != 3 ) {
          setState(14);
        }
        else {
          setState(13);
        }
        break;
      default:
        break;
    }
    release();
  }

  private void renewListen() {
    // Renewal is skipped while any type 3 clone has not reached ACCEPTING. The port table is
    // rebuilt only when no type 3 clone exists.
    Enumeration e = new SessionEnumerator(clones);
    CipherCore ss;
    boolean inProgress = false;

    while(e.hasMoreElements()) {
      ss =(CipherCore)e.nextElement();
      if(ss.sessionType != 3)
        continue;
      if (ss.state != 4 ) {
        Logger.debug( "P2P \"" + logLabel() + "\": "
            + "still registering; renewal skipped"
          );
        return;
      }
      inProgress = true;
    }
    if(!inProgress) {
      if (portTable != null)
        portTable.release();
      portTable = new PortTable(this, this);
      portTable.portCount = options.portNumber;
    }

    Logger.checkCondition( portTable != null, "port_table != null" );

    // The new accepting clone shares this portTable and starts on the current base route. The
    // master then toggles its own route, so consecutive renewals alternate routes.
    CipherCore ss2 = spawnClone( 3 );

    ss2.setPeerName("A");
    ss2.beginConnect( 3, portTable );
    ss2.cookieStore.activeIndex = cookieStore.activeIndex;
    cookieStore.toggle();
    // Drops the creation reference. If beginConnect entered LEARNING, setState has retained the
    // clone, which keeps it alive.
    ss2.release();
  }

  private void setPeerName( String tag ) {
    // Builds names such as "A2:x" from tag "A", clone index 2 and peer id "x".
    if ( tag != null  ) {
      displayName = tag + index +":"+ peerId;
    }
    else {
      displayName = "";
    }
  }

  /** Initiates attempt to connect to peer. */
  public final void startSession( int flags ) {
    // Allowed from NEW, or for a CONNECT session from a final state or AUTO_RECONNECT.
    Logger.checkCondition( ( sessionType == 0
          && state == 0 )
      || ( sessionType == 1
          && isFinal(state) )
      ||( sessionType == 1
          && state == 10 ),
      " Session State Failed"
      );
    sessionType = 1;

    // A positive flags value starts a fresh retry budget; the reconnect timer passes 0 to keep
    // counting.
    if ( flags > 0 ) {
      retryCount=0;
    }

    beginConnect(
        6,
        null
      );
  }

  /** Opens ports on all interfaces and starts learning the addresses;
    * the given state is entered once learning is complete.
    */
  private void beginConnect( int pendingState, PortTable portTable ) {
    Enumeration e2;
    P2PConnection pconn2;

    Logger.checkCondition( ( state == 0
      || state == 1
      || state == 10)
      || isFinal( state ),
      "stateIsStarting( session_state ) || stateIsFinal(session_state )"
    );
    Logger.checkCondition( this.portTable == null, "port_table == null");
    Logger.checkCondition( peerPort == null, "port_peer == null");

    // A supplied table is shared and its refCount raised. Otherwise a new table is made;
    // non-accepting sessions request options.portNumber as the fixed port, and a CONNECT session
    // uses options.sessionId once as the next port, then clears it.
    if ( portTable != null ) {
      portTable.refCount++;
      this.portTable = portTable;
    }
    else {
      this.portTable = new PortTable(this, this);

      if ( ! isAccepting( sessionType ) ) {
        this.portTable.portCount = options.portNumber;
      }

      if ( sessionType == 1 ) {
        this.portTable.nextPort = options.sessionId;
        options.sessionId = 0;
      }
    }

    // A retry switches the base route; a first attempt starts from route 0.
    if(retryCount>0)
      cookieStore.toggle();
    else
      cookieStore.activeIndex = 0;

    DualRoute cs = cookieStore;
    PeerRecord localAddr = options.primaryPeer;
    PeerRecord externalAddr = getExternalAddress();

    // When the external address equals the primary one, it is dropped so only one base route is
    // configured.
    if ( ( localAddr != null )
      && externalAddr != null )
    {
      if ( localAddr.matches(externalAddr) ) {
        externalAddr = null;
      }
    }
    cs.first.setAddress(localAddr);
    cs.second.setAddress(externalAddr);

    InterfaceAddress[] ifaddrs = InterfaceAddress.listAddresses(false);

    PortTable pt = this.portTable;
    e2 = pt.enumeratePorts();
    // seq is reset to 0 on existing ports, and the loop below sets it to 1 on each port it finds
    // or opens for an interface.
    while(e2.hasMoreElements()) {
      pconn2 = (P2PConnection)e2.nextElement();
      pconn2.seq = 0;
    }

    for ( int i = 0; ( ifaddrs != null ) && ( i < ifaddrs.length ); ++i ) {
      InterfaceAddress ifaddr = ifaddrs[i];
      P2PConnection pconn = null;
      P2PConnection pconn1 = null;

      // Fixed-port connection (flag 0x100) on this interface
      e2 = pt.enumeratePorts();
      while(e2.hasMoreElements()) {
        pconn2 = (P2PConnection)e2.nextElement();
        if( (pconn2.flags & 0x100) > 0 &&
            pconn2.peers[0].address.numericValue == ifaddr.address
          ){
          pconn1 = pconn2;
          break;
        }
      }
      // A fixed-port connection bound to the wrong port is freed and reopened on pt.portCount. No
      // fixed-port connection is opened when portCount is 0.
      if ( pconn1 != null && pt.portCount != pconn1.peers[0].port ) {
        pt.freePort(pconn1);
        pconn1 = null;
      }
      if ( pconn1 == null && pt.portCount > 0 ) {
         try {
           pconn1 = new P2PConnection( pt, ifaddr, pt.portCount );
         }
         catch ( IOException ex ) {
           Logger.logException( ex );
           pconn1 = null;
         }
      }
      if ( pconn1 != null ) {
        pconn1.seq = 1;
        pconn1.addFlags(256);
      }

      // Ordinary connection on this interface
      e2 = pt.enumeratePorts();
      while(e2.hasMoreElements()) {
        pconn2 = (P2PConnection)e2.nextElement();
        if( ( pconn2.flags & 0x100 ) > 0 ||
            pconn2.peers[0].address.numericValue != ifaddr.address
          ){
          continue;
        }
        pconn = pconn2;
        break;
      }

      // Binds to pt.nextPort first. If that fails and nextPort was not already 0, it retries on
      // port 0.
      if ( pconn == null ) {
        try {
          pconn = new P2PConnection( pt, ifaddr, pt.nextPort );
        }
        catch ( IOException ex ) {
          Logger.logException( ex );
          pconn = null;
        }
      }

      if ( pconn == null && pt.nextPort != 0 ) {
        try {
          pconn = new P2PConnection( pt, ifaddr, 0 );
        }
        catch ( IOException ex ) {
          Logger.logException( ex );
          pconn = null;
        }
      }
      if(pconn!=null)
        pconn.seq = 1;
    }

    // Learning counts only ports without flag 0x100. Each one has flags 1, 2 and 4 cleared, then
    // gets flag 1 to await the primary base and flag 2 if an external base exists, and has both
    // external peer slots emptied.
    this.learningRemains = 0;
    this.learnedPeers = 0;

    e2 = this.portTable.enumeratePorts();
    while(e2.hasMoreElements())
    {
      P2PConnection pc = (P2PConnection)e2.nextElement();
      if ( ( pc.flags & 0x100 ) == 0 ) {
        pc.clearFlags( 7L );

        pc.addFlags(1);

        if ( getExternalAddress() != null ) {
          pc.addFlags(2);
        }

        pc.setPeer(null, 1);
        pc.setPeer(null, 2);

        ++learningRemains;
      }
    }

    // With no port to learn on, the session goes to NETWORK_DOWN instead of LEARNING.
    if ( learningRemains == 0 ) {
      this.setState(12);
    }
    else {
      this.setState(2);
      this.pendingState = pendingState;
      this.timeSync = new RequestEntry();
      this.probeDelay = 0L;
    }
  }

  private PeerRecord getExternalAddress() {
    // Treats a missing secondary peer and one with empty address text alike, as no external base.
    return ( ( options.secondaryPeer != null )
      && ( options.secondaryPeer.address.text.length() > 0 ) )
      ? options.secondaryPeer : null;
  }

  /** Sends probes to all candidates of the peer, local ones first. */
  private void sendProbes() {
    // For each port, two passes over the candidates: type 1 (local) candidates first, then the
    // rest, each sent as a type 8 probe. For example, 2 ports and 3 candidates send 6 probes.
    Enumeration e = portTable.enumeratePorts();

    while(e.hasMoreElements()) {
      P2PConnection conn=(P2PConnection)e.nextElement();
      PeerRecord addr = new PeerRecord();
      for ( int i = 0; i < 2; ++i ) {
        for ( int j = 0; j < candidateCount; ++j ) {
          if ( ( i == 0 && peerCandidates[j].type == 1 )
            || ( i != 0 && peerCandidates[j].type != 1 ) )
          {
            addr.setAddress(peerCandidates[j].address);
            addr.port = peerCandidates[j].port;
            sendProbeWithType( conn, addr, 8 );
          }
        }
      }
    }
  }

  /** Sends specified probe message to the host using peer port. */
  private void sendProbeWithType(
      P2PConnection conn, PeerRecord addr, int type)
  {
    Packet p = Packet.obtain();

    p.address = addr;
    p.addMessage(
        new P2PMessageHeader( type, localCookie, peerCookie ),
        type
      );
    // The probe advertises this side's keep-alive period and timeout; the receiving handleProbe
    // clamps them.
    p.append(new RangeRecord( new RecordHeader(3), KEEPALIVE_PERIOD, KEEPALIVE_TIMEOUT));
    attachCookie( p);
    logSent( conn, p );
    conn.sendPacket( p );
  }

  private void sendOffer() {
    Packet offer = Packet.obtain();

    // Our address as seen by the base server on the selected route, stored from its WELCOME
    // footer.
    RouteState route = cookieStore.selectRoute();
    AddressedHeader myAddr;
    if ( route == null ) {
      myAddr = null;
    }
    else {
      myAddr = route.keyState;
    }

    Logger.checkCondition( myAddr != null,  "my_addr != null" );
    offer.address.port = peerAddress.port;
    offer.address.setAddress(peerAddress.address.text);

    if ( sessionType == 1 ) {
      offer.address.setAddress("0.0.0.0" );
      offer.address.port = 0;
    }
    LinkRecord pkt = new LinkRecord(
        new P2PMessageHeader(
            7, localCookie, peerCookie
          ),
        key,
        myAddr
      );

    pkt.trailer.invert();

    // Builds candidates for each learned port (flag 4). External mappings become type 2, or type 4
    // when the two external addresses differ. The local address is type 1, or type 4 when nothing
    // external is known. lch and eh add the fixed port at the external addresses.
    Vector aclist = new Vector();
    AddressedHeader lch = new AddressedHeader(0L, options.portNumber, 4, 1);
    AddressedHeader eh = new AddressedHeader( 0L, 0, 4, 1 );

    Enumeration e = portTable.enumeratePorts();
    P2PConnection pconn;
    int num = 1;
    while(e.hasMoreElements())
    {
      pconn = (P2PConnection)e.nextElement();
      if ( (pconn.flags & 4) == 0 ) {
        continue;
      }
      PeerRecord p1 = pconn.getPeer(1);
      PeerRecord p3 = pconn.getPeer(2);
      PeerRecord p2 = pconn.getPeer(0);

      Logger.debug("getting P2P_PORT_ADDR_EXTERNAL_1 & P2P_PORT_ADDR_EXTERNAL_2");

      if ( (p1 != null) || (p3 != null) )
      {
        Logger.debug("One of them is valid!");
        AddressedHeader ah = new AddressedHeader( (p1!= null ? p1 : p3 ) );
        ah.flags = num;
        ah.type = 2;

        if ( (p1 != null) && ( p3 != null ) && ! p1.matches(p3) ) {
          ah.type = 4;
        }

        aclist.addElement(ah);
        lch.address = ah.address;
        if( (p1 != null) && (p3!= null) && (ah.type != 4))
        {
          AddressedHeader ah2 = new AddressedHeader( p3);
          ah2.flags = num;
          ah2.type = 2;
          aclist.addElement( ah2);
          eh.address = ah2.address;
          eh.port = lch.port;
        }
      }
      AddressedHeader ah = new AddressedHeader(p2);
      ah.type = 1;
      if ( ( p1 == null )&&( p3 == null ) ) {
        ah.type = 4;
        lch.address = ah.address;
      }
      ah.flags = num;
      if(lch.port!=0)
        aclist.addElement( lch);
      if(eh.port!=0)
        aclist.addElement( eh);
      aclist.addElement( ah);
      num++;
    }
    aclist.size();

    // Ports that never got a WELCOME contribute only their local address, numbered after the
    // learned ones.
    e = portTable.enumeratePorts();
    while(e.hasMoreElements())
    {
      pconn = (P2PConnection)e.nextElement();
      if ( ( pconn.flags & 4 ) != 0 ) {
        continue;
      }
      PeerRecord rec = pconn.getPeer(0);
      AddressedHeader ah = new AddressedHeader( rec );
      ah.type = 1;
      ah.flags = num;
      aclist.addElement( ah );
      ++num;
    }
    aclist.size();

    Logger.note("Address List : "+aclist);

    AddressedHeader[] entries = pruneAddresses(aclist);
    Logger.debug( "P2P \"" + logLabel() + "\": OFFER sent" );

    for ( int i = 0; i < entries.length; ++i ) {
      AddressedHeader ah = (AddressedHeader)entries[i].clone();
      ah.invert();
      Logger.note(""+ah);
    }
    pkt.entries = entries;
    pkt.checksum = pkt.entries.length;

    offer.addMessage(pkt, 7);

    // If a relayed request carried a timestamp, the offer echoes it advanced by the microseconds
    // since arrival. For example, a stamp of 1000 received 300 µs ago is sent as 1300.
    if(timeSync.pending){
      RequestEntry sync = timeSync;
      MicroTime now = new MicroTime();
      now.setNow();
      long base = sync.timestamp;
      long stamp = now.microsSince(sync.request) + base;
      offer.append(new OffsetRecord( stamp ));
    }
    attachCookie( offer);
    sendAck(offer);
  }

  /** Appends the ACK message and sends the packet through the base route. */
  private void sendAck(Packet offer) {
    // Type 4 ACK with the base key and the packet's destination, sent through the active base
    // route.
    Nonce handle = cookieStore.getPacketHandle();

    Logger.checkCondition( handle != null, "base cookie null" );
    AuthMessage ack = new AuthMessage( new P2PMessageHeader( 4, localCookie, handle), sessionInfo.baseKey.key , new AddressedHeader(offer.address.address.numericValue, offer.address.port) );
    ack.info.invert();
    offer.append(ack);
    attachCookie(offer);
    cookieStore.sendPacket(offer);
  }

  /** Returns list of socket addresses currently available for peer
    * connection.
    */
  private AddressedHeader[] buildLocalAddressList() {
    // Lists each port's local address as type 1, numbered from 1. pruneAddresses then orders the
    // list and inverts the entries for the wire.
    Vector v = new Vector();
    Enumeration e =portTable.enumeratePorts();
    int num = 1;
    while(e.hasMoreElements()){
      P2PConnection conn = (P2PConnection)e.nextElement();
      PeerRecord rec = conn.getPeer( 0 );
      AddressedHeader ah = new AddressedHeader(rec);
      ah.type = 1;
      ah.flags = num;
      v.addElement( ah );
      ++num;
    }
    Logger.info("Local Address List : "+v);
    AddressedHeader addrlist[] = pruneAddresses(v);
    Logger.info( "P2P \"" + logLabel() + "\": OFFER sent" );

    for ( int i = 0; i < addrlist.length; ++i ) {
      AddressedHeader ah = (AddressedHeader)addrlist[i].clone();
      ah.invert();
      Logger.info(""+ah);
    }
    return addrlist;
  }

  /** Removes duplicates and orders the candidates: public addresses with
    * their port variants first, then unknown ones, then local ones.
    * Returns null on an unexpected address type.
    */
  private static AddressedHeader[] pruneAddresses(Vector addrArray) {
    // count weighs each public address as 4 (the original plus three port variants) and the others
    // as 1. Input stops being taken once count reaches 32; for example, 8 public addresses fill
    // it.
    Vector publicAddrs = new Vector();
    Vector localAddrs = new Vector();
    Vector allAddrs = new Vector();
    Vector reverseAddrs = new Vector();
    AddressedHeader addrheader;

    int len = addrArray.size();

    Logger.checkCondition( len <= 32, "count <= Protocol.P2P_MAX_ADDR_CANDIDATES" );

    int count = 0;
    for(int i=0; i<len && count < 32; ++i ) {

      addrheader = (AddressedHeader)addrArray.elementAt(i);

      // Duplicates are found with contains, so AddressedHeader.equals decides what counts as a
      // repeat.
      if ( ! allAddrs.contains(addrheader) ) {
        switch ( addrheader.type ) {
          case 1:{
            localAddrs.addElement(addrheader);
            allAddrs.addElement(addrheader);
            ++count;
            break;
          }
          case 2:{
            count+=4;
            publicAddrs.addElement(addrheader);
            allAddrs.addElement(addrheader);
            break;
          }
          // Type 3 entries (port variants) in the input are dropped.
          case 3:
            break;
          case 4:{
            ++count;
            reverseAddrs.addElement(addrheader);
            allAddrs.addElement(addrheader);
            break;
          }
          default:{
            return null;
          }
        }
      }
    }
    // The input vector is cleared and reused as the output.
    addrArray.removeAllElements();
    for(int i=0; i < publicAddrs.size(); i++) {
      AddressedHeader ah = (AddressedHeader)((AddressedHeader)publicAddrs.elementAt(i)).clone();
      addAddressVariants(allAddrs,ah);
      ah.invert();
      addrArray.addElement(ah.clone());
      ah.invert();

      AddressedHeader orig = (AddressedHeader)((AddressedHeader)publicAddrs.elementAt(i)).clone();
      orig.invert();
      addrArray.addElement(orig);

      addAddressVariants(allAddrs,ah);
      ah.invert();
      addrArray.addElement(ah.clone());
      ah.invert();

      addAddressVariants(allAddrs,ah);
      ah.invert();
      addrArray.addElement(ah.clone());
      ah.invert();
    }

    // Type 4 and then type 1 entries are inverted in place, so the caller's header objects change,
    // and appended after the public group.
    for(int i=0; i < reverseAddrs.size(); i++) {
      addrheader = (AddressedHeader)reverseAddrs.elementAt(i);
      addrheader.invert();
      addrArray.addElement(reverseAddrs.elementAt(i));
    }

    for(int i=0; i < localAddrs.size(); i++) {
      addrheader = (AddressedHeader)localAddrs.elementAt(i);
      addrheader.invert();
      addrArray.addElement(localAddrs.elementAt(i));
    }
    AddressedHeader[] addrlist = new AddressedHeader[addrArray.size()];
    addrArray.copyInto(addrlist);

    return addrlist;
  }

  /** Increments the port until the address is not yet in the collection,
    * then adds a copy of it.
    */
  private static void addAddressVariants(Vector localAddressCol, AddressedHeader addr ) {
    // Marks the caller's header as type 3 before searching, so equality is tested against earlier
    // variants, and the header keeps the unused port it ends on.
    addr.type = 3;

    while ( true ) {
      boolean found = false;
      ++addr.port;
      for(int j = 0;j < localAddressCol.size();j++) {
        if( ((AddressedHeader)localAddressCol.elementAt(j)).equals(addr) ){
          found = true;
          break;
        }
      }

      if ( ! found  ) {
        localAddressCol.addElement(addr.clone());
        return;
      }
    }
  }

  /** Completes learning when possible, otherwise pings the base addresses. */
  private void checkKeepAlive() {
    // Learning completes once the active base route exists and timer.retries has reached 3, or as
    // soon as any port has finished learning.
    if ( ( cookieStore.hasRoute( cookieStore.activeIndex ) )
      &&( timer.retries >= 3 ) )
    {
      completeAuthentication();
      return;
    }

    Enumeration e;
    P2PConnection conn;
    if ( learnedPeers > 0 ) {
      completeAuthentication();
      return;
    }

    // Otherwise each port still waiting pings again: flag 2 ports the external base, flag 1 ports
    // the primary base.
    e = portTable.enumeratePorts();

    while(e.hasMoreElements()) {
      conn = (P2PConnection)e.nextElement();
      if ( (conn.flags & 2) != 0 ) {
        sendProbeTo( conn, options.secondaryPeer );
      }
    }

    e = portTable.enumeratePorts();

    while(e.hasMoreElements()) {
      conn = (P2PConnection)e.nextElement();
      if ( (conn.flags & 1) > 0 ) {
        sendProbeTo( conn, options.primaryPeer );
      }
    }
  }

  // Communications
  private void attachCookie( Packet p ) {
    // The signing key comes from sessionInfo.getKey with the value p.getDropCount() returns, the
    // same value logSent passes to typeName.
    PeerKey key1 = sessionInfo.getKey( p.getDropCount() );
    p.setKey(key1.value);
  }

  private void sendProbeTo( P2PConnection conn, PeerRecord rec ) {
    Packet p = Packet.obtain();
    // A type 0 ping to a base address. A new Nonce serves as receiver cookie because no base
    // cookie is known before the first WELCOME.
    Nonce handle = new Nonce();
    DataMessage connect = new DataMessage(
        new P2PMessageHeader(
            0, localCookie, handle
          ),
        key
      );
    p.address = new PeerRecord( rec.address.text, rec.port );

    p.addMessage(connect, 0);
    logSent( conn, p );
    conn.sendPacket( p );
  }

  private void logSent( P2PConnection conn, Packet p ) {
    Logger.verbose( "P2P \"" + logLabel() + "\": "
        + P2PMessageHeader.typeName(p.getDropCount())
        + " sent: "
        + conn.getPeer(0)
        + "->"
        + p.address
      );
  }

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

  private static String stateName( int s ) {
    String state;
    switch ( s ) {
      case 0:   state = "NEW";              break;
      case 1:   state = "CLONED";           break;
      case 2:   state = "LEARNING";         break;
      case 3:   state = "LISTEN_SENT";      break;
      case 4:   state = "ACCEPTING";        break;
      case 5:   state = "OFFER_SENT";       break;
      case 6:   state = "CONNECT_SENT";     break;
      case 7:   state = "PROBE_SENT";       break;
      case 8:   state = "PROBE_RECV";       break;
      case 9:   state = "CONNECTED";        break;
      case 10:  state = "AUTO_RECONNECT";   break;
      case 11:  state = "LISTEN_RENEWAL";   break;
      case 12:  state = "NETWORK_DOWN";     break;
      case 13:  state = "BASE_TIMEOUT";     break;
      case 14:  state = "PEER_TIMEOUT";     break;
      case 15:  state = "AUTH_FAILURE";     break;
      case 16:  state = "PEER_UNKNOWN";     break;
      case 17:  state = "LOGIN_FAILURE";    break;
      case 18:  state = "PEER_NOT_FOUND";   break;
      case 19:  state = "CONNECTION_LOST";  break;
      case 20:  state = "PEER_BUSY";        break;
      case 21:  state = "CLOSE_RECV";       break;
      case 22:  state = "CLOSED";           break;
      case 23:  state = "REMOVED";          break;
      default:  state = "UNKNOWN";          break;
    }
    return state;
  }

  private static String sessionTypeName( int t ) {
    String typeName;
    switch ( t ) {
      case 0:   typeName = "UNKNOWN";             break;
      case 1:   typeName = "CONNECT";             break;
      case 2:   typeName = "LISTEN";              break;
      case 3:   typeName = "ACCEPTING";           break;
      case 4:   typeName = "INCOMING_PENDING";    break;
      case 5:   typeName = "INCOMING_ACCEPTED";   break;
      default:  typeName = "UNKNOWN";             break;
    }
    return typeName;
  }

  /**
   * Names for the first element of getStatus's result.
   */
  private static String statusName(int s)
  {
    String statusName;
    switch ( s ) {
      case 0:   statusName = "IDLE";              break;
      case 1:   statusName = "REGISTERING";       break;
      case 2:   statusName = "ACCEPTING";         break;
      case 3:   statusName = "CONNECTING";        break;
      case 4:   statusName = "CONNECTED";         break;
      case 5:   statusName = "DISCONNECTED";      break;
      case 6:   statusName = "FAILED";            break;
      default:  statusName = "UNKNOWN";           break;
    }
    return statusName;
  }

  /**
   * Names for the second element of getStatus's result.
   */
  private static String errorName( int e )
  {
    String errorName;
    switch ( e ) {
      case 0:   errorName = "ENONE";          break;
      case 1:   errorName = "ENETDOWN";       break;
      case 2:   errorName = "EBASE_TIMEOUT";  break;
      case 3:   errorName = "EPEER_TIMEOUT";  break;
      case 4:   errorName = "EAUTH";          break;
      case 5:   errorName = "ELOGIN";         break;
      case 6:   errorName = "ENOPEER";        break;
      case 7:   errorName = "ECONNLOST";      break;
      case 8:   errorName = "ECONNCLOSED";    break;
      case 9:   errorName = "PEER_BUSY";      break;
      case 10:  errorName = "PEER_UNKNOWN";   break;
      default:  errorName = "UNKNOWN";        break;
    }
    return errorName;
  }

  @Override
  public final void onPacket( P2PConnection conn, Packet pkt, Object context )
  {
    // The registered context is the default session. It is replaced below by the linked session
    // whose local cookie the packet names.
    CipherCore ss = (CipherCore)context;
    DataInputStream ds = pkt.getStream();
    P2PMessageHeader hdr;

    try{
      // Header layout: sender cookie, receiver cookie, version byte, type byte, 16-bit flags. A
      // read failure is logged and the packet dropped.
      Nonce base_cookie = Nonce.read(ds);
      Nonce pos_cookie  = Nonce.read(ds);
      short version = BinaryStreams.readUnsignedByte(ds);
      short type = BinaryStreams.readUnsignedByte(ds);
      char flg = BinaryStreams.readChar(ds);

      hdr = new P2PMessageHeader( type, base_cookie, pos_cookie);
      hdr.version = version;
      hdr.flags = flg;
    }
    catch ( Exception ex )  {
      Logger.logException( ex );
      return;
    }

    // Only version 2 is handled. The receiver cookie must be this session's or a linked clone's,
    // otherwise the packet is dropped.
    if ( hdr.version == 2 ) {
      if (!localCookie.equals(hdr.keyB) )
      {
        ss = findSession( hdr.keyB );

        if ( ss == null ) {
          Logger.error("Bad Recever Cookie");
          return;
        }
      }
    }
    else {
      return;
    }

    boolean accepted;

    PeerRecord peerAddr = pkt.address;

    // Checks the sender cookie keyA. WELCOME is exempt, as are OFFER and disconnect outside
    // PROBE_SENT..CONNECTED. Types with payload length 2 are checked against the route cookies for
    // the source address, index 0 and then index 1; other types against the stored peer cookie.
    switch ( hdr.typeCode ) {
      case 1:{
        accepted = true;
        break;
      }

      case 7:
      case 13:{
        int s = ss.state;
        // Outside PROBE_SENT..CONNECTED no cookie check is done
        if ( ! ( ( s >= 7 ) && ( s <= 9 ) ) ) {
          accepted = true;
          break;
        }
      } // Fall-through

      default: {
        Nonce cookie2compare = ss.peerCookie;

        if ( P2PMessageHeader.getPayloadLength( hdr.typeCode ) == 2 )
        {
          Nonce addr_key = ss.cookieStore.getRoute( peerAddr, 0 );
          if ( addr_key == null ) {
            accepted = false;
            break;
          }

          if ( addr_key.equals(hdr.keyA)) {
            accepted = true;
            break;
          }

          addr_key = ss.cookieStore.getRoute( peerAddr, 1 );
          if ( addr_key == null ) {
            accepted = false;
            break;
          }

          cookie2compare = addr_key;
        }

        accepted = cookie2compare.equals(hdr.keyA);
        break;
      }
    }

    if(!accepted) {
      Logger.error("Cookie recv Error");
    }
    else {

    switch ( hdr.typeCode ) {

      case 1:
      {
        // WELCOME from a base address
        int remoteKeyIdx;
        long wayflag;
        Header srcKey = Header.read( ds );
        AddressedHeader eh = AddressedHeader.read(ds);
        EntryGroup groupPkt = new EntryGroup( hdr, srcKey, eh, RecordHeader.readAll( ds ) );
        PeerRecord peerAddr2 = pkt.address;

        // The source must be one of the two base routes. The route decides which external slot (1
        // or 2) and which wait flag (1 or 2) this WELCOME settles.
        DualRoute dr = ss.cookieStore;
        RouteState rs = dr.findRoute( peerAddr2 );
        if ( rs == dr.first ) {
          remoteKeyIdx = 1;
          wayflag = 1L;
        }
        else if ( rs == dr.second ) {
          remoteKeyIdx = 2;
          wayflag = 2L;
        }
        else {
          Logger.error("Invalid source address : "+peerAddr2.toString());
          break;
        }

        if ( ss.state != 2 ) {
          ss.reportInvalidState();
          break;
        }
        // The footer holds the address the base saw us at; it is inverted before validation and
        // use.
        groupPkt.footer.invert();
        if(!groupPkt.footer.isValid()) {
          Logger.error("Invalid addr_seen :"+groupPkt.footer.toString());
          break;
        }

        // An earlier WELCOME on this port already cleared the wait flag, so a repeat is rejected.
        if ( (conn.flags & wayflag) <= 0L ) {
          Logger.error("Duplicate Welcome Packet");
          break;
        }

        ss.logPacket( hdr, pkt, conn );

        PeerRecord seenAddr = new PeerRecord(groupPkt.footer.address, groupPkt.footer.port);
        PeerRecord localAddr = conn.getPeer(0);
        // The mapping is recorded only when the seen address differs from the port's local
        // address.
        if(!localAddr.address.sameAddress(seenAddr.address)){
          Logger.debug("adding address as "+ remoteKeyIdx);
          conn.setPeer(seenAddr, remoteKeyIdx );
          Logger.debug( "P2P \"" + ss.logLabel() + "\": "
            + "added addr mapping: "
            + localAddr.toString()
            + "->"
            + seenAddr.toString()
          );
        }

        // Flag 4 marks the port as learned, so sendOffer lists its mappings.
        conn.clearFlags(wayflag);
        conn.addFlags(4);

        // Server nonce
        RawRecord key2 = (RawRecord)RecordHeader.findById(groupPkt.records, 2);
        byte[] key2b;

        if ( key2 != null ) {
          key2b = key2.data;
        }
        else {
          key2b = null;
        }

        // The first WELCOME per route binds that route to this port, holding a port reference, and
        // stores the server cookie, header, seen address and nonce. completeAuthentication later
        // hashes bufferA.
        RouteState rs2 = ss.cookieStore.findRoute( peerAddr2 );

        if ( ( rs2 != null )&&( rs2.network == null ) )
        {
          rs2.network = conn;
          conn.addRef();

          rs2.keyState = groupPkt.footer;
          rs2.nonceA = rs2.nonce;
          rs2.nonce = groupPkt.header.keyA;
          rs2.header = groupPkt.body;
          if ( key2b != null ) {
            rs2.bufferA = rs2.bufferB = new byte[key2b.length];
            System.arraycopy( key2b, 0, rs2.bufferA, 0, key2b.length );
          }
        }

        Logger.note("Welcome MSG Cookie : "+groupPkt.header.keyA);

        // A port counts as learned once both wait flags are cleared; a port waiting on two bases
        // needs two WELCOMEs. When none remain, learning completes.
        if ( ( conn.flags & 3 ) <= 0 ) {
          Logger.checkCondition( ss.learningRemains > 0, "learning_remains > 0" );
          --ss.learningRemains;
          ++ss.learnedPeers;

          if ( ss.learningRemains <= 0 ) {
            ss.completeAuthentication();
          }
        }
        break;
      }

      case 5:{
        // Connection request relayed to a listening session
        Header body = Header.read(ds);
        Nonce salt = Nonce.read(ds);
        AddressedHeader sender = AddressedHeader.read(ds);
        FileSection eb = new FileSection(hdr, body, salt, sender, RecordHeader.readAll(ds));
        int matchIdx = -1;

        // Only a listener clone in LISTEN_SENT or ACCEPTING handles a relayed connect request.
        if ( ( ss.state != 3 )
            && ( ss.state != 4 ) )
        {
          ss.reportInvalidState( );
          break;
        }
        if ( ! ss.verifySignature(pkt, hdr) ) {
          Logger.error("Invalid Message Signature");
          break;
        }

        eb.trailer.invert();
        if (!eb.trailer.isValid())
        {
          Logger.error("Invalid addr_seen :"+eb.trailer.toString());
          break;
        }
        ss.logPacket( hdr, pkt, conn );

        // With direct authentication on, the HashedRecord is matched against the address keys, or
        // the single peer key when there are none. With no match, a type 6 result with value 1
        // goes back through the base route, and the requester enters AUTH_FAILURE.
        if ( ( ss.cookieStore.getHeader().sequence & 1 ) > 0 ) {
          HashedRecord  authRec = (HashedRecord)RecordHeader.findById(eb.records, 1);
          if ( authRec != null ) {
            PeerKey[] addr;

            if ( ss.addressCount > 0 ) {
              addr = ss.peerAddresses;
              int addrcnt = ss.addressCount;
            }
            else {
              addr = new PeerKey[] { ss.sessionInfo.peerKey };
            }

            authRec.findMatch( addr );
            matchIdx = authRec.findMatch( addr );
            Logger.debug( "P2P \"" + ss.logLabel() + "\": "
              + "direct authentication "
              + ( matchIdx < 0 ? "failed" : "passed" )
            );

            if ( matchIdx < 0 ) {
              Nonce secret = authRec.secondKey;
              Nonce peerKey = authRec.firstKey;

              Packet o = Packet.obtain();
              o.addMessage( new CounterRecord( new P2PMessageHeader(
                  6, secret, peerKey ), 1L ), 6 );
              ss.sendAck( o );
              break;
            }
          }
        }

        OffsetRecord offset = (OffsetRecord)RecordHeader.findById(eb.records, 0);
        boolean hasOffset;
        long timestampOffset;
        if ( offset == null ) {
          hasOffset = false;
          timestampOffset = 0L;
        }
        else {
          timestampOffset = offset.offset;
          hasOffset = true;
        }

        // The first relayed request confirms the registration: LISTEN_SENT becomes ACCEPTING.
        if ( ss.state == 3 ) {
          ss.setState(4);
        }

        // A repeated request for a session found by findSession(eb.salt) only resends that
        // session's OFFER while it is in OFFER_SENT, refreshing the timestamp first if one came.
        CipherCore ss2 = ss.findSession(eb.salt);
        if ( ss2 != null ) {
          if ( ss2.state == 5 ) {
            if ( hasOffset ) {
              startRequest(ss2.timeSync, timestampOffset);
            }
            ss2.sendOffer();
          }
          break;
        }

        // Otherwise a new incoming clone (type 4) takes the requester's cookie, header and seen
        // address, and starts learning toward OFFER_SENT.
        CipherCore ss3 = ss.spawnClone( 4 );
        ss3.setPeerName( "C" );
        ss3.peerCookie = eb.salt;
        ss3.peerKey = eb.body;
        ss3.key = ss.key;
        ss3.peerAddress.address.setNumericValue(eb.trailer.address);
        ss3.peerAddress.port = eb.trailer.port;

        if ( ( ss.addressCount > 0 ) && ( matchIdx >= 0 ) ) {
          ss3.sessionInfo.peerKey = ss.peerAddresses[matchIdx];
        }

        ss3.beginConnect( 5, null );

        if ( hasOffset ) {
          startRequest(ss.timeSync, timestampOffset);
        }

        ss3.release();

        // Too many incoming sessions: reject the new one
        if ( ss.countActive() > ss.options.flags )
        {
          // The notice goes out through a copy of the listener's base routes. Code 1 is sent when
          // connected sessions alone fill the limit and 0 otherwise; for example, with a limit of
          // 8 and 8 connected, the code is 1.
          ss3.cookieStore = (DualRoute)ss.cookieStore.clone();

          if ( ss.countConnected() >= ss.options.flags ) {
            ss3.sendDisconnectNotice(1);
          }
          else {
            ss3.sendDisconnectNotice(0);
          }

          ss3.setState(22);
        }
        break;
      }

      case 6:{
        // Authentication result
        long cnt = BinaryStreams.readInt(ds);
        CounterRecord rec = new CounterRecord(hdr, cnt);

        if ( ( ss.state != 3 )
            && ( ss.state != 6 ) )
        {
          ss.reportInvalidState( );
          break;
        }

        // Values 1 and 3 skip the signature check, and value 2 also skips it when direct
        // authentication is on; every other value must be signed.
        int ia = (int)rec.value;
        boolean bypassSign = ( ia == 1 || ia == 3 );
        if ( ( ( ss.cookieStore.getHeader().sequence & 1 ) > 0 && ia == 2 ? true : bypassSign ) == false
            && ! ss.verifySignature(pkt, hdr) ) {
          Logger.error("Invalid Message Signature");
          break;
        }

        ss.logPacket( hdr, pkt, conn );

        // 0 confirms registration, 1 gives AUTH_FAILURE and 3 PEER_UNKNOWN. 2 gives PEER_NOT_FOUND
        // unless both routes are bound and route 1 is not yet active, in which case the session
        // only switches to route 1.
        switch ( ia ) {
          case 0:
            if ( ss.state == 3 ) {
              ss.setState(4);
            }
            break;

          case 1:
            ss.setState(15);
            break;

          case 2: {
            // Retry once through the external route
            DualRoute dr2 = ss.cookieStore;
            if ( ( dr2.second.network != null ) && ( dr2.first.network != null )
                && ss.cookieStore.activeIndex != 1 ) {
              ss.cookieStore.activeIndex = 1;
              break;
            }
            ss.setState(18);
            break;
          }

          case 3:
            ss.setState(16);
            break;

          default:
          {
            Logger.error("Invalid status : "+ia);
            ss.setState(17);
            break;
          }
        }

        break;
      }

      case 7: {
        ss.handleOffer(conn,pkt,ds,hdr);
        break;
      }

      case 8:
      case 9:
      case 10:
      case 11:
      {
        ss.handleProbe(conn,pkt,ds,hdr);
        break;
      }

      // A keep-alive refreshes lastPeerTime from the packet's header time, which the CONNECTED
      // tick checks.
      case 12:{
        Logger.error("Keep Alive message received");
        if ( ss.state != 9 ) {
          ss.reportInvalidState();
          break;
        }
        if ( ! ss.verifySignature(pkt, hdr) ) {
          Logger.error("Invalid Message Signature");
          break;
        }

        ss.lastPeerTime = (MicroTime) pkt.header.clone();
        break;
      }

      // Disconnect notice, accepted in OFFER_SENT through CONNECTED: code 1 gives PEER_BUSY and
      // any other code CLOSE_RECV.
      case 13:{
        SimpleMessage m;
        {
          short cd = BinaryStreams.readUnsignedByte(ds);
          m = new SimpleMessage(hdr, cd);
          m.sequence = BinaryStreams.readUnsignedByte(ds);
          m.ack = BinaryStreams.readUnsignedByte(ds);
          m.window = BinaryStreams.readUnsignedByte(ds);
        }
        if ( ( ss.state != 6)
          && ( ss.state != 5)
          && ( ss.state != 7)
          && ( ss.state != 8)
          && ( ss.state != 9))
        {
          ss.reportInvalidState();
          break;
        }

        if ( ! ss.verifySignature(pkt, hdr) ) {
          Logger.error("Invalid Message Signature");
          break;
        }

        ss.logPacket( hdr, pkt, conn );

        switch ( m.id ) {
          case 1:
            ss.setState(20);
            break;
          default:
            ss.setState(21);
            break;
        }
        break;
      }

      // Payload is delivered only while CONNECTED. A packet reference is taken before the stream
      // goes to onPayload.
      case 14:{
        if ( ss.state != 9 ) {
          ss.reportInvalidState();
          break;
        }

        ss.lastPeerTime = pkt.header;
        if ( ss.listener != null ) {
          pkt.addRef();
          ss.listener.onPayload(ds, pkt);
        }
        break;
      }

      default:{
        break;
      }
    }
    }
  }

  /** Sends direct data using session.
    */
  public final void sendPacket(Packet pkt) {

        // A connected session prepends a type 14 header and sends to its peer. A listener sends
        // through each connected clone whose peer address and port equal the destination, first
        // setting the header cookies to that clone's.
        P2PMessageHeader header = new P2PMessageHeader(
             14, localCookie, peerCookie );
        BytesMessage msg = new BytesMessage( header );

        if(state == 9){
           pkt.prepend(msg);
           pkt.address = peerAddress;
           pkt.addRef();
           peerPort.sendPacket(pkt);
         }
        else if(sessionType == 2) {

          long addr = pkt.address.address.numericValue;
          int port = pkt.address.port;

          Enumeration e = new SessionEnumerator(clones);
          while(e.hasMoreElements()) {
            CipherCore svs = (CipherCore)e.nextElement();
            if ((svs.state == 9) && (addr == svs.peerAddress.address.numericValue) && (port == svs.peerAddress.port)) {
              pkt.address = svs.peerAddress;
              header.keyA = svs.localCookie;
              header.keyB = svs.peerCookie;
              pkt.prepend(msg);
              pkt.addRef();
              svs.peerPort.sendPacket(pkt);
            }
          }

         }
        else{
          Logger.error("Unable to send packet due to session state");
        }

    // Each send took its own packet reference, so this release drops the one this method was
    // given.
    pkt.reserveHeader();
    pkt.release();
  }

  private void handleOffer(P2PConnection conn, Packet pkt, DataInputStream ds, P2PMessageHeader hdr) {
      Header peerKey = Header.read(ds);
      AddressedHeader addrAns = AddressedHeader.read( ds );

      // The candidate count is read and limited to 0..32 before the state is checked.
      long n = BinaryStreams.readInt(ds);

      if ( ( n < 0 ) || ( n > 32 ) ) {
        Logger.error("Invalid address list");
        return;
      }

      Vector v = new Vector();
      for ( int i = 0; i < n; i++ ) {
        v.addElement(AddressedHeader.read(ds));
      }
      AddressedHeader[] lkg = new AddressedHeader[v.size()];
      v.copyInto(lkg);

      LinkRecord lr = new LinkRecord( hdr, peerKey, addrAns );
      lr.entries = lkg;

      lr.checksum = lkg.length;
      int addrListCount = 0;
      AddressedHeader addrList[] = new AddressedHeader[32];

      // Accepted in OFFER_SENT on the incoming side and CONNECT_SENT on the connecting side.
      if ( ( state != 5 )
        && ( state != 6 ) )
      {
        reportInvalidState();
        return;
      }

      if ( ! verifySignature(pkt, hdr) ) {
        Logger.error("Invalid Message Signature");
        return;
      }

      long count = lr.checksum;
      lr.trailer.invert();

      if(!lr.trailer.isValid())
      {
        Logger.error("Invalid Peer_addr");
        return;
      }

      int i;
      // Entries are inverted to host form and invalid ones dropped; at least one must remain.
      for ( i = 0; i < count; ++i )   {
        lr.entries[i].invert();
      }

      for ( i = 0; i < count && addrListCount < addrList.length; ++i ) {
        if(lr.entries[i].isValid()){
          addrList[addrListCount++] = lr.entries[i];
        }
      }
      if ( addrListCount <= 0 ) {
        Logger.error("Invalid address list");
        return;
      }

      logPacket( hdr, pkt, conn );
      peerCandidates = addrList;
      candidateCount = addrListCount;
      Logger.debug( "P2P \"" + logLabel() + "\": OFFER received:" );
      Logger.debug( "P2P \"" + logLabel() + "\":   peer subversion=" + lr.payload.id);
      Logger.debug( "Addr _ List");
      for(i=0; i< candidateCount; i++){
        Logger.debug( "Addr : " + (i +1)+ peerCandidates[i].toString());
      }
      // For a peer with a lower subversion, the list is pruned again here, which adds port
      // variants for its public addresses.
      if ( lr.payload.id < Protocol.subVersion ) {
        Vector aList = new Vector();
        for ( i = 0; i < candidateCount; ++i ) {
          aList.addElement(peerCandidates[i]);
        }
        peerCandidates = pruneAddresses(aList);
        addrList = peerCandidates;
        candidateCount = peerCandidates.length;
        Logger.debug( "P2P \"" + logLabel() + "\": "
            + "OFFER rebuilt:"
          );
        Logger.debug( "Addr _ List");
        for(i=0; i< candidateCount; i++){
          Logger.debug( "Addr : " + (i +1) + peerCandidates[i].toString());
        }
      }

      // The connecting side takes the peer cookie, header and address from this OFFER and answers
      // with its own. The incoming side learned them from the relayed request.
      if ( state == 6 ) {
        peerCookie = lr.header.keyA;
        this.peerKey = lr.payload;
        peerAddress = new PeerRecord(lr.trailer.address, lr.trailer.port);

        sendOffer();

        // Probe delay from the peer's timestamp, if present
        OffsetRecord offsetRec = (OffsetRecord)RecordHeader.findById(RecordHeader.readAll(ds), 0);
        long offset;
        boolean hasOffset;
        if ( offsetRec != null ) {
          offset = offsetRec.offset;
          hasOffset = true;
        }
        else {
          offset = 0L;
          hasOffset = false;
        }
        if ( hasOffset ) {
          MicroTime now = new MicroTime();
          now.setNow();
          // Half the one-way gap in ms: the low 32 bits of now in µs minus the peer's offset,
          // divided by 2000. For example, a 600000 µs difference gives 300 ms; the result is then
          // clamped to 200..1000.
          long delay = ((now.micros & 0xffffffffL) - offset) / 2000L;
          if ( delay > PROBE_DELAY_MAX ) {
            delay = PROBE_DELAY_MAX;
          }
          probeDelay = delay < PROBE_DELAY_MIN ? PROBE_DELAY_MIN : delay;
          Logger.debug( "P2P \"" + logLabel() + "\": Time sync: probe_delay=" + probeDelay + " msec" );
        }
        else {
          probeDelay = PROBE_DELAY_DEFAULT;
          Logger.debug( "P2P \"" + logLabel() + "\": Time sync: using default probe_delay=" + probeDelay + " msec" );
        }
      }
      // Both sides move on to probing.
      setState(7);
  }

  private void handleProbe(P2PConnection conn, Packet pkt, DataInputStream ds, P2PMessageHeader hdr) {
     boolean direct = true;
     RecordGroup probe = new RecordGroup(
         hdr, RecordHeader.readAll( ds )
       );

     // Probes outside the exchange states are only logged.
     if ( ( state != 7 )
       && ( state != 8 )
       && ( state != 9 )
       && ( state != 5 )
       && ( state != 6 ) )
     {
       logPacket( hdr, pkt, conn );
       return;
     }

     // Type 11 must not reach a CONNECT session, and type 10 may reach only a CONNECT session.
     if ( ( probe.header.typeCode == 11 )
       && ( sessionType == 1 ) )
     {
       logInvalidType( hdr, pkt, conn );
       return;
     }

     if ( ( probe.header.typeCode == 10 )
         && ( sessionType != 1 ) )
     {
       logInvalidType( hdr, pkt, conn );
       return;
     }

     if  ( ! verifySignature(pkt, hdr) ) {
       Logger.error("Invalid Message Signature");
       return;
     }

     logPacket( hdr, pkt, conn );

     // The first valid probe moves the pre-connect states to PROBE_RECV, which has a 5 s one-shot
     // timer.
     if ( ( state == 5 )
       ||( state == 6 )
       ||( state == 7 ) )
     {
       setState( 8 );
     }

     // Once connected, a CONNECT session answers further probes with type 11 on peerPort; the
     // other side only logs the state.
     if ( state == 9 ) {
       if ( sessionType == 1 ) {
         sendProbeWithType(peerPort, peerAddress, 11);
       }
       else {
         reportInvalidState( );
       }
       return;
     }

     // The link is up when a CONNECT session gets type 9 or 10 (answering with 11), or the other
     // side gets 11. Otherwise the probe is answered with the next type; for example 8 is answered
     // with 9.
     boolean sess;
     if ( sessionType == 1 ) {
       sess = ( probe.header.typeCode == 9 ) || ( probe.header.typeCode == 10 );
       if ( sess ) {
         sendProbeWithType(conn, pkt.address, 11 );
       }
     }
     else {
       sess = ( probe.header.typeCode == 11 );
     }

     if ( sess ) {
       // A reference is taken on the port that carried the reply. It becomes peerPort and survives
       // the portTable release in setState(9).
       conn.addRef();
       peerPort = conn;
       peerAddress = pkt.address;

       lastPeerTime = (MicroTime) pkt.header.clone();

       RangeRecord rangePkt = (RangeRecord) RecordHeader.findById(
             probe.records,
             3
           );

       // The peer's period is clamped to 1500..5000 ms, and the timeout always ends up 15000 ms.
       if ( rangePkt != null ) {
         keepAlivePeriod = rangePkt.start;
         keepAliveTimeout = rangePkt.end;

         if ( keepAlivePeriod < KEEPALIVE_MIN  ) {
           keepAlivePeriod = KEEPALIVE_MIN;
         }
         if ( keepAlivePeriod > KEEPALIVE_PERIOD  ) {
           keepAlivePeriod = KEEPALIVE_PERIOD;
         }
         if ( keepAliveTimeout <  KEEPALIVE_TIMEOUT)
           keepAliveTimeout = KEEPALIVE_TIMEOUT;
         if ( keepAliveTimeout > KEEPALIVE_TIMEOUT )
           keepAliveTimeout = KEEPALIVE_TIMEOUT;
       }
       else {
         keepAlivePeriod = KEEPALIVE_PERIOD;
         keepAliveTimeout = KEEPALIVE_TIMEOUT;
       }

       setState(9);

       Logger.debug( "P2P \"" + logLabel()
           + "\": Connection established!"
         );
       Logger.debug("ps->opt.Autoreconnect " + options.connected + " after connect");
       Logger.debug( "P2P \"" + logLabel() + "\": "
           + "  local address:     "
           + peerPort.getPeer( 0 ).toString()
         );

       if ( peerPort.getPeer(1) != null ) {
         Logger.debug( "P2P \"" + logLabel() + "\": "
             + "  external address:  "
             + peerPort.getPeer( 1 )
           );
       }
       Logger.debug( "P2P \"" + logLabel() + "\": "
           + "  peer address:      " + peerAddress.toString()
         );
       Logger.debug( "P2P \"" + logLabel() + "\": "
           + "  keepalive period:  " + keepAlivePeriod
         );
       Logger.debug( "P2P \"" + logLabel() + "\": "
           + "  keepalive timeout: " + keepAliveTimeout
         );

       // direct stays true unless the peer address matches a local (type 1) candidate.
       if ( listener != null ) {
         IpAddress tmpIp = new IpAddress("0.0.0.0");

         // Connected through a local candidate address: not direct
         for ( int i = 0; i < candidateCount; ++i ) {
           tmpIp.setNumericValue(peerCandidates[i].address);

           if ( peerAddress.address.numericValue
             != tmpIp.numericValue )
           {
             continue;
           }
           if ( peerCandidates[i].type == 1 ) {
             direct = false;
           }
           break;
         }

         listener.onConnected(direct);
       }
     }
     else {
       Logger.checkCondition( probe.header.typeCode <= 9, "probe.hdr.type <= P2P_MSG_PROBE_ACK_1" );
       sendProbeWithType(conn, pkt.address, probe.header.typeCode + 1 );
     }
  }

  /**
    * Returns number of sessions in CONNECTED..LISTEN_RENEWAL state.
    */
  private int countConnected() {
    // Walks the ring starting with this session and counts CONNECT and incoming sessions in
    // CONNECTED, AUTO_RECONNECT or LISTEN_RENEWAL. The listener's own type 2 is not counted.
    SessionEnumerator e = new SessionEnumerator(clones);
    CipherCore ss = this;
    int n = 0;
    do
    {
      switch ( ss.sessionType )
      {
        case 1:
        case 4:
        case 5:
          if ( 9 <= ss.state && ss.state <= 11 ) {
            ++n;
          }
          break;
        default:
          break;
      }
      ss = (CipherCore)e.nextElement();
    }
    while(ss != this && e.hasMoreElements());
    return n;
  }

  /** Returns number of sessions in progress.
    */
  private int countActive() {
    // Same walk as countConnected, but counts states 2..11. onPacket compares the result with
    // options.flags.
    SessionEnumerator e = new SessionEnumerator(clones);
    int n = 0;
    CipherCore ss = this;
    do
    {
      switch(ss.sessionType)
      {
        case 1:
        case 4:
        case 5:
          if ( isInProgress( ss.state ) ) {
            ++n;
          }
          break;
        default:
          break;
      }
      ss = (CipherCore)e.nextElement();
    }
    while(ss != this && e.hasMoreElements());
    return n;
  }

  /** Saves timestamp in request state. */
  private static void startRequest(RequestEntry info, long timestamp) {
    info.request.setNow();
    info.timestamp = timestamp;
    info.pending = true;
  }

  private boolean verifySignature(Packet msg, P2PMessageHeader hdr) {
    // The key is chosen by message type, matching attachCookie on the sending side.
    PeerKey key = sessionInfo.getKey(hdr.typeCode);
    return msg.checkDigest(key.value);
  }

  private void reportInvalidState() {
    Logger.error( "Invalid Session State :"+stateName(state) );
  }

  private void logPacket(P2PMessageHeader hdr, Packet msg, P2PConnection conn) {
    Logger.note( "P2P \"" + logLabel() + "\":"
        + P2PMessageHeader.typeName( hdr.typeCode )
        + " "
        + msg.address.toString()
        + " "
        + conn.getPeer(0).toString()
      );
  }

  private void logInvalidType(P2PMessageHeader hdr, Packet msg, P2PConnection conn) {
    Logger.note( "Invalid Session Type "+sessionTypeName(sessionType)+ "\"" + logLabel() + "\":"
        + P2PMessageHeader.typeName( hdr.typeCode )
        + " "
        + msg.address.toString()
        + " "
        + conn.getPeer(0).toString()
      );
  }

  /** Create and setup a clone of the session in CLONED state, linked to
    * the topmost master.
    */
  private CipherCore spawnClone(int sessionType) {
    // The clone shares options, sessionInfo and the address keys by reference; its cookies, routes
    // and timer are new.
    CipherCore clone = new CipherCore(options.primaryPeer, peerId, "", listener);

    clone.context = context;
    clone.sessionType = sessionType;
    clone.state = 1;
    clone.options = options;
    clone.sessionInfo = sessionInfo;
    clone.addressCount = addressCount;
    clone.peerAddresses = peerAddresses;
    clone.index = 1;

    // Generate new unique index
    for(;;) {
      int idx = clone.index;
      CipherCore session = this;

      while ( session.index != idx ) {
        session = (CipherCore)session.clones.prev.value;
        if ( session == this ) {
          session = null;
          break;
        }
      }

      if ( session == null ) {
        // Link to hierarchy and setup master
        CipherCore pm = this;

        // Clones attach to the topmost master, which holds one reference per clone and counts them
        // in cloneCount.
        while ( pm.master != null ) {
          pm = pm.master;
        }

        pm.clones.insertAfter(clone.clones);
        ++pm.cloneCount;

        clone.master = pm.retain();
        return clone;
      }

      clone.index++;
    }
  }

  /**
    * Finds the linked session with the given local cookie.
    */
  private CipherCore findSession(Nonce cookie) {
      // Walks backward around the ring via prev and returns null after a full circle without a
      // match.
      CipherCore session = this;
      while(!session.localCookie.equals(cookie)) {
        session = (CipherCore)session.clones.prev.value;
        if ( session == this ) {
          session = null;
          break;
        }
      }
      return session;
  }

  /** Defines session as belonging to local peer. */
  public final void startListen()
  {
      // A LISTEN session sits in LISTEN_RENEWAL, whose ticks call renewListen to spawn accepting
      // clones.
      sessionType = 2;

      setPeerName("L");
      setState(11);
  }

  /** Returns current status and error number of the session.
    */
  public final int[] getStatus() {
    // Returns {status, error}, as named by statusName and errorName.
    int rval = 6;
    int rerr;
    Logger.verbose("session_state "+stateName(state));

    if ( ( state == 0 )
        || ( state == 1 ) )
    {
      Logger.verbose("status: "+statusName(0)+", error "+errorName(0));
      return new int[] {0, 0};
    }
    // A listener reports ACCEPTING if any clone is in ACCEPTING, REGISTERING before any final
    // outcome, and otherwise uses the final mapping below.
    if ( sessionType == 2
      && isInProgress(state) )
    {
      Enumeration conns = new SessionEnumerator(clones);

      while(conns.hasMoreElements()) {
        CipherCore ss = (CipherCore)conns.nextElement();
        if ( ss.state == 4 )
        {
          Logger.verbose("status: "+statusName(2)+", error "+errorName(0));
          return new int[] {2, 0};
        }
      }
      if(lastFinState < 12) {
        Logger.verbose("status: "+statusName(1)+", error "+errorName(0));
        return new int[] {1, 0};
      }
      // Fall-through to the final states
    }
    else if ( state == 9 ) {
      Logger.verbose("status: "+statusName(4)+", error "+errorName(0));
      return new int[] {4, 0};
    }
    else if ( isInProgress( state ) ) {
      Logger.verbose("status: "+statusName(3)+", error "+errorName(0));
      return new int[] {3, 0};
    }
    // Final states
    switch ( lastFinState ) {
      case 12:
        rerr = 1;
        break;
      case 13:
        rerr = 2;
        break;
      case 14:
        rerr = 3;
        break;
      case 15:
        rerr = 4;
        break;
      case 16:
        rerr = 10;
        break;
      case 17:
        rerr = 5;
        break;
      case 18:
        rerr = 6;
        break;
      case 19:
        rerr = 7;
        rval = 5;
        break;
      case 20:
        rerr = 9;
        rval = 5;
        break;
      case 21:
      case 22:
        rerr = 8;
        rval = 5;
        break;
      default:
        Logger.checkCondition( false, "internal error" );
        rerr = 0;
        rval = 0;
        break;
    }
    Logger.verbose("status: "+statusName(rval)+", error "+errorName(rerr));
    return new int[] {rval, rerr};
  }

  /**
   * Walks the ring backward via prev from the given node and stops before the enclosing session's
   * own node, so that session is never returned.
   */
  private final class SessionEnumerator implements Enumeration {
    private LinkNode cursor;

    public SessionEnumerator(LinkNode entry) {
      cursor = entry;
    }

    @Override
    public final boolean hasMoreElements() {
      return cursor.prev != CipherCore.this.clones;
    }

    @Override
    public final Object nextElement() {
      Object ret = cursor.prev.value;
      cursor = cursor.prev;
      return ret;
    }
  }

}
