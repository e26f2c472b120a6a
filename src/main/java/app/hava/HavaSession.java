/*
 * Drives one streaming session with a remote device, from device lookup through connection, stream
 * setup, remote-control keys and EPG listing. connect either starts a lookup, whose result comes
 * back through the three-argument accept, or, in debug, starts a session directly. Engine events
 * and lookup results are posted as coded messages to handler, so that the state machine in state
 * advances on the handler thread. Command replies arrive in onCommandResult, and each reply queues
 * the next requests: general info, video format, stream parameters, tuner data, device info, key
 * maps, EPG and time. A self-rescheduling status poller and two timeout runnables watch the link,
 * and in trial mode (requestMode 3) each failure moves on to another candidate.
 */
package app.hava;

import device.booster.BiCallback;
import device.booster.BoosterController;
import device.booster.PacketBuffer;
import device.booster.SessionState;
import device.booster.TripleCallback;
import app.log.CatalogueClient;
import app.log.ClientInfoProvider;
import app.log.HandlerMessage;
import app.log.Logger;
import app.log.MessageHandler;
import media.hls.FrameSink;
import app.soltetia.BoosterPacket;
import app.remote.protocol.ChannelInfo;
import app.remote.protocol.ChannelMapper;
import app.remote.protocol.CipherState;
import app.remote.protocol.CommandParams;
import app.remote.protocol.DeviceBlock;
import app.remote.protocol.EpgInfo;
import app.remote.protocol.KeyBuffer;
import app.remote.protocol.ItemComparator;
import app.remote.protocol.LengthSet;
import app.remote.protocol.LongPair;
import app.remote.protocol.ResponsePayload;
import app.remote.protocol.Result;
import app.remote.protocol.StreamProfile;
import app.remote.protocol.TunerState;
import com.evnetia.android.havaplayer.SdkVersions;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

/**
 * The engine delivers command replies to onCommandResult and session events to the two-argument
 * accept. Subclasses supply the stream parameters, key-map handling, stream start and the reaction
 * to an unknown aspect ratio.
 */
public abstract class HavaSession implements TripleCallback, FrameSink, ItemComparator, BiCallback {
    // -- Engine references --
    public BoosterController engine;

    /**
     * The id, key and secure flag are kept after connect so that handler message 4 can reconnect
     * with the same arguments.
     */
    private String havaId;
    private String havaKey;
    private boolean secureConnect;
    /**
     * Holds the trial candidates not yet tried. tryTrialConnect removes each one it picks, so no
     * candidate from a list is tried twice.
     */
    private Vector trialHavas;
    protected int lastChannel = 0;
    /**
     * A pending 180 s trial timeout. It is cancelled by disconnect and by each new trial attempt,
     * but not by a successful connection.
     */
    private TrialTimeout trialTimeoutTask = null;
    /**
     * The UI-facing sink. Failures go out as configure(false, code): for example 7 for a lost
     * connection, 11 for local viewing, 12 for an erroneous device state, 14 for a rejected
     * command 38, and 16 when a trial retry could not be started.
     */
    public Transport callback = null;
    /**
     * Lifecycle value. It is 0 after reset, 2 while connecting, 3 once the connect event arrives,
     * 1 after a UI disconnect and 5 after an unexpected disconnect. Incoming packets reach the
     * engine only in states 3 and 4.
     */
    protected int state = 0;
    /**
     * The last reported width, height and aspect ratio. It stays null until the first format reply
     * (command 30).
     */
    protected LengthSet videoFormat;
    /**
     * Built by createStreamParams inside configureStream. Profile replies and onRevisionBegin
     * rewrite its selectedIndex.
     */
    protected StreamSelection streamParams = null;
    /**
     * Time of the last sendKey call. A gap of more than 5 s makes the next key resume and stop the
     * callback on modern firmware.
     */
    public long lastCommandTime = 0;

    /**
     * An input chosen from the EPG that is applied once when the connection comes up. -1 means
     * there is none.
     */
    private int pendingInput = -1;
    /**
     * On modern firmware, values 1 and 3 make the stream start with forceRestart set.
     */
    protected int profileMode = -1;
    /**
     * Refreshed by status replies and by every submitted frame. The poller measures link silence
     * from this value, and 0 means no status has been seen yet.
     */
    protected long lastStatusTime = 0;
    // -- Shared state flags --
    protected boolean inProgress;
    /**
     * The current 5 s connect watcher. It is nulled whenever it is removed, so removeCallbacks
     * always targets the live instance.
     */
    private ConnectTimeout connectTimeoutTask;
    /**
     * When true, ConnectTimeout stops watching and only logs, without reporting an error. reset
     * clears it.
     */
    private boolean connectionAborted;
    /**
     * Reply payload of command 1, or null if that request failed.
     */
    protected ResponsePayload videoHeader;
    protected SessionState engineFactory;
    /**
     * The monitor that disconnect waits on and that the two-argument accept notifies when engine
     * event 2 arrives.
     */
    private Object stateLock = new Object();
    /**
     * A single shared instance, so that cancelStatusPoll can remove the pending post by identity.
     */
    protected RecordingStatusPoller statusPoller = new RecordingStatusPoller();

    // -- Remote state --
    public ChannelTuner remoteState;
    /**
     * Set true once a learned device is received (command 32), and passed to remoteState.tune on
     * each key.
     */
    public boolean streamReady;
    /**
     * Derived from the device id through ChannelMapper (command 35) or from the learned device's
     * flagD (command 32). -1 means unknown.
     */
    public int deviceType;

    /**
     * Chooses which of the two license strings is sent on connect. Trial connects always pass
     * true.
     */
    private boolean vlkLicense = false;
    /**
     * Holds firmware and hardware data decoded from general info, the lookup result and the device
     * and learned-device blocks.
     */
    public SessionContext versionInfo;
    public SignalState tunerState;
    /**
     * Modes 0 and 3 run the full streaming setup on connect. Other modes send only the license and
     * general-info requests, after which command 31 lists the EPG (mode 1) or sends epgChannel
     * (mode 2). Mode 3 also retries trial candidates on each failure.
     */
    public int requestMode = 0;

    /**
     * The EPG data sent to the device when requestMode is 2.
     */
    private EpgInfo epgChannel = null;
    /**
     * Collects the replies to command 73. requestEpgInfo recreates it, and the time reply (command
     * 67) stamps it and passes it to the callback.
     */
    private Vector epgChannels = null;
    /**
     * The device clock minus the local clock, in milliseconds, or 0 if the device time was
     * negative.
     */
    private long timeOffset = 0;

    /**
     * Runs 5 s after a lookup succeeds, or after a debug connect. A nonzero engine pending count
     * is treated as the connect error number. If there is no error and the engine is live, the
     * watcher reports configure(false, 0). Otherwise it posts a fresh copy of itself to check
     * again.
     */
    private final class ConnectTimeout implements Runnable {
        @Override
        public final void run() {
            int number = engine.getPendingCount();
            if( connectionAborted || number != 0) {
                handler.removeCallbacks(connectTimeoutTask);
                connectTimeoutTask = null;
                if(!connectionAborted) {
                    Logger.error("We got connection error");
                    engine.stopLiveSession();
                    // For error numbers 5 and 10, the stored lookup result is discarded as well as
                    // reporting the error.
                    if(number == 5 || number ==10){
                        versionInfo.settings = null;
                    }
                    // In trial mode the error moves on to the next candidate, and 16 is reported
                    // only when that attempt cannot be started.
                    if(requestMode == 3) {
                        Logger.note("Error while connectiong to trial Hava " + number);
                        if(tryTrialConnect() != 0) {
                            callback.configure(false, 16);
                        }
                    }
                    else {
                        callback.configure(false, number);
                    }
                }
                else {
                    Logger.info("We are already connected");
                }
            }
            else if( engine.isInLiveState() ) {
                handler.removeCallbacks(connectTimeoutTask);
                connectTimeoutTask = null;
                callback.configure(false, 0);
            }
            else {
                // The new instance is stored before it is posted, so a later removeCallbacks
                // cancels this retry and not the finished one.
                Logger.error("Lets register the calllback again");
                handler.postDelayed(connectTimeoutTask = new ConnectTimeout(), 5000);
            }
        }
    }

    /**
     * Watches link liveness every 2 s while the aspect ratio is known. If 2 s or more have passed
     * since the last status, it queues fresh status queries. After more than 20 s of silence it
     * also asks for the recording status, and after more than 30 s it reports configure(false,
     * -1). For example, 25 s of silence sends getRecordingStatus, and 31 s reports the failure.
     */
    public final class RecordingStatusPoller implements Runnable {
        @Override
        public final void run() {
            // Rescheduling comes first, so polling continues even when the aspect check below
            // skips the work.
            scheduleStatusPoll();
            if(isAspectKnown()) {
                long timeDiff = System.currentTimeMillis() - lastStatusTime;
                if(timeDiff >= 2000) {
                    queueStatusQueries();
                }
                // A lastStatusTime of 0 means no status has arrived yet, so no timeout is raised.
                // Queries are still sent, because the difference is then the whole clock value.
                if(lastStatusTime != 0 && timeDiff > 20000) {
                    if (timeDiff > 30000) {
                        callback.configure(false, -1);
                    }
                    else {
                        Logger.error("Sending getRecordingStatus to check the recording status");
                        if(engine.requestRecordingStatus() != 0) {
                            Logger.error("Failed to Queue OOB getRecordingStatus");
                        }
                        engine.sendPendingCommand();
                    }
                }
            }
        }
    }

    /**
     * One trial device's credentials, as picked by tryTrialConnect and exposed through
     * getTrialHava.
     */
    public static final class HavaCandidate {
        public String havaId;
        public String havaKey;

    }
    private HavaCandidate trialHava = null;

    /**
     * Fires 180 s after a trial attempt starts. It reports 15 only if the session is still in
     * trial mode.
     */
    private final class TrialTimeout implements Runnable {
        @Override
        public final void run() {
            if(requestMode == 3) {
                callback.configure(false, 15);
                handler.removeCallbacks(trialTimeoutTask);
                trialTimeoutTask = null;
            }
        }
    }

    /**
     * streams holds CommandParams for single-stream firmware, or the full profile list for modern
     * firmware. selectedIndex is the active entry, and -1 means none has been chosen.
     */
    public final class StreamSelection {
        public Vector streams;
        public long selectedIndex = -1;
        public EncoderSettings profile = null;
    }

    /**
     * Every engine event, lookup result and UI request is posted here, so that state changes and
     * callback calls happen on the handler's thread. Codes: 0 is an incoming packet, 1 connected,
     * 2 disconnect, 3 discontinuity, 4 reconnect, 6 to 8 lookup outcomes, 9 stop, 10 resume, 11
     * failure and 12 stream reset.
     */
    protected final MessageHandler handler = new MessageHandler() {
        @Override
        public final void onMessage(HandlerMessage message) {
            switch( message.code ) {
                case 10:
                    callback.resume();
                    break;
                case 0:
                    // Packets that arrive before the connection is up, or after it has ended, are
                    // dropped.
                    if(state == 3 || state == 4) {
                        engine.handleResponse((BoosterPacket) message.payload, 0);
                    }
                    break;
                case 1:
                    // The connect event is honoured only while connecting, so a late event after a
                    // disconnect or loss changes nothing.
                    if(state == 2) {
                        if(connectTimeoutTask!= null) {
                            handler.removeCallbacks(connectTimeoutTask);
                            connectTimeoutTask = null;
                        }
                        Logger.info("Got Booster Connect");
                        state = 3;
                        // The UI is told about the connection before any setup request is queued.
                        // All requests below are then flushed together by a single
                        // sendPendingCommand.
                        callback.configure(true, 0);
                        if(requestMode == 0 || requestMode == 3) {
                            String licenseKey = "<LICENSE_KEY>";
                            if(vlkLicense) {
                                licenseKey = "<ALT_LICENSE_KEY>";
                            }
                            int result;
                            // The license string is queued ahead of every other request in both
                            // branches.
                            result = engine.sendRawData(licenseKey.getBytes());
                            if (result != 0) {
                                Logger.error("Critical : Unable to send setLicenseKey OOB");
                            }
                            result = engine.requestGeneralInfo2();
                            if (result != 0) {
                                Logger.error("Critical : Unable to send getGeneralInfo2 OOB");
                            }
                            // A pending input from the EPG is set directly instead of being read
                            // back. tunerState.videoInput is set ahead of the reply so later
                            // comparisons treat it as current, and the pending value is consumed
                            // once.
                            if (pendingInput == -1) {
                                result = engine.requestVideoInput();
                                if (result != 0) {
                                    Logger.error("Failed in Queueing OOB getVideoInput");
                                }
                            }
                            else {
                                Logger.info("lets set the video input initiated from EPG");
                                result = engine.setVideoInput(pendingInput);
                                if (result != 0) {
                                    Logger.error("Critical : Unable to send setVideoInput OOB");
                                }
                                tunerState.videoInput = pendingInput;
                                pendingInput = -1;
                            }

                            // The format reply (command 30) is what triggers configureStream while
                            // the engine is not yet connected.
                            result = engine.requestVideoFormat();
                            if (result != 0) {
                                Logger.error("Failed to Queue OOB hava_detect_video");
                            }
                            // On platform versions before Honeycomb MR1, profile switching is held
                            // through setProfileSwitching(true).
                            if(!SdkVersions.isHoneycombMr1OrLater()) {
                                Logger.note("SPW:: Enabling profile switch holding for 600");
                                result = engine.setProfileSwitching(true);
                                if (result != 0) {
                                    Logger.error("Failed to Queue OOB set_profile_switching");
                                }
                            }
                            engine.sendPendingCommand();
                        }
                        else {
                            // Modes 1 and 2 need only the license and general info, because the
                            // command 31 reply decides the EPG work for them.
                            String licenseKey = "<LICENSE_KEY>";
                            if(vlkLicense) {
                                licenseKey = "<ALT_LICENSE_KEY>";
                            }
                            int result;
                            result = engine.sendRawData(licenseKey.getBytes());
                            if(result != 0) {
                                Logger.error("Critical : Unable to send setLicenseKey OOB");
                            }
                            result = engine.requestGeneralInfo2();
                            if (result != 0) {
                                Logger.error("Critical : Unable to send getGeneralInfo2 OOB");
                            }

                            engine.sendPendingCommand();
                        }
                    }
                    break;
                case 4:
                    // Reconnects only while the engine is live. The arguments are read before
                    // connect runs reset, so the stored pendingInput, profileMode and the other
                    // values are passed through unchanged.
                    if(engine.isInLiveState()) {
                        if(connectTimeoutTask!= null) {
                            handler.removeCallbacks(connectTimeoutTask);
                            connectTimeoutTask = null;
                        }
                        connect(havaId, havaKey, secureConnect, pendingInput, profileMode, vlkLicense, requestMode, epgChannel, false);
                    }
                    break;
                case 2:
                    Logger.warning("Booster event disconnect called");
                    // State 1 means the UI asked for the disconnect, so nothing is reported.
                    // States 2 to 4 mean the link dropped, and the state becomes 5 with a report
                    // of 7.
                    switch (state) {
                        case 0:
                        case 5:
                            Logger.error("Invalid case : FIXME");
                            break;
                        case 1:
                            Logger.info("UI Disconnect was called");
                            break;
                        case 2:
                        case 3:
                        case 4:
                            state = 5;
                            Logger.error("Connection Lost Lost");
                            callback.configure(false, 7);
                            break;
                    }
                    break;

                case 3:
                    Logger.error("BOOSTER EVENT DISCONTINUITYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY");
                    break;

                case 6:
                case 7:
                case 8:
                    // In trial mode, a not-found result (7) tries the next candidate, and busy
                    // (13) is reported only if no attempt could start.
                    if(requestMode == 3 && message.code == 7) {
                        if(tryTrialConnect() != 0) {
                            Logger.note("Sending Response Busy");
                            callback.setMode(13);
                        }
                    }
                    else {
                        // After a UI disconnect, lookup outcomes are ignored. A found device (6)
                        // also starts the 5 s connect watcher.
                        if (state != 1) {
                            callback.setMode(message.code);
                            if (message.code == 6) {
                                handler.postDelayed(connectTimeoutTask = new ConnectTimeout(), 5000);
                            }
                        }
                    }
                    break;
                case 9:
                    ((Boolean) message.payload).booleanValue();
                    // The Boolean payload posted by sendStop is read but has no effect on the call
                    // that follows.
                    callback.stop();
                    break;
                // Posted by close(). It reports a generic failure.
                case 11:
                    callback.configure(false, -1);
                    break;
                // Posted by sendReset. It resumes and then stops the callback in that order.
                case 12:
                    callback.resume();
                    callback.stop();
                    break;
            }
        }
    };

    /**
     * The engine is opened from a fresh SessionState with this transport, and the session
     * registers itself for both response and session callbacks.
     */
    public HavaSession(Transport transport) {
        callback = transport;
        engineFactory = new SessionState();
        engine = engineFactory.openRequest(transport);
        remoteState = new ChannelTuner();
        versionInfo = new SessionContext();
        tunerState = new SignalState();
        engine.setResponseCallback(this, this);
        engine.setSessionCallback(this, this);
        // reset must run last, because it writes into versionInfo, tunerState and remoteState and
        // calls engine.transport, all of which are created above.
        reset();
    }

    public final boolean isModernFirmware() {
        // versionInfo.hardwareVersion holds the hardware generation digit decoded from general info
        // (case 31). Generation 6 and above counts as modern.
        return versionInfo.hardwareVersion >= 6;
    }

    /**
     * Exact match only. Generation 6 counts as modern but not as seven.
     */
    public final boolean isFirmwareSeven() {
        return versionInfo.hardwareVersion == 7;
    }

    /**
     * Builds a letter for the mapped channel type, then the low 12 bits of the device id
     * zero-padded to four digits, an underscore and a model suffix chosen by remoteState.mode. For
     * example, a type-3 id whose low bits are 42, with mode 2, gives "S0042_" followed by the
     * mode-2 suffix. Any mode other than 0 to 2 leaves nothing after the underscore. It needs
     * versionInfo.deviceInfo, which reset nulls and command 35 fills.
     */
    public final String buildDeviceId() {
        long deviceId = versionInfo.deviceInfo.deviceId;
        int deviceType = remoteState.mode;
        String deviceID = "";
        // Unlisted channel types fall back to the same letter as type 1.
        switch (ChannelMapper.toChannel(deviceId)) {
            case 1:
                deviceID += "C";
                break;
            case 3:
                deviceID += "S";
                break;
            case 0:
                deviceID += "T";
                break;
            case 8:
                deviceID += "A";
                break;
            case 2:
                deviceID += "N";
                break;
            case 5:
                deviceID += "L";
                break;
            case 6:
                deviceID += "Y";
                break;
            case 4:
                deviceID += "V";
                break;
            default:
                deviceID += "C";
                break;
        }
        // 0x0000FFF keeps the values 0 to 4095, so the padded part is always exactly four digits.
        String deviceFunc = "" + (deviceId & 0x0000FFF);
        while (deviceFunc.length() < 4) {
            deviceFunc = "0" + deviceFunc;
        }
        deviceID += deviceFunc;
        deviceID += "_";

        // This local deviceType shadows the field and holds remoteState.mode, not the mapped
        // device type.
        if (deviceType == 2) {
            deviceID += "Gondar2";
        } else if (deviceType == 0) {
            deviceID += "Gondar";
        } else if (deviceType == 1) {
            deviceID += "Axum";
        }

        return deviceID;
    }

    // -- Hooks implemented by subclasses --
    protected abstract StreamSelection createStreamParams();
    /**
     * Called after each key-map or scanned-channel reply has been applied to remoteState.
     */
    protected abstract void applyKeyMap();
    /**
     * sendParams is true when a stream profile has just been accepted. The other call sites pass
     * false to stop or restart an existing stream.
     */
    protected abstract int startStream(boolean sendParams, boolean forceRestart, boolean signalConnected);
    /**
     * Called when a format reply carries a non-positive aspect ratio and the format has changed.
     */
    protected abstract void handleUnknownAspect();

    public final long getTimeOffset() {
        return timeOffset;
    }
    public final HavaCandidate getTrialHava() {
        return trialHava;
    }

    // -- Lifecycle methods --
    public final int connect(String in_havaId, String in_havaKey, boolean in_secureConnect,
                             int in_pendingInput, int in_profileMode, boolean in_vlkLicense,
                             int in_requestMode, EpgInfo in_epgChannel, boolean in_debug) {
        // Clearing all previous session state comes first, so the fields stored below belong only
        // to this attempt.
        reset();

        requestMode = in_requestMode;
        epgChannel = in_epgChannel;
        pendingInput = in_pendingInput;
        profileMode = in_profileMode;
        vlkLicense = in_vlkLicense;
        havaId = in_havaId;
        havaKey = in_havaKey;
        secureConnect = in_secureConnect;
        // 0x10001 is returned unchanged when the id or the key is null, and state then stays 0.
        int result = 0x10001;
        if(havaId != null && havaKey != null) {
            state = 2;
            // The normal path hands back the lookup start result. The lookup outcome arrives later
            // through the three-argument accept.
            if(!in_debug) {
                result = BoosterController.startTransfer(havaId, havaKey, secureConnect, this, ClientInfoProvider.getInstance().createClientInfo(in_requestMode));
            }
            else {
                // The debug path skips the lookup. It gives the engine the id and key directly,
                // starts a TV session and arms the 5 s connect watcher itself.
                PacketBuffer deviceInfo = new PacketBuffer();
                deviceInfo.name = havaId;
                deviceInfo.label = havaKey ;
                engine.setDeviceInfo(deviceInfo);
                engine.startTvSession();
                handler.postDelayed(connectTimeoutTask = new ConnectTimeout(), 5000);
                result = 0;
            }
        }
        return result;
    }

    /**
     * Returns the session to state 0 and stops status polling. hardwareVersion, generalInfo and
     * the stored lookup settings keep their old values until the next general-info or lookup
     * result.
     */
    public void reset() {
        pendingInput = -1;
        profileMode = -1;
        versionInfo.firmwareVersion = "";
        versionInfo.deviceInfo = null;
        versionInfo.learnedDevice = null;
        versionInfo.irVersion = 0;
        versionInfo.firmwareMajor = 0;
        versionInfo.productId = "";
        versionInfo.sessionId = 0;
        tunerState.videoInput = -1;
        tunerState.tunerMap = -1;
        tunerState.videoStandard = -1;
        tunerState.fixedChannel = 0;
        connectionAborted = false;
        videoHeader = null;
        connectTimeoutTask = null;
        videoFormat = null;
        state = 0;
        resetRemoteState();
        // The transport is reset here, so the constructor must create the engine before calling
        // reset.
        engine.transport.reset();
        lastCommandTime = 0;
        cancelStatusPoll();
        requestMode = 0;
        epgChannel = null;
        epgChannels = null;
        timeOffset = 0;

    }

    /**
     * Restores IR mode 1 with an empty channel map, no channel commands, no learned-device
     * readiness, an unknown device type and no status time.
     */
    public final void resetRemoteState() {
        remoteState.mode = 1;
        remoteState.channelMap.length = 0;
        // Every table slot is set to -1, and the mapping checks in hasAllChannelData read this
        // table.
        Arrays.fill(remoteState.channelMap.table, -1);
        remoteState.channelState.commands = null;
        remoteState.channelState.currentIndex = 0;
        remoteState.channelState.currentId = 0;
        streamReady = false;
        deviceType = -1;
        lastStatusTime = 0;
    }

    public final boolean isEngineReady() {
        return engine.transport.isActive();
    }

    /**
     * Stops streaming and the engine session. When the session was connected or live, it then
     * blocks the caller for up to 5000 ms until event 2 arrives. It returns 0 in every path.
     */
    public final int disconnect() {
        int origState = state;
        if(trialTimeoutTask != null) {
            handler.removeCallbacks(trialTimeoutTask);
            trialTimeoutTask = null;
        }
        // state becomes 1 inside the lock, so the two-argument accept, which checks state under
        // the same lock, sees the UI disconnect and does not post a loss report.
        synchronized (stateLock) {
            state = 1;
            boolean wasLiveState = engine.isInLiveState();
            // A session that was still connecting but already live needs its TV session stopped
            // explicitly.
            boolean needStopSession = wasLiveState && origState == 2;
            CatalogueClient.cancel();
            // The stream is stopped before the engine session, with a forced restart flag that
            // depends on whether the transport is active.
            startStream(false, engine.transport.isActive(), true);
            if(engine.isInLiveState()) {
                engine.stopTvSession(needStopSession);
            }
            else {
                engine.stopLiveSession();
            }
            if(connectTimeoutTask!= null) {
                handler.removeCallbacks(connectTimeoutTask);
                connectTimeoutTask = null;
            }
            // Only a session that was connected, or live while connecting, is expected to produce
            // a disconnect event worth waiting for.
            if(origState == 3 || origState == 4 || (wasLiveState && origState == 2)) {
                try {
                    Logger.info("Lets wait synchronously for 5000 seconds for the disconnect to happen");
                    // wait releases stateLock, so the engine thread can enter accept and call
                    // notify.
                    stateLock.wait(5000);
                    Logger.warning("Came out of synchronous wait. Either timeout or disconnect had happened");
                }
                catch (InterruptedException e) {
                    Logger.logException(e);
                }
            }
            return 0;
        }
    }

    /**
     * Posted instead of called directly, so the stop runs on the handler thread after any queued
     * messages.
     */
    public final void sendStop() {
        HandlerMessage message = new HandlerMessage();
        message.payload = new Boolean(false);
        message.code = 9;
        handler.post(message);
    }

    /**
     * Posted as code 12, so the callback is resumed and stopped on the handler thread.
     */
    public final void sendReset() {
        HandlerMessage message = new HandlerMessage();
        message.payload = null;
        message.code = 12;
        handler.post(message);
    }

    /**
     * A null format counts as known, so polling runs before the first format reply. Otherwise only
     * a positive aspect ratio passes.
     */
    public final boolean isAspectKnown() {
        return this.videoFormat == null || this.videoFormat.aspectRatio > 0;
    }

    /**
     * Reads videoFormat, which the format reply sets. Heights of 576 or 288 select standard 7, and
     * every other height selects 0. It then sends the stream setup, asks for the tuner map and
     * fixed channel, and continues through requestDeviceInfo. That call ends in requestEpgInfo,
     * which flushes every queued request and supplies the return value.
     */
    private int configureStream() {
        int standard = 0;
        if (videoFormat.height == 576 || videoFormat.height == 288) {
            standard = 7;
        }
        int result;
        if ((result = engine.setVideoStandard(standard)) != 0) {
            Logger.error("Failed in Queueing OOB hava_set_video_standard");
        }
        streamParams = createStreamParams();
        // Older firmware takes a single stream, so the last entry is selected and sent. Modern
        // firmware gets the whole profile list, and its choice comes back as command 76.
        if (!isModernFirmware()) {
            streamParams.selectedIndex = streamParams.streams.size() - 1;
            Logger.error("HHHHHHHHHHHHHHHHHHHH param.selectedIndex = " + streamParams.selectedIndex);
            if ((result = engine.sendStreamParams((CommandParams) streamParams.streams.lastElement())) != 0) {
                Logger.error("Critical : Unable to send set Stream OOB");
            }
        } else {
            // If the device rejects the profile list with 0x30 or 0x31, command 76 falls back to
            // the first entry as a single stream.
            if (( result = engine.sendStreamProfiles(streamParams.streams)) != 0) {
                Logger.error("Critical : Unable to send set Stream OOB");
            }
        }
        // The replies are handled as commands 3 (tuner map) and 23 (fixed channel).
        if((result = engine.requestTunerMap()) != 0) {
            Logger.error("Critical : Unable to getTunerMap OOB");
        }
        if ((result = engine.requestFixedChannel()) != 0) {
            Logger.error("Critical : Unable to send getFixedChannel OOB");
        }


        return requestDeviceInfo();
    }

    /**
     * The device-info reply (command 35) drives the key-map requests. The queue is flushed inside
     * requestEpgInfo, not here.
     */
    private int requestDeviceInfo() {
        int result;
        if((result = engine.requestDeviceInfo2()) != 0) {
            Logger.error("Faild to queue the OOB to getDeviceInfo2");
        }
        return this.requestEpgInfo(false);
    }

    // Connects to a randomly picked HAVA from the remaining trial candidates.
    private int tryTrialConnect() {
        // 0x10001 is returned when no candidates remain.
        int result = 0x10001;
        if(trialTimeoutTask != null) {
            handler.removeCallbacks(trialTimeoutTask);
            trialTimeoutTask = null;
        }
        // Any current session is torn down first. That call can block this thread for up to 5 s
        // while waiting for the disconnect event.
        if (state != 0 && state != 1) {
            Logger.error("Sending disconnect message");
            disconnect();
        }
        if (trialHavas != null && trialHavas.size() > 0) {
            // A new 180 s trial timer is armed before each attempt.
            handler.postDelayed(trialTimeoutTask = new TrialTimeout(), 180000);
            String havaId;
            String havaKey;
            int havaIdx;
            Random random = new Random();
            // Picks uniformly among the remaining candidates and removes the chosen one. For
            // example, with three left, index 1 is tried and two remain for later failures.
            havaIdx = random.nextInt(trialHavas.size());
            trialHava = (HavaCandidate) trialHavas.elementAt(havaIdx);
            havaId = trialHava.havaId; 
            havaKey = trialHava.havaKey;
            trialHavas.removeElementAt(havaIdx);
            Logger.info("Trial Connect..connecting using hava " + havaId);
            // Trial connects (debug builds) skip the named lookup: the debug path looks for the
            // device on the LAN first, and falls back to the lookup when it is not heard there.
            result = connect(havaId, havaKey, false, -1, profileMode, true, 3, null, true);
        }
        return result;
    }

    /**
     * Copies the list into a new Vector, so that removing tried candidates does not change the
     * caller's list. It then starts the first attempt, and newMode becomes profileMode for every
     * trial connect.
     */
    public int connectTrialHavas(Vector havas, int newMode) {
        if (havas != null) {
            Logger.note("Hava List Size is " + havas.size());
        }
        int result = 0;
        profileMode = newMode;
        trialHavas = new Vector();
        for (int i = 0; i < havas.size(); ++i) {
            trialHavas.addElement(havas.elementAt(i));
        }
        result = tryTrialConnect();
        return result;
    }

    /**
     * Receives the lookup result. head 0 means the device was found: its settings, connection
     * flag, address and name are stored, and unless the UI has disconnected the engine starts a
     * live session. 0x00010004 posts not-found (7), and any other value posts unreachable (8). The
     * stored settings are cleared on both failures.
     */
    @Override
    public final void accept(Object input, Object param1, Object param2) {
        HandlerMessage message = new HandlerMessage();
        message.payload = null;
        PacketBuffer params = (PacketBuffer) input;
        if(params.head == 0) {

            versionInfo.settings = params;
            versionInfo.connected = (Boolean) param1;
            versionInfo.address = (String) param2;
            versionInfo.name = params.label;
            message.code = 6;
            Logger.error("CHECKINGGGGGGGGGGGGGGGGGGGG  param1 = " + param1 + " param2 = " + param2);
            // The found message (6) is posted even after a UI disconnect, but the handler ignores
            // it in state 1.
            if(state != 1) {
                Logger.verbose("HavaID : " + params.name + " Number of Servers : " + params.buffers.length );
                for(int i = 0; i < params.buffers.length; i++) {
                    Logger.verbose("Server No. " + (i+1));
                    Logger.verbose("ServerPort : " + params.buffers[i].port );
                    Logger.verbose("ServerIP   : " + params.buffers[i].address.text );
                    Logger.verbose("Family     : " + params.buffers[i].typeCode );
                    Logger.verbose("IsMulticast: " + params.buffers[i].isMulticast());
                }
                engine.setDeviceInfo(params);
                engine.startLiveSession();
            }
            handler.post(message);
        }
        else if(params.head == 0x00010004){
            versionInfo.settings = null;
            Logger.error("HAVA NOT FOUND");
            message.code = 7;
            handler.post(message);
        }
        else {
            versionInfo.settings = null;
            Logger.error("Central SERVER unreachable");
            message.code = 8;
            handler.post(message);
        }
    }

    /**
     * With an idle tuner, scanned channel commands must exist. In IR mode 1, slots 9 to 18 must
     * all be mapped. In any other mode, slots 1 to 10 must all be mapped. Any one gap gives false.
     */
    public final boolean hasAllChannelData() {
        boolean result = true;
        ChannelTuner state = remoteState;
        // This local state shadows the lifecycle field and refers to remoteState.
        if(tunerState.isIdle()) {
            if(state.channelState.commands.size <= 0) {
                result = false;
            }
        }
        else if(state.mode == 1) {
            if(!state.channelMap.isMapped(18) ||
               !state.channelMap.isMapped(9) ||
               !state.channelMap.isMapped(10) ||
               !state.channelMap.isMapped(11) ||
               !state.channelMap.isMapped(12) ||
               !state.channelMap.isMapped(13) ||
               !state.channelMap.isMapped(14) ||
               !state.channelMap.isMapped(15) ||
               !state.channelMap.isMapped(16) ||
               !state.channelMap.isMapped(17))
            {
                result = false;
            }
        }
        else if(!state.channelMap.isMapped(10) ||
                !state.channelMap.isMapped(1) ||
                !state.channelMap.isMapped(2) ||
                !state.channelMap.isMapped(3) ||
                !state.channelMap.isMapped(4) ||
                !state.channelMap.isMapped(5) ||
                !state.channelMap.isMapped(6) ||
                !state.channelMap.isMapped(7) ||
                !state.channelMap.isMapped(8) ||
                !state.channelMap.isMapped(9))
        {
            result = false;
        }
        return result;
    }

    @Override
    public final int onCommandResult(Object input, Object commandCode) {
        int exitCode = 0;
        Result response = (Result) input;
        Object data;
        switch ((Integer) commandCode) {

            // Reset to -1 first, so a failed reply leaves the fixed channel unknown.
            case 23:
                data = response.payload;
                tunerState.fixedChannel = -1;
                if (data != null) {
                    tunerState.fixedChannel = (Integer) data;
                } else {
                    Logger.error("Failed to get the fixed channel");
                }
                break;

            // Reset to -1 first, so both a failed reply and an out-of-range value end as -1.
            case 3:
                data = response.payload;
                tunerState.tunerMap = -1;
                if (data != null) {
                    tunerState.tunerMap = (Integer) data;
                    // Only tuner-map values 0–5 are accepted, and anything outside that range is
                    // stored as -1.
                    if (this.tunerState.tunerMap < 0 || this.tunerState.tunerMap > 5) {
                        this.tunerState.tunerMap = -1;
                    }
                } else {
                    Logger.error("Unable to get the tuner map");
                }
                break;


            // Maps height to a video standard: 576 or 288 gives 7, and 720, 480 or 240 gives 0.
            // Any other height keeps the current standard. Setup continues through configureStream
            // when the engine is not yet connected, or when the standard changed.
            case 30: {
                data = response.payload;
                boolean needReset = !engine.isConnected();
                int standard = tunerState.videoStandard;
                LengthSet params = (LengthSet) data;
                boolean needStandardChange = false;
                if (params != null) {
                    if(params.height == 576 || params.height == 288) {
                        standard = 7;
                    }
                    else if(params.height == 720 || params.height == 480 || params.height == 240) {
                        standard = 0;
                    }
                    // Switching counts as a change only when a standard is already known. For
                    // example, a previous value of 0 and a height of 576 restart the stream and
                    // force reconfiguration, but the first reply after reset (a previous value of
                    // -1) does not.
                    if(standard != tunerState.videoStandard && tunerState.videoStandard != -1 && standard != -1) {
                        needStandardChange = true;
                    }
                    tunerState.videoStandard = standard;
                    if(needStandardChange) {
                        Logger.error("OHHHHHHHHHHHHHHHH STANDARD CHANGED LETS FIX IT");
                        startStream(false, engine.transport.isActive(), true);
                        needReset = true;
                    }
                    // The UI is told the new size and whether the aspect ratio is usable only when
                    // something actually differs from the previous format.
                    if(videoFormat == null || videoFormat.width != params.width || videoFormat.height != params.height || videoFormat.aspectRatio != params.aspectRatio) {
                        callback.setRange(params.width, params.height, params.aspectRatio <= 0 ? false : true);
                        if(params.aspectRatio <= 0) {
                            handleUnknownAspect();
                        }
                    }
                    videoFormat = params;
                } else {
                    Logger.error("Unable to get the video format info Aspect ratio issue");
                    // When there is no reply and no earlier format, a 352x240 format with aspect
                    // ratio 1 is assumed, so configureStream has a format to read.
                    if(videoFormat == null) {
                        videoFormat = new LengthSet();
                        videoFormat.width = 352;
                        videoFormat.height = 240;
                        videoFormat.aspectRatio = 1;
                    }
                }
                if (needReset) {
                    this.configureStream();
                }
                break;
            }

            // An input change while connected stops the stream, records the new input, tells the
            // UI, and re-requests device info and the EPG for that input. Before the connection is
            // up, the input is only recorded and the UI is told.
            case 4: {
                data = response.payload;
                if (data != null) {
                    int newTuner = (Integer) data;
                    boolean inputChanged = newTuner != tunerState.videoInput;
                    // When the input is unchanged on a connected engine, this reply has no effect.
                    if(engine.isConnected()) {
                        if(inputChanged) {
                            Logger.error("LETS START THE IR SEQUENCE AGAIN AS INPUT CHANGE HAD HAPPENED");
                            this.startStream(false, engine.transport.isActive(), false);
                            tunerState.videoInput = newTuner;//Changing the input now
                            this.callback.disconnect();
                            requestDeviceInfo();
                        }
                    }
                    else {
                        tunerState.videoInput = newTuner;
                        this.callback.disconnect();
                    }

                }
                break;
            }

            // A failed reply sets standard 0.
            case 15:
                data = response.payload;
                if (data != null) {
                    this.tunerState.videoStandard = (Integer) data;
                }
                else {
                    this.tunerState.videoStandard = 0;
                }
                break;

            // The IR version becomes the key-map mode before the map is applied. The false flag
            // separates this from the scanned-channel reply (command 22), which passes true.
            case 6:
                data = response.payload;
                if (data == null) {
                    Logger.error("Failed to get key map from device");
                } else {
                    remoteState.mode = this.versionInfo.irVersion;
                    remoteState.applyState(data, false);
                    this.applyKeyMap();
                }
                break;


            // Success continues into stream setup. 0x33 means local viewing is in progress and
            // gives 11, and any other failure gives 12. In trial mode both failures try the next
            // candidate instead.
            case 75:
                data = response.payload;
                if (data != null && response.code == 0) {
                    this.configureStream();
                } else if (response.code == 0x33) {
                    Logger.error("Critical : Unable to stream as local viewing is in progress");
                    if(requestMode == 3) {
                        if(tryTrialConnect() != 0) {
                            callback.configure(false, 16);
                        }
                    }
                    else {
                        callback.configure(false, 11);
                    }
                } else {
                    Logger.error("Critical : Unable to get stream parameter Erroneous state of HAVA");
                    if(requestMode == 3) {
                        if(tryTrialConnect() != 0) {
                            callback.configure(false, 16);
                        }
                    }
                    else {
                        callback.configure(false, 12);
                    }
                }
                break;

            // On success the stream starts. Profile modes 1 and 3 force a restart on modern
            // firmware, and the session is reset when the engine is not yet connected.
            case 28: {
                if(response.code == 0) {
                    boolean forceRestart = false;
                    if(isModernFirmware()) {
                        if(profileMode == 1 || profileMode == 3) {
                            forceRestart = true;
                        }
                    }
                    boolean needReset = false;
                    if(!engine.isConnected()) {
                        needReset = true;
                    }

                    exitCode = this.startStream(true, forceRestart, needReset);
                    // On older firmware, this thread sleeps 2 s before general info is requested
                    // again.
                    if(!isModernFirmware()) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Logger.logException(e);
                        }
                        exitCode = engine.requestGeneralInfo();
                        if (exitCode != 0) {
                            Logger.error("Critical : Unable to send getVideoHeader OOB");
                        }
                    }
                }
                else if (response.code == 0x33) {
                    if(requestMode == 3) {
                        if(tryTrialConnect() != 0) {
                            callback.configure(false, 16);
                        }
                    }
                    else {
                        callback.configure(false, 11);
                    }
                } else {
                    if(requestMode == 3) {
                        if(tryTrialConnect() != 0) {
                            callback.configure(false, 16);
                        }
                    }
                    else {
                        callback.configure(false, 12);
                    }
                }
                break;
            }

            // 0x33 means recording is in progress, so the UI is released.
            case 5:
                if (response.code == 0x33) {
                    Logger.error("Failed to set video because recording is in progress Return retval = " + response.code);
                    this.callback.release();
                }
                break;

            // Channel, tuner, key and IR-key replies (commands 25, 26, 46 and 47) also refresh
            // lastStatusTime, which keeps the poller from reporting silence.
            case 25:
                lastStatusTime = System.currentTimeMillis();
                Logger.error("switch channel set status = "+response.code);
                if(response.code == 0x33) {
                    this.callback.release();
                }
                break;

            case 26:
                lastStatusTime = System.currentTimeMillis();
                Logger.error("tuner channel set status = "+response.code);
                if(response.code == 0x33) {
                    this.callback.release();
                }
                break;

            // Stores the device block and maps its id to deviceType. An idle tuner skips the IR
            // device lookup and instead asks for the current tuner channel and a channel scan.
            // Otherwise an unknown type opens the UI directly, type 20 requests a learned device,
            // and any other type requests IR device data.
            case 35:
                data = response.payload;
                if(data != null) {
                    versionInfo.deviceInfo = (ChannelInfo) data;
                    deviceType = ChannelMapper.toChannel(versionInfo.deviceInfo.deviceId);
                    Logger.error("serverInfo.deviceInfo.devid = " + versionInfo.deviceInfo.deviceId + " deviceType = " + deviceType);
                }
                else {
                    deviceType = -1;
                }
                // The break inside this block leaves the outer switch, so the deviceType switch
                // below does not run.
                if(this.tunerState.isIdle()) {
                    if(this.engine.requestTunerChannel() != 0) {
                        Logger.error("Failed to Queue getCurrentTunerChannel");
                    }
                    if(engine.startScan() != 0) {
                        Logger.error("Faild to queue the OOB to get scanned channel");
                    }
                    break;
                }
                switch (deviceType) {
                    case -1:
                        callback.open();
                        break;
                    case 20:
                        if(engine.requestIrlDevice(versionInfo.deviceInfo.deviceId) != 0) {
                            Logger.error("Failed in Queueing OOB hava_get_learned_device");
                        }
                        break;
                    default:
                        if (this.engine.sendIrlDeviceCommand(versionInfo.deviceInfo.deviceId) != 0) {
                            Logger.error("Failed in Queueing OOB getLearnedDevice");
                        }
                        break;
                }
                break;

            // The payload is unboxed without a null check. It is the index passed to
            // channelState.select.
            case 27:
                data = response.payload;
                remoteState.channelState.select((Integer) data);
                break;

            // Same outcome handling as command 75, except that success here depends only on a
            // non-null payload.
            case 29:
                data = response.payload;
                if(data != null) {
                    this.configureStream();
                } else {
                    if(response.code == 0x33) {
                        Logger.error("Critical : Unable to stream as local viewing is in progress");
                        if(requestMode == 3) {
                            if(tryTrialConnect() != 0) {
                                callback.configure(false, 16);
                            }
                        }
                        else {
                            callback.configure(false, 11);
                        }
                    } else {
                        Logger.error("Critical : Unable to get stream parameter Erroneous state of HAVA");
                        if(requestMode == 3) {
                            if(tryTrialConnect() != 0) {
                                callback.configure(false, 16);
                            }
                        }
                        else {
                            callback.configure(false, 12);
                        }
                    }
                }
                break;

            // On success the profile the device chose becomes selectedIndex. Older firmware then
            // requests general info, and modern firmware starts the stream with the same restart
            // rules as command 28.
            case 76: {
                if(response.code == 0) {
                    StreamProfile info = (StreamProfile) response.payload;
                    streamParams.selectedIndex = info.status;
                    if(!isModernFirmware()) {
                        exitCode = engine.requestGeneralInfo();
                        if (exitCode != 0) {
                            Logger.error("Critical : Unable to send getVideoHeader OOB");
                        }
                    }
                    else {
                        boolean forceRestart = false;
                        if(isModernFirmware()) {
                            if(profileMode == 1 || profileMode == 3) {
                                forceRestart = true;
                            }
                        }
                        boolean needReset = false;
                        if(!engine.isConnected()) {
                            needReset = true;
                        }
                        exitCode = this.startStream(true, forceRestart, needReset);
                    }
                }
                else if (response.code == 0x30 || response.code == 0x31) {
                    streamParams.selectedIndex = 0;
                    Logger.error("Either SET_STREAM_PROFILES is unkown or not supported. Falling back to SET_STREAM_PARAM with user profile");
                    CommandParams param = (CommandParams)streamParams.streams.firstElement();
                    Logger.info("We have to set the stream Video min = " + param.videoMin + " MAX = " + param.videoMax + " Frame rate = " + param.frameRate + " VFRThreshold = " + param.vfrThreshold);
                    Logger.info("Audio sampling Rate = " + param.sampleRate + " Channel count = " + param.audioChannels + " Audio Bitrate = " + param.audioBitrate  + " Gop = " + param.gop);
                    Logger.info("Hor size = " + param.width + " Vertical size = " + param.height + " stream ID = " + param.streamId);

                    exitCode = engine.sendStreamParams((CommandParams)streamParams.streams.firstElement());
                    if (exitCode != 0) {
                        Logger.error("Critical : Unable to send set Stream OOB");
                    }
                    engine.sendPendingCommand();
                }
                else if (response.code == 0x33) {
                    if(requestMode == 3) {
                        if(tryTrialConnect() != 0) {
                            callback.configure(false, 16);
                        }
                    }
                    else {
                        callback.configure(false, 11);
                    }
                } else {
                    if(requestMode == 3) {
                        if(tryTrialConnect() != 0) {
                            callback.configure(false, 16);
                        }
                    }
                    else {
                        callback.configure(false, 12);
                    }
                }
                break;
            }
            // Scanned-channel reply. It is applied with the true flag, unlike command 6 and
            // command 45.
            case 22:
                Logger.error("Channel list scanned");
                data = response.payload;
                if(data== null) {
                    Logger.error("Failed to get the Scanned channel list");
                }
                else {
                    remoteState.mode = this.versionInfo.irVersion;
                    remoteState.applyState(data, true);
                    this.applyKeyMap();
                }
                break;
            case 45:
                data = response.payload;
                if(data== null) {
                    Logger.error("Failed to get the IRL keys for learn device");
                }
                else {
                    remoteState.mode = this.versionInfo.irVersion;
                    remoteState.applyState(data, false);
                    this.applyKeyMap();
                }
                break;

            // A learned device supplies deviceType through flagD and marks streamReady, and then
            // its key map is requested (command 45). Without one, the UI opens directly.
            case 32:
                data = response.payload;
                versionInfo.learnedDevice = (DeviceBlock) data;
                if (versionInfo.learnedDevice != null) {
                    deviceType = versionInfo.learnedDevice.flagD;
                    this.streamReady = true;
                } else {
                    deviceType = -1;
                }

                if (deviceType != -1) {
                    Logger.error("get the learned key map here");
                    exitCode = engine.requestIrlDeviceInfo(this.versionInfo.deviceInfo.deviceId);
                    if(exitCode != 0) {
                        Logger.error("Failed in Queueing OOB hava_get_learned_key_map");
                    }
                } else {
                    this.callback.open();
                }

                break;
            // Any nonzero status gives 14, or in trial mode the next candidate is tried.
            case 38:
                if(response.code != 0) {
                    if(requestMode == 3) {
                        if(tryTrialConnect() != 0) {
                            callback.configure(false, 16);
                        }
                    }
                    else {
                        callback.configure(false, 14);
                    }
                }
                break;
            // Decodes general info into irVersion, the hardware generation, the product id and the
            // firmware fields. On older firmware the permissions are cleared before being
            // reported. It then reports 17 for older firmware on a live engine, or starts the EPG
            // work for modes 1 and 2. A null reply zeros the version fields and reports EPG
            // failure to modes 1 and 2.
            case 31: {
                TunerState generalInfo = (TunerState) response.payload;
                if(generalInfo != null) {
                    versionInfo.irVersion = generalInfo.irVersion;
                    // The hardware generation is the millions digit, so a hardwareCode of 7012345
                    // gives 7 and 16000000 gives 6.
                    versionInfo.hardwareVersion = generalInfo.hardwareCode / 1000000 % 10;
                    versionInfo.productId = generalInfo.name;
                    // Generation 7 reports firmware as major.build-high.build-low. Older
                    // generations pack the version into decimal groups: 12034056 gives sessionId
                    // 12, firmwareMajor 34 and firmwareVersion "34.56".
                    if(versionInfo.hardwareVersion >= 7) {
                        versionInfo.sessionId = 0;
                        versionInfo.firmwareMajor = generalInfo.firmwareCode;
                        // Example: firmwareCode 2 and buildNumber 0x00030005 give "2.3.5".
                        versionInfo.firmwareVersion = generalInfo.firmwareCode + "." + ((generalInfo.buildNumber >> 16) & 0xFFFFL) + "." + (generalInfo.buildNumber & 0xFFFFL);
                    }
                    else {
                        versionInfo.sessionId = generalInfo.firmwareCode / 1000000 % 100;
                        versionInfo.firmwareMajor = generalInfo.firmwareCode / 1000 % 1000;
                        versionInfo.firmwareVersion = generalInfo.firmwareCode / 1000 % 1000 + "." + generalInfo.firmwareCode % 1000;
                    }
                    versionInfo.generalInfo = generalInfo;
                    // Cleared permissions make the flags below come out as true, true and false
                    // for older firmware.
                    if(!isModernFirmware()) {
                        versionInfo.generalInfo.permissions = 0L;
                    }

                    // Flags passed: bit 4 clear, bit 1 clear, bit 8 set, followed by data24 and
                    // the hardware generation checks.
                    callback.sendFrame((versionInfo.generalInfo.permissions & 4L) == 0L,
                            (versionInfo.generalInfo.permissions & 1L) == 0L,
                            (versionInfo.generalInfo.permissions & 8L) != 0L,
                            versionInfo.generalInfo.data24, !isModernFirmware(), isFirmwareSeven());

                    if(!isModernFirmware() && engine.isInLiveState()) {
                        callback.configure(false, 17);
                    }
                    else {
                        // Mode 1 asks for the current input and then the EPG of every input. Mode
                        // 2 sends epgChannel. Other modes do nothing further here.
                        switch (requestMode) {
                            case 1:
                                if (engine.requestVideoInput() != 0) {
                                    Logger.error("Failed in Queueing OOB getVideoInput");
                                }
                                this.requestEpgInfo(true);
                                break;
                            case 2:
                                exitCode = engine.sendEpgData(epgChannel);
                                if(exitCode != 0) {
                                    Logger.error("Critical : Unable to send setEPGInfo OOB");
                                }
                                engine.sendPendingCommand();
                                break;
                            default:
                                break;
                        }
                    }

                }
                else {
                    versionInfo.irVersion = 0;
                    versionInfo.firmwareVersion = "0.0";
                    versionInfo.hardwareVersion = 0;
                    versionInfo.firmwareMajor = 0;
                    versionInfo.sessionId = 0;
                    if(requestMode == 1) {
                        callback.sendList(false, null);
                    }
                    else if(requestMode == 2) {
                        callback.setEnabled(false);
                    }
                }
                Logger.info("Current Hava Firmware version = " + versionInfo.firmwareVersion + "IR Version = " + versionInfo.irVersion + " HW VER = " + versionInfo.hardwareVersion + " Fw ver = " + versionInfo.firmwareMajor );
                break;
            }

            // Decodes firmware with the same decimal grouping as the older general-info path. It
            // does not touch hardwareVersion or the permission flags.
            case 44: {
                data = response.payload;
                if(data != null) {
                    KeyBuffer block = (KeyBuffer) data;
                    versionInfo.irVersion = block.irVersion;
                    versionInfo.firmwareMajor = block.firmwareCode / 1000 % 1000;
                    versionInfo.sessionId = block.firmwareCode / 1000000 % 100;
                    versionInfo.firmwareVersion = block.firmwareCode / 1000 % 1000 + "." + block.firmwareCode % 1000;
                    Logger.info("Current Hava Firmware version asasasas =" + versionInfo.firmwareVersion + " serverInfo.fw_ver = " + versionInfo.firmwareMajor);
                }
                else{
                    versionInfo.firmwareMajor = 0;
                    versionInfo.irVersion = 0;
                    versionInfo.sessionId = 0;
                    versionInfo.firmwareVersion = "0.0";
                    Logger.error("Unable to reterive the genaral info of HAVA" + versionInfo.firmwareVersion);
                }
                break;
            }

            case 1:
                data = response.payload;
                this.videoHeader = (ResponsePayload) data;
                if (this.videoHeader == null) {
                    Logger.error("Unable to get the video header");
                }
                break;
            case 47:
                lastStatusTime = System.currentTimeMillis();
                Logger.error("SEND KEY set status = "+response.code);
                if(response.code == 0x33) {
                    this.callback.release();
                }
                break;

            case 46:
                lastStatusTime = System.currentTimeMillis();
                Logger.error("SEND IRL KEY set status = "+response.code);
                if(response.code == 0x33) {
                    this.callback.release();
                }
                break;

            // An active recording reports 13. A null payload only skips the report.
            case 59: {
                data = response.payload;
                boolean isRecording = false;
                if(data != null) {
                    isRecording = ((CipherState) data).recording != 0;
                    Logger.error("Recording going on = " + isRecording);
                }
                if(data != null && ((CipherState) data).recording != 0) {
                    this.callback.configure(false, 13);
                }

                break;
            }

            case 77:
                this.callback.setLevel(response.code);
                break;

            // Turns the device time, in seconds, into an offset in milliseconds. Each collected
            // EPG entry is stamped with it, and the list is delivered as a success.
            case 67: {
                if(response != null && response.code == 0) {
                    data = response.payload;
                    LongPair times = (LongPair)data;
                    // Example: a device time of 1000 s and a local clock of 400000 ms give 1000000
                    // - 400000 = 600000 ms.
                    long timeOtherOffset = times.first*1000L - System.currentTimeMillis();
                    if(times.first < 0) {
                        timeOtherOffset = 0;
                    }
                    timeOffset = timeOtherOffset;
                    for (int idx = 0; idx < this.epgChannels.size(); ++idx) {
                        EpgInfo ch = (EpgInfo)this.epgChannels.elementAt(idx);
                        if(ch != null) {
                            Logger.error("Current calculated time offset = " + timeOtherOffset);
                            ch.flagL = timeOtherOffset;
                        }
                    }
                    this.callback.sendList(true, this.epgChannels);
                }

                break;
            }

            // Each successful reply adds one entry, and its two flags come from permission bits 1
            // and 4 of the stored general info. A failure reports the whole list as failed.
            case 73: {

                if(response.code == 0) {
                    EpgInfo currentEpg = (EpgInfo)response.payload;
                    currentEpg.flagK = (versionInfo.generalInfo.permissions & 1L) == 0L;
                    currentEpg.epgDisabled = (versionInfo.generalInfo.permissions & 4L) == 0L;
                    this.epgChannels.addElement(currentEpg);
                }
                else {
                    this.callback.sendList(false, null);
                }

                break;
            }

            // The UI is enabled only when the EPG data was accepted (status 0).
            case 74:
                this.callback.setEnabled(response.code == 0);
                break;
            default:
                break;
        }
        return exitCode;
    }


    @Override
    public final void accept(Object commandCode, Object data) {
        HandlerMessage message = new HandlerMessage();
        message.payload = data;
        message.code = (Integer) commandCode;
        synchronized(stateLock) {
            if( message.code == 2 ) {
                Logger.warning("Lets notify the UI thread that is waiting for synchronous disconnect");
                stateLock.notify();
                // This is checked under the same lock that disconnect holds while setting state 1,
                // so the two cannot interleave.
                if(state == 1)
                {
                    return;
                }
            }
        }
        handler.post(message);
    }

    @Override
    public final void close() {
        HandlerMessage param = new HandlerMessage();
        param.payload = null;
        param.code = 11;
        handler.post(param);
    }

    @Override
    public int submitFrame(Object sps, Object pps, Object video) {
        lastStatusTime = System.currentTimeMillis();
        return 0;
    }

    /**
     * Cancels first, so at most one poll is ever pending.
     */
    protected final void scheduleStatusPoll() {
        cancelStatusPoll();
        handler.postDelayed(statusPoller, 2000);
    }

    protected final void cancelStatusPoll() {
        handler.removeCallbacks(statusPoller);
    }

    /**
     * Asks for the video format, the current input and, only with an idle tuner, the current tuner
     * channel, then flushes them together.
     */
    public final void queueStatusQueries() {
        int result = 0;
        if ((result = engine.requestVideoFormat()) != 0) {
            Logger.error("Failed to Queue OOB hava_detect_video");
        }
        if (tunerState.isIdle() && (result = engine.requestTunerChannel()) != 0) {
            Logger.error("Failed to Queue OOB getCurrentTunerChannel");
        }
        if ((result = engine.requestVideoInput()) != 0) {
            Logger.error("Failed in Queueing OOB getVideoInput");
        }

        engine.sendPendingCommand();
    }

    @Override
    public void onRevisionEnd(int status) {}

    /**
     * The profile index is tracked only when stream parameters exist and the firmware is modern.
     */
    @Override
    public void onRevisionBegin(int profile) {
        Logger.info("New profile selected = " + profile);
        if (streamParams != null && isModernFirmware()) {
            streamParams.selectedIndex = profile;
        }
    }

    /**
     * Returns the first collected EPG entry whose inputId matches the current video input, or null
     * if none matches. epgChannels must have been created by requestEpgInfo.
     */
    public final EpgInfo findEpgChannel() {
        for( int i = 0; i < epgChannels.size(); ++i ) {
            if( ((EpgInfo) epgChannels.elementAt(i)).inputId == tunerState.videoInput ) {
                return (EpgInfo) epgChannels.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Tunes via remoteState, then flushes the queue. The device id is 0 when the tuner is idle,
     * and otherwise it comes from the stored device block.
     */
    public int sendKey(int key, boolean simulate) {
        boolean needReset = false;
        int exitCode = 0;
        // A gap of more than 5000 ms since the previous key counts as a fresh burst.
        if(System.currentTimeMillis() - lastCommandTime > 5000) {
            needReset = true;
        }
        lastCommandTime = System.currentTimeMillis();
        exitCode = remoteState.tune(key, tunerState.isIdle(), simulate, streamReady, tunerState.isIdle() ? 0 : versionInfo.deviceInfo.deviceId, tunerState.videoInput, engine);
        // On modern firmware the transport is stopped for each key. The first key of a burst also
        // resumes and then stops the callback.
        if(isModernFirmware()) {
            engine.transport.stop();
            if(needReset) {
                callback.resume();
                callback.stop();
            }
        }
        engine.sendPendingCommand();
        return exitCode;
    }

    /**
     * Starts a new EPG list, discarding any earlier one. It asks for the EPG of every engine input
     * type (listAll) or only of the current video input, then requests the device time and
     * flushes. The time reply (command 67) delivers the collected list, and the time request's
     * result is returned.
     */
    public final int requestEpgInfo(boolean listAll) {
        if(listAll) {
            epgChannels = new Vector();
            for(int idx = 0; idx < engine.inputTypeCount; ++idx) {
                if(engine.requestEpgInfo(engine.inputTypes[idx]) != 0) {
                    Logger.error("Critical : Unable to send getEPGInfo OOB");
                }
            }
        }
        else {
            epgChannels = new Vector();
            if(this.engine.requestEpgInfo(this.tunerState.videoInput) != 0) {
                Logger.error("Critical : Unable to send getEPGInfo OOB");
            }
        }
        // The time request is queued after the EPG requests, so its reply can stamp entries that
        // arrived earlier.
        int exitCode = engine.requestTime();
        if(exitCode != 0) {
            Logger.error("Critical : Unable to send getTime OOB");
        }
        engine.sendPendingCommand();
        return exitCode;
    }
}
