/*
 * Writes a list of CommandParams entries and reads two replies: a profile list of fixed-size
 * CommandParams records, and a list of 4 byte response codes. Each reader checks that commandSize
 * is buffered and covers its header and count entries before filling the public fields, and
 * returns 0 or -1.
 */
package app.remote.protocol;

import app.log.Logger;
import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class StreamProfile {

    public long count = 0;
    public long extraB = 0;
    public long status = -1;
    public long timestamp = 0;
    public Vector entries = null;
    public long[] responseCodes = null;

    /**
     * Needs a non-null, non-empty Vector of CommandParams. It keeps the list, writes its size and
     * two zero words, then each entry. Otherwise it writes nothing, leaves entries unchanged and
     * returns -1.
     */
    public int writeEntries(DataOutputStream os, Vector entryList) {
        int result = 0;

        if (entryList != null && entryList.size() > 0) {
            entries = entryList;
            BinaryStreams.writeInt(os, entries.size());
            BinaryStreams.writeInt(os, 0L);
            BinaryStreams.writeInt(os, 0L);
            for (int i = 0; i < entries.size(); i++) {
                ((CommandParams) entries.elementAt(i)).writeTo(os);
            }
            return result;
        }

        return -1;
    }

    public int readProfiles(DataInputStream is, int commandSize) throws IOException {

        int result = 0;
        int lengthD = commandSize;

        Logger.error("commandSizecommandSizecommandSize = " + commandSize);

        if (lengthD <= is.available() && lengthD >= 16) {
            count = BinaryStreams.readInt(is);
            extraB = BinaryStreams.readInt(is);
            status = BinaryStreams.readInt(is);
            timestamp = BinaryStreams.readInt(is);


            // sizeA is an int and count is a long, so their product is a long and can't overflow
            // int range.
            int sizeA = CommandParams.sizeFor(false);

            long sizeB = sizeA * count;
            // skip the 16 byte header
            lengthD -= 16;

            // For count 3, commandSize must be at least 16 + 3 × sizeA.
            if (lengthD >= sizeB && is.available() >= sizeB) {
                entries = new Vector();
                long i = 0;

                // Stops at count entries, at the first entry that fails, or when the bytes run
                // out. A failing entry is still added to entries.
                while (i < count && result == 0
                        && lengthD > 0) {
                    CommandParams entry = new CommandParams(true, true);
                    result = entry.readFrom(is, sizeA);
                    entries.addElement(entry);
                    lengthD -= sizeA;
                    i++;
                }
            } else {
                //Something is wrong
                Logger.error("Size mismatch found Actual = " + lengthD + " Expected = " + sizeB + " Buffer size = " + is.available());
                result = -1;
            }
        } else {
            //Something is wrong
            Logger.error("Error : Get Stream profile response size mismatch, should be >= 16 but is = " + lengthD + " Buffer size = " + is.available());
            result = -1;
        }


        return result;
    }

    public int readResponseCodes(DataInputStream is, int commandSize) throws IOException {

        int result = 0;
        int lengthD = commandSize;

        Logger.error("commandSizecommandSizecommandSize = " + commandSize);

        // This 12 byte header has no extraB word, so extraB keeps its old value.
        if (lengthD <= is.available() && lengthD >= 12) {
            count = BinaryStreams.readInt(is);
            status = BinaryStreams.readInt(is);
            timestamp = BinaryStreams.readInt(is);

            lengthD -= 12;

            // Example: commandSize 20 with count 2 leaves 8 bytes and needs 8, so two codes are
            // read.
            long sizeB = count * 4L;

            if (lengthD >= sizeB && is.available() >= sizeB) {

                responseCodes = new long[(int) count];
                int i = 0;

                // lengthD is not decreased inside the loop, so only count ends it.
                while (i < count && lengthD > 0) {
                    responseCodes[i] = BinaryStreams.readInt(is);
                    Logger.info("responseCode[index] = " + responseCodes[i]);
                    i++;
                }
            } else {
                //Something is wrong
                Logger.error("Size mismatch found Actual = " + lengthD + " Expected = " + sizeB + " Buffer size = " + is.available());
                result = -1;
            }
        } else {
            //Something is wrong
            Logger.error("Error : Set Stream profile response size mismatch, should be >= 12 but is = " + lengthD + " Buffer size = " + is.available());
            result = -1;
        }


        return result;
    }
}
