package p2p.session;

import timer.TimeoutListener;
import timer.TimeoutTimer;

public final class Retransmitter implements TimeoutListener {
	public Retransmitter(ResultHandler handler, CipherCore cipher) {
		this.cipher = cipher;
		this.resultHandler = handler;
		this.timeout = new TimeoutTimer(this, this);
	}

	@Override
	public final void onTimeout(TimeoutTimer tt) {
		Retransmitter r = (Retransmitter) tt.getData();
		boolean notify = r.maxRetries == 0 || r.retries < r.maxRetries;
		if (notify) {
			if (r.maxRetries != 0) {
				r.retries++;
			}
			r.resultHandler.onResult(r.cipher, 0);
			r.timeout.reschedule(r.sendTime);
		} else {
			r.resultHandler.onResult(r.cipher, 1);
		}
	}

	public final void cancelRetry() {
		if (this.timeout != null) {
			this.timeout.cancel();
		}
	}

	public final void startOnce(int timeoutMillis) {
		this.start(0L, 1, timeoutMillis);
	}

	public final void start(long timeoutMillis, int maxRetries, long delayMillis) {
		this.retries = 0;
		this.sendTime = timeoutMillis;
		this.maxRetries = maxRetries;
		this.timeout.reschedule(delayMillis);
	}

	public CipherCore cipher;
	private ResultHandler resultHandler = null;
	public int maxRetries;
	public int retries;
	public TimeoutTimer timeout;
	public long sendTime;
}
