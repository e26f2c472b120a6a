/*
 * Parses the hardware capabilities reply into a 36 byte fixed header and up to 92 following bytes,
 * then fills the input type list and connected flag of the given BoosterController. Header offsets
 * count from the start of the reply, so a raw index is the offset minus 36. When the sizes are
 * zero or every capability field is zero, a default list is used instead: types 1, 2, 3 for HAVA,
 * otherwise 1 and 3.
 */
package app.remote.protocol;

import device.booster.BoosterController;
import app.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public final class HwCaps {

    public short payloadSize = 0;
    public short headerSize = 0;
    public int capsFlags = 0;

    public byte modeD = 0;
    public byte inputCount = 0;                               // Total no. of entries in the Input List
    public short inputOffset = 0;                              // The offset of the Input List from the start of the file

    public byte modeG = 0;
    public byte modeH = 0;
    public short reserved = 0;

    public byte modeJ = 0;
    public byte inputSize = 0;
    public short inputOffsetL = 0;
    public int capsA = 0;

    public int capsB = 0;
    public int capsC = 0;
    public int capsD = 0;

    public byte[] raw = new byte[92];

    public int readHwCaps(DataInputStream is, int commandSize, BoosterController bdc, boolean isHAVA) throws IOException {

        int status = 0;
        int seenTunerA = 0;
        boolean seenScartA = false;


        Logger.error("isHAVA = " + isHAVA);

        if (commandSize >= 36 && commandSize <= is.available()) {

            payloadSize = is.readShort();
            // headerSize is read only after a positive payloadSize; otherwise it keeps its
            // previous value.
            if (payloadSize > 0) {
                headerSize = is.readShort();
            }

            if (payloadSize == 0 || headerSize == 0) {

                Logger.error("Error : Invalid sizes in the hw caps size = "
                        + payloadSize + "hdr size = " + headerSize);
                // Skips the rest of the reply, less the 4 bytes already read when both shorts were
                // read, or 2 when only payloadSize was. For example, commandSize 40 with
                // payloadSize 0 skips 38. connected is left as it was.
                is.skipBytes(commandSize - (payloadSize > 0 ? 4 : 2));

                // Fall back to the default input list.
                if (isHAVA) {
                    bdc.inputTypeCount = 3;
                    bdc.inputTypes[0] = 1;
                    bdc.inputTypes[1] = 2;
                    bdc.inputTypes[2] = 3;
                } else {
                    bdc.inputTypeCount = 2;
                    bdc.inputTypes[0] = 1;
                    bdc.inputTypes[1] = 3;
                }

            } else {

                // The cap matters only for the sign test below; a negative headerSize is kept as
                // it is.
                if (headerSize > 36) {

                    headerSize = 36;
                }

                // The fixed header is the two shorts and capsFlags (8 bytes), three 4 byte groups
                // of byte, byte, short (12 bytes), then four ints (16 bytes): 36 bytes in all.
                capsFlags = is.readInt();
                modeD = is.readByte();
                inputCount = is.readByte();
                inputOffset = is.readShort();

                modeG = is.readByte();
                modeH = is.readByte();
                reserved = is.readShort();

                modeJ = is.readByte();
                inputSize = is.readByte();
                inputOffsetL = is.readShort();

                capsA = is.readInt();

                capsB = is.readInt();
                capsC = is.readInt();
                capsD = is.readInt();

                int rawLength = commandSize - 36;
                // Example: commandSize 140 gives rawLength 104, so 92 bytes fill raw and 12 are
                // skipped, which leaves the stream at the end of the reply.
                is.read(raw, 0, Math.min(rawLength, raw.length));
                if (rawLength > raw.length) {
                    is.skipBytes(rawLength - raw.length);
                }

                if (headerSize > 0) {
                    seenTunerA = capsB;
                }

                // When modeJ is nonzero, any nonzero byte among the inputSize bytes at
                // inputOffsetL marks a connection. Indices outside raw are ignored, and a negative
                // inputSize, being a signed byte, scans nothing.
                if (modeJ != 0) {
                    for (int i = 0; i < inputSize; i++) {
                        int index = inputOffsetL + i - 36;
                        if (hasRawIndex(index) && raw[index] != 0) {
                            seenScartA = true;
                            break;
                        }
                    }
                }


                // Only these eight fields count. modeD, modeG, modeJ, inputOffset and inputOffsetL
                // may be nonzero and the default list is still chosen.
                if (capsFlags == 0
                        && inputCount == 0
                        && modeH == 0
                        && inputSize == 0
                        && capsA == 0
                        && capsB == 0
                        && capsC == 0
                        && capsD == 0) {

                    Logger.error("HW caps are absent Make tuner support = true and scart = false");
                    if (isHAVA) {
                        bdc.inputTypeCount = 3;
                        bdc.inputTypes[0] = 1;
                        bdc.inputTypes[1] = 2;
                        bdc.inputTypes[2] = 3;
                    } else {
                        bdc.inputTypeCount = 2;
                        bdc.inputTypes[0] = 1;
                        bdc.inputTypes[1] = 3;
                    }
                    seenScartA = false;

                } else {

                    // Counts the input types 0 to 5 found in the list, each type at most once and
                    // in ascending order. inputTypeCount ends as the number found.
                    bdc.inputTypeCount = 0;
                    // Example: inputOffset 40, modeD 4 and inputCount 3 read raw[4], raw[8] and
                    // raw[12]; values 3, 1, 3 give inputTypes 1, 3 and a count of 2. inputTypes
                    // must have room for six entries.
                    Logger.error("We are hiting dynamic input list");
                    // collect each input type that appears in the input list
                    for (int c = 0; c < 6; c++) {
                        for (int d = 0; d < inputCount; ++d) {
                            int index = inputOffset + d * modeD - 36;
                            if (hasRawIndex(index) && raw[index] == c) {
                                bdc.inputTypes[bdc.inputTypeCount] = c;
                                bdc.inputTypeCount++;
                                break;
                            }
                        }
                    }
                }

                // Set on both the default and the dynamic path, but not on the invalid-size path.
                bdc.connected = seenScartA;
            }

        } else {

            //Something is wrong
            Logger.error("Error : Invalid response HW caps, " + "expected = " + 36 + "got = " + commandSize + "buffer size" + is.available());
        }


        // Every path, including a rejected size, returns 0, so the result can't tell a caller
        // whether the caps were parsed.
        status = 0;

        return status;
    }

    private boolean hasRawIndex(int index) {
        return index >= 0 && index < raw.length;
    }
}
