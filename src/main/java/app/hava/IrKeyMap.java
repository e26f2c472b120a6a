/*
 * Keeps a 350-slot table of IR key codes and sends them through a StreamSession. Each slot has a
 * fixed code in codes (or -1) and a KeyState holding an assignable code; when a fixed code is
 * present, getCode and SendKey use it first. applyMapping rebuilds the table from the session's
 * channelMap. It places each value in a fixed slot by a per-mode table, or, when no fixed slot
 * applies, in consecutive user slots from 100. AssignCode only takes slots without a fixed code,
 * resetLearnedKeys only clears user slots filled from defaults, and reset clears everything.
 */
package app.hava;

import app.log.Logger;
import app.log.StreamSession;
import app.remote.protocol.KeyMap;
import com.calvabex.api.KeyFileParser;

import java.util.Arrays;
import java.util.Vector;

public final class IrKeyMap {
	static final String[] keyNames = {"Power On/Off", "On, Power On/Off", "Off, Power On/Off", "Channel Up", "Channel Down", "Volume Up", "Volume Down", "Mute", "Digit 1", "Digit 2", "Digit 3", "Digit 4", "Digit 5", "Digit 6", "Digit 7", "Digit 8", "Digit 9", "Digit 0", "Channel Enter", "+100", "Last Channel", "TV/DSS/SAT", "External AV Source", "Play", "Stop", "Pause", "Rewind", "Fast Forward", "Record", "Quick Skip,  Advance", "Instant Replay", "Return to Live", "Menu (PVR,Tivo)", "Menu (DTV)", "Guide", "Exit, Cancel", "Back", "Menu Up", "Menu Down", "Menu Left", "Menu Right", "Menu Select", "Page Up, Thumbs Up", "Page Down, Thumbs Down", "Favorite", "Info, Display, OSD", "Format, Wide, 16:9,Aspect", "Alt Audio, Audio,Language, CC", "Future Pick", "Slow", "Delimiter", "Future Pick", "PIP ON", "PIP OFF", "PIP Freeze", "PIP Swap", "PIP Move", "PIP Input", "PIP Channel Up", "PIP Channel Down", "PIP Multi", "VID1, Video, TVp1", "VID2, TVp2", "VID3, TVp3", "VID4, TVp4", "VID5, AV1, VCR, BNC", "VID6, AV2, VDP, DVD,DVI", "TV, COMPONENT", "CAB, SAT, S-VIDEO", "AV,  TUNER", "AUX, RGB", "List", "Future Pick", "Future Pick", "Future Pick", "Future Pick", "Future Pick", "Future Pick", "Future Pick", "Future Pick", "Future Pick"};
	static final String[] altKeyNames = {"Digit 1", "Digit 2", "Digit 3", "Digit 4", "Digit 5", "Digit 6", "Digit 7", "Digit 8", "Digit 9", "Digit 0", "Volume +", "Volume -", "Mute", "Channel +", "Chanmel -", "Power", "Channel Enter, 100", "Last Channel", "TV/SAT", "Play", "Stop", "Page +", "Page -", "Pause", "Record", "Menu", "Menu  Up", "Menu Down", "Menu Left", "Menu Right", "Menu Select", "Exit", "Info/Display", "Guide", "PIP On", "PIP Off", "PIP Swap", "Future Pick", "Future Pick", "Future Pick", "Future Pick", "Future Pick", "Future Pick", "Future Pick", "Future Pick", "Future Pick", "Future Pick"};
	/**
	 * Fixed code per slot, or -1 when the slot has none; a slot with a fixed code rejects
	 * AssignCode.
	 */
	private int[]           codes = null;
	private KeyState[]      keys = null;
	/**
	 * KeyFileParser.KeyEntry objects from the last applyMapping, indexed by channelMap values when
	 * mode is not 1; null after reset.
	 */
	private Vector          bindings = null;

	/**
	 * Every slot gets its own KeyState before reset sets all codes to -1, so no slot is null.
	 */
	public IrKeyMap() {
		this.keys = new KeyState[350];
		for(int i = 0; i < 350; i++)
			this.keys[i] = new KeyState();
		this.codes = new int[350];
		this.reset();
	}

	public final boolean IsUnmapped(int kid) {
		return codes[kid] == -1;
	}

	/**
	 * Only a slot without a fixed code takes the code, returning 0; otherwise it returns 1.
	 * Passing -1 restores the slot's default and marks it learned only if a default exists; any
	 * other code clears learned.
	 */
	public final int AssignCode(int kid, int code) {
		if(codes[kid] == -1) {
			this.keys[kid].pendingCode = -1;
			this.keys[kid].code = code == -1 ? this.keys[kid].defaultCode : code;
			this.keys[kid].learned = code == -1 && this.keys[kid].defaultCode != -1;
			return 0;
		}
		return 1;
	}

	public final KeyState GetKey(int kid) { return this.keys[kid]; }
	
	/**
	 * Returns 0 on success, -1 for a slot outside 0..349, 1 when the slot has no code, and -2 when
	 * the session reports -1.
	 */
	public final int    SendKey(StreamSession session, int kid) {
		int status = 0;
		int kc = -1;
		if(kid >= 0 && kid < 350) {
			if(this.codes[kid] >= 0)
				kc = this.codes[kid];
			else
				kc = this.keys[kid].code;
			Logger.error("IR or Channel to send = " + kc);
			if(kc >= 0) {
				// Slots 150 through 349 are sent with the flag set, and lower slots without it.
				boolean bl = kid >= 150 && kid < 350;
				if(session.sendKey(kc, bl) == -1) {
					Logger.error("Failed to send the IR command FIX MEEEEE");
					status = -2;
				}
			} else {
				Logger.error("Invalid IR command tried");
				status = 1;
			}
		} else
			status = -1;
		return status;
	}

	/**
	 * Only user slots 100 through 148 whose code came from their default lose it; codes given to
	 * AssignCode stay. Returns the live array, not a copy.
	 */
	public final KeyState[] resetLearnedKeys() {
		for(int i = 100; i < 149; i++) {
			if(this.keys[i].learned) {
				this.keys[i].code = -1;
				this.keys[i].pendingCode = -1;
			}
		}
		return this.keys;
	}

	/**
	 * Every slot goes back to unset and bindings are dropped; the constructor relies on this to
	 * start from an empty table.
	 */
	public final void reset() {
		for(int i = 0; i < 350; i++) {
			this.keys[i].code = -1;
			this.keys[i].pendingCode = -1;
			this.keys[i].learned = false;
			this.keys[i].defaultCode = -1;
		}
		Arrays.fill(this.codes, -1);
		this.bindings = null;
	}

	public final void applyMapping(StreamSession session, Vector bin) {
		KeyFileParser.KeyEntry entry = null;
		KeyMap aliases = session.remoteState.channelMap;
		this.bindings = bin;
		for(int i = 0; i < 350; i++) {
			if(i < 150 && i > 350 && !aliases.isMapped(this.keys[i].code)) {
				this.keys[i].code = -1;
				this.keys[i].pendingCode = -1;
			}
		}
		// keys without a fixed slot are placed in the slots from 100 on
		int user_key = 0;
		for(int i = 0; i < aliases.length; i++) {
			int dest = -1;
			entry = null;
			// Mode 1 maps raw values through one fixed table. Otherwise values are indexes into
			// bindings if any are loaded, or raw values for a second table.
			if(session.remoteState.mode == 1) {
				switch(aliases.table[i]) {
				case -1:
					dest = -1;
					break;
				case 1:
				case 2:
				case 3:
					// Values 1 to 3 all target slot 0, unless codes[0] already holds 1.
					if(this.codes[0] != 1)
						dest = 0;
					else
						dest = -1;
					break;
				case 4:
					dest = 22;
					break;
				case 5:
					dest = 23;
					break;
				case 6:
					dest = 1;
					break;
				case 7:
					dest = 2;
					break;
				case 8:
					dest = 3;
					break;
				case 9:
					dest = 10;
					break;
				case 10:
					dest = 11;
					break;
				case 11:
					dest = 12;
					break;
				case 12:
					dest = 13;
					break;
				case 13:
					dest = 14;
					break;
				case 14:
					dest = 15;
					break;
				case 15:
					dest = 16;
					break;
				case 16:
					dest = 17;
					break;
				case 17:
					dest = 18;
					break;
				case 18:
					dest = 19;
					break;
				case 19:
					dest = 21;
					break;
				case 20:
					dest = 20;
					break;
				case 21:
					dest = 45;
					break;
				case 24:
					dest = 78;
					break;
				case 25:
					dest = 80;
					break;
				case 26:
					dest = 79;
					break;
				case 27:
					dest = 77;
					break;
				case 28:
					dest = 76;
					break;
				case 29:
					dest = 75;
					break;
				case 30:
					dest = 73;
					break;
				case 31:
					dest = 74;
					break;
				case 32:
					dest = 72;
					break;
				case 33:
					// Values 33 and 34 write a marker into codes[40] and claim no slot; 34 writes
					// its marker only if 33 has not already been recorded.
					if(aliases.table[i] == 33) {
						this.codes[40] = 33;
						dest = -1;
						break;
					}
					if(this.codes[40] != 33) {
						this.codes[40] = 34;
						dest = -1;
						break;
					}
					dest = -1; break;
				case 34:
					if(this.codes[40] != 33) {
						this.codes[40] = 34;
						dest = -1;
						break;
					}
					dest = -1; break;
				case 35:
					dest = 41;
					break;
				case 36:
					// Value 36 also records itself in codes[71] while filling slot 46.
					this.codes[71] = aliases.table[i];
					dest = 46;
					break;
				case 37:
					dest = 54;
					break;
				case 38:
					dest = 48;
					break;
				case 39:
					dest = 49;
					break;
				case 40:
					dest = 50;
					break;
				case 41:
					dest = 51;
					break;
				case 42:
					dest = 52;
					break;
				case 43:
					dest = 42;
					break;
				case 44:
					dest = 43;
					break;
				case 45:
					dest = 25;
					break;
				case 46:
					dest = 44;
					break;
				default: {
					dest = 100 + user_key;
					user_key++;
				}
				}
			} else {
				if(this.bindings != null) {
					// The value must index an existing entry; that entry's flags, not the value
					// itself, choose the slot.
					if(aliases.table[i] >= 0 && aliases.table[i] < this.bindings.size()) {
						entry = (KeyFileParser.KeyEntry)this.bindings.elementAt(aliases.table[i]);
						if(entry == null) dest = -1;
						else {
							switch(entry.flags) {
							case 1:
								dest = 0;
								break;
							case 4:
								dest = 22;
								break;
							case 5:
								dest = 23;
								break;
							case 9:
								dest = 10;
								break;
							case 10:
								dest = 11;
								break;
							case 11:
								dest = 12;
								break;
							case 12:
								dest = 13;
								break;
							case 13:
								dest = 14;
								break;
							case 14:
								dest = 15;
								break;
							case 15:
								dest = 16;
								break;
							case 16:
								dest = 17;
								break;
							case 17:
								dest = 18;
								break;
							case 18:
								dest = 19;
								break;
							case 21:
								dest = 45;
								break;
							case 24:
								dest = 78;
								break;
							case 25:
								dest = 80;
								break;
							case 26:
								dest = 79;
								break;
							case 27:
								dest = 77;
								break;
							case 28:
								dest = 76;
								break;
							case 29:
								dest = 75;
								break;
							case 30:
								dest = 73;
								break;
							case 31:
								dest = 74;
								break;
							case 32:
								dest = 72;
								break;
							case 33:
								dest = 40;
								break;
							case 35:
								dest = 41;
								break;
							case 36:
								dest = 46;
								break;
							case 37:
								dest = 54;
								break;
							case 38:
								dest = 48;
								break;
							case 39:
								dest = 49;
								break;
							case 40:
								dest = 50;
								break;
							case 41:
								dest = 51;
								break;
							case 42:
								dest = 52;
								break;
							case 43:
								dest = 42;
								break;
							case 44:
								dest = 43;
								break;
							case 46:
								dest = 44;
								break;
							case 72:
								dest = 47;
								break;
							default: {
								// Unknown flags are logged and, like out-of-range indexes, fall
								// through to the user-slot step below.
								Logger.error("Invalid/Unmapped index " + "Bin index = " + entry.flags);
								dest = -1;
							}
							}
						}
					} else
						dest = -1;
					// Any non-negative value still without a slot becomes a user slot. With 3
					// bindings, value 5 is out of range and goes to 100 + user_key.
					if(aliases.table[i] >= 0 && dest < 0) {
						dest = 100 + user_key;
						user_key++;
					}
				} else switch(aliases.table[i]) {
					case -1:
						dest = -1;
						break;
					case 1:
						dest = 10;
						break;
					case 2:
						dest = 11;
						break;
					case 3:
						dest = 12;
						break;
					case 4:
						dest = 13;
						break;
					case 5:
						dest = 14;
						break;
					case 6:
						dest = 15;
						break;
					case 7:
						dest = 16;
						break;
					case 8:
						dest = 17;
						break;
					case 9:
						dest = 18;
						break;
					case 10:
						dest = 19;
						break;
					case 11:
						dest = 1;
						break;
					case 12:
						dest = 2;
						break;
					case 13:
						dest = 3;
						break;
					case 14:
						dest = 22;
						break;
					case 15:
						dest = 23;
						break;
					case 16:
						dest = 0;
						break;
					case 17:
						dest = 21;
						break;
					case 18:
						dest = 45;
						// Value 18 fills slot 45 and also overwrites slot 54's assignable code,
						// but only when slot 54 already has one.
						if(this.keys[54].code != -1)
							this.keys[54].code = aliases.table[i];
						this.keys[54].pendingCode = -1;
						break;
					case 20:
						dest = 78;
						break;
					case 21:
						dest = 80;
						break;
					case 22:
						dest = 76;
						break;
					case 23:
						dest = 77;
						break;
					case 24:
						dest = 79;
						break;
					case 25:
						dest = 75;
						break;
					case 26:
						dest = 40;
						break;
					case 27:
						dest = 48;
						break;
					case 28:
						dest = 49;
						break;
					case 29:
						dest = 50;
						break;
					case 30:
						dest = 51;
						break;
					case 31:
						dest = 52;
						break;
					case 32:
						dest = 46;
						break;
					case 33:
						dest = 44;
						break;
					case 34:
						dest = 41;
						break;
					case 37:
						// Value 37 claims no slot; it only gives slot 72 an assignable code when
						// that slot has none.
						if(this.keys[72].code == -1)
							this.keys[72].code = aliases.table[i];
						this.keys[72].pendingCode = -1;
						dest = -1;
						break;
					default: {
						dest = 100 + user_key;
						user_key++;
					}
				}
			}
			if(dest >= 0) {
				// A user slot keeps any code it already has, and only an empty one takes the new
				// default and is marked learned, which lets resetLearnedKeys clear it later. Its
				// fixed code is cleared so AssignCode still works on it.
				if(dest >= 100 && dest < 149) {
					this.codes[dest] = -1;
					this.keys[dest].defaultCode = entry != null ? entry.keyCode : aliases.table[i];
					if(this.keys[dest].code == -1) {
						this.keys[dest].code = this.keys[dest].defaultCode;
						this.keys[dest].pendingCode = -1;
						this.keys[dest].learned = true;
					} else
						this.keys[dest].learned = false;
					continue;
				}
				// A fixed slot stores the entry's key code (or the raw value) and drops its
				// assignable code, so getCode and SendKey return the fixed code.
				this.codes[dest] = entry != null ? entry.keyCode : aliases.table[i];
				this.keys[dest].code = -1;
				this.keys[dest].pendingCode = -1;
			}
		}
		return;
	}

	public final Vector getBindings() { return this.bindings; }

	/**
	 * Fixed code first, then the assignable code; -1 when neither is set.
	 */
	public final int getCode(int kid) { return this.codes[kid] >= 0 ? this.codes[kid] : this.keys[kid].code; }

	/**
	 * A slot is free only when it has neither a fixed nor an assignable code.
	 */
	public final boolean isFree(int kid) { return IsUnmapped(kid) && this.keys[kid].code == -1; }
}
