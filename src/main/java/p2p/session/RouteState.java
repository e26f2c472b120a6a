package p2p.session;

import app.log.FrameUtils;
import app.log.P2PConnection;
import app.net.packets.AddressedHeader;
import app.netaddr.PeerRecord;

public final class RouteState {
    private RouteState() {
    }

    public RouteState(byte version) {
        this.nonce = new Nonce();
    }

    public final void clear() {
        if (this.network != null) {
            this.network.release();
        }

        this.network = null;
        this.nonce.randomize();
    }

    public final void setAddress(PeerRecord target) {
        this.nonce.randomize();
        if (target != null && target.address.text != null) {
            this.address = target;
        } else {
            return;
        }
    }

    @Override
    public final Object clone() {
        RouteState myClone = new RouteState();
        myClone.network = this.network;
        if (myClone.network != null) {
            myClone.network.addRef();
        }
        myClone.nonce = (Nonce) this.nonce.clone();
        myClone.nonceA = this.nonceA == null ? null : (Nonce) this.nonceA.clone();
        myClone.address = (PeerRecord) this.address.clone();
        myClone.keyState = (AddressedHeader) this.keyState.clone();
        myClone.bufferA = FrameUtils.copyBytes(this.bufferA);
        myClone.bufferB = FrameUtils.copyBytes(this.bufferB);
        return myClone;
    }

    public AddressedHeader keyState;
    public P2PConnection network;
    public Header header;
    public Nonce nonce;
    public Nonce nonceA;
    public PeerRecord address;
    public byte[] bufferA;
    public byte[] bufferB;
}
