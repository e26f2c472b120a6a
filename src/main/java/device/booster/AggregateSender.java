/*
 * Packs queued booster commands into one aggregate command and splits the device's aggregate reply
 * back into per-command responses. enqueue adds commands to requests. buildAggregate moves them
 * into sent while they fit, writes an aggregate header and one eight-byte unit header per command,
 * and sets state to 2. parseResponse checks sizes, hands each unit to the parent's handleResponse
 * in the order sent, then fails or requeues the rest. reset puts state back to 1 and, unless told
 * to clear, asks the parent to send its pending command. A command the device cannot aggregate, or
 * one too large, is returned alone instead.
 */
package device.booster;

import app.soltetia.BoosterPacket;
import app.log.BufferStream;
import app.log.Logger;
import app.netaddr.BinaryStreams;
import app.remote.protocol.ProfileHolder;
import app.remote.protocol.Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class AggregateSender
{

    /**
     * 1 means ready to build; 2 means an aggregate or single command is out and a reply or failure
     * is awaited.
     */
    private int state;
    private AggregateHeader header;
    private CommandHeader unitInfo;
    /**
     * Running byte count of the aggregate body: 8 for the aggregate header plus, per command, 8
     * header bytes and its payload minus 20.
     */
    private int size;
    private BoosterController parent;
    /**
     * requests holds commands waiting to be packed; sent holds those in the current aggregate, in
     * the order their replies are matched.
     */
    private Vector requests;
    private Vector sent;

    public AggregateSender(BoosterController boostercontroller)
    {
        state = 1;
        header = new AggregateHeader();
        unitInfo = new CommandHeader();
        requests = new Vector();
        sent = new Vector();
        size = 0;
        parent = null;
        parent = boostercontroller;
    }

    public final int getState()
    {
        return state;
    }

    /**
     * With flag true both queues are emptied. Otherwise the queues are kept and the parent is
     * asked to send its pending command, which is how parseResponse and failPending hand control
     * back.
     */
    public final void reset(boolean flag)
    {
        header.unitLength = 0;
        header.count = 0;
        header.reserved = 0;
        header.errorCode = 0;
        header.unitLength = 0;
        header.totalLength = 0;
        unitInfo.checksum = 0;
        unitInfo.commandLength = 0;
        unitInfo.commandId = 0L;
        size = 0;
        state = 1;
        if(flag)
        {
            sent.removeAllElements();
            requests.removeAllElements();
        } else
        {
            parent.sendPendingCommand();
        }
    }

    /**
     * Returns null and changes nothing when there are no requests or a reply is still awaited.
     */
    public final ProfileHolder buildAggregate()
    {
        ProfileHolder holder = null;
        if(requests.isEmpty() || state != 1)
        {
            Logger.warning((new StringBuffer()).append("Getting Aggregate request failed Reason ::: state = ").append(state).append(" Num of request = ").append(requests.size()).toString());
            return holder;
        }
        AggregateHeader aggregateheader = header;
        size = 8;
        while(!requests.isEmpty())
        {
            holder = (ProfileHolder)requests.elementAt(0);
            // A command that cannot go inside an aggregate is returned alone if nothing is packed
            // yet; otherwise packing stops and it stays at the head of requests for the next call.
            if(!isCommandAllowed(holder.channel))
            {
                if(sent.isEmpty())
                {
                    requests.removeElementAt(0);
                    state = 2;
                    return holder;
                }
                break;
            }
            byte payload[] = (byte[])((BoosterPacket)holder.profile.payload).payloads.elementAt(0);
            // Each unit adds an 8-byte header and drops the payload's leading 20 bytes
            if(size + 8 + payload.length - 20 > 1446)
            {
                // A command too large for any aggregate is sent alone, like one that cannot be
                // aggregated.
                if(sent.isEmpty())
                {
                    requests.removeElementAt(0);
                    state = 2;
                    return holder;
                }
                Logger.error("Aggreagate packging hits the maximum size supported");
                break;
            }
            // Example: payloads of 120 and 60 bytes give 8 + (8+100) + (8+40) = 164.
            size = payload.length + 8 - 20 + size;
            sent.addElement(holder);
            requests.removeElementAt(0);
        }
        // Reaching here means at least one command was moved to sent, because the loop breaks only
        // when sent is non-empty.
        holder = new ProfileHolder(72);
        holder.profile.payload = new BoosterPacket();
        BufferStream bufferstream = new BufferStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bufferstream);
        // Prefixes the body with the parent's command header, passing 11 and the size counted
        // above.
        BoosterController.writeCommandHeader((BoosterPacket)holder.profile.payload, dataoutputstream, 11, size);
        // The aggregate header is eight bytes, two single bytes and three two-byte chars, matching
        // the 8 that size starts from.
        aggregateheader.totalLength = 8;
        aggregateheader.unitLength = 8;
        aggregateheader.count = sent.size();
        aggregateheader.errorCode = 0;
        aggregateheader.reserved = 0;
        BinaryStreams.writeUnsignedByte(dataoutputstream, aggregateheader.totalLength);
        BinaryStreams.writeUnsignedByte(dataoutputstream, aggregateheader.unitLength);
        BinaryStreams.writeChar(dataoutputstream, (char)aggregateheader.count);
        BinaryStreams.writeChar(dataoutputstream, (char)aggregateheader.errorCode);
        BinaryStreams.writeChar(dataoutputstream, (char)aggregateheader.reserved);
        int i = 0;
        for(; i < sent.size(); i++)
        {
            ProfileHolder profileholder = (ProfileHolder)sent.elementAt(i);
            byte unitPayload[] = (byte[])((BoosterPacket)profileholder.profile.payload).payloads.elementAt(0);
            CommandHeader commandheader = unitInfo;
            // Each unit header holds the mapped id as four bytes, then the trimmed length and the
            // checksum as two-byte chars; the checksum is 0 here because building needs state 1,
            // which only reset or the constructor sets.
            commandheader.commandId = BoosterController.mapCommandId(profileholder.channel);
            commandheader.commandLength = unitPayload.length - 20;
            commandheader = unitInfo;
            BinaryStreams.writeInt(dataoutputstream, commandheader.commandId);
            BinaryStreams.writeChar(dataoutputstream, (char)commandheader.commandLength);
            BinaryStreams.writeChar(dataoutputstream, (char)commandheader.checksum);
            try
            {
                // The first 20 bytes of each queued payload are skipped, matching the minus 20
                // counted in size.
                dataoutputstream.write(unitPayload, 20, unitPayload.length - 20);
            }
            catch(IOException ioexception)
            {
                Logger.error("Exception Occured while adding the command into the Queue");
            }
        }

        // The bytes become the aggregate's only payload, and state 2 blocks further builds until
        // parseResponse or failPending resets it.
        holder.profile.size = bufferstream.size();
        ((BoosterPacket)holder.profile.payload).payloads.addElement(bufferstream.toByteArray());
        state = 2;
        return holder;
    }

    /**
     * Null holders are ignored, and commands are packed in the order added.
     */
    public final void enqueue(ProfileHolder profileholder)
    {
        if(profileholder != null)
            requests.addElement(profileholder);
    }

    /**
     * i is the reply body length; it must equal the bytes left in the stream and be at least 8.
     * The result is 0 when every unit parsed and -1 on a size error.
     */
    public final int parseResponse(DataInputStream datainputstream, int i)
        throws IOException
    {
        int status = 0;
        BoosterPacket boosterpacket = new BoosterPacket();
        AggregateHeader aggregateheader = header;
        if(datainputstream.available() != i || i < 8)
        {
            Logger.warning("Size mismatch found while decding Aggregate command");
            status = -1;
        } else
        {
            aggregateheader.totalLength = BinaryStreams.readUnsignedByte(datainputstream);
            // totalLength may exceed 8, and the extra header bytes are skipped; it must fit in
            // what is left, counting the byte just read.
            if(aggregateheader.totalLength < 8 || aggregateheader.totalLength > datainputstream.available() + 1)
                status = -1;
            else
            {
                aggregateheader.unitLength = BinaryStreams.readUnsignedByte(datainputstream);
                aggregateheader.count = BinaryStreams.readChar(datainputstream);
                aggregateheader.errorCode = BinaryStreams.readChar(datainputstream);
                aggregateheader.reserved = BinaryStreams.readChar(datainputstream);
                datainputstream.skipBytes(aggregateheader.totalLength - 8);
                // A count mismatch is only logged; parsing goes on.
                if(aggregateheader.count != sent.size())
                    Logger.error((new StringBuffer()).append("ASSERT FAILED ::: Number of commands sent = ").append(sent.size()).append(" Response received of number = ").append(aggregateheader.count).toString());
            }
        }
        // Bytes left for unit headers and bodies; for example i 40 with totalLength 8 leaves 32.
        int remaining = i - aggregateheader.totalLength;
        // Ends at the first size error, when sent runs out, or after count units, so units beyond
        // those are never read.
        for(int unit = 0; status == 0 && !sent.isEmpty() && unit < aggregateheader.count; unit++)
        {
            CommandHeader commandheader = unitInfo;
            short unitSize = aggregateheader.unitLength;
            // The stream must hold exactly remaining bytes, enough for the eight-byte header and
            // for unitLength; header bytes past the first eight are skipped.
            if(datainputstream.available() == remaining && remaining >= 8 && remaining >= unitSize)
            {
                commandheader.commandId = BinaryStreams.readInt(datainputstream);
                commandheader.commandLength = BinaryStreams.readChar(datainputstream);
                commandheader.checksum = BinaryStreams.readChar(datainputstream);
                datainputstream.skipBytes(unitSize - 8);
                status = 0;
            } else
            {
                Logger.warning((new StringBuffer()).append("Size mismatch found while decoding unit command totalSize = ").append(remaining).append(" Actual commandSize = ").append(unitSize).append(" Expected = 8").append(" stream.available() = ").append(datainputstream.available()).toString());
                status = -1;
            }
            remaining -= aggregateheader.unitLength;
            if(status == 0)
            {
                // Replies match sent strictly by position, and currentCommand gets that command's
                // channel before handleResponse runs.
                boosterpacket.input = datainputstream;
                ProfileHolder profileholder = (ProfileHolder)sent.elementAt(0);
                sent.removeElementAt(0);
                parent.currentCommand = profileholder.channel;
                boosterpacket.length = (short)unitInfo.commandLength;
                // Whatever the handler leaves unread of the unit body is skipped so the next
                // header starts at the right byte; for example, length 30 with 12 read skips 18.
                int before = datainputstream.available();
                parent.handleResponse(boosterpacket, (int)unitInfo.commandId);
                int consumed = before - datainputstream.available();
                datainputstream.skipBytes(unitInfo.commandLength - consumed);
                remaining -= unitInfo.commandLength;
            }
        }

        // After an error every leftover command gets code -1 through the listener; after success,
        // leftovers the reply did not cover go back to the front of requests.
        while(!sent.isEmpty())
        {
            ProfileHolder profileholder = (ProfileHolder)sent.elementAt(0);
            sent.removeElementAt(0);
            if(status != 0)
            {
                Result result = new Result();
                result.code = -1;
                parent.callbackHolder.listener.onCommandResult(result, new Integer(profileholder.channel));
            } else
            {
                Logger.warning("Request response is not received for this request so queue it back");
                requests.insertElementAt(profileholder, 0);
            }
        }

        // reset(false) keeps requests and lets the parent send its pending command.
        reset(false);
        return status;
    }

    /**
     * Fails every command in the current aggregate with code -1, then resets without clearing
     * requests.
     */
    public final void failPending()
    {
        while(!sent.isEmpty())
        {
            ProfileHolder profileholder = (ProfileHolder)sent.elementAt(0);
            sent.removeElementAt(0);
            Result result = new Result();
            result.code = -1;
            parent.callbackHolder.listener.onCommandResult(result, new Integer(profileholder.channel));
        }

        reset(false);
    }

    /**
     * Hardware revision 6 or later takes any command in an aggregate; older hardware excludes four
     * mapped ids, which then go out alone.
     */
    public final boolean isCommandAllowed(int i)
    {
        return parent.hardwareRevision >= 6 || BoosterController.mapCommandId(i) != 12 && BoosterController.mapCommandId(i) != 21 && BoosterController.mapCommandId(i) != 103 && BoosterController.mapCommandId(i) != 157;
    }

    /**
     * Shared by building and parsing: totalLength and unitLength are single unsigned bytes on the
     * wire, and the other three are two-byte chars.
     */
    public final class AggregateHeader
    {

        public short totalLength;
        public short unitLength;
        public int count;
        public int errorCode;
        public int reserved;

        public AggregateHeader()
        {
            totalLength = 0;
            unitLength = 0;
            count = 0;
            errorCode = 0;
            reserved = 0;
        }
    }


    /**
     * Per-unit header: four-byte id, two-byte length and two-byte checksum; one instance is reused
     * for every unit.
     */
    public final class CommandHeader
    {

        public long commandId;
        public int commandLength;
        public int checksum;

        public CommandHeader()
        {
            commandId = 0L;
            commandLength = 0;
            checksum = 0;
        }
    }

}
