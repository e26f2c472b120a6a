package app.hava;

public final class SignalState {
    public int videoInput = -1;
    public int tunerMap = -1;
    public int videoStandard = -1;
    public int fixedChannel = 0;

    public final boolean isActive() {
        // Standards 0, 3, 29 and -1 all count as inactive; every other value is active.
        return this.videoStandard != 0 && this.videoStandard != 3 && this.videoStandard != 29 && this.videoStandard != -1;
    }

    public final boolean isIdle() {
        // Idle needs input 0, tuner map 0 or unset, and fixed channel exactly -1, so the default
        // fixed channel of 0 is never idle.
        return this.videoInput == 0 && (this.tunerMap == 0 || this.tunerMap == -1) && this.fixedChannel == -1;
    }
}
