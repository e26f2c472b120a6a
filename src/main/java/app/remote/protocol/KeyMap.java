/*
 * Holds a 1-based key map table and fills it from either of two replies. One is a raw map of
 * header, length and entries; the other is an IR blaster packet whose length counts one byte more
 * than its entries. isMapped reads the table.
 */
package app.remote.protocol;

import app.log.Logger;
import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.IOException;

public final class KeyMap {

    public int length = 0;
    public int table[] = new int[256];

    public int readKeymap(DataInputStream is, int commandSize) throws IOException {

        int result = 0;

        KeyMapBuffer keyMapBuffer = new KeyMapBuffer();
        keyMapBuffer.header = BinaryStreams.readUnsignedByte(is);
        keyMapBuffer.length = BinaryStreams.readUnsignedByte(is);

        // Each signed byte is cast to char, so bytes 0x80 to 0xFF become values from 0xFF80 up,
        // which isMapped treats as mapped.
        for (int index = 0; index < keyMapBuffer.length; ++index) {
            char entry = (char) is.readByte();
            if (index < keyMapBuffer.entries.length) {
                keyMapBuffer.entries[index] = entry;
            }
        }

        // The check runs only after every entry has been consumed; for commandSize 5 the length
        // byte must be 3.
        if (commandSize != keyMapBuffer.length + 2) {

            Logger.error("Error : Invalid response in KEYMAPT, "
                    + "expected = " + (keyMapBuffer.length + 2) + "got = " + commandSize + "Available buffer size" + is.available());

            result = -1;
        } else {
            // The table becomes the 255-entry buffer, replacing the 256-entry one.
            this.table = keyMapBuffer.entries;
            this.length = Math.min(keyMapBuffer.length, keyMapBuffer.entries.length);
        }


        return result;
    }
    public int readKeymapTable(DataInputStream is, int commandSize) throws IOException {
        int result = 0;

        IrPacket irbPacket = new IrPacket();
        result = irbPacket.readPacket(is, commandSize);

        if (result == 0) {

            // readPacket succeeded, so length here is 0 to 126. Table entries past it keep their
            // old values.
            this.length = (char) (irbPacket.length - 1);

            for (int index = 0; index < this.length; ++index) {
                char entry = (char) is.readByte();
                if (index < this.table.length) {
                    this.table[index] = entry;
                }
            }
            this.length = Math.min(this.length, this.table.length);
        }

        return result;
    }

    /**
     * Key codes are 1-based, so code 1 checks table[0]; length is not consulted.
     */
    public boolean isMapped(int keyCode) {
        boolean mapped = false;

        if (keyCode > 0 && keyCode <= this.table.length && this.table[keyCode - 1] > 0) {
            mapped = true;
        }

        return mapped;
    }

    public final class KeyMapBuffer {

        int length = 0;
        int header = 0;
        int entries[] = new int[255];
    }
}
