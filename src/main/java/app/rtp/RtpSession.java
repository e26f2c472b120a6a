/*
 * Sends RTP packets and RTCP reports for one payload type and parses the reports that come back.
 * sendData writes a 12-byte RTP header into the caller's MediaFrame buffer in front of each
 * payload slice. It sends the result by UDP, or in TCP mode adds a four-byte interleave prefix and
 * writes it to the socket. When at least 5000 ms have passed since the last report, it first emits
 * a sender report plus SDES. In UDP mode setDestination starts RtcpThread, which parses incoming
 * reports and signals the video activity when reported loss changes; close clears the shared
 * running flag, closes the sockets and joins that thread.
 */
package app.rtp;

import app.log.Logger;

import app.netaddr.BinaryStreams;

import com.evnetia.android.havaplayer.video.Video;

import com.evnetia.android.havaplayer.video.VideoConnectionController;

import media.hls.MediaFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

// RTP session bound to one payload type. Sends RTP packets and RTCP reports
// over UDP, or interleaved over a TCP socket when one is given.
public final class RtpSession {
    // Ports
    private int rtpPort;
    /**
     * In TCP mode rtpPort and rtcpPort are written as the channel byte of the interleave prefix
     * instead of serving as UDP ports.
     */
    private int rtcpPort;

    // RTP and RTCP data transceiver
    private DatagramSocket rtpSocket = null, rtcpSocket = null;

    // RTP session is bound to a payload type.
    private int payloadType = 0;

    // The sequence number of the packet to be sent.
    private int seqNumber = 0;

    // The number of total packets sent over this RTP Session.
    private int packetCount = 0;

    // The number of total bytes sent over this RTP Session.
    private int octetCount = 0;

    // The timestamp of the last packet sent.
    private long timestamp = 0;

    // The random generator to generate the ssrc and the initial sequence number
    private Random random = null;

    // The ssrc is the identifier of this source.
    private long ssrc;

    // The canonical name of this endpoint (user@host).
    private String cname = null;

    // RTP data transceiver
    private DatagramPacket sendPacket = null;

    // Socket Address to send the packet over
    private InetSocketAddress rtpAddress = null, rtcpAddress = null;

    // The lost packet commulative number
    private int cumulativeLost = 0;

    // RTCP thread
    private boolean running = true;
    /**
     * Started only by setDestination in UDP mode; close joins it when it is non-null.
     */
    private RtcpThread rtcpThread = null;

    /**
     * A non-null socket selects TCP mode throughout: the datagram sockets are not used and the
     * local-port getters return 0.
     */
    private Socket tcpSocket = null;
    /**
     * Starts at 0, so the first packet sent always triggers a sender report.
     */
    private long lastReportTime = 0;

    /**
     * Read only by the audio branch of the sender-report timestamp conversion.
     */
    private long sampleRate;

    public RtpSession(DatagramSocket rtpSocket, DatagramSocket rtcpSocket, Socket tcpSocket) {
        this.rtpSocket = rtpSocket;
        this.rtcpSocket = rtcpSocket;

        this.tcpSocket = tcpSocket;

        // Generate the cname and the ssrc
        String localName;
        // In TCP mode rtpSocket may be null, so a fixed host name is used.
        if (this.tcpSocket == null)
            localName = rtpSocket.getLocalAddress().getCanonicalHostName();
        else
            localName = "localhost";
        // cname must be set before initRandom runs, because the seed includes cname.hashCode().
        cname = System.getProperty("user.name") + "@" + localName;
        if (random == null)
            initRandom();
        // Stored as a long, so negating even the minimum int gives a positive value; ssrc ends up
        // between 0 and 2^31.
        this.ssrc = random.nextInt();
        if (this.ssrc < 0) this.ssrc *= -1;

        // Initialize the Sequence Number
        initSeqNumber();

        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Logger.info("RTPSession sleep failed");
        }
    }

    public final class ReceptionReport {
        public int ssrc = 0;
        public int fractionLost = 0;
        public int cumulativeLost = 0;
        public int highestSeq = 0;
        public int jitter = 0;
        public int lastSr = 0;
        public int delay = 0;

        /**
         * Reads one 24-byte report block field by field, in wire order.
         */
        public ReceptionReport(DataInputStream is) throws IOException {
            this.ssrc = is.readInt();
            long t = BinaryStreams.readInt(is);
            // The top 8 bits of the word are the fraction lost and the low 24 bits are the
            // cumulative loss: 0x05000010 gives fraction 5 and cumulative 16.
            this.fractionLost = 0xFF000000 & (int) t;
            this.fractionLost >>>= 24;
            this.cumulativeLost = 0xFFFFFF & (int) t;
            this.highestSeq = is.readInt();
            this.jitter = is.readInt();
            this.lastSr = is.readInt();
            this.delay = is.readInt();
        }
    }

    public final class RtcpPacket {
        // The First byte Information Fields
        public int version = 0;
        public boolean isPadding = false;
        public int reportCount = 0;

        // The Second byte Information Fields
        public int packetType = 0;

        // The third and fourth byte Information Fields
        public int length = 0;

        // The sender's SSRC
        public int senderSsrc = 0;

        // Sender Report specific Information
        public long ntpTimestamp = 0;
        public int rtpTimestamp = 0;
        public int senderPacketCount = 0;
        public int senderOctetCount = 0;

        // Report blocks
        public ReceptionReport[] reportBlocks = null;

        // TODO: Other informations that is important and are in custom
        // reserved area is not supported.

        public RtcpPacket(DataInputStream dis) throws IOException {
            // Example: a first byte of 0x81 gives version 2, no padding and report count 1.
            short temp = BinaryStreams.readUnsignedByte(dis);
            this.version = (temp & 0xC0) >> 6;
            this.isPadding = (temp & 0x20) != 0;
            this.reportCount = temp & 0x1F;

            this.packetType = BinaryStreams.readUnsignedByte(dis);
            // The length is read as an unsigned 16-bit value.
            this.length = BinaryStreams.readChar(dis);
            this.senderSsrc = dis.readInt();

            // 200: sender report, 201: receiver report
            if (this.packetType == 201 ||
                this.packetType == 200) {
                // A sender report carries 20 more bytes (NTP time, RTP time, two counters) before
                // the report blocks.
                if (this.packetType == 200) {
                    this.ntpTimestamp = dis.readLong();
                    this.rtpTimestamp = dis.readInt();
                    this.senderPacketCount = dis.readInt();
                    this.senderOctetCount = dis.readInt();
                }
                boolean lost = false;
                this.reportBlocks = new ReceptionReport[this.reportCount];
                for (int i = 0; i < this.reportCount; i++) {
                    this.reportBlocks[i] = new ReceptionReport(dis);
                    // cumulativeLost here is the session's field, because RtcpPacket has none, so
                    // it persists across packets. If the last value was 0 and a block reports 3,
                    // loss is flagged and 3 is stored; a later block reporting 3 triggers nothing.
                    if (cumulativeLost != this.reportBlocks[i].cumulativeLost) {
                        lost = true;
                        cumulativeLost = this.reportBlocks[i].cumulativeLost;
                    }
                }
                if (lost) {
                    // On changed loss the packet is logged, and a non-audio session with a live
                    // video activity gets onInfo(null, -1, 14).
                    VideoConnectionController vcc = VideoConnectionController.getInstance();
                    printReport();
                    if (vcc != null) {
                        Video video = VideoConnectionController.getVideoActivity();
                        // 97 is the audio payload type
                        if ((video != null) && (video instanceof Video) &&
                            (payloadType != 97))
                            video.onInfo(null, -1, 14);
                    }
                }
            }
        }

        /**
         * Dumps every parsed field at error level, labelled Audio or Video by payload type and SR
         * or RR by packet type.
         */
        private void printReport() {
            String name = "Video ";
            if (payloadType == 97) {
                name = "Audio ";
            }
            Logger.error("============================= " +
                    name + (this.packetType == 200 ? "SR" : "RR") +
                    " ================================");
            Logger.error("Version = " + this.version);
            Logger.error("isPadding = " + this.isPadding);
            Logger.error("reportCount = " + this.reportCount);
            Logger.error("packetType = " + this.packetType);
            Logger.error("length = " + this.length);
            Logger.error("ssrcOfSender = " + this.senderSsrc);

            if (this.packetType == 200) {
                Logger.error("ntpTimestamp = " + this.ntpTimestamp);
                Logger.error("rtpTimestamp = " + this.rtpTimestamp);
                Logger.error("senderPacketCount = " + this.senderPacketCount);
                Logger.error("senderOctetCount = " + this.senderOctetCount);
            }
            // Only reached after reportBlocks has been filled with reportCount entries.
            for (int i = 0; i < this.reportCount; i++) {
                Logger.error("*************************** Internal Report " + i + " **************************");
                Logger.error("SSRC = " + this.reportBlocks[i].ssrc);
                Logger.error("Fraction Lost = " + this.reportBlocks[i].fractionLost);
                Logger.error("Commulative lost = " + this.reportBlocks[i].cumulativeLost);
                Logger.error("InterArrival Jitter = " + this.reportBlocks[i].jitter);
                Logger.error("Highest Seq received = " + this.reportBlocks[i].highestSeq);
                Logger.error("Last SR timestamp = " + this.reportBlocks[i].lastSr);
                Logger.error("Delay since last SR or RR = " + this.reportBlocks[i].delay);
                Logger.error("********************************************************************************");
            }
            Logger.error("====================================================================================");
        }
    }

    /**
     * Writes the 12-byte RTP header into array[s] through array[s + 11]; the caller must leave
     * that room in front of the payload.
     */
    private void writeHeader(byte[] array, boolean end, int seqNumber, long timestamp, int s) {
        // The first byte
        array[s] = (byte) 0x80; // 1000 0000

        // The second byte: marker bit and payload type
        array[s + 1] = (byte) payloadType;
        // The marker bit goes into the top bit of the payload-type byte: payload type 96 with end
        // set gives 0xE0.
        array[s + 1] |= (end ? (byte) 0x80 : 0x00);

        // The third and the fourth bytes
        // The sequence number
        byte[] bytes = new byte[2];
        // The sequence number is written big-endian: 0x1234 becomes 0x12 then 0x34.
        bytes[0] = (byte) ((seqNumber >> 8) & 0xFF);
        bytes[1] = (byte) (seqNumber & 0xFF);
        array[s + 2] = bytes[0];
        array[s + 3] = bytes[1];

        // The next four bytes
        // The timestamp
        bytes = ByteConverter.toBytes(timestamp);
        // Copies the first four bytes returned by ByteConverter.toBytes.
        for (int i = 0; i < 4; i++) array[s + i + 4] = bytes[i];

        // The last four bytes
        // The Synchronization Source (SSRC)
        System.arraycopy(ByteConverter.toBytes(ssrc), 0, array, s + 8, 4);

        // TODO: add 4 (not compulsary) Contributing Sources for tracing purpose.
    }


    // Sends each slice of the buffer as one RTP packet, over UDP or interleaved
    // on the TCP socket. Returns -1 on failure.
    public final int sendData(MediaFrame dataBuffer, int[] sizeBuffer, boolean[] ends, long timestamp, long[] seqNumbers, int s) {
        // A negative timestamp is replaced by the current wall-clock milliseconds.
        if (timestamp < 0) timestamp = System.currentTimeMillis();
        for (int i = 0; i < sizeBuffer.length; i++) {
            // With no explicit numbers, each slice advances the counter and uses the new value.
            long seqNumber = (seqNumbers == null ? nextSeqNumber() : seqNumbers[i]);
            Logger.checkCondition(sizeBuffer[i] > 0, "Size of packet to send cannot be <= 0 " +
                    "Payload type = " + payloadType);
            // Each slice has 4 reserved bytes at s for the TCP prefix, the RTP header at s + 4,
            // and then sizeBuffer[i] payload bytes.
            writeHeader(dataBuffer.data, ends[i], (int) seqNumber, timestamp, s + 4);
            try {
                // The report check runs before each packet, so a sender report goes out once 5000
                // ms have elapsed since the last one.
                if (System.currentTimeMillis() - lastReportTime >= 5000) {
                    lastReportTime = System.currentTimeMillis();
                    sendSenderReport();
                }
                if (tcpSocket == null) {
                    if (sendPacket == null) {
                        // The datagram starts at the header. For s = 0 and size 1000, bytes 4 to
                        // 1015 (1012 bytes) are sent. The packet object is reused by later calls.
                        sendPacket = new DatagramPacket(dataBuffer.data, s + 4, sizeBuffer[i] + 16 - 4, rtpAddress);
                    } else {
                        sendPacket.setSocketAddress(rtpAddress);
                        sendPacket.setData(dataBuffer.data, s + 4, sizeBuffer[i] + 16 - 4);
                    }
                    rtpSocket.send(sendPacket);
                } else {
                    // Interleaved framing: '$', the channel byte, and a 16-bit length that
                    // excludes these 4 bytes, so the same 1000-byte payload writes 1016 bytes with
                    // length 1012.
                    BinaryStreams.putUnsignedByte(dataBuffer.data, s, (short) '$');
                    BinaryStreams.putUnsignedByte(dataBuffer.data, s + 1, (short) rtpPort);
                    BinaryStreams.putChar(dataBuffer.data, s + 2, (char) (sizeBuffer[i] + 16 - 4));
                    tcpSocket.getOutputStream().write(dataBuffer.data, s, sizeBuffer[i] + 16);
                    tcpSocket.getOutputStream().flush();
                }
                // The last sent timestamp feeds the next sender report.
                this.timestamp = timestamp;
            } catch (Exception e) {
                Logger.logException(e);
                // A failure returns at once. Slices sent earlier in this call are already counted;
                // this one is not.
                return -1;
            }

            // The offset advances by the payload size only.
            s += sizeBuffer[i];

            packetCount++;
            octetCount += sizeBuffer[i];
        }
        return 0;
    }

    public final int setDestination(String address, int rtpPort, int rtcpPort) {
        int res = 0;

        // A port of 0 or less leaves the RTP address unset.
        if (rtpPort > 0) {
            try {
                this.rtpPort = rtpPort;
                rtpAddress = new InetSocketAddress(address, rtpPort);
            } catch (Exception e) {
                Logger.error("Couldn't resolve RTP address " + address);
                res = -1;
            }
        }

        // Unlike the RTP branch, port 0 is accepted. The RTCP thread is started only in UDP mode.
        if (rtcpPort >= 0) {
            try {
                this.rtcpPort = rtcpPort;
                rtcpAddress = new InetSocketAddress(address, rtcpPort);
            } catch (Exception e) {
                Logger.error("Couldn't resolve RTCP address " + address);
                res = -1;
            }

            if (tcpSocket == null) {
                Logger.error("Creating RTCP thread for the payload type = " + payloadType);
                rtcpThread = new RtcpThread();
                rtcpThread.start();
            }
        }
        return res;
    }

    /**
     * Called by RtpEndpoint.stop after close.
     */
    public final void clearDestination() {
        rtpAddress = null;
        rtcpAddress = null;
    }

    /**
     * Clearing running and then closing the sockets ends the receive loop, since closing the
     * socket makes the blocked receive throw.
     */
    public final void close() {
        running = false;
        if (tcpSocket == null) {
            rtpSocket.close();
            rtcpSocket.close();
        }
        try {
            if (rtcpThread != null) {
                Logger.error("Lets join with RTCP thread for payload type = " + payloadType);
                rtcpThread.join();
                Logger.error("Joining with RTCP thread done");
            }
        } catch (InterruptedException e) {
            Logger.logException(e);
        }
    }

    public final class RtcpThread extends Thread {
        public RtcpThread() {
            // Sets the shared session flag back to true on construction.
            running = true;
        }

        @Override
        public final void run() {
            // setData restores the full length on each pass, because receive shrinks the packet
            // length to the size of the last datagram.
            byte[] array = new byte[1600];
            DatagramPacket packet = new DatagramPacket(array, array.length);

            while (running) {
                packet.setSocketAddress(rtcpAddress);
                packet.setData(array, 0, array.length);
                try {
                    rtcpSocket.receive(packet);
                } catch (IOException e) {
                    Logger.logException(e);
                    running = false;
                    break;
                }
                try {
                    // The packet is built only for the side effects of its constructor (loss
                    // tracking, logging, notification) and is then discarded.
                    RtcpPacket rtcpPacket = new RtcpPacket(new DataInputStream(new ByteArrayInputStream(array)));
                } catch (IOException e) {
                    running = false;
                    Logger.logException(e);
                    break;
                }
            }
        }
    }

    public final long getSsrc() {
        return ssrc;
    }

    public final int setPayloadType(int payloadType) {
        // Accepts 0 to 128; any other value returns -1 and keeps the previous payload type.
        if ((payloadType > 128) || (payloadType < 0)) return -1;
        this.payloadType = payloadType;
        return this.payloadType;
    }

    public final int getPayloadType() {
        return this.payloadType;
    }

    public final int nextSeqNumber() {
        // Returns the incremented value, wrapping 65535 to 0.
        seqNumber++;
        if (seqNumber > 65535) seqNumber = 0;
        return seqNumber;
    }

    private void initRandom() {
        // Seeds the generator from the time, thread id, thread hash and cname hash.
        this.random = new Random(System.currentTimeMillis() +
                Thread.currentThread().getId() - Thread.currentThread().hashCode() + cname.hashCode());
    }

    private void initSeqNumber() {
        if (random == null) initRandom();
        // Made non-negative, then divided by 10 until it fits 16 bits: 1234567 gives 123456 and
        // then 12345.
        seqNumber = random.nextInt();

        // The range of the sequence number is 0 - 65535 (2^16 - 1)
        if (seqNumber < 0) seqNumber = -seqNumber;
        while (seqNumber > 65535) {
            seqNumber = seqNumber / 10;
        }
    }

    public final int getRtpLocalPort() {
        return (tcpSocket == null ? rtpSocket.getLocalPort() : 0);
    }

    public final int getRtcpLocalPort() {
        return (tcpSocket == null ? rtcpSocket.getLocalPort() : 0);
    }

    public final int getSeqNumber() {
        return this.seqNumber;
    }

    public final void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }

    public final void sendBye() throws IOException {
        byte[] data;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // In TCP mode 4 placeholder bytes are reserved; they are overwritten with the interleave
        // prefix before writing.
        if (tcpSocket != null) {
            for (int i = 0; i < 4; i++) {
                BinaryStreams.writeUnsignedByte(dos, (short) 0);
            }
        }

        // This is a BYE with one source: the length of 1 means two 32-bit words, 8 bytes in total.
        BinaryStreams.writeUnsignedByte(dos, (short) 0x81); // Version 2, count 1
        BinaryStreams.writeUnsignedByte(dos, (short) 203); // Packet type: BYE
        BinaryStreams.writeChar(dos, (char) 1);
        BinaryStreams.writeInt(dos, this.ssrc);
        data = baos.toByteArray();
        if (tcpSocket == null) {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            packet.setSocketAddress(rtcpAddress);
            rtcpSocket.send(packet);
        } else {
            BinaryStreams.putUnsignedByte(data, 0, (short) '$');
            BinaryStreams.putUnsignedByte(data, 1, (short) rtcpPort);
            // The length excludes the 4-byte prefix.
            BinaryStreams.putChar(data, 2, (char) (data.length - 4));
            tcpSocket.getOutputStream().write(data, 0, data.length);
            tcpSocket.getOutputStream().flush();
        }
    }

    /**
     * Builds a compound packet of a sender report with no report blocks followed by an SDES chunk,
     * and sends it by UDP or interleaved on TCP.
     */
    private void sendSenderReport() throws IOException {
        byte[] data;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        if (tcpSocket != null) {
            for (int i = 0; i < 4; i++) {
                BinaryStreams.writeUnsignedByte(dos, (short) 0);
            }
        }
        BinaryStreams.writeUnsignedByte(dos, (short) 0x80); // Version 2, count 0
        BinaryStreams.writeUnsignedByte(dos, (short) 200); // Packet type: sender report
        // A length of 6 means seven 32-bit words, 28 bytes: header, SSRC, 8-byte NTP time, RTP
        // time, packet count and octet count.
        BinaryStreams.writeChar(dos, (char) 6);
        BinaryStreams.writeInt(dos, ssrc);
        long timeStamp;
        // For payload type 97 the stored timestamp is scaled by sampleRate / 1024 / 90; for any
        // other type it is divided by 90. Either way the result is treated as milliseconds below.
        if (payloadType == 97) timeStamp = timestamp * sampleRate / 1024 / 90;
        else timeStamp = timestamp / 90;

        // The whole seconds plus a fixed offset fill the NTP seconds word, and the millisecond
        // remainder becomes a 32-bit fraction. For 1500 that gives offset + 1 seconds and a
        // fraction of 0.5 × 0xFFFFFFFF, which is 2147483647.
        long ntpTimeSeconds = 2208988800L + timeStamp / 1000;
        long remainder = timeStamp % 1000;
        long interval = (long) (remainder / 1000.0 * 0xFFFFFFFFL);
        BinaryStreams.writeInt(dos, ntpTimeSeconds);
        BinaryStreams.writeInt(dos, interval);
        BinaryStreams.writeInt(dos, timestamp);
        BinaryStreams.writeInt(dos, packetCount);
        BinaryStreams.writeInt(dos, octetCount);
        // Put the CNAME
        byte[] temp = new byte[6];
        temp[0] = 'A';
        temp[1] = 'B';
        temp[2] = 'C';
        temp[3] = 'D';
        temp[4] = 'E';
        temp[5] = 0;
        // ss marks where the SDES packet starts and s marks its length field, which is patched
        // once the total size is known.
        int ss = baos.size();
        BinaryStreams.writeUnsignedByte(dos, (short) 0x81); // Version 2, count 1
        BinaryStreams.writeUnsignedByte(dos, (short) 202); // Packet type: SDES
        int s = baos.size();
        BinaryStreams.writeChar(dos, (char) 0);
        BinaryStreams.writeInt(dos, this.ssrc);
        BinaryStreams.writeUnsignedByte(dos, (short) 0x1);
        BinaryStreams.writeUnsignedByte(dos, (short) temp.length);
        dos.write(temp);
        data = baos.toByteArray();
        // The SDES part is 4 header + 4 SSRC + 1 type + 1 length + 6 text = 16 bytes, so the
        // length field is 16 / 4 − 1 = 3.
        BinaryStreams.putChar(data, s, (char) ((data.length - ss) / 4 - 1));
        if (tcpSocket == null) {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            packet.setSocketAddress(rtcpAddress);
            rtcpSocket.send(packet);
        } else {
            // The interleave prefix replaces the 4 placeholder bytes, using rtcpPort as the
            // channel and a length that excludes the prefix.
            BinaryStreams.putUnsignedByte(data, 0, (short) '$');
            BinaryStreams.putUnsignedByte(data, 1, (short) rtcpPort);
            BinaryStreams.putChar(data, 2, (char) (data.length - 4));
            tcpSocket.getOutputStream().write(data, 0, data.length);
            tcpSocket.getOutputStream().flush();
        }
    }
}
