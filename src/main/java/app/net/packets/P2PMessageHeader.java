/*
 * Builds the fixed part of each peer message: optional 16-byte nonces keyA and keyB, then a
 * one-byte version, a one-byte type code and two bytes of flags. The size is 4, 20 or 36 bytes,
 * depending on which nonces are present. The static tables map a type code to a display name and
 * to a payload length for that type.
 */
package app.net.packets;

import app.netaddr.BinaryStreams;
import p2p.session.Nonce;

final public class P2PMessageHeader extends Message2 {
    /**
     * Either nonce may be null, which drops its 16 bytes from the header.
     */
    public Nonce keyA, keyB;
    public int version, typeCode, flags;

    public P2PMessageHeader(int typeCode, Nonce keyA, Nonce keyB) {
        this.keyA = keyA;
        this.keyB = keyB;
        this.typeCode = typeCode;
        // Version is always set to 2 here and flags start at 0; callers may change both afterwards
        // since the fields are public.
        version = 2;
        flags = 0;
    }

    // each present nonce takes 16 bytes
    @Override
    protected final int computeSize() {
        // Example: keyA set and keyB null gives 16 + 0 + 4 = 20 bytes.
        int length = ((keyB == null) ? 0 : 16) +
                ((keyA == null) ? 0 : 16) +
                1 + 1 + 2;

        return length;
    }

    @Override
    protected final byte[] serialize() {
        final byte[] out = new byte[getSize()];
        int i = 0;

        // DUMP KEYA
        if (keyA != null) {
            System.arraycopy(keyA.bytes, 0, out, i, 16);
            i += 16;
        }

        // DUMP KEYB
        if (keyB != null) {
            System.arraycopy(keyB.bytes, 0, out, i, 16);
            i += 16;
        }

        // DUMP VERSION
        i += BinaryStreams.putUnsignedByte(out, i, (short) version);

        // DUMP TYPE
        i += BinaryStreams.putUnsignedByte(out, i, (short) typeCode);

        // DUMP FLAGS
        i += BinaryStreams.putChar(out, i, (char) flags);

        // The flags field ends exactly at getSize(), so every byte of out is written.
        return out;
    }

    final public static String typeName(int p2pTypeId) {
        String typeName;

        // Codes 0 to 14 have names; any other code, including a negative one, yields UNKNOWN.
        switch (p2pTypeId) {
            case 0:
                typeName = "P2P_MSG_HELLO";
                break;
            case 1:
                typeName = "P2P_MSG_WELCOME";
                break;
            case 2:
                typeName = "P2P_MSG_LISTEN";
                break;
            case 3:
                typeName = "P2P_MSG_CONNECT";
                break;
            case 4:
                typeName = "P2P_MSG_FORWARD";
                break;
            case 5:
                typeName = "P2P_MSG_PEER_INFO";
                break;
            case 6:
                typeName = "P2P_MSG_LOGIN_ACK";
                break;
            case 7:
                typeName = "P2P_MSG_OFFER";
                break;
            case 8:
                typeName = "P2P_MSG_PROBE";
                break;
            case 9:
                typeName = "P2P_MSG_PROBE_ACK_1";
                break;
            case 10:
                typeName = "P2P_MSG_PROBE_ACK_2";
                break;
            case 11:
                typeName = "P2P_MSG_PROBE_DONE";
                break;
            case 12:
                typeName = "P2P_MSG_KEEPALIVE";
                break;
            case 13:
                typeName = "P2P_MSG_CLOSE";
                break;
            case 14:
                typeName = "P2P_MSG_DATA";
                break;
            default:
                typeName = "UNKNOWN";
                break;
        }

        return typeName;
    }

    public final static int getPayloadLength(int p2pTypeId) {
        int length;

        // Codes 15 and 16 have lengths here though typeName calls them UNKNOWN, and any code
        // outside 0 to 16 gives 0. Example: type 14 returns 3.
        switch (p2pTypeId) {
            case 0:
                length = 1;
                break;
            case 1:
                length = 2;
                break;
            case 2:
                length = 1;
                break;
            case 3:
                length = 1;
                break;
            case 4:
                length = 1;
                break;
            case 5:
                length = 0 + 2;
                break;
            case 6:
                length = 0 + 2;
                break;
            case 7:
                length = 0 + 3;
                break;
            case 8:
                length = 0 + 3;
                break;
            case 9:
                length = 0 + 3;
                break;
            case 10:
                length = 0 + 3;
                break;
            case 11:
                length = 0 + 3;
                break;
            case 12:
                length = 0 + 3;
                break;
            case 13:
                length = 0 + 3;
                break;
            case 14:
                length = 0 + 3;
                break;
            case 15:
                length = 0 + 4;
                break;
            case 16:
                length = 0 + 4;
                break;
            default:
                length = 0;
                break;
        }

        return length;
    }
}
