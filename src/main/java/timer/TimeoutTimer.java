package timer;

import app.booster.DataManager;
import app.booster.TaskHandler;

import java.util.Timer;
import java.util.TimerTask;

public final class TimeoutTimer implements TaskHandler {
    private static Timer timer = null;
    private static Object lock = new Object();
    public static int activeCount = 0;

    public TimeoutTimer(TimeoutListener listener, Object data) {
        this.listener = listener;
        this.data = data;
    }

    private void expire() {
        activeCount--;
        this.listener.onTimeout(this);
        this.scheduled = false;
    }

    public final void schedule(long delayMillis) {
        synchronized (lock) {
            activeCount++;
            if (this.task != null) {
                this.task.cancel();
            }

            this.task = new TimeoutTask(this);
            if (timer == null) {
                timer = new Timer();
            }

            timer.schedule(this.task, delayMillis);
            this.scheduled = true;
        }
    }

    public final void reschedule(long delayMillis) {
        this.schedule(delayMillis);
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public final Object getData() {
        return this.data;
    }

    public final void cancel() {
        if (this.task != null && this.task.cancel()) {
            activeCount--;
        }

        this.scheduled = false;
    }

    @Override
    public final void processTask(Object task) {
        this.expire();
    }

    public final int getIndex() {
        return this.index;
    }

    public Object tag;
    public TimeoutTimer(TimeoutListener listener, Object data, int index) {
        this.listener = listener;
        this.data = data;
        this.index = index;
    }

    private TimeoutTask task;
    public boolean scheduled = false;
    private int index = -1;
    private TimeoutListener listener = null;
    private Object data = null;

    private static final class TimeoutTask extends TimerTask implements TaskHandler {
        private boolean cancelled;
        private TimeoutTimer owner;

        public TimeoutTask(TimeoutTimer owner) {
            this.owner = owner;
            this.cancelled = false;
        }

        @Override
        public final void run() {
            DataManager.enqueueRequest(this, this.owner, true);
        }

        @Override
        public final void processTask(Object task) {
            if (!this.cancelled) {
                this.owner.expire();
            }
        }

        @Override
        public final boolean cancel() {
            this.cancelled = true;
            return super.cancel();
        }
    }
}
