/*
 * Reads, checks and writes a program guide settings record: size word, input id, provider, 16 byte
 * zip code, 64 byte head-end id, tiers, device type and 64 byte description, plus a 4 byte country
 * code in the long form. readFrom fills the fields and sets valid from range checks, validate
 * narrows that flag further, and writeTo emits the same layout with each string zero-padded.
 */
package app.remote.protocol;

import app.log.Logger;
import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class EpgInfo {

    private long structSize = 0;
    public long inputId = -1;
    public long provider = 0;
    public String zipCode = "";
    public String headEndId = null;
    public String description = null;
    public String countryCode = null;
    public long tiers = 0;
    public long devType = -1;
    public boolean valid = true;
    public boolean epgDisabled = false;
    public boolean flagK = false;
    public long flagL = 0;

    /**
     * 4+4+4+16+64+4+4+64 = 164 bytes without the country code, and 168 with it.
     */
    public static int headerSize(boolean nocountryCode) {
        int size = (nocountryCode ? 0 : 4) + 164;
        return size;
    }

    /**
     * Counts bytes before the first zero byte; if the array has no zero, it returns the full array
     * length.
     */
    public static int cStringLength(byte[] buf) {
        int len = 0;
        int i = 0;
        while (i < buf.length && buf[i] != '\0') {
            ++len;
            ++i;
        }
        return len;
    }

    public int readFrom(DataInputStream is, int commandSize, int chkIsEpgDisabled) throws IOException {

        int result = 0;
        int lengthD = commandSize;


        // Before anything is read, checks that the whole reply is buffered and is at least 164
        // bytes long.
        if (lengthD <= is.available() && lengthD >= headerSize(true)) {
            structSize = BinaryStreams.readInt(is);

            // The record's own size word must equal commandSize. Only 168 adds the country code;
            // any larger size reads the short layout and leaves the rest unread.
            if (structSize - 4 <= is.available() && structSize == commandSize) {

                this.inputId = BinaryStreams.readInt(is);
                this.provider = BinaryStreams.readInt(is);
                byte[] buffer = new byte[64];
                // One scratch buffer serves every string. Here it is still fresh, so bytes past 16
                // are zero and end the zip code.
                is.read(buffer, 0, 16);
                this.zipCode = new String(buffer, 0, cStringLength(buffer));

                Logger.error("zipString = " + this.zipCode);

                if (this.zipCode == null || this.zipCode.equals("")) {
                    this.valid = false;
                }

                is.read(buffer, 0, 64);
                this.headEndId = new String(buffer, 0, cStringLength(buffer));

                if (this.headEndId == null || this.headEndId.equals("")) {
                    this.valid = false;
                }

                this.tiers = BinaryStreams.readInt(is);
                this.devType = BinaryStreams.readInt(is);

                is.read(buffer, 0, 64);
                this.description = new String(buffer, 0, cStringLength(buffer));

                if (structSize == headerSize(false)) {
                    is.read(buffer, 0, 4);

                    // Bytes past index 4 still hold the description, so the scan can run past 4;
                    // the cap keeps the country code to at most 4 characters.
                    this.countryCode = new String(buffer,
                            0, cStringLength(buffer) <= 4 ? cStringLength(buffer) : 4);
                }

                // Only the exact value 49 sets epgDisabled, and nothing in this class clears it.
                if (chkIsEpgDisabled == 49) {
                    this.epgDisabled = true;
                }
                // valid is only ever cleared, so one failing range leaves it false for this
                // object. devType is checked only when tiers is in range.
                if (this.provider <= 0 || this.provider > 4) {
                    this.valid = false;
                }
                if (this.tiers <= 0 || this.tiers > 32) {
                    this.valid = false;
                } else if (this.devType <= -1 || this.devType > 27) {
                    this.valid = false;
                }

                Logger.warning("size = " + structSize + " input = " + this.inputId
                        + " provider = " + this.provider + " tiers = " + this.tiers
                        + " devType = " + this.devType + " headEndID = "
                        + this.headEndId + " isEpgDisabled = " + this.epgDisabled
                        + " zip code = " + this.zipCode + " Country code = "
                        + this.countryCode + " isValid = " + this.valid);

            } else {
                //Something is wrong
                Logger.error("Unexpected EPG info struct size received. " + "Struct size = " + structSize + " Command Size = " + commandSize + " buffer Available = " + is.available());
                result = -1;
            }
        } else {
            //Something is wrong
            Logger.error("Invalid EPG response packet received " + "Got size = " + commandSize + " available buffer size = "
                    + is.available() + " expected size = " + headerSize(true));
            result = -1;
        }

        return result;
    }

    /**
     * Returns valid unchanged unless it is true and checkIsEpgDisabled is false. In that case it
     * also requires a numeric zip code and narrower ranges than readFrom: provider 1 to 2, tiers 1
     * to 31, devType 0 to 26.
     */
    public boolean validate(boolean checkIsEpgDisabled) {

        if (valid && !checkIsEpgDisabled) {
            try {
                Integer.parseInt(zipCode);

                if (headEndId.equalsIgnoreCase("Not Applicable")) {
                    valid = false;
                }

                if (provider <= 0 || provider > 2) {
                    valid = false;
                }

                if (tiers <= 0 || tiers >= 32) {
                    valid = false;
                } else if (devType <= -1 || devType >= 27) {
                    valid = false;
                }
            } catch (NumberFormatException e) {
                // A non-numeric zip code, including the empty default, is cleared and fails
                // validation.
                zipCode = "";
                valid = false;
            }
        }
        return valid;
    }

    private static void writePadding(DataOutputStream os, int size) throws IOException {
        for (int i = 0; i < size; ++i) {
            os.writeByte(0);
        }
    }

    public void writeTo(DataOutputStream os) throws IOException {
        // The size word follows countryCode, not structSize: a null countryCode gives 164 and
        // writes no country field.
        BinaryStreams.writeInt(os, headerSize(countryCode == null));
        BinaryStreams.writeInt(os, inputId);
        BinaryStreams.writeInt(os, provider);
        // Each string must encode to no more than its field width for the bytes to match the size
        // word. String.valueOf turns a null zip code into the text null, while headEndId and
        // description must be non-null.
        byte[] buffer = String.valueOf(zipCode).getBytes();
        os.write(buffer, 0, buffer.length);
        writePadding(os, 16 - buffer.length);

        buffer = headEndId.getBytes();
        os.write(buffer, 0, buffer.length);
        writePadding(os, 64 - buffer.length);

        BinaryStreams.writeInt(os, tiers);
        BinaryStreams.writeInt(os, devType);
        buffer = description.getBytes();

        os.write(buffer, 0, buffer.length);
        writePadding(os, 64 - buffer.length);

        if (countryCode != null) {
            buffer = countryCode.getBytes();
            os.write(buffer, 0, buffer.length);
            writePadding(os, 4 - buffer.length);
        }
    }
}
