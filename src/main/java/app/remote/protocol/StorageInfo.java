/*
 * Reads the storage device reply, a 12 byte ResponseHeader followed by one fixed record per
 * device. The records go into a two-slot array that keeps its StorageDevice objects between reads.
 */
package app.remote.protocol;

import app.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public final class StorageInfo {

    public int deviceCount = 0;
    public StorageDevice[] devices = new StorageDevice[2];

    public int readStorageInfo(DataInputStream is) throws IOException {

        int result = 0;

        ResponseHeader header = new ResponseHeader();
        header.readFrom(is);

        // Accepts 0 to 2 devices and a size of at least 12 that covers the offset plus 4 bytes per
        // device; rawOffset is never used to skip bytes.
        if (header.rawCount < 0 || header.rawCount > this.devices.length
                || header.rawSize < 12 || header.rawSize < header.rawOffset + header.rawCount * 4) {

            Logger.error("Error : Invalid response USB Storage Info, raw size = " + header.rawSize
                    + "raw offset = " + header.rawOffset + "raw dev count"
                    + header.rawCount);

            result = -1;

        } else {

            // Each record is four ints, 32 and 64 byte arrays and a final int: 116 bytes, so two
            // devices read 232. readFully throws if the stream ends early.
            for (int i = 0; i < header.rawCount; ++i) {
                if (this.devices[i] == null) {
                    this.devices[i] = new StorageDevice();
                }
                this.devices[i].slot = is.readInt();
                this.devices[i].bus = is.readInt();
                this.devices[i].kind = is.readInt();
                this.devices[i].size = is.readInt();
                is.readFully(this.devices[i].serial, 0, 32);
                is.readFully(this.devices[i].label, 0, 64);
                this.devices[i].flags = is.readInt();
            }

            // On failure, deviceCount keeps its previous value.
            this.deviceCount = header.rawCount;
        }

        return result;
    }
}
