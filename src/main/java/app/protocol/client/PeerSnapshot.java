package app.protocol.client;

import app.net.records.MicroTime;
import p2p.session.Packet;

/**
 * Snapshot of a packet together with the time it was taken; the constructor stamps the current
 * time.
 */
public final class PeerSnapshot {
    public MicroTime stopwatch;
    public Packet message;
    
    public PeerSnapshot() {
    	this.stopwatch = new MicroTime();
        this.stopwatch.setNow();
    }
    
    // return a copy of this object, but with the packet held in this record retained
    @Override
    public final Object clone() {
        PeerSnapshot ps = new PeerSnapshot();
        
        // Copy the time value rather than sharing the MicroTime, so later setNow calls on either
        // copy leave the other alone.
        ps.stopwatch.micros = this.stopwatch.micros;
        ps.message = message; // retained
        
        return ps;
    }
}
