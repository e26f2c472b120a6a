package app.netaddr;

import app.log.Logger;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class should only be used as a helper class for converting
 * java primitives to and from binary word values and handling all of the bit shifting etc.
 */
public final class BinaryStreams
{

  /**
   * Writes an unsigned short as a single byte to the specified outputStream
   *
   * @param outputStream   The outputStream to do the writing
   * @param toConvert      Short value to write
   */
  public static void writeUnsignedByte(OutputStream outputStream,
                                       short toConvert) {

    // Only the low 8 bits are written; 300 writes 44.
    byte result = (byte) (toConvert & 0xFF);

    try {
      // Write errors are logged and swallowed, so callers cannot tell that the byte was lost.
      outputStream.write(result);
    }
    catch (Exception fuck) {
      Logger.logException(fuck);
    }
  }


  /**
   * Writes an unsigned short as a single byte
   * at the specified location to the specified byte array
   *
   * @param outputArray    The array to write into
   * @param position       Where in the array to write
   * @param shortVal       Short value to write
   */
  public static int putUnsignedByte(byte[] outputArray, int position, short shortVal) {
    byte result = (byte) (shortVal & 0xFF);

    try {
      // An out-of-range position is logged, but 1 is still returned, so callers advance as if it
      // was written.
      outputArray[position] = result;
    }
    catch (Exception fuck) {
      Logger.logException(fuck);
    }

    return 1;
  }


  /**
   * Writes a character as two bytes to the specified outputStream
   *
   * @param outputStream   The outputStream to do the writing
   * @param toConvert      Character value to write
   */
  public static void writeChar(OutputStream outputStream,
                               char toConvert) {

    // High byte first, big-endian.
    byte result = (byte) ( (toConvert & 0xFF00) >> 8);

    try {
      outputStream.write(result);
      result = (byte) (toConvert & 0xFF);
      outputStream.write(result);
    }
    catch (Exception fuck) {
      Logger.logException(fuck);
    }
  }


  /**
   * Writes a character as two bytes
   * at the specified location to the specified byte array
   *
   * @param outputArray    The array to write into
   * @param position       Where in the array to write
   * @param charVal        Character value to write
   */
  public static int putChar(byte[] outputArray, int position, char charVal) {
    // If only position + 1 is out of range, the high byte is still written before the exception.
    byte result = (byte) ( (charVal & 0xFF00) >> 8);

    try {
      outputArray[position] = result;
      outputArray[position + 1] = (byte) (charVal & 0xFF);
    }
    catch (Exception fuck) {
      Logger.logException(fuck);
    }

    // Always 2, even when the store failed.
    return 2;
  }


  /**
   * Writes a representation of an int value in to four bytes to the specified
   * OutputStream
   *
   * @param outputStream   The outputStream to do the writing
   * @param int32          (Long for unsigned)integer value to write
   */
  public static void writeInt(OutputStream outputStream,
                              long int32) {

    // Big-endian low 32 bits; 0x0A000001 writes 0A 00 00 01. Higher bits are ignored.
    byte result = (byte) ( (int32 & 0xFF000000L) >> 24);

    try {
      outputStream.write(result);

      result = (byte) ( (int32 & 0xFF0000L) >> 16);
      outputStream.write(result);

      result = (byte) ( (int32 & 0xFF00L) >> 8);
      outputStream.write(result);

      result = (byte) ( (int32 & 0xFFL));
      outputStream.write(result);
    }
    catch (Exception fuck) {
      Logger.logException(fuck);
    }
  }


  /**
   * Writes a representation of an int value in to four bytes
   * at the specified offset in the specified byte array
   *
   * @param outputArray    The array to write into
   * @param position       Where in the array to write
   * @param int32          (Long for unsigned)integer value to write
   */
  public static int putInt(byte[] outputArray, int position, long int32) {
    // Bytes written before an out-of-range index stay in the array; 4 is returned regardless.
    byte result = (byte) ( (int32 & 0xFF000000L) >> 24);

    try {
      outputArray[position] = result;

      result = (byte) ( (int32 & 0xFF0000L) >> 16);
      outputArray[position + 1] = result;

      result = (byte) ( (int32 & 0xFF00L) >> 8);
      outputArray[position + 2] = result;

      result = (byte) ( (int32 & 0xFFL));
      outputArray[position + 3] = result;
    }
    catch (Exception fuck) {
      Logger.logException(fuck);
    }

    return 4;
  }


  /**
   * Reads an unsigned byte from the input stream
   *
   * @param inputStream    The input stream to pull the value from
   *
   * @return The unsigned byte value, or -1 on error
   */
  public static short readUnsignedByte(InputStream inputStream) {
    short retVal = 0;

    try {
      // End of stream returns -1 from read, which masks to 255 and is indistinguishable from a
      // real 0xFF byte.
      retVal = (short) (inputStream.read() & 0xFF);
    }
    catch (IOException fuck) {
      Logger.logException(fuck);
      retVal = (short) -1;
    }

    return retVal;
  }


  /**
   * Reads a 16 bit unsigned short (char) from the input stream
   *
   * @param inputStream    The input stream to pull the value from
   *
   * @return The unsigned short value
   */
  public static char readChar(InputStream inputStream) {
    // 0xFFFF is returned only if read throws; end of stream instead gives 0xFFFF through the
    // masks.
    char retVal = 0xFFFF;

    try {
      int nextByte = inputStream.read() & 0xFF;
      retVal = (char) ( ( (nextByte) << 8) |
                        (inputStream.read() & 0xFF));
    }
    catch (Exception fuck) {
    }

    return retVal;
  }


  /**
   * Reads a 32 bit unsigned integer from the input stream
   *
   * @param inputStream     The inputStream to read the value from
   *
   * @return The value as a long
   */
  public static long readInt(InputStream inputStream) {
    long retVal = -1;

    try {
      // Shifts are on int, so a top byte of 0x80 or above goes negative; the mask below restores
      // the unsigned value.
      retVal = (inputStream.read() & 0xFF) << 24 |
          (inputStream.read() & 0xFF) << 16 |
          (inputStream.read() & 0xFF) << 8 |
          (inputStream.read() & 0xFF);

      // Example: bytes FF FF FF FF become int -1, then 4294967295 after masking.
      retVal &= 0xFFFFFFFFL;
    }
    catch (Exception fuck) {
      Logger.logException(fuck);
    }

    return retVal;
  }


  /**
   * Reads a 64 bit integer value from the inputStream
   *
   * @param inputStream   The inputStream to read the value from
   *
   * @return The long value
   */
  public static long readLong(InputStream inputStream) {
    long retVal = -1;

    try {

      int nextByte = inputStream.read() & 0xFF;
      // Each byte is widened to long before shifting so none of the shifts wrap at 32 bits.
      retVal = (long) nextByte << 56 |
          (long) (inputStream.read() & 0xFF) << 48 |
          (long) (inputStream.read() & 0xFF) << 40 |
          (long) (inputStream.read() & 0xFF) << 32 |
          (long) (inputStream.read() & 0xFF) << 24 |
          (long) (inputStream.read() & 0xFF) << 16 |
          (long) (inputStream.read() & 0xFF) << 8 |
          (inputStream.read() & 0xFF);

      // This mask keeps every bit and does not change the value.
      retVal &= 0xFFFFFFFFFFFFFFFFl;
    }
    catch (Exception fuck) {
      Logger.logException(fuck);
    }

    return retVal;
  }


  /**
   * Reads a unsigned byte or throws
   *
   * @param inputStream   The inputStream to read the value from
   *
   * @return The short value
   */
  public static short readByteOrThrow(InputStream inputStream)
      throws IOException {
    // available() is only an estimate, so streams that report 0 while data is pending will throw
    // here.
    if (inputStream.available() <= 0)
      throw new IOException(); // Throw exception
    else
      return (short) (inputStream.read() & 0xFF);
  }


  /**
   * Reads a 16 bit unsigned short (char) from the input stream,
   * low byte first
   *
   * @param inputStream    The input stream to pull the value from
   *
   * @return The unsigned short value
   */
  public static char readCharOrThrow(InputStream inputStream)
      throws IOException {
    if (inputStream.available() < 2)
      throw new IOException(); // Throw exception
    else {
      int nextByte = (inputStream.read() & 0xFF); // LSB byte
      // Low byte first; bytes 34 12 read as 0x1234.
      return (char) (nextByte | (inputStream.read() & 0xFF) << 8);
    }
  }


  /**
   * Reads a 32 bit unsigned integer from the input stream, low byte first
   *
   * @param inputStream     The inputStream to read the value from
   *
   * @return The value as a long
   */
  public static long readIntOrThrow(InputStream inputStream)
      throws IOException {
    // Check for enough input on the stream
    if (inputStream.available() < 4)
      throw new IOException();

    // Now do it..
    long retVal = (inputStream.read() & 0xFF) |
        (inputStream.read() & 0xFF) << 8 |
        (inputStream.read() & 0xFF) << 16 |
        (inputStream.read() & 0xFF) << 24;

    // Little-endian 32 bits; bytes 01 00 00 80 give 0x80000001 after masking out the int sign
    // extension.
    return retVal & 0xFFFFFFFFL;
  }


  /**
   * Reads a unsigned long long from the inputStream, low byte first
   *
   * @param inputStream   The inputStream to read the value from
   *
   * @return The long value
   */
  public static long readLongOrThrow(InputStream inputStream)
      throws IOException {
    // Check for enough input on the stream
    if (inputStream.available() < 8)
      throw new IOException();

    // Now do it..
    long retVal = (inputStream.read() & 0xFF) |
        (long) (inputStream.read() & 0xFF) << 8 |
        (long) (inputStream.read() & 0xFF) << 16 |
        (long) (inputStream.read() & 0xFF) << 24 |
        (long) (inputStream.read() & 0xFF) << 32 |
        (long) (inputStream.read() & 0xFF) << 40 |
        (long) (inputStream.read() & 0xFF) << 48 |
        (long) (inputStream.read() & 0xFF) << 56;

    // The first byte is not widened but is masked to 0..255, so no sign bits spread into the
    // result.
    return retVal & 0xFFFFFFFFFFFFFFFFl;
  }

}
