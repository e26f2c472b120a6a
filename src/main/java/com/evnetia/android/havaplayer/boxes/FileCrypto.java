/*
 * Scrambles and unscrambles the first 1000 bytes of media files by XORing each byte with the key
 * table entry for its position, so the same step both hides and restores them. isEncrypted decides
 * the current state from 8 bytes at offset 4. readDecrypted restores those bytes only inside a
 * caller's buffer, while acquireDecrypted and releaseDecrypted rewrite the file in place under a
 * per-path use count kept in the shared openEntries vector. releaseDecrypted locks on that vector,
 * so an acquireDecrypted call must come first to create it.
 */
package com.evnetia.android.havaplayer.boxes;

import app.log.Logger;
import com.calvabex.scheduler.DownloadListManager.DownloadItem;
import app.log.FrameUtils;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public final class FileCrypto {
    /**
     * xorByte looks this up by byte position, so it must hold at least 1000 entries, for positions
     * 0 to 999.
     */
    public static char[] keyTable = {};
    /**
     * Matched against the 8 bytes at file offsets 4 to 11; a match marks the file as scrambled.
     */
    public static final byte[] headerKey = {};
    /**
     * Holds one entry per path that is currently held unscrambled; it stays null until the first
     * acquireDecrypted call, and all later access locks on it.
     */
    public static Vector<DecryptEntry> openEntries = null;

    // XORs bytes within the first 1000 positions with the key table; others pass through unchanged
    private static byte xorByte(long pos, byte b) {
        int ret = 0;
        // Negative positions and positions of 1000 or more leave the byte as it is, so keyTable is
        // never indexed beyond 999.
        if (pos < 0 || pos >= 1000) {
            return b;
        }
        // The hex round trip yields the unsigned value of b before the XOR; for example, b = -1
        // gives 511, hex 1ff, substring ff, which is 255. The result is cut back to a byte on
        // return.
        ret = (int) Integer.parseInt(Integer.toString((0xFF & b) + 256, 16).substring(1), 16) ^ keyTable[(int) pos];
        return (byte) ret;
    }

    /**
     * Returns false when the file has fewer than 12 bytes or cannot be opened or read, because
     * every exception is logged and swallowed.
     */
    public static boolean isEncrypted(String fName) {
        boolean bEncrypted = false;

        FileInputStream fin = null;

        try {
            fin = new FileInputStream(fName);

            fin.skip(4);

            byte[] bArr = new byte[8];
            int numRead = fin.read(bArr, 0, 8);

            if (numRead == 8) {
                bEncrypted = FrameUtils.matchesAt(headerKey, bArr, 8, 0);
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e1) {
                    Logger.logException(e1);
                }
            }
        }

        Logger.info("" + bEncrypted);

        return bEncrypted;
    }

    /**
     * Fills inBuff from the start of the file and returns the count read, or 0 if an exception
     * comes before the read. Only for scrambled files are the first 1000 buffer bytes restored;
     * the file on disk is not changed.
     */
    public static int readDecrypted(DownloadItem item, byte[] inBuff, int inBuffSize) {
        RandomAccessFile raf = null;
        int bytesRead = 0;

        try {
            if (isEncrypted(item.filePath)) {
                Logger.warning("UPnP :: Vulkano Encrypted file. lets decrypt it in buffer provided by UPnP");

                raf = new RandomAccessFile(item.filePath, "r");

                Logger.checkCondition(inBuffSize >= 1000, "Buffer size too short we need to fix UPnP-NDK");

                bytesRead = raf.read(inBuff, 0, inBuffSize);
                Logger.checkCondition(bytesRead >= 1000 ? true : false, "Read size is not equal to 1000");

                // Buffer index matches file offset here only because the read started at offset 0.
                for (int i = 0; i < 1000; i++) {
                    inBuff[i] = xorByte(i, inBuff[i]);
                }

                raf.close();
            } else {
                // A file found unscrambled is copied into the buffer unchanged.
                Logger.error("UPnP :: Actual file was encrypted but right now it seems to be decrypted may be SD card removal case. We simply read in this case");
                raf = new RandomAccessFile(item.filePath, "r");
                bytesRead = raf.read(inBuff, 0, inBuffSize);

                raf.close();
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e1) {
                    Logger.logException(e1);
                }
            }
        }

        return bytesRead;
    }

    /**
     * Counts one more user of an unscrambled file and unscrambles it on disk only for the first
     * user of a path.
     */
    public static void acquireDecrypted(String fileName) {
        if (openEntries == null) {
            openEntries = new Vector<DecryptEntry>();
        }

        synchronized (openEntries) {
            for (int i = 0; i < openEntries.size(); i++) {
                DecryptEntry info = openEntries.elementAt(i);
                Logger.info("Current entry in decryption vector = " + info.filePath + " Counter = " + info.decryptCounter);

                if (info.filePath.equals(fileName)) {
                    ++info.decryptCounter;

                    Logger.info("Decryption :: file already found as decrypted = " + fileName + " info.decryptCounter = " + info.decryptCounter);
                    return; // our work is done file is already found decrypted
                    // just increase the counter and return
                }
            }

            Logger.warning("Decryption :: lets decrypt file with name = " + fileName);

            // if we are here then this is the new file which comes for decryption
            DecryptEntry info = new DecryptEntry(fileName);
            // The entry is added before the state check, so a path that is already unscrambled is
            // still counted and needs a matching release.
            openEntries.addElement(info);

            RandomAccessFile raf = null;
            try {
                if (!isEncrypted(fileName)) {
                    Logger.error("File already in decrypted format so leave it as it is.");
                    // File is already decrypted no need to decrypt again
                    return;
                }

                Logger.error("File is currently in encrypted format lets decrypt it.");

                raf = new RandomAccessFile(fileName, "rw");

                // Each byte is read and written back at the same offset. On a file shorter than
                // 1000 bytes, readByte throws an EOFException that is logged, and the bytes before
                // it stay changed.
                for (int i = 0; i < 1000; i++) {
                    raf.seek(i);
                    byte b = raf.readByte();
                    byte decryptedByte = xorByte(i, b);

                    raf.seek(i);
                    raf.writeByte(decryptedByte);
                }

                raf.close();
            } catch (Exception e) {
                Logger.logException(e);
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (Exception e1) {
                        Logger.logException(e1);
                    }
                }
            }
        }
    }

    /**
     * Drops one use of a path. When the count reaches 0, it scrambles the file again unless it is
     * already scrambled, then removes the entry. With two acquires the count goes from 2 to 1 on
     * the first release with no file change, then to 0 on the second, which triggers the rewrite.
     */
    public static void releaseDecrypted(String fileName) {
        synchronized (openEntries) {
            for (int i = 0; i < openEntries.size(); i++) {
                DecryptEntry info = openEntries.elementAt(i);
                Logger.info("Current file name = " + info.filePath + " Decryption count = " + info.decryptCounter);

                if (info.filePath.equals(fileName)) {
                    Logger.info("Encryption :: Entry found it is previously decrpted info.decryptCounter = " + info.decryptCounter + " info.filePath = " + info.filePath);

                    // File is previously decrpted
                    --info.decryptCounter; // just decrease the counter and check
                    // if no one else want to keep it
                    // decrypted then encrpyt it now
                    if (info.decryptCounter == 0) {
                        Logger.warning("Encrption :: No one else want to keep it decrypted so encrpt it now");

                        // no one else holding it decrypted so lets encrpyt it
                        // now.
                        if (!isEncrypted(fileName)) {
                            Logger.error("Finally file is decrypoted and we have to encrypt it back.");

                            RandomAccessFile raf = null;
                            try {
                                raf = new RandomAccessFile(fileName, "rw");

                                // This is the same XOR pass as in acquireDecrypted; running it
                                // again brings back the scrambled bytes.
                                for (int j = 0; j < 1000; j++) {
                                    raf.seek(j);
                                    byte b = raf.readByte();
                                    byte decryptedByte = xorByte(j, b);

                                    raf.seek(j);
                                    raf.writeByte(decryptedByte);
                                }

                                raf.close();
                            } catch (Exception e) {
                                Logger.logException(e);
                            } finally {
                                if (raf != null) {
                                    try {
                                        raf.close();
                                    } catch (Exception e1) {
                                        Logger.logException(e1);
                                    }
                                }
                            }
                        } else {
                            Logger.error("File is in encrypted format so leave it without any modification.");
                        }

                        // The entry is removed at count 0 whether or not the file had to be
                        // rewritten.
                        openEntries.removeElementAt(i);
                    }

                    return;
                }
            }

            // Reached only when no entry matches the path; nothing else changes.
            Logger.error("");
        }
    }

    /**
     * Holds the use count for one path. The constructor starts it at 1 because the entry is
     * created for the caller that first acquires the path.
     */
    public static final class DecryptEntry {
        public String filePath = null;

        public int decryptCounter = 0;

        public DecryptEntry(String path) {
            filePath = path;
            decryptCounter = 1;
        }
    }
}
