package app.protocol.client;

import app.log.Logger;
import app.net.records.AddressRecord;
import app.net.records.MicroTime;
import app.net.records.fields.ShortSequence;
import app.net.records.fields.TimerState;
import p2p.session.Packet;

/**
 * Keeps track of statistics for a burst sample and records the result
 * when the running burst sample finishes processing.
 */
public final class BurstTracker {
	/** Stats from the current burst that is being aggregated */
	BurstStats stats;
	/** Info for last complete burst sample */
	BurstSample burstSample;
	/**
	 * When false, the timer state of the burst sample is updated from every finished burst
	 */
	boolean adaptive;
	/** Listener for finished burst samples */
	BurstListener listener;
	
	/**
	 * Initialize this instance
	 */
	public final void init() {
		// Must be called before onPacket, because stats is dereferenced without checks.
		this.stats = new BurstStats();
	    this.burstSample = new BurstSample();
	}
	
	/**
	 * Finish processing a burst
	 */
	private void finishBurst() {
		BurstSample sample;
	    TimerState pt;
	    int err, count;
	    long dt, pdur;

	    Logger.checkCondition(stats.valid, "this.burst.valid != 0");
	    Logger.checkCondition(stats.received != 0, "this.burst.pkts_received != 0");
	    Logger.checkCondition(stats.probes <= stats.received, "this.burst.pkts_probes <= this.burst.pkts_received");

	    // The offset span gives the number of packet intervals; for example, offsets 2 to 10 give
	    // 8. An empty span zeroes the duration, and a zero duration over a non-empty span becomes
	    // 1000 µs.
	    count = stats.maxOffset - stats.minOffset;
	    dt = stats.lastTime.microsSince(stats.startTime); 
	    if (count <= 0) {
	        count = 0;
	        dt = 0;
	    } else {
	        if (dt == 0) dt = 1000;
	    }
	    sample = this.burstSample;
	    sample.ready = false;
	    sample.valid = false;
	    // A burst that received more packets than it expected is discarded; the sample stays not
	    // ready and not valid.
	    if (stats.received <= stats.expected) {
	        sample.firstSeq = stats.firstSeq;
	        sample.tag = stats.tag;
	        sample.durationUs = dt;
	        sample.sampleCount = count;
	        sample.expected = stats.expected;
	        sample.received = stats.received;
	        sample.probes = stats.probes;
	        sample.flagged = stats.flagged;
	        sample.startTime = (MicroTime)stats.startTime.clone();
	                
	        // update the timer state
	        if (!adaptive) {
	            err = 0;
	            if (sample.sampleCount != 0) {
	                // The per-packet interval is smoothed with a 1/8 weight, much like an RTT
	                // estimator. For example, mean 100, deviation 20 and pdur 140 give diff 40 and
	                // a deviation of (140+40)/8 = 22; since 40 > 22 the sample is rejected and the
	                // mean is left unchanged.
	                pdur = sample.durationUs / sample.sampleCount;
	                pt = sample.timerState;
	                if (!pt.flag) {
	                    pt.total = pdur;
	                    pt.base = pdur;
	                    pt.flag = true;
	                    err = 1;
	                } else {
	                    long diff;
	    
	                    if (pdur < pt.total) diff = pt.total - pdur;
	                    else diff = pdur - pt.total;
	                    pt.base = (7 * pt.base + diff) / 8;
	                    err = diff > (1 * pt.base) ? 1 : 0;
	                    if (err == 0) {
	                        pt.total = (7 * pt.total + pdur) / 8;
	                    }
	                }
	                // An outlier, or the very first sample, zeroes the duration and count so that
	                // consumers ignore its rate.
	                if (err != 0) {
	                    sample.durationUs = 0;
	                    sample.sampleCount = 0;
	                }
	            }
	        }
	        sample.ready = true;
	        sample.valid = true;
	    }
	    // The next packet starts a new burst.
	    stats.valid = false;
	    if (sample.valid && listener != null) {
	    	final BurstListener listener = this.listener;
	    	final BurstSample finished = this.burstSample;
	    	listener.onBurstFinished(finished);
	    }
	}
	
	/**
	 * Track a packet
	 */
	public final void onPacket(final Packet src, boolean isProbe, final app.net.records.Packet message) {
		final char probe_flag = 0x0001;
		// A type-5 message closes any burst that is open.
		if (message.header.type == 5) {
		    if (stats.valid != false)
		        finishBurst();
		} else {
			final AddressRecord dp = (AddressRecord) message;
		    if (stats.valid != false) {
		        // flags holds the burst's sequence id; only packets with the current id update its
		        // statistics.
		        if (dp.flags == stats.firstSeq) {
		            stats.lastTime = (MicroTime)src.header.clone();
		            if (stats.minOffset > dp.count)
		                stats.minOffset = dp.count;
		            else if (stats.maxOffset < dp.count) 
		                stats.maxOffset = dp.count;
		            stats.received++;
		            if ((dp.size & 1)	== 0x0001) {
		                stats.probes++;
		            }
		            if (isProbe != false) {
		                stats.flagged++;
		            }
		        }
	
		        // The burst ends once the expected count (dp.type) has been reached, or when a
		        // packet with a newer sequence id arrives. A packet at or before the current id
		        // is then not used to start a new burst.
		        if ((dp.type <= stats.received &&
		                    dp.flags == stats.firstSeq) ||
		                ShortSequence.isBefore((char)stats.firstSeq,
		                    (char)dp.flags)) {
		            finishBurst();
		            if ((short)((char)stats.firstSeq - (char)dp.flags) >= 0) {
		                return;
		            }
		        }
		    }
		    if (stats.valid == false) {
		        stats.firstSeq = dp.flags;
		        stats.startTime = (MicroTime)src.header.clone();
		        stats.lastTime = (MicroTime)src.header.clone();
		        stats.maxOffset = stats.minOffset = dp.count;
		        stats.expected = dp.type;
		        stats.received = 1;
		        stats.tag = dp.sequence;
		        if ((dp.size & 1) == probe_flag) {
		            stats.probes = 1;
		        } else {
		            stats.probes = 0;
		        }
		        stats.flagged = isProbe != false ? 1 : 0;
		        stats.valid = true;
		        // A packet with offset 0 finishes its burst at once.
		        if (dp.count == 0) {
		            finishBurst();
		        }
		    }
		}
	}
	
	/**
	 * Clear the 'ready' flag of the burst sample
	 */
	public final void clearReady() {
		burstSample.ready = false;
	}
}
