package p2p.session;

import app.log.Logger;
import app.log.Md5Digest;
import app.net.packets.P2PMessageHeader;

public final class PeerPair {

    public PeerPair(String input, String nonce) {
        this.baseKey = new PeerKey();
        this.baseKey.key = new Key(Md5Digest.md5Bytes(input.getBytes()));
        Logger.info(Md5Digest.md5Hex(input.getBytes()));
        byte[] data = new byte[("base").length() + this.baseKey.key.bytes.length + nonce.length()];
        System.arraycopy(("base").getBytes(), 0, data, 0, ("base").length());
        int pos = ("base").length();
        System.arraycopy(this.baseKey.key.bytes, 0, data, pos, this.baseKey.key.bytes.length);
        pos = pos + this.baseKey.key.bytes.length;
        System.arraycopy(nonce.getBytes(), 0, data, pos, nonce.length());
        Logger.info("Peer2Base " + Md5Digest.md5Hex(data));
        this.baseKey.value = Md5Digest.md5Bytes(data);
        this.peerKey = PeerKey.derive(input, nonce);
        this.activeKey = this.baseKey;
    }

    public final PeerKey getKey(int code) {
        PeerKey ret;
        switch (P2PMessageHeader.getPayloadLength(code)) {
            case 1:
            case 2:
                ret = this.activeKey;
                break;
            case 3:
                ret = this.peerKey;
                break;
            default:
                Logger.error("internal error");
                ret = null;
        }

        return ret;
    }

    public PeerKey baseKey;
    public PeerKey peerKey;
    public PeerKey activeKey;
}
