/*
 * Wraps one RtpSession for a single payload type. The factory either binds a local RTP socket on
 * an even port with its RTCP socket on the next port, or binds nothing when a TCP socket carries
 * the stream. It then gives the sockets, payload type and remote destination to the session. Every
 * later call forwards to that session, and stop closes it before dropping its destination
 * addresses.
 */
package app.rtp;

import app.log.Logger;

import media.hls.MediaFrame;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

// RTP DATA ENDPOINT
public final class RtpEndpoint {
    /**
     * Created once in the constructor; every other method dereferences it.
     */
    private RtpSession session = null;

    // Total minus consumed bytes, as set by setOffset
    private int offset = 0;

    /**
     * rtpPort and rtcpPort are the remote destination ports handed to setDestination; the local
     * ports are chosen by the binding loop below.
     */
    private RtpEndpoint(int rtpPort, int rtcpPort, String destination, int payloadType, Socket tcpSocket) throws SocketException, UnknownHostException {
        DatagramSocket rtpSocket = null, rtcpSocket = null;
        if (tcpSocket == null) {
            // The rtp port should be even and the rtcp port is rtp port + 1
            rtpSocket = null;
            // Tries at most twice. For example, if the system picks 50001, that socket is closed
            // and 50002 is bound for RTP, then 50003 for RTCP.
            for (int i = 0; i < 2; i++) {
                rtpSocket = new DatagramSocket();
                int port = rtpSocket.getLocalPort();
                // An odd ephemeral port is replaced by the next even port; if that bind fails, the
                // next attempt starts over.
                if (port % 2 != 0) {
                    rtpSocket.close();
                    rtpSocket = null;
                    try {
                        rtpSocket = new DatagramSocket(++port);
                    } catch (SocketException e) {
                        continue;
                    }
                }

                try {
                    // If the RTCP bind at RTP port plus one fails, the RTP socket is closed and
                    // the loop retries.
                    rtcpSocket = new DatagramSocket(rtpSocket.getLocalPort() + 1);
                    break;
                } catch (SocketException e) {
                    rtpSocket.close();
                }
            }
        }

        // In TCP mode both datagram sockets stay null and the session writes to tcpSocket instead.
        session = new RtpSession(rtpSocket, rtcpSocket, tcpSocket);
        session.setPayloadType(payloadType);
        // In UDP mode with rtcpPort >= 0 this also starts the session's RTCP receive thread; its
        // return code is ignored.
        session.setDestination(destination, rtpPort, rtcpPort);
        Logger.debug("RTP server sratred for payload type = " + session.getPayloadType());
    }

    public static RtpEndpoint create(int rtpPort, int rtcpPort, String destination, int payloadType, Socket tcpSocket) throws SocketException, UnknownHostException {
        return new RtpEndpoint(rtpPort, rtcpPort, destination, payloadType, tcpSocket);
    }

    public final void sendBye() throws IOException {
        session.sendBye();
    }

    public final void sendData(MediaFrame dataBuffer, int sizeBuffer, long timestamp, boolean end, int s) {
        // The packet carries the counter value read before the advance: a counter of 100 sends
        // packet 100 and leaves 101. Passing an explicit array stops session.sendData from
        // advancing the counter again.
        int seqNumber = session.getSeqNumber();
        session.nextSeqNumber();
        // Single-element arrays make this exactly one packet; a nonzero result is only logged.
        int res = session.sendData(dataBuffer, new int[]{sizeBuffer}, new boolean[]{end}, timestamp, new long[]{seqNumber}, s);
        if (res != 0) Logger.error("Unable to send the data properlly ATTENTIONNNNNNNNNNNNNNNNNNNNNNNNNNNNN");
    }

    public final void setOffset(int total, int consumed) {
        // Example: total 1500 and consumed 1200 store 300, which getBlockSize returns.
        this.offset = total - consumed;
    }

    public final int getBlockSize() {
        return this.offset;
    }

    public final int getRtcpLocalPort() {
        return session.getRtcpLocalPort();
    }

    public final int getRtpLocalPort() {
        return session.getRtpLocalPort();
    }

    public final int getSeqNumber() {
        return session.getSeqNumber();
    }

    public final long getSsrc() {
        return this.session.getSsrc();
    }

    public final void setSampleRate(long sampleRate) {
        this.session.setSampleRate(sampleRate);
    }

    public final void stop() {
        // Closing first stops the RTCP thread and sockets; the addresses are cleared only
        // afterwards.
        session.close();
        session.clearDestination();
        Logger.debug("RTP server Stopped for payload type = " + session.getPayloadType());
    }
}
