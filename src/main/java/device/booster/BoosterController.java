/*
 * Builds binary commands for a remote booster device, queues them and decodes each reply for a
 * registered listener. Each request builder writes a 20-byte header via writeCommandHeader, plus a
 * body, into a ProfileHolder tagged with a client code, then enqueues it. sendPendingCommand
 * schedules the next aggregate, records its code in currentCommand and arms a 40-second timeout.
 * handleResponse matches the reply id against mapCommandId(currentCommand), cancels the timeout,
 * decodes by currentCommand and reports through callbackHolder; scan and XML replies drive
 * follow-up steps. Session methods reset the queue and schedule tasks, and the remaining methods
 * delegate to the StreamSession.
 */
package device.booster;

import app.hava.Transport;

import app.remote.protocol.StreamProfile;
import app.remote.protocol.LongPair;
import app.remote.protocol.IntTriple;
import app.remote.protocol.DeviceConfig;
import app.remote.protocol.LengthSet;
import app.remote.protocol.StorageInfo;
import app.remote.protocol.VersionInfo;
import app.remote.protocol.ResponsePayload;
import app.remote.protocol.Percent;
import app.remote.protocol.KeyBuffer;
import app.remote.protocol.Counters;
import app.remote.protocol.ChannelInfo;
import app.remote.protocol.Rates;
import app.remote.protocol.DeviceBlock;
import app.remote.protocol.Payload;
import app.remote.protocol.Header;
import app.remote.protocol.Holder;
import app.remote.protocol.ProfileHolder;
import app.remote.protocol.Result;
import app.remote.protocol.CipherState;
import app.remote.protocol.ScanChannel;
import app.remote.protocol.ReadChannel;
import app.remote.protocol.ByteValue;
import app.remote.protocol.StorageInfoReader;
import app.remote.protocol.CommandParams;
import app.remote.protocol.KeyMap;
import app.remote.protocol.TunerState;
import app.remote.protocol.Slots;
import app.remote.protocol.IrPacket;
import app.remote.protocol.EpgInfo;
import app.remote.protocol.ItemComparator;

import app.soltetia.BoosterPacket;
import app.soltetia.HavaService;
import app.soltetia.SlaveRequest;
import app.soltetia.DeviceContext;
import app.soltetia.Link;

import app.netaddr.BinaryStreams;
import app.netaddr.PeerRecord;

import app.log.BufferStream;
import app.log.CatalogueClient;
import app.log.ClientInfoProvider;
import app.log.Logger;
import app.log.MessageHandler;

import media.hls.BitrateTracker;
import media.hls.StreamSession;

import timer.TimeoutListener;
import timer.TimeoutTimer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Every TimeoutTimer created here gets this controller both as its listener and as its tag.
 */
public final class BoosterController
        implements TimeoutListener {

    public final static int[] sessionIds = new int[] {0x10003, 0x10004, 0x10005, 0x10006, 0x10007, 0x10008};
    /** Command timeout is 40 seconds */
    private static final long CMD_TIMEOUT = 40000L;

    public int inputTypeCount;
    /**
     * Runnable armed by sendPendingCommand. Only the most recent one is kept, and that is the one
     * handleResponse and the two stop methods cancel through handler. It is null until the first
     * command is sent.
     */
    private Runnable timeoutTask = null;
    /**
     * Runs only the response timeout; command sending and session tasks go through session.handler
     * instead.
     */
    private MessageHandler handler = new MessageHandler();
    private long pendingSince = 0;
    /**
     * Holds the queued ProfileHolders and the aggregate state. handleResponse decodes only while
     * getState() returns 2, and isCommandAllowed decides whether a failure is reported directly to
     * the listener or passed to failPending.
     */
    private AggregateSender commandQueue = new AggregateSender( this );
    private long statsBytesIn = 0;
    private long statsBytesOut = 0;
    private long statsPackets = 0;
    private long statsErrors = 0;
    /**
     * Single decimal digit taken from a general-info-2 hardware code as (code / 1000000) % 10; for
     * example, 47123456 gives 47 % 10 = 7. Both session start methods zero it, and it is set only
     * after a successful code-31 reply.
     */
    public int hardwareRevision = 0;
    /**
     * Session phase: startLiveSession sets 0, stopLiveSession 1, startTvSession 2 and
     * stopTvSession 3, matching the action each passes to sendCommandTask. It starts at 3, and
     * isInLiveState reports true only for 2.
     */
    private int connectionState = 3;
    /**
     * Client code of the command in flight, copied from the aggregate's channel in
     * sendPendingCommand. It selects the decoding branch in handleResponse and, through
     * mapCommandId, the reply id expected; the timeout runnable reads it when it fires. It stays
     * -1 until the first send.
     */
    public int currentCommand = -1;
    public int retries = 0;
    public TripleCallback listener = null;
    /**
     * Listener and context set by setResponseCallback; its listener receives the Results passed on
     * by handleResponse and by the timeout runnable.
     */
    public Holder callbackHolder = new Holder();
    /**
     * Shared reply object for code 1. Each successful decode overwrites its fields and returns
     * this same instance as the payload, so a caller still holding an earlier result sees the
     * newer data.
     */
    public ResponsePayload videoHeader = new ResponsePayload();
    public boolean connected = false;
    /**
     * State of the multi-step channel scan started by startScan. Its commandId picks how a code-22
     * reply is decoded, and its mode decides whether handleResponse sends the next step or reports
     * the result.
     */
    public ScanChannel scanner = new ScanChannel();
    /**
     * State of the XML transfer driven by codes 48 and 52; its port tracks the remaining, received
     * and saved-offset byte counts across replies.
     */
    public ReadChannel xmlTransfer = new ReadChannel();
    /**
     * Filled by setDeviceInfo; getLabel falls back to the first of its items when the session
     * client has no peer.
     */
    public RequestInfo deviceInfo = new RequestInfo();
    /**
     * Context shared with the session handler: its handler runs all scheduled TimeoutTimers, and
     * its client supplies the device id, connection state and readiness queried below.
     */
    public DeviceContext session = new DeviceContext();
    /**
     * Identifier given at construction and sent as a 4-byte payload with the command tasks built
     * by sendCommandTask.
     */
    private int clientId;
    /**
     * Stream session wrapping the given Transport; the network, download, statistics and bitrate
     * methods at the end of the class all work through it.
     */
    public StreamSession transport;
    public int[] inputTypes;

    /**
     * Creates the HavaService that becomes session.handler. The local named handler is that
     * service, not the MessageHandler field used for timeouts.
     */
    public BoosterController( int identifier, Transport transport ) {

        HavaService handler = new HavaService();
        session.handler = handler;
        clientId = identifier;
        // The raw Transport is kept only inside this StreamSession, which every network method
        // below uses.
        this.transport = new StreamSession(transport);
        inputTypes = new int[6];
    }

    /**
     * Starts the data manager of the session's HavaService, the same handler that runs the
     * scheduled send tasks.
     */
    public final void reset()
    {
        session.handler.startDataManager();
    }

    /**
     * Returns 3 and keeps any earlier callback when cb is null; otherwise it stores cb and context
     * and returns 0.
     */
    public final int setResponseCallback( ItemComparator cb, Object context) {
        int error = 0;

        if(cb == null)
        {
            error = 3;
        }
        else
        {
            callbackHolder.listener = cb;
            callbackHolder.context = context;
        }
        return error;
    }

    /**
     * Creates the session Link on first use, then overwrites its address and adapter on each call;
     * a null cb is stored as given.
     */
    public final void setSessionCallback( BiCallback cb, Object context) {
        DeviceContext context1 = session;
        if(context1.link == null)
        {
            context1.link = new Link();
        }
        context1.link.address =  cb;
        context1.link.adapter = context;
    }

    /**
     * Sends the next queued command and arms the response timeout.
     */
    public final int sendPendingCommand()
    {
        // Returns 0 when an aggregate was scheduled, and -1 when buildAggregate found nothing to
        // send.
        int status = 0;
        ProfileHolder stream = commandQueue.buildAggregate();
        if(stream != null)
        {
            // Fires after CMD_TIMEOUT unless handleResponse has cancelled it. It reads
            // currentCommand when it runs, so it reports the command in flight at that moment. A
            // non-aggregate command gets a Result with code -1 sent to the listener, while an
            // aggregate one is handed to failPending.
            timeoutTask = new Runnable()
            {
                @Override
                public final void run()
                {
                    Logger.error("ASSERT ASSERT :::::: OOB response is not arrived needs server fix. Failed OOB client code = " + currentCommand);
                    if(commandQueue.isCommandAllowed(currentCommand) == false)
                    {
                        Result r = new Result();
                        r.code = -1;
                        callbackHolder.listener.onCommandResult(r, new Integer(currentCommand));
                    }
                    else
                    {
                        commandQueue.failPending();
                    }
                }
            };

            // If the post came after the send, a reply handled before the post would cancel
            // nothing and this timeout would still fire later.
            handler.postDelayed(timeoutTask, CMD_TIMEOUT);
            // Set before scheduling so that handleResponse compares the reply against this
            // command's mapped id.
            currentCommand = stream.channel;
            // The profile's mode is cleared to 0 before it is handed to the send task.
            stream.profile.mode = 0;
            // Task type 3 carries queued commands; sendCommandTask uses type 1 and sendDataTask
            // type 2, all on session.handler with no delay.
            TimeoutTimer t = new TimeoutTimer(session.handler, this, 3);
            t.setData(stream.profile);
            t.tag = this;
            t.schedule(0L);
        }
        else // Queue is empty
        {
            status = -1;
        }

        return status;
    }

    /**
     * Adds the command to the aggregate queue and returns the constant 0.
     */
    public final int enqueueCommand(ProfileHolder aStream)
    {
        commandQueue.enqueue( aStream );

        return 0;
    }

    /**
     * Writes the 20-byte header that handleResponse parses back: five big-endian ints for header
     * size, command id, params offset, error code and body length. It also sets the packet type to
     * 1 and the packet's total length. It returns the body length plus 20 (for example, 44 gives
     * 64), and still returns that after logging an IOException.
     */
    public static int writeCommandHeader(BoosterPacket payload,
            DataOutputStream buffer, int lCmdId, int length) {
        try {
            Logger.verbose("Command : " + lCmdId + " CmdLen : " + length);

            /* Write the packet header */
            payload.type = 1;
            // The cast to short keeps only the low 16 bits, so totals above 32767 wrap to negative
            // values.
            payload.length = (short) (length + 20);

            /* Header length */
            buffer.writeInt(20);

            /* Command ID */
            buffer.writeInt(lCmdId);

            /* Params offset */
            buffer.writeInt(0);

            /* Error code */
            buffer.writeInt(0);

            /* Command length */
            buffer.writeInt(length);
        } catch (IOException e) {
            Logger.logException( e );
        }
        return length + 20;
    }

    /**
     * Client code 4, which mapCommandId sends as booster id 12, as it does for every DeviceConfig
     * request here. The 44-byte length matches the 11-int reply the DeviceConfig branch of
     * handleResponse expects, and that branch returns modeD as an Integer for code 4.
     */
    public final int requestVideoInput()
    {
        ProfileHolder command = new ProfileHolder( 4 );
        DeviceConfig param = new DeviceConfig(29, 0, 0, 0, 0);

        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 12, 44);
        param.writeTo( buffer );
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 5, with the input placed in the DeviceConfig's third field. A successful reply
     * sets code 0 without a payload, because code 5 takes the default of the DeviceConfig branch.
     */
    public final int setVideoInput(int input) {
        ProfileHolder command = new ProfileHolder(5);
        DeviceConfig param = new DeviceConfig(28, 0, input, 0, 0);

        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 12, 44);
        param.writeTo( buffer );
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 38, booster id 103, with a 64-byte declared body; the reply is in the
     * status-only group, so nothing is decoded from it.
     */
    public final int sendRawData(byte[] dataarray)
    {
        ProfileHolder command = new ProfileHolder(38);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 103, 64);
        try {
            // Zero padding follows the data: a 10-byte array gets 54 zero bytes, and an array of
            // 64 or more bytes gets none.
            buffer.write(dataarray, 0, dataarray.length);
            // Pad the raw data to 64 bytes
            for (int i = 0; i < 64 - dataarray.length; i++) {
                buffer.writeByte(0);
            }
        }
        catch(IOException e)
        {
            Logger.logException( e );
        }
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 28, booster id 169. The declared body length comes from params.structSize, and
     * the reply is accepted without a payload.
     */
    public final int sendStreamParams(CommandParams params) {
        ProfileHolder command = new ProfileHolder(28);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 169, params.structSize);
        params.writeTo( buffer );
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 76, booster id 27; the reply is decoded by StreamProfile.readResponseCodes.
     */
    public final int sendStreamProfiles(Vector aStreamList) {

        StreamProfile profile = new StreamProfile();

        ProfileHolder command = new ProfileHolder(76);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        // The declared length is 12 plus one CommandParams.sizeFor(false) per entry, or just 12
        // when the list is null; for example, three entries of size S give 3S + 12.
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 27,
                (aStreamList != null) ? (aStreamList.size() * CommandParams.sizeFor(false) + 12) : 12);
        profile.writeEntries(buffer, aStreamList);
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 30, booster id 174. The body is two ints, 0 and 20; 20 is also the struct size
     * the code-30 reply must report before width, height and aspect ratio are read.
     */
    public final int requestVideoFormat() {
        ProfileHolder command = new ProfileHolder(30);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 174, 8);

        try {
            buffer.writeInt(0);
            buffer.writeInt(20);
        } catch (IOException e) {
            Logger.logException( e );
        }

        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 32, booster id 185, with a one-byte body holding the low 8 bits of
     * IrPacket.encodeDeviceId; the reply is a 104-byte DeviceBlock.
     */
    public final int requestIrlDevice(int deviceId)
    {
        ProfileHolder command = new ProfileHolder(32);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 185, 1);

        try {
            buffer.writeByte((byte)IrPacket.encodeDeviceId(deviceId));
        } catch (IOException e) {
            Logger.logException( e );
        }

        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 6, booster id 15, with a 268-byte body written by IrPacket.writeDeviceId; the
     * reply is parsed by KeyMap.readKeymapTable.
     */
    public final int sendIrlDeviceCommand(int deviceId)
    {
        ProfileHolder command = new ProfileHolder(6);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 15, 268);
        IrPacket.writeDeviceId( buffer, deviceId );
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 47 shares booster id 15 and the 268-byte length with code 6. Its body comes from
     * IrPacket.writeDevice, however, and its reply is accepted with status only.
     */
    public final int sendIrlCommand(ByteValue keysocket)
    {
        ProfileHolder command = new ProfileHolder(47);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 15, 268);
        IrPacket.writeDevice( buffer, keysocket );
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 25, booster id 16. The header id is fixed, and lCmdId travels as the first body
     * int, followed by aValue; the reply carries status only.
     */
    public final int sendCommandWithArgs(int lCmdId, int aValue)
    {
        ProfileHolder command = new ProfileHolder(25);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 16, 8);

        try {
            buffer.writeInt(lCmdId);
            buffer.writeInt(aValue);
        } catch (IOException e) {
            Logger.logException( e );
        }

        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 45, booster id 178. The encoded id is checked for 20 in its upper 16 bits, then
     * only its low byte is sent, and the reply goes to KeyMap.readKeymap.
     */
    public final int requestIrlDeviceInfo(int deviceId)
    {
        ProfileHolder command = new ProfileHolder(45);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 178, 1);

        try {
            int data = IrPacket.encodeDeviceId(deviceId);
            Logger.checkCondition(((data >> 16) & 0xFFFF) == 20, "IRL key dev id mismatch");
            buffer.writeByte((byte)data);
        } catch (IOException e) {
            Logger.logException( e );
        }

        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 46, booster id 182, with a 2-byte body: the low byte of the encoded device id,
     * then keysocket.flag.
     */
    public final int sendIrlKeyCommand(ByteValue keysocket)
    {
        ProfileHolder command = new ProfileHolder(46);

        int data = IrPacket.encodeDeviceId(keysocket.value);
        // These are logged conditions checked before the packet is built: the upper 16 bits must
        // be 20, the lower half at most 10, and the flag between 1 and 100.
        Logger.checkCondition(((data >> 16) & 0xFFFF) == 20, "IRL key dev id Invalid");
        Logger.checkCondition((data & 0xFFFF) >= 0 && (data & 0xFFFF) <= 10, "IRL key dev id Invalid");
        Logger.checkCondition((keysocket.flag > 0) && (keysocket.flag < 101), "Invalid IRL command");

        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 182, 2);

        // writeByte keeps only the low 8 bits of this value, which the checks above expect to be 0
        // to 10.
        int byte0 = (data & 0xFFFF);

        try {
            buffer.writeByte(byte0);
            buffer.writeByte(keysocket.flag);
        } catch (IOException e) {
            Logger.logException( e );
        }

        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 1, booster id 21, with no body; handleResponse decodes the code-1 reply into the
     * shared videoHeader.
     */
    public final int requestGeneralInfo()
    {
        ProfileHolder command = new ProfileHolder(1);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 21, 0);
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 27, booster id 12, with a DeviceConfig whose first field is 20; on success, the
     * reply's codeI is returned as an Integer.
     */
    public final int requestTunerChannel() {
        ProfileHolder command = new ProfileHolder(27);
        DeviceConfig param = new DeviceConfig(20, 0, 0, 0, 0);

        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 12, 44);
        param.writeTo( buffer );
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 26, booster id 12. The channel triple fills the last three DeviceConfig fields
     * after 19 and 127, and the reply is accepted with status only.
     */
    public final int setTunerChannel(IntTriple channel) {
        ProfileHolder command = new ProfileHolder(26);
        DeviceConfig param = new DeviceConfig(19,
                127, channel.first, channel.second, channel.third);

        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 12, 44);
        param.writeTo( buffer );
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 16, booster id 12. A successful reply falls into the default of the DeviceConfig
     * branch and carries no payload.
     */
    public final int setVideoStandard(int standard) {
        ProfileHolder command = new ProfileHolder(16);
        DeviceConfig param = new DeviceConfig(36,
                1, standard, 0, 0);

        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 12, 44);
        param.writeTo( buffer );
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 23, booster id 163, with no body; the reply must be exactly 4 bytes and is
     * returned as an Integer.
     */
    public final int requestFixedChannel() {
        ProfileHolder command = new ProfileHolder(23);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 163, 0);
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 3, booster id 142, with no body; like code 23, the reply is a single 4-byte int.
     */
    public final int requestTunerMap()
    {
        ProfileHolder command = new ProfileHolder(3);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 142, 0);
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 31, booster id 122; the body int 208 equals the largest struct size the code-31
     * decoder accepts.
     */
    public final int requestGeneralInfo2()
    {
        ProfileHolder command = new ProfileHolder(31);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 122, 4);
        try {
            buffer.writeInt(208);
        } catch (IOException e) {
            Logger.logException( e );
        }

        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 35, booster id 143. The body is 0xFFFFFFFF, which is -1 as an int, followed by
     * 132, the exact reply size the code-35 decoder requires.
     */
    public final int requestDeviceInfo2()
    {
        ProfileHolder command = new ProfileHolder(35);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 143, 8);

        try {
            buffer.writeInt(0xFFFFFFFF);
            buffer.writeInt(132);
        } catch (IOException e) {
            Logger.logException( e );
        }

        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 73, booster id 123. The body is the input value and EpgInfo.headerSize(false),
     * and the reply is read by EpgInfo.readFrom.
     */
    public final int requestEpgInfo(int input) {
        ProfileHolder command = new ProfileHolder(73);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 123, 8);

        try {
            buffer.writeInt(input);
            buffer.writeInt(EpgInfo.headerSize(false));
        } catch (IOException e) {
            Logger.logException( e );
        }
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 74, booster id 124. The declared length is EpgInfo.headerSize, called with
     * whether countryCode is null, and a successful reply is only logged.
     */
    public final int sendEpgData(EpgInfo stuct)
    {
        ProfileHolder command = new ProfileHolder(74);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 124, EpgInfo.headerSize(stuct.countryCode == null));
        try {
            stuct.writeTo(buffer);
        } catch (IOException e) {
            Logger.logException( e );
        }
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 67, booster id 193, with no body; the reply is 12 bytes, a 4-byte value followed
     * by an 8-byte long, and is returned as a LongPair.
     */
    public final int requestTime()
    {
        ProfileHolder command = new ProfileHolder(67);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 193, 0);
        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 77, booster id 850. The body is the flag (1 for true, 0 for false) followed by
     * 600, and the reply carries status only.
     */
    public final int setProfileSwitching(boolean enableState)
    {
        ProfileHolder command = new ProfileHolder(77);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 850, 8);

        int enableFlag = (enableState) ? 1 : 0;

        try {
            buffer.writeInt(enableFlag);
            buffer.writeInt(600);
        } catch (IOException e) {
            Logger.logException( e );
        }

        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Client code 59, booster id 204. The body is -1 and 308; 308 is the size at which the code-59
     * decoder reads a full 256-byte substitution table.
     */
    public final int requestRecordingStatus()
    {
        ProfileHolder command = new ProfileHolder(59);
        command.profile.payload = new BoosterPacket();
        BufferStream stream = new BufferStream();
        DataOutputStream buffer = new DataOutputStream(stream);
        command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                buffer, 204, 8);

        try {
            buffer.writeInt(0xFFFFFFFF);
            buffer.writeInt(308);
        } catch (IOException e) {
            Logger.logException( e );
        }

        ((BoosterPacket) command.profile.payload).payloads.addElement(stream.toByteArray());

        return enqueueCommand( command );
    }

    /**
     * Resets the scanner to mode 0 with no pending steps, command id 0, block list start 0x60 and
     * no owner, then lets ScanChannel.sendCommand issue the first step. Each code-22 reply in
     * handleResponse picks a new mode and calls sendCommand again, until a reply arrives with the
     * mode no longer 0 or 1; that reply goes to the listener.
     */
    public final int startScan() {

        ScanChannel channel = scanner;
        channel.mode = 0;
        channel.pendingCount = 0;
        channel.commandId = 0;
        channel.scanState.blockList.start = 0x60;
        channel.scanState.owner = null;

        return scanner.sendCommand( this );
    }

    /**
     * Maps a client command code to the booster command id, -1 if unknown.
     */
    public final static int mapCommandId(int id)
    {
        // Starts at 12 so that the grouped cases which only break, the DeviceConfig commands among
        // them, map to 12, the id their builders write in the header. Several client codes share
        // an id: 19 to 22 give 157, 48 to 51 give 203, 52 to 56 give 202, and 6, 40 and 47 give
        // 15. Unlisted codes such as 70 fall to the default.
        int result = 12;
        int curID = id;
        switch(curID)
        {
            case 0:
                result = 24;
                break;
            case 1:
                result = 21;
                break;
            case 2:
                result = 141;
                break;
            case 3:
                result = 142;
                break;
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 26:
            case 27:
            case 41:
                break;
            case 6:
                result = 15;
                break;
            case 19:
                result = 157;
                break;
            case 20:
                result = 157;
                break;
            case 21:
                result = 157;
                break;
            case 22:
                result = 157;
                break;
            case 23:
                result = 163;
                break;
            case 24:
                result = 164;
                break;
            case 25:
                result = 16;
                break;
            case 28:
                result = 169;
                break;
            case 29:
                result = 168;
                break;
            case 30:
                result = 174;
                break;
            case 31:
                result = 122;
                break;
            case 32:
                result = 185;
                break;
            case 33:
                result = 127;
                break;
            case 34:
                result = 126;
                break;
            case 35:
                result = 143;
                break;
            case 36:
                result = 102;
                break;
            case 37:
                result = 104;
                break;
            case 38:
                result = 103;
                break;
            case 39:
                result = 105;
                break;
            case 40:
                result = 15;
                break;
            case 42:
                result = 171;
                break;
            case 43:
                result = 20;
                break;
            case 44:
                result = 121;
                break;
            case 45:
                result = 178;
                break;
            case 46:
                result = 182;
                break;
            case 47:
                result = 15;
                break;
            case 48:
                result = 203;
                break;
            case 49:
                result = 203;
                break;
            case 50:
                result = 203;
                break;
            case 51:
                result = 203;
                break;
            case 52:
                result = 202;
                break;
            case 53:
                result = 202;
                break;
            case 54:
                result = 202;
                break;
            case 55:
                result = 202;
                break;
            case 56:
                result = 202;
                break;
            case 57:
                result = 200;
                break;
            case 58:
                result = 201;
                break;
            case 59:
                result = 204;
                break;
            case 60:
                result = 188;
                break;
            case 61:
                result = 190;
                break;
            case 62:
                result = 189;
                break;
            case 63:
                result = 192;
                break;
            case 64:
                result = 191;
                break;
            case 65:
                result = 205;
                break;
            case 66:
                result = 194;
                break;
            case 67:
                result = 193;
                break;
            case 68:
                result = 25;
                break;
            case 69:
                result = 26;
                break;
            case 72:
                result = 11;
                break;
            case 73:
                result = 123;
                break;
            case 74:
                result = 124;
                break;
            case 75:
                result = 28;
                break;
            case 76:
                result = 27;
                break;
            case 77:
                result = 850;
                break;
            default:
                result = -1;
                break;
        }

        return result;
    }

    /**
     * Decodes one reply for the command in currentCommand and reports it. The reply arrives either
     * as payload.input, whose bytes are all taken as parameters with no header, or as the first
     * byte array in payload.payloads, which begins with the header written by writeCommandHeader.
     * It returns null for a dropped packet, a mismatched id or a code-72 reply; code 6 when the
     * queue state is not 2; code 7 when callbackHolder is null; and otherwise the decoded Result.
     */
    public final Result handleResponse( BoosterPacket payload, int code)
    {
        boolean usingByteBuffer = ((payload.input != null) ? true : false);
        DataInputStream stream = (usingByteBuffer) ? payload.input :
            new DataInputStream(new ByteArrayInputStream((byte[])payload.payloads.elementAt(0)));
        Result result = new Result();
        // Starts with the caller's code; on the byte-array path, it is replaced by the error code
        // read from the header.
        result.code = code;

        // Decoding happens only while the queue reports state 2; the two final else branches
        // return 6 and 7 without touching the stream.
        if( commandQueue.getState() == 2 && callbackHolder != null)
        {
            try {
                // A packet is dropped here only when its declared length is under 20 and the
                // available byte count differs from it. A short packet that passes goes on to the
                // header reads, and running out of bytes there lands in the IOException handler.
                if (!usingByteBuffer && payload.length < 20 && stream.available() != payload.length) {
                    Logger.error("Error : Unexpected OOB packet received");
                    result = null;
                }
                else
                {
                    int transId;
                    int params_length;

                    if (!usingByteBuffer)
                    {
                        /* Header length */
                        stream.readInt();
                        transId = stream.readInt();
                        /* Params offset */
                        stream.readInt();

                        /* Error Code */
                        result.code = stream.readInt();
                        params_length = stream.readInt();

                        // Replies are matched by booster id, not by client code, so any client
                        // code sharing the mapped id passes; for currentCommand 30, only id 174 is
                        // accepted.
                        int mappedId = mapCommandId(currentCommand);

                        // A mismatch returns null before the timeout is cancelled, so the armed
                        // timeout stays pending for this command.
                        if(transId != mappedId)
                        {
                            Logger.error("Unexpected Booster command response received with ID " + transId);
                            Logger.error("Expected command = " + mappedId + " Client code = " + currentCommand);
                            return null;
                        }
                    }
                    else
                    {
                        // On the stream path, the whole declared length counts as parameters, and
                        // the id is taken as matching.
                        params_length = payload.length;
                        transId = mapCommandId(currentCommand);
                    }

                    // The timeout is cancelled as soon as the reply is known to belong to this
                    // command, before the body is checked, so a later decode failure is reported
                    // here and not by the timeout as well.
                    handler.removeCallbacks(timeoutTask);

                    // On the byte-array path, the body must fill the packet exactly: a 64-byte
                    // packet must declare 44. On a mismatch, or when the device's error code is
                    // not 0, nothing is decoded, but the notification steps below still run with
                    // the code as it stands.
                    if(!usingByteBuffer && params_length != payload.length - 20)
                    {
                        Logger.error("Error : Incomplete OOB response received");
                    }
                    else if (result.code != 0)
                    {
                        Logger.error("Error : Booster command execution failure. command_id = " + transId + " Return value is " + result.code);
                    }
                    else
                    {
                        // Branches on the client code, not the booster id, because several codes
                        // share an id. Each branch sets result.code and, on success,
                        // result.payload.
                        switch (currentCommand) {
                            // These replies carry nothing to decode, and result.code is already 0
                            // on reaching this switch.
                            case 0:
                            case 28:
                                break;

                            // Copies at most 128 bytes of header data. Above 136 the count is
                            // capped at 128; otherwise it is the parameter length minus the two
                            // leading ints, so 72 gives 64. header.status holds that byte count
                            // and sizes the payload array.
                            case 1: {
                                ResponsePayload header = videoHeader;
                                int status;

                                if (params_length > stream.available()) {
                                    Logger.error("Error : Invalid response Video Header, expected = 136got = " + params_length + "buffer size" + stream.available());
                                    status = -1;
                                } else {
                                    if (params_length > 136) {
                                        Logger.info("Sequence header got is of size = " + params_length + "while actual expected = 136");
                                        header.status = 128;
                                    } else {
                                        params_length -= 8;
                                        header.status = params_length;
                                    }
                                    header.length = stream.readInt();
                                    header.type = stream.readInt();
                                    header.payload =  new byte[header.status];
                                    stream.read(header.payload,  0, header.status);
                                    status = 0;
                                }
                                result.code = status;
                                if (status == 0)
                                    result.payload = videoHeader;

                                break;
                            }

                            // Exactly 32 bytes are accepted, read as eight ints; any other length
                            // gives -1.
                            case 2: {
                                Rates header = new Rates();
                                int status;

                                if (params_length == 32 && params_length <= stream.available()) {
                                    header.rateA = stream.readInt();
                                    header.rateB = stream.readInt();
                                    header.rateC = stream.readInt();
                                    header.rateD = stream.readInt();
                                    header.rateE = stream.readInt();
                                    header.rateF = stream.readInt();
                                    header.rateG = stream.readInt();
                                    header.rateH = stream.readInt();
                                    status = 0;
                                } else {
                                    Logger.error("Error : Invalid response irddevT, expected = 32got = " + params_length + "buffer size" + stream.available());
                                    status = -1;
                                }
                                result.code = status;
                                if (status == 0)
                                    result.payload = header;
                                break;
                            }

                            // Codes 3, 23, 36 and 68 each expect a single 4-byte value, returned
                            // as an Integer; the break inside the if skips the error path.
                            case 3:
                            case 23:
                            case 36:
                            case 68: {
                                if (params_length == 4 && params_length <= stream.available()) {
                                    result.payload = new Integer((int) BinaryStreams.readInt(stream));
                                    result.code = 0;
                                    break;
                                }
                                Logger.error("Error : Invalid response for oob = " + currentCommand +
                                        " expected = 4 got = " + params_length + "buffer size" + stream.available());
                                result.code = -1;
                                break;
                            }

                            // DeviceConfig replies must be exactly 44 bytes, read as 11 ints; the
                            // third int, modeC, is the device's own status and becomes
                            // result.code.
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 27: {
                                DeviceConfig header = new DeviceConfig();
                                int status;

                                if (params_length == 44 && stream.available() >= params_length) {
                                    header.deviceId = stream.readInt();
                                    header.vendorId = stream.readInt();
                                    header.modeC = stream.readInt();
                                    header.modeD = stream.readInt();
                                    header.levelE = stream.readInt();
                                    header.levelF = stream.readInt();
                                    header.levelG = stream.readInt();
                                    header.levelH = stream.readInt();
                                    header.codeI = stream.readInt();
                                    header.codeJ = stream.readInt();
                                    header.checksum = stream.readInt();
                                    // A non-zero modeC is logged and becomes the code, which skips
                                    // the payload selection below.
                                    if (header.modeC != 0) {
                                        Logger.error("Error : TV command execution failed");
                                    }
                                    status = header.modeC;
                                } else {
                                    Logger.error("Error : Invalid response TV Command, expected = 44" +
                                            "got = " + params_length + "buffer size" + stream.available());
                                    status = -1;
                                }
                                result.code = status;
                                if (status == 0) {
                                    // On success, the payload depends on the code: 4 and 17 give
                                    // modeD; 11 to 14 give a Percent of modeD and levelE; 15 gives
                                    // levelE; 27 gives codeI; and the rest give no payload.
                                    switch (currentCommand) {
                                        case 4:
                                        case 17:
                                            result.payload = new Integer(header.modeD);
                                            break;
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                            result.payload = new Percent(header.modeD, header.levelE);
                                            break;
                                        case 15:
                                            result.payload = new Integer(header.levelE);
                                            break;
                                        case 27:
                                            result.payload = new Integer(header.codeI);
                                            break;
                                        default:
                                            result.code = 0;
                                            break;
                                    }
                                }

                                break;
                            }

                            // The reader's return value becomes the result code, and the map is
                            // attached as the payload only when that value is 0.
                            case 6: {
                                KeyMap info = new KeyMap();

                                if ((result.code = info.readKeymapTable(stream, params_length)) == 0)
                                    result.payload = info;

                                break;
                            }

                            // Scan replies are decoded by the step the scanner last sent: 19 reads
                            // the range header, 20 passes the data to readChannelData, 21 needs no
                            // decoding, and any other step fails with -1. On success, the shared
                            // scanState is the payload.
                            case 22: {
                                ScanChannel channel = scanner;
                                int status;
                                if (channel.commandId == 19) {
                                    Header header = new Header();
                                    header.read(stream);
                                    // The header must declare exactly 16 bytes and fit within the
                                    // parameters, and its type must be 0 with a length of at least
                                    // 16, before the four range ints are read.
                                    if (params_length >= 16 && header.size <= params_length && header.size == 16
                                            && params_length <= stream.available() + 16) {
                                        if (header.type != 0) {
                                            Logger.error("Error : Incorrect response is received in Scan channel start");
                                            status = -1;
                                        } else if (header.length < 16) {
                                            Logger.error("Error : Start size is reported less tha expected = 16 and got = "
                                                    + header.length);
                                            status = -1;
                                        } else {
                                            // The four ints are start, end, step and count; the
                                            // first three are copied straight into scanState.
                                            ScanChannel.ScanStart start = channel.new ScanStart();
                                            start.start = stream.readInt();
                                            start.end = stream.readInt();
                                            start.step = stream.readInt();
                                            start.count = stream.readInt();
                                            channel.scanState.start = start.start;
                                            channel.scanState.end = start.end;
                                            channel.scanState.step = start.step;
                                            // Each block is 16 bytes, so the header's offset must
                                            // equal count times 16; a count of 5 needs an offset
                                            // of 80. The count then seeds both the block total and
                                            // the remaining-block counter, which the scan loop
                                            // below uses to choose mode 1 while it is above 0.
                                            if (start.count * 16 != header.offset) {
                                                Logger.error("Error : get Scan channel start size mismatch error");
                                                status = -1;
                                            } else {
                                                channel.scanState.blockList.offset = channel.scanState.total = start.count;
                                                channel.scanState.blockList.position = 0;
                                                status = 0;
                                            }
                                        }
                                    } else {
                                        Logger.error("Error : Invalid response in Scan channel start, expected = 16got = "
                                                + params_length + "buffer size" + stream.available());
                                        status = -1;
                                    }
                                } else if (channel.commandId == 20) {
                                    status = channel.readChannelData(stream, params_length);
                                } else if (channel.commandId == 21) {
                                    status = 0;
                                } else {
                                    status = -1;
                                }
                                result.code = status;
                                if (status == 0)
                                    result.payload = scanner.scanState;
                                break;
                            }

                            // These replies carry only status, so result.code is set to 0 without
                            // a payload.
                            case 24:
                            case 25:
                            case 26:
                            case 38:
                            case 39:
                            case 41:
                            case 42:
                            case 43:
                            case 46:
                            case 47:
                            case 51:
                            case 54:
                            case 56:
                            case 57:
                            case 58:
                            case 60:
                            case 63:
                            case 64:
                            case 66:
                            case 69:
                            case 77: {
                                result.code = 0;
                                break;
                            }

                            // Code 29 uses a CommandParams built with both flags true, and
                            // readFrom's return becomes the code.
                            case 29: {
                                CommandParams info = new CommandParams(true, true);

                                if ((result.code = info.readFrom(stream, params_length)) == 0)
                                {
                                    result.payload = info;
                                }
                                break;
                            }

                            // Exactly 20 bytes are accepted, and the first int must repeat 20
                            // before width, height, aspect ratio and the last length are read.
                            case 30: {
                                LengthSet response = new LengthSet();
                                int status;
                                if (params_length == 20 && params_length <= stream.available())
                                {
                                    response.structSize = stream.readInt();

                                    if (response.structSize == params_length)
                                    {
                                        response.width = stream.readInt();
                                        response.height = stream.readInt();
                                        response.aspectRatio = stream.readInt();
                                        response.lengthE = stream.readInt();
                                        status = 0;
                                    }
                                    else
                                    {
                                        Logger.error("Error : TV format size received, expected = 20got struct size = " + response.structSize);
                                        status = -1;
                                    }
                                }
                                else
                                {
                                    Logger.error("Error : Invalid response TV Format, expected = 20 got = " + params_length + " buffer size" + stream.available());
                                    status = -1;
                                }

                                result.code = status;
                                if (status == 0)
                                {
                                    result.payload = response;
                                }
                                break;
                            }

                            // Variable-size reply: the parameters must be available in the stream,
                            // and the leading struct size must equal them and be at most 208.
                            case 31: {
                                TunerState info = new TunerState();
                                int status;
                                if(params_length > stream.available())
                                {
                                    Logger.error("Error : Invalid General Info 2 response, expected = 208 got = " + params_length + " buffer size = " + stream.available( ));
                                    status = -1;
                                }
                                else
                                {
                                    info.structSize = stream.readInt();

                                    if(info.structSize == params_length && info.structSize <= 208)
                                    {
                                        stream.read(info.data16, 0, 16);
                                        info.hardwareCode = stream.readInt();
                                        info.firmwareCode = stream.readInt();
                                        info.irVersion = stream.readInt();

                                        stream.read(info.data24, 0, 24);
                                        stream.read(info.data8, 0, 8);
                                        // The 8-byte name is cut at the end point that
                                        // EpgInfo.cStringLength finds.
                                        byte[] temp = new byte[8];
                                        stream.read(temp, 0, 8);
                                        info.name = new String(temp, 0, EpgInfo.cStringLength(temp));

                                        // The hardware-capability reader gets the parameter length
                                        // less 80, plus a flag that is true when the revision
                                        // digit of hardwareCode is below 6; for 47123456 the digit
                                        // is 7, so the flag is false.
                                        params_length -= 80;
                                        status = info.header.readHwCaps(stream, params_length, this, ((info.hardwareCode/1000000)%10) < 6);

                                        // The optional trailing ints depend on the struct size. A
                                        // size of 204 or more adds buildNumber, and 208 adds
                                        // permissions too, because the second test needs 4 bytes
                                        // past 204 once the first holds. With 200, neither is
                                        // read.
                                        if(info.structSize - 200 >= 4) {
                                            info.buildNumber = BinaryStreams.readInt(stream);
                                        }

                                        if(info.structSize - ((info.structSize - 200 >= 4) ? 204 : 200) >= 4) {
                                            info.permissions = BinaryStreams.readInt(stream);
                                        }
                                        Logger.error("sw_cap sw_cap sw_cap sw_cap sw_cap = " + info.permissions + " prodID = " + info.name);
                                    }
                                    else
                                    {
                                        Logger.error("Error : General info 2 Invalid size returned by server");
                                        status = -1;
                                    }
                                }
                                result.code = status;
                                if(status == 0)
                                {
                                    // hardwareRevision is updated only on success, using the same
                                    // digit as the flag above.
                                    hardwareRevision = (info.hardwareCode/1000000)%10;
                                    result.payload = info;
                                }
                                break;
                            }

                            // Exactly 104 bytes are accepted, and the first int must repeat 104: 4
                            // + 32 + 64 + four single bytes = 104.
                            case 32: {
                                DeviceBlock header = new DeviceBlock();
                                int status;
                                if (params_length == 104 && params_length <= stream.available()) {
                                    header.id = stream.readInt();

                                    if (header.id != params_length) {
                                        Logger.error("Error : IRL device struct size mismatch");
                                        status = -1;
                                    } else {
                                        stream.read(header.buffer32, 0, 32);
                                        stream.read(header.buffer64, 0, 64);
                                        header.flagD = stream.readByte();
                                        header.flagE = stream.readByte();
                                        header.flagF = stream.readByte();
                                        header.flagG = stream.readByte();
                                        status = 0;
                                    }
                                } else {
                                    Logger.error("Error : Invalid response IRL device, expected = 104got = " + params_length + "buffer size" + stream.available());
                                    status = -1;
                                }
                                result.code = status;
                                if (status == 0)
                                    result.payload = header;
                                break;
                            }

                            // Exactly 68 bytes are accepted, and the leading size must repeat 68;
                            // the 17 ints read make up those 68 bytes.
                            case 33: {
                                Slots header = new Slots();
                                int status;

                                if (params_length == 68 && params_length <= stream.available()) {
                                    header.offsetA = (int) BinaryStreams.readInt(stream);
                                    if (header.offsetA != params_length) {
                                        Logger.error("Error : Get Status Info struct size mismatch");
                                        status = -1;
                                    } else {
                                        header.offsetB = stream.readInt();
                                        header.offsetC = stream.readInt();
                                        header.offsetD = stream.readInt();
                                        header.offsetE = stream.readInt();
                                        header.offsetF = stream.readInt();
                                        header.offsetG = stream.readInt();
                                        header.offsetH = stream.readInt();
                                        header.offsetI = stream.readInt();
                                        header.offsetJ = stream.readInt();
                                        header.minLevel = stream.readInt();
                                        header.maxLevel = stream.readInt();
                                        header.slot.values[0] = stream.readInt();
                                        header.slot.values[1] = stream.readInt();
                                        header.slot.values[2] = stream.readInt();
                                        header.slot.count = stream.readInt();
                                        header.size = stream.readInt();

                                        status = 0;
                                    }
                                } else {
                                    Logger.error("Error : Invalid response Get Status Info 2, expected = 68got = " + params_length + "buffer size" + stream.available());
                                    status = -1;
                                }
                                result.code = status;
                                if (status == 0)
                                    result.payload = header;
                                break;
                            }

                            // Exactly 48 bytes are accepted, read as 12 ints; here no leading size
                            // field is compared.
                            case 34: {
                                Counters header = new Counters();
                                int status;
                                if (params_length == 48 && params_length <= stream.available()) {
                                    header.length = stream.readInt();
                                    header.offset = stream.readInt();
                                    header.window = stream.readInt();
                                    header.sequence = stream.readInt();
                                    header.frames = stream.readInt();
                                    header.packets = stream.readInt();
                                    header.bytesIn = stream.readInt();
                                    header.bytesOut = stream.readInt();
                                    header.errors = stream.readInt();
                                    header.timeouts = stream.readInt();
                                    header.retries = stream.readInt();
                                    header.lastSeen = stream.readInt();
                                    status = 0;
                                } else {
                                    Logger.error("Error : Invalid response Get Status Info, expected = 48got = " + params_length + "buffer size" + stream.available());
                                    status = -1;
                                }

                                result.code = status;
                                if (status == 0)
                                    result.payload = header;
                                break;
                            }

                            // Exactly 132 bytes with a matching leading size: 8 ints (32 bytes), a
                            // 32-byte name, a 64-byte description and one more int.
                            case 35: {
                                ChannelInfo info = new ChannelInfo();
                                int status;
                                if (params_length == 132 && params_length <= stream.available()) {
                                    info.structSize = stream.readInt();
                                    if (info.structSize != params_length) {
                                        Logger.error("Error : General Info 2 struct size mismatch");
                                        status = -1;
                                    } else {
                                        info.version = stream.readInt();
                                        info.deviceId = stream.readInt();
                                        info.flags = stream.readInt();
                                        info.capabilities = stream.readInt();
                                        info.inputs = stream.readInt();
                                        info.outputs = stream.readInt();
                                        info.state = stream.readInt();
                                        stream.read(info.name, 0, 32);
                                        stream.read(info.description, 0, 64);
                                        info.extra = stream.readInt();
                                        status = 0;
                                    }
                                } else {
                                    Logger.error("Error : Invalid response Device Info 2, expected = 132got = " + params_length + "buffer size" + stream.available());
                                    status = -1;
                                }
                                result.code = status;
                                if (status == 0)
                                    result.payload = info;
                                break;
                            }

                            // Copies the parameters unparsed into info.data and reports success,
                            // with the length set to params_length.
                            case 37: {
                                Payload info = new Payload();

                                stream.read(info.data, 0, params_length);
                                info.length = params_length;
                                result.code = 0;
                                result.payload = info;
                                break;
                            }

                            // VersionInfo.readVersionInfo decides the code, and the payload is
                            // attached only when that code is 0.
                            case 40: {
                                VersionInfo info = new VersionInfo();

                                if ((result.code = info.readVersionInfo(stream, params_length)) == 0)
                                    result.payload = info;

                                break;
                            }

                            // Exactly 56 bytes: 16 key bytes, three ints, two 6-byte addresses and
                            // a 16-byte iv, with no size field compared.
                            case 44: {
                                KeyBuffer header = new KeyBuffer();
                                int status;
                                if (params_length == 56 && params_length <= stream.available()) {
                                    stream.read(header.key, 0, 16);
                                    header.length = (int) BinaryStreams.readInt(stream);
                                    header.firmwareCode = (int) BinaryStreams.readInt(stream);
                                    header.irVersion = (int) BinaryStreams.readInt(stream);
                                    stream.read(header.addrA, 0, 6);
                                    stream.read(header.addrB, 0, 6);
                                    stream.read(header.iv, 0, 16);
                                    status = 0;
                                } else {
                                    Logger.error("Error : Invalid response General Info, expected = 56got = " + params_length + "buffer size" + stream.available());
                                    status = -1;
                                }

                                result.code = status;
                                if (status == 0)
                                    result.payload = header;
                                break;
                            }

                            // Same pattern as code 6, but through KeyMap.readKeymap.
                            case 45: {
                                KeyMap info = new KeyMap();

                                if ((result.code = info.readKeymap(stream, params_length)) == 0)
                                    result.payload = info;

                                break;
                            }

                            // XML start reply: a valid header with type 0 and a non-negative
                            // length sets the number of XML bytes remaining. The result code is
                            // set to -1 in every case, so success shows only in xmlTransfer.port.
                            case 49: {
                                ReadChannel channel = xmlTransfer;
                                Header header = new Header();
                                header.read(stream);
                                // Unlike the scan start, the header size may exceed 16 here, and
                                // the full parameter length must be available.
                                if (params_length >= 16 && header.size <= params_length && header.size >= 16 && params_length <= stream.available()) {
                                    if (header.type != 0) {
                                        Logger.error("Error : Incorrect response is received in XML start");
                                    } else if (header.length < 0) {
                                        Logger.error("Error : Size of schedule XML is reported as less than 0 in XML start");
                                    } else {
                                        channel.port.remaining = header.length;
                                    }
                                } else {
                                    Logger.error("Error : Invalid response in XML Start, expected = 16got = " + params_length
                                            + "buffer size" + stream.available());
                                }
                                result.code = -1;
                                break;
                            }

                            // XML data reply: the header type must be 1, header size plus data
                            // length must equal the parameters, and the offset must match the
                            // saved offset. The length is clamped to what remains, then the
                            // counters move and the bytes go to the output stream; with 100
                            // remaining and a header length of 120, 100 bytes are copied and 0
                            // remain.
                            case 50: {
                                ReadChannel channel = xmlTransfer;
                                Header header = new Header();
                                header.read(stream);
                                if (params_length >= 16 && params_length <= stream.available()) {
                                    if (header.type != 1) {
                                        Logger.error("Error : Incorrect response is received in XML data");
                                    } else if (header.size + header.length == params_length && header.offset == channel.port.savedOffset) {
                                        if (header.length > channel.port.remaining) {
                                            header.length = channel.port.remaining;
                                        }
                                        // The three counters move together, so remaining plus
                                        // received keeps the same total across these updates.
                                        channel.port.savedOffset += header.length;
                                        channel.port.remaining -= header.length;
                                        channel.port.received += header.length;
                                        byte[] data = new byte[header.length];
                                        stream.read(data, 0, header.length);
                                        channel.port.output.stream.write(data, 0, header.length);
                                    } else {
                                        Logger.error("Error : Incorrect response is received in XML data mismatch in sizes hdr.size = "
                                                + header.size + "size = " + header.length + "offset = " + header.offset + "total size = "
                                                + params_length + "saved offset = " + channel.port.savedOffset);
                                    }
                                } else {
                                    Logger.error("Error : Invalid response in XML Data, expected = 16got = " + params_length
                                            + "buffer size" + stream.available());
                                }
                                result.code = -1;
                                break;
                            }

                            // Reply to setting the schedule XML. The chunk limit is the next int
                            // when the header length exceeds 4, otherwise 1430. If that limit is
                            // not 0 and the header's offset covers the remaining size, chunkSize
                            // is lowered to the limit when smaller and the saved offset restarts
                            // at 0. The code is -1 as for the other XML replies.
                            case 53: {
                                ReadChannel channel = xmlTransfer;
                                Header header = new Header();
                                header.read(stream);
                                if (params_length >= 16 && header.size <= params_length && header.size >= 16 && params_length <= stream.available()) {
                                    int expected;
                                    if (header.length > 4) {
                                        expected = stream.readInt();
                                    } else {
                                        expected = 1430;
                                    }
                                    if (expected != 0 && channel.port.remaining <= header.offset) {
                                        if (expected < channel.port.chunkSize) {
                                            channel.port.chunkSize = expected;
                                        }
                                        channel.port.savedOffset = 0;
                                    } else {
                                        Logger.error("Bad reply of set schedule XML or size mismatch detected expected = "
                                                + expected + "rem xml size =" + channel.port.remaining + "data size in header = "
                                                + header.offset);
                                    }
                                } else {
                                    Logger.error("Error : Invalid response in XML Start, expected = 16got = " + params_length
                                            + "buffer size" + stream.available());
                                }
                                result.code = -1;
                                break;
                            }

                            // Variable-size reply from 52 up to 52 plus the table length, with a
                            // leading size equal to the parameters. The table read takes
                            // params_length - 308 + 256 = params_length - 52 bytes, so 308 fills
                            // 256 bytes and 52 reads none; an int, a 16-byte block and four ints
                            // follow.
                            case 59: {
                                CipherState stateinfo = new CipherState();
                                int status;
                                if (params_length >= 52 && params_length - 52 <= stateinfo.substitutionTable.length
                                        && params_length <= stream.available()) {
                                    stateinfo.structSize = stream.readInt();
                                    if (stateinfo.structSize != params_length) {
                                        Logger.error("Error : GetRecordingStatus struct size mismatch");
                                        status = -1;
                                    } else {
                                        stateinfo.recording = stream.readInt();
                                        stateinfo.dataLength = (int) BinaryStreams.readInt(stream);
                                        stateinfo.dataOffset = (int) BinaryStreams.readInt(stream);
                                        byte[] table = stateinfo.substitutionTable;
                                        params_length -= 308;
                                        stream.read(table, 0, params_length + 256);
                                        stateinfo.outputLength = (int) BinaryStreams.readInt(stream);
                                        stream.read(stateinfo.keyBlock, 0, 16);
                                        stateinfo.headerLength = stream.readInt();
                                        stateinfo.iterationCount = stream.readInt();
                                        stateinfo.keyIndex = stream.readInt();
                                        stateinfo.sequenceIndex = stream.readInt();
                                        status = 0;
                                    }
                                } else {
                                    Logger.error("Error : Invalid response GetRecordingStatus, expected = 308got = " + params_length + "buffer size" + stream.available());
                                    status = -1;
                                }
                                result.code = status;
                                if (status == 0)
                                    result.payload = stateinfo;

                                break;
                            }

                            case 61: {
                                StorageInfo info = new StorageInfo();

                                if ((result.code = info.readStorageInfo(stream)) == 0)
                                    result.payload = info;

                                break;
                            }

                            case 65: {
                                StorageInfoReader info = new StorageInfoReader();

                                if ((result.code = info.readEntries(stream)) == 0)
                                    result.payload = info;

                                break;
                            }

                            // Exactly 12 bytes: a 4-byte value from BinaryStreams.readInt,
                            // followed by an 8-byte long.
                            case 67: {
                                LongPair helper = new LongPair();
                                int status;
                                if(params_length == 12 && params_length <= stream.available())
                                {
                                    helper.first = BinaryStreams.readInt(stream);
                                    if(helper.first == -1L)
                                        helper.first = -1L;

                                    helper.second = BinaryStreams.readLong(stream);

                                    status = 0;
                                }
                                else
                                {
                                    Logger.error("Error : Invalid response IRL device, expected = 12got = " + params_length + "buffer size" + stream.available( ));
                                    status = -1;
                                }

                                result.code = status;
                                if(status == 0)
                                    result.payload = helper;
                                break;
                            }

                            // The aggregate reply is parsed by the queue itself; returning null
                            // here skips the listener call and the queue reset below.
                            case 72: {
                                commandQueue.parseResponse(stream, params_length);
                                return null;
                            }

                            // EpgInfo.readFrom receives the current code, which is 0 at this
                            // point, and its return becomes the code.
                            case 73: {
                                EpgInfo info = new EpgInfo();
                                if((result.code = info.readFrom(stream, params_length, result.code)) == 0)
                                    result.payload = info;
                                break;
                            }

                            // Status only: the success is logged and the code stays 0.
                            case 74:
                                Logger.error("Set EPG is succeded");
                                break;

                            // Profiles are decoded by StreamProfile.readProfiles; code 76 below
                            // uses readResponseCodes for the reply to the set request.
                            case 75: {
                                Logger.error("Received the response of GET_STREAM_PROFILES");
                                StreamProfile response = new StreamProfile();

                                if ((result.code = response.readProfiles(stream, params_length)) == 0)
                                    result.payload = response;

                                break;
                            }

                            case 76: {
                                Logger.error("Received the response of SET_STREAM_PROFILES");
                                StreamProfile response = new StreamProfile();

                                if ((result.code = response.readResponseCodes(stream, params_length)) == 0)
                                    result.payload = response;

                                break;
                            }

                            // Unlisted codes, 48 and 52 among them, decode nothing and keep code
                            // 0.
                            default: {
                                Logger.error("Very unlikely ::: Unknown response is received");
                                break;
                            }
                        }
                    }

                    // Scan step handling: modes 0 and 1 mean the scan is still running, so the
                    // next mode is chosen and the next step sent; any other mode means this reply
                    // ends the scan and goes to the listener.
                    if(currentCommand == 22)
                    {
                        if(scanner.mode != 1 && scanner.mode != 0)
                        {
                            if( scanner.mode == 2) {
                                // Mode 2 replaces the payload with the segments built from the
                                // scan state before reporting; the owner is cleared after the
                                // report in both final branches.
                                result.payload = scanner.buildSegments();
                                callbackHolder.listener.onCommandResult( result, new Integer( currentCommand ) );
                                scanner.scanState.owner = null;
                            }
                            else
                            {
                                callbackHolder.listener.onCommandResult( result, new Integer( currentCommand ) );
                                scanner.scanState.owner = null;
                            }
                        }
                        else
                        {
                            // A failed step ends in mode 3. Otherwise, blocks still counted in
                            // blockList.offset keep mode 1, and a count of 0 gives mode 2; for
                            // example, a start reply with a count of 5 sets the offset to 5,
                            // giving mode 1.
                            if(result.code != 0)
                                scanner.mode = 3;
                            else if (scanner.scanState.blockList.offset > 0 )
                                scanner.mode = 1;
                            else
                                scanner.mode = 2;

                            scanner.sendCommand(this);
                        }
                    }
                    else if(currentCommand != 48 && currentCommand != 52)
                    {
                        // Every code except 22, 48 and 52 is reported directly, whatever its
                        // result code.
                        callbackHolder.listener.onCommandResult( result, new Integer( currentCommand ) );
                    }
                    else if(xmlTransfer.mode != 0 && xmlTransfer.mode != 1)
                    {
                        // A finished transfer reports Integer 1 when it ended in mode 2 and 0
                        // otherwise, and it marks the port active only for code 52.
                        result.payload = new Integer(xmlTransfer.mode == 2 ? 1 : 0);

                        xmlTransfer.port.setActive(currentCommand == 52);

                        callbackHolder.listener.onCommandResult( result, new Integer( currentCommand ) );
                    }
                    else
                    {
                        // The next XML mode follows the same rule as the scan: only -1 gives mode
                        // 3, bytes still remaining give mode 1, and none remaining give mode 2.
                        if(result.code == -1)
                            xmlTransfer.mode = 3;
                        else if (xmlTransfer.port.remaining > 0 )
                            xmlTransfer.mode = 1;
                        else
                            xmlTransfer.mode = 2;

                        // For code 48, the next request is built here as another booster command
                        // 203 with a 16-byte body of sub-type, 16, length and offset, and it is
                        // only enqueued. Code 52 leaves the next step to runEventRecording.
                        if(currentCommand == 48)
                        {
                            ReadChannel channel = xmlTransfer;
                            ProfileHolder command = new ProfileHolder( 48 );
                            // Start step, sub-type 0, sent after the port is disabled.
                            if(channel.mode == 0)
                            {
                                channel.port.setEnabled( false );
                                channel.commandId = 49;
                                command.profile.payload = new BoosterPacket();
                                BufferStream output = new BufferStream();
                                DataOutputStream buffer = new DataOutputStream(output);
                                command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                                        buffer, 203, 16);
                                BinaryStreams.writeInt(buffer, 0L);
                                BinaryStreams.writeInt(buffer, 16L);
                                BinaryStreams.writeInt(buffer, 0L);
                                BinaryStreams.writeInt(buffer, 0L);
                                ((BoosterPacket) command.profile.payload).payloads.addElement(output.toByteArray());
                                enqueueCommand(command);
                            }
                            else if(channel.mode == 1)
                            {
                                // Data step, sub-type 1. It asks for at most chunkSize bytes from
                                // savedOffset, first lowering chunkSize to the remaining count;
                                // with 1000 remaining and a chunk size of 1430, the request is for
                                // 1000 bytes.
                                channel.commandId = 50;
                                command.profile.payload = new BoosterPacket();
                                BufferStream output = new BufferStream();
                                DataOutputStream buffer = new DataOutputStream(output);
                                command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                                        buffer, 203, 16);
                                BinaryStreams.writeInt(buffer, 1L);
                                BinaryStreams.writeInt(buffer, 16L);
                                if(channel.port.chunkSize > channel.port.remaining)
                                    channel.port.chunkSize = channel.port.remaining;
                                BinaryStreams.writeInt(buffer, channel.port.chunkSize);
                                BinaryStreams.writeInt(buffer, channel.port.savedOffset);
                                ((BoosterPacket) command.profile.payload).payloads.addElement(output.toByteArray());
                                enqueueCommand(command);
                            }
                            else if(channel.mode == 2 || channel.mode == 3)
                            {
                                // Closing step, sub-type 3, sent for both completion and failure
                                // after the port is made inactive.
                                channel.port.setActive(false);
                                channel.commandId = 51;
                                command.profile.payload = new BoosterPacket();
                                BufferStream output = new BufferStream();
                                DataOutputStream buffer = new DataOutputStream(output);
                                command.profile.size = writeCommandHeader((BoosterPacket) command.profile.payload,
                                        buffer, 203, 16);
                                BinaryStreams.writeInt(buffer, 3L);
                                BinaryStreams.writeInt(buffer, 16L);
                                BinaryStreams.writeInt(buffer, 0L);
                                BinaryStreams.writeInt(buffer, 0L);
                                ((BoosterPacket) command.profile.payload).payloads.addElement(output.toByteArray());
                                enqueueCommand(command);
                            }
                        }
                        else
                        {
                            xmlTransfer.runEventRecording( this );
                        }
                    }

                    // if it is not a aggregate command ensure it is reset for happy completion of task
                    if(commandQueue.isCommandAllowed(currentCommand) == false || (!usingByteBuffer && currentCommand != 72))
                    {
                        // On the stream path, an allowed aggregate command keeps the queue going
                        // without a reset; non-aggregate commands are reset on either path.
                        commandQueue.reset(false);
                    }
                }

            } catch (IOException e) {
                // Any read failure, short data included, becomes code -1. A non-aggregate command
                // is reported to the listener and the queue is reset, while an aggregate one is
                // passed to failPending without a listener call here.
                Logger.logException( e );

                result.code = -1;

                if(commandQueue.isCommandAllowed(currentCommand) == false)
                {
                    Logger.error("Initialize the context as this is a failure of non-aggregate command");
                    callbackHolder.listener.onCommandResult( result, new Integer( currentCommand ) );
                    commandQueue.reset(false);
                }
                else
                {
                    Logger.error("report failure to multicontext");
                    commandQueue.failPending();
                }
            }
        }
        else if(commandQueue.getState() != 2)
        {
            result.code = 6;
        }
        else
        {
            result.code = 7;
        }

        return result;
    }

    /**
     * Passes the query and cb to CatalogueClient, by id when manual is true and by name otherwise,
     * and returns the constant 0.
     */
    public static int startTransfer( String id, String locator, boolean manual, TripleCallback cb, ClientInfoProvider.ClientInfo remoteID) {

        if(manual) {
            CatalogueClient.queryById( id, cb, locator, remoteID );
        }
        else
        {
            CatalogueClient.queryByName( id, cb, locator, remoteID );
        }

        return 0;
    }

    /**
     * Copies a PacketBuffer into deviceInfo: one tag string per entry up to buffer.tail, the label
     * and the name, with index set to that count and offset reset to 0. items refers to the
     * buffer's own array rather than a copy, so later changes to it show through.
     */
    public final void setDeviceInfo( PacketBuffer buffer )
    {
        RequestInfo info = this.deviceInfo;
        info.tags = new String[buffer.tail];
        info.items = buffer.buffers;

        for( int index = 0; index < buffer.tail; index++ ) {
            info.tags[index] = new String(buffer.buffers[index].toString());
        }
        info.summary = new String(buffer.label);
        info.label = new String(buffer.name);
        info.index = buffer.tail;
        info.offset = 0;
    }

    /**
     * Sets connectionState to 2, which is what makes isInLiveState true, then schedules command
     * task 2 carrying the client id and data task 28 without a payload. It returns the constant
     * 65548.
     */
    public final int startTvSession() {
        hardwareRevision = 0;

        // reset(true) is used at every session start and stop, while reply handling uses
        // reset(false).
        commandQueue.reset(true);
        connectionState = 2;
        sendCommandTask(2, false);
        sendDataTask(28, false);

        return 65548;
    }

    /**
     * Cancels any pending timeout and resets the queue first, then sends the guide-update disable,
     * data task 29 and command action 3; force becomes that request's send-only flag.
     */
    public final int stopTvSession( boolean force )
    {
        handler.removeCallbacks(timeoutTask);
        commandQueue.reset(true);

        // requestGuideUpdate(false) schedules data task 25 with value 0.
        requestGuideUpdate(false);

        sendDataTask(29, false);

        connectionState = 3;
        sendCommandTask(3, force);

        return 0;
    }

    /**
     * Same sequence as startTvSession, but with action 0 and connectionState 0, so isInLiveState
     * stays false.
     */
    public final int startLiveSession()
    {
        hardwareRevision = 0;

        commandQueue.reset(true);
        connectionState = 0;

        sendCommandTask( 0, false );
        sendDataTask( 28, false );

        return 65548;
    }

    /**
     * Mirrors stopTvSession with action 1 and state 1, passing false as the send-only flag.
     */
    public final int stopLiveSession()
    {
        handler.removeCallbacks(timeoutTask);

        commandQueue.reset(true);

        requestGuideUpdate(false);

        sendDataTask( 29, false );

        connectionState = 1;

        sendCommandTask( 1, false );

        return 0;
    }

    /**
     * Schedules a command task; every action except 4 carries the client id.
     */
    private void sendCommandTask( int action, boolean sendOnly ) {
        // Command tasks run as TimeoutTimer type 1 on session.handler with no delay; the client id
        // goes in both value and payload, with a size of 4 bytes.
        SlaveRequest request = new SlaveRequest( action, sendOnly );

        if(action != 4)
        {
            request.value = clientId;
            request.payload = new Integer(clientId);
            request.size = 4;
        }

        TimeoutTimer t = new TimeoutTimer( session.handler, this, 1 );
        t.setData( request);
        t.tag = this;
        t.schedule( 0L );
    }

    /**
     * Data tasks run as TimeoutTimer type 2. The request's own send-only flag is always false
     * here; sendOnly matters only for command 25, where it selects value 3 over 0, and other
     * commands carry no payload.
     */
    private void sendDataTask(int command, boolean sendOnly)
    {
        int disabled = 0;
        SlaveRequest request = new SlaveRequest( command, false );

        if(command == 25)
        {
            request.value = (sendOnly) ? 3 : disabled;
            request.payload = new Integer(request.value);
            request.size = 4;
        }

        TimeoutTimer t = new TimeoutTimer( session.handler, this, 2 );
        t.setData(request);
        t.tag = this;
        t.schedule( 0L );
    }

    /**
     * Schedules data task 25 with value 3 when enabled and 0 when not, then returns 0.
     */
    public final int requestGuideUpdate(boolean enable)
    {
        sendDataTask(25, enable);
        return 0;
    }

    /**
     * Reads the token from the session client's server header, so session.client must already be
     * set.
     */
    public final String getDeviceId()
    {
        return session.client.server.header2.token;
    }

    /**
     * Any client state other than 0 counts as connected.
     */
    public final boolean isConnected()
    {
        return session.client.getState() != 0;
    }

    /** The device's address: on the LAN the one it was heard from, else the first of the catalogue's records. */
    public final String getLabel()
    {
        // A missing client is treated like a client with no peer, and an empty label is returned
        // when neither source has an address.
        PeerRecord peer = (session.client != null) ? session.client.getPeer() : null;
        if ((peer == null) && (deviceInfo.items != null) && (deviceInfo.items.length > 0)) {
            peer = deviceInfo.items[0];
        }
        return (peer != null) ? peer.address.text : "";
    }

    /**
     * Reports the high field of the handler's status poll for this session.
     */
    public final int getPendingCount()
    {
        return session.handler.pollStatus( session ).high;
    }

    @Override
    public final void onTimeout(TimeoutTimer timer) {
    }

    /**
     * Passes the value to the stream session as its base time.
     */
    public final void setTimeout( long timeout ){
        transport.setBaseTime(timeout);
    }

    /**
     * Bytes counted since the last sample, times 8, divided by elapsed milliseconds gives kilobits
     * per second: 1,500,000 bytes over 4000 ms is 12,000,000 / 4000 = 3000. Calls within the
     * window return the previous value, and the long division truncates before the result becomes
     * a double.
     */
    public final double getBitrateKbps()
    {
        BitrateTracker tracker = transport.videoPath.statsHandler;
        long now = System.currentTimeMillis();
        long elapsed = now - tracker.lastSampleTime;
        // Recompute the bitrate at most every 3 seconds
        if (elapsed > 3000L) {
            tracker.bitrate = tracker.byteCount * 8L / elapsed;
            tracker.byteCount = 0L;
            tracker.lastSampleTime = now;
        }
        return tracker.bitrate;
    }

    /**
     * True only from startTvSession until a stop or the other start changes connectionState.
     */
    public final boolean isInLiveState()
    {
        return (connectionState == 2);
    }

    /**
     * True when there is no session or no session client; otherwise it returns whatever the
     * client's isReady reports.
     */
    public final boolean isReadyToPlay()
    {
        return (session != null && session.client != null) ? session.client.isReady() : true;
    }

    public final void clearNetwork()
    {
        this.transport.drain();
    }

    /**
     * The arguments pass through unchanged, with end before start, in the order
     * StreamSession.writeOutput takes them.
     */
    public final boolean downloadFile( OutputStream stream, String url, long end, long start ) throws IOException {
        return this.transport.writeOutput( stream, url, end, start);
    }

    public final String getStatusText()
    {
        return transport.getDebugInfo();
    }

    public final long getFileSize( String filePath )
    {
        return transport.getLongStat( filePath );
    }

    public final void startNetwork()
    {
        transport.resume();
    }

    public final void stopNetwork()
    {
        transport.stop();
    }

}
