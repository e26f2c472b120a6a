/*
 * Computes MD5 digests of byte arrays and returns them as lowercase hex or as raw bytes. Each
 * method writes its input through a DigestOutputStream, which updates the digest as bytes pass,
 * and then reads the result with digest(). Failures go to Logger.logException instead of being
 * thrown.
 */
package app.log;

import java.io.ByteArrayOutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

public final class Md5Digest {

    public static String md5Hex(byte[] data) {
        int i = 0;
        StringBuffer s = new StringBuffer();
        try {
            MessageDigest dig = MessageDigest.getInstance("MD5");
            DigestOutputStream dos = new DigestOutputStream(
                    new ByteArrayOutputStream(), dig);
            dos.write(data, 0, data.length);
            byte[] digest = dig.digest();
            for (; i < digest.length; i++) {
                // Pads a byte below 0x10 with a leading zero so every byte takes two hex
                // characters, e.g. 0x0A becomes 0a; the 16 digest bytes give 32 characters.
                if ((digest[i] & 0xFF) < 0x10)
                    s.append('0');

                s.append(Integer.toHexString(digest[i] & 0xFF));
            }

        } catch (Exception ee) {
            Logger.logException(ee);
        }
        // After a failure this returns whatever was appended before the exception, usually an
        // empty string.
        return s.toString();
    }

    public static byte[] md5Bytes(byte[] data) {
        byte[] value = null;
        try {
            MessageDigest dig = MessageDigest.getInstance("MD5");
            DigestOutputStream dos = new DigestOutputStream(
                    new ByteArrayOutputStream(), dig);
            dos.write(data, 0, data.length);
            value = dig.digest();
        } catch (Exception ee) {
            Logger.logException(ee);
        }
        // Null when the digest could not be computed.
        return value;
    }

    public static byte[] md5Concat(byte[] data, int offset, int length, byte[] add) {
        byte[] value = null;
        try {
            MessageDigest dig = MessageDigest.getInstance("MD5");
            DigestOutputStream dos = new DigestOutputStream(
                    new ByteArrayOutputStream(), dig);
            // Hashes data[offset, offset+length) and then all of add as one digest, which equals
            // the hash of the two joined together.
            dos.write(data, offset, length);
            dos.write(add, 0, add.length);
            value = dig.digest();
        } catch (Exception ee) {
            Logger.logException(ee);
        }
        return value;
    }

}
