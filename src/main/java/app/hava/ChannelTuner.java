/*
 * Routes channel and key requests to a BoosterController, using either a scanned channel list or a
 * key map. applyState fills the shared channelMap from a KeyMap or a SlotTable, and keeps the
 * SlotTable in channelState. tune then reads both. It either steps through or looks up the scanned
 * list and sends a tuner triple, or checks channelMap before sending an IR command. Call
 * applyState before tune so the map and list hold data; tune returns -1 for an empty list or an
 * unmapped key.
 */
package app.hava;

import device.booster.BoosterController;
import app.log.Logger;
import app.remote.protocol.ByteValue;
import app.remote.protocol.IntTriple;
import app.remote.protocol.KeyMap;
import app.remote.protocol.SlotTable;

public final class ChannelTuner {
    /**
     * In mode 1 applyState accepts values up to 81; in any other mode the cap is 47.
     */
    public int mode = 1;
    /**
     * A value v is kept at slot v-1 holding v, so isMapped can look values up by position.
     */
    public KeyMap channelMap = new KeyMap();
    public TrackSelector channelState = new TrackSelector();

    /**
     * When bl is false the object is read as a KeyMap, and when bl is true as a SlotTable; null
     * empties the map by zeroing its length. Entries from earlier calls are never cleared, only
     * overwritten or added to.
     */
    public final void applyState(Object object, boolean bl) {
        if (object != null) {
            int n;
            int n2;
            if (!bl) {
                KeyMap keyMap = (KeyMap)object;
                n = this.mode;
                n2 = this.mode == 1 ? 81 : 47;
                // Each value v from 1 to the cap is stored at slot v-1. Zero, negative and
                // over-cap values are skipped, so in mode 1 the source values 3, 90 and 0 set only
                // table[2]=3.
                for (int i = 0; i < keyMap.length; ++i) {
                    if (keyMap.table[i] <= 0 || keyMap.table[i] > n2) continue;
                    this.channelMap.table[keyMap.table[i] - 1] = keyMap.table[i];
                }
                // The length becomes 255 whenever the source had any entries, however many were
                // copied, and 0 otherwise.
                this.channelMap.length = keyMap.length > 0 ? 255 : 0;
            } else {
                this.channelState.commands = (SlotTable)object;
                // A non-empty scanned list marks a fixed set of slots (3, 4 and 8 through 18),
                // each holding its index plus one in the same v-1 layout.
                if (this.channelState.commands.size > 0) {
                    this.channelMap.length = 255;
                    this.channelMap.table[17] = 18;
                    this.channelMap.table[8] = 9;
                    this.channelMap.table[9] = 10;
                    this.channelMap.table[10] = 11;
                    this.channelMap.table[11] = 12;
                    this.channelMap.table[12] = 13;
                    this.channelMap.table[13] = 14;
                    this.channelMap.table[14] = 15;
                    this.channelMap.table[15] = 16;
                    this.channelMap.table[16] = 17;
                    this.channelMap.table[3] = 4;
                    this.channelMap.table[4] = 5;
                    this.channelMap.table[18] = 19;
                }
            }
        } else {
            this.channelMap.length = 0;
        }
    }

    /**
     * bl picks the scanned list over the key map, and bl2 means a direct lookup (list) or a raw
     * command (map). bl3 picks the key variant of the IR send; n2 is the first ByteValue argument
     * and n3 the argument for sendCommandWithArgs. Returns the controller's status, or -1 when
     * nothing was chosen.
     */
    public final int tune(int n, boolean bl, boolean bl2, boolean bl3, int n2, int n3, BoosterController boosterController) {
        int n4 = 0;
        if (bl) {
            int n5;
            TrackSelector trackSelector = this.channelState;
            Logger.error("scanChannelList cout = " + trackSelector.commands.size);
            if (trackSelector.commands.size > 0) {
                if (!bl2) {
                    // Request 4 steps forward and wraps from the last entry to 0, and a negative
                    // index starts at 0. With 3 entries and currentIndex 2, the next index is 0.
                    if (n == 4) {
                        if (trackSelector.currentIndex < 0) {
                            trackSelector.currentIndex = 0;
                        } else if (trackSelector.currentIndex == trackSelector.commands.size - 1) {
                            trackSelector.currentIndex = 0;
                        } else {
                            ++trackSelector.currentIndex;
                        }
                        trackSelector.currentId = trackSelector.commands.entries[trackSelector.currentIndex].id;
                        n = trackSelector.currentId;
                    } else {
                        if (n != 5) {
                            Logger.error("Invalid Channel up/down request");
                            n = -1;
                            return n;
                        }
                        // Request 5 steps back and wraps from 0 to the last entry; any other
                        // request value is rejected with -1.
                        if (trackSelector.currentIndex < 0) {
                            trackSelector.currentIndex = 0;
                        } else if (trackSelector.currentIndex == 0) {
                            trackSelector.currentIndex = trackSelector.commands.size - 1;
                        } else {
                            --trackSelector.currentIndex;
                        }
                        trackSelector.currentId = trackSelector.commands.entries[trackSelector.currentIndex].id;
                        n = trackSelector.currentId;
                    }
                } else {
                    // A direct lookup needs the channel in the list, else it returns -1; after
                    // select, currentId is taken as the channel.
                    n5 = trackSelector.indexOf(n);
                    if (n5 >= 0) {
                        trackSelector.select(new Integer(n5));
                        trackSelector.currentIndex = n5;
                        n = trackSelector.currentId;
                    } else {
                        n = -1;
                        return n;
                    }
                }
                // A negative id from the list counts as failure before anything is sent.
                if (n < 0) return -1;
                // The controller gets the entry's group, the entry's id and the list's own id.
                IntTriple triple = new IntTriple();
                triple.first = trackSelector.commands.entries[trackSelector.currentIndex].group;
                triple.second = trackSelector.commands.entries[trackSelector.currentIndex].id;
                triple.third = trackSelector.commands.id;
                n5 = boosterController.setTunerChannel(triple);
                // A non-zero status is logged and passed back; 0 means success.
                if (n5 != 0) {
                    Logger.error("Unable to set the Tuner channel on HAVA");
                    n4 = n5;
                }
                return n4;
            }
            n = -1;
            return n;
        }
        KeyMap keyMap = this.channelMap;
        // Raw commands skip the channelMap check entirely.
        if (bl2) {
            n4 = boosterController.sendCommandWithArgs(n, n3);
            return n4;
        }
        // Otherwise n must be mapped in channelMap; if it is not, the method returns -1 and sends
        // nothing.
        if (!keyMap.isMapped(n)) {
            n = -1;
            return n;
        }
        ByteValue object = new ByteValue(n2, n);
        if (bl3) {
            n = boosterController.sendIrlKeyCommand(object);
            return n;
        }
        n = boosterController.sendIrlCommand(object);
        return n;
    }
}
