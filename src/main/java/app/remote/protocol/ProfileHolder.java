/*
 * Pairs a channel number with a fresh SlaveRequest. The no-argument form uses channel 0; the other
 * uses the given destination.
 */
package app.remote.protocol;

import app.soltetia.SlaveRequest;

public final class ProfileHolder {
    public int channel;
    public SlaveRequest profile;

    public ProfileHolder() {
        this.channel = 0;
        this.profile = new SlaveRequest();
    }

    public ProfileHolder(int destination) {
        this.channel = destination;
        this.profile = new SlaveRequest();
    }
}
