package p2p.session;

import app.log.P2PConnection;
import app.netaddr.PeerRecord;

public final class DualRoute {

    private DualRoute() {
    }

    public DualRoute(byte version) {
        this.first = new RouteState((byte) 0);
        this.second = new RouteState((byte) 0);
    }

    public final void setDescriptor(CipherCore cipherCore, Marker marker) {
        this.descriptor = cipherCore;
        this.marker = marker;
    }

    public final boolean hasRoute(int index) {
        boolean result;
        switch (index) {
            case 0:
                if (this.first.network != null) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            case 1:
                if (this.second.network != null) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            default:
                if (this.first.network != null || this.second.network != null) {
                    result = true;
                } else {
                    result = false;
                }
        }

        return result;
    }

    public final RouteState selectRoute() {
        RouteState state = null;
        if (this.activeIndex == 1) {
            if (this.second.network != null) {
                state = this.second;
            } else if (this.first.network != null) {
                state = this.first;
            }
        } else if (this.first.network != null) {
            state = this.first;
        } else if (this.second.network != null) {
            state = this.second;
        }

        return state;
    }

    public final void releaseRoutes() {
        this.first.clear();
        this.second.clear();
    }

    public final Nonce getPacketHandle() {
        RouteState route = this.selectRoute();
        return route != null ? route.nonce : null;
    }

    public final Nonce getRoute(PeerRecord target, int index) {
        RouteState route = this.findRoute(target);
        return route != null ? index > 0 ? route.nonceA : route.nonce : null;
    }

    public final RouteState findRoute(PeerRecord target) {
        return this.first.address.matches(target) ? this.first : (this.second.address.matches(target) ? this.second : null);
    }

    public final Header getHeader() {
        RouteState route = this.selectRoute();
        return route != null ? route.header : null;
    }

    public final void sendPacket(Packet packet) {
        RouteState currentRoute = this.selectRoute();
        if (currentRoute != null) {
            packet.address = currentRoute.address;
        }
        if (currentRoute != null && currentRoute.network != null) {
            if (this.marker != null) {
                Marker marker = this.marker;
                CipherCore cipherCore = this.descriptor;
                P2PConnection connection = currentRoute.network;
            }

            currentRoute.network.sendPacket(packet);
        } else {
            packet.release();
        }
    }

    @Override
    public final Object clone() {
        DualRoute clone = new DualRoute();
        clone.activeIndex = this.activeIndex;
        clone.first = (RouteState) this.first.clone();
        clone.second = (RouteState) this.second.clone();
        clone.marker = this.marker;
        clone.descriptor = this.descriptor;
        return clone;
    }

    public final void toggle() {
        if (this.activeIndex == 1) {
            this.activeIndex = 0;
        } else {
            this.activeIndex = 1;
        }

    }

    public CipherCore descriptor;
    public RouteState first;
    public RouteState second;
    public int activeIndex;
    private Marker marker;
}
