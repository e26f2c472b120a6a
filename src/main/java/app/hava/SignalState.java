package app.hava;

public final class SignalState {
    public int stage = -1;
    public int substage = -1;
    public int mode = -1;
    public int error = 0;

    public final boolean isActive() {
        // Modes 0, 3, 29 and -1 all count as inactive; every other value is active.
        return this.mode != 0 && this.mode != 3 && this.mode != 29 && this.mode != -1;
    }

    public final boolean isIdle() {
        // Idle needs stage 0, substage 0 or unset, and error exactly -1, so the default error of 0
        // is never idle.
        return this.stage == 0 && (this.substage == 0 || this.substage == -1) && this.error == -1;
    }
}
