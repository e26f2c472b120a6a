package app.netaddr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class extends RandomAccessFile and provides a buffered wrapper around it.
 */
public final class BufferedRandomAccessFile extends RandomAccessFile
{
  // Member variables for this object
  private byte[] buffer;
  /**
   * Count of bytes held in buffer that have not yet reached the file; always between 0 and
   * buffer.length.
   */
  private long pendingCount;

  /**
   * Constructs the object with a specified file and mode
   * 
   * @param rfile     The file to be opened for writing
   * @param mode      The mode of R/W etc.
   * @exception FileNotFoundException
   */
  public BufferedRandomAccessFile(File rfile, String mode) throws FileNotFoundException {
    super(rfile, mode);

    pendingCount = 0;
    // One MiB staging buffer; writes stay in memory until it fills, a seek, a setLength, a close
    // or an explicit flush.
    buffer = new byte[1048576];
  }


  /**
   * Initializer for the class instance
   * 
   * @param name       The name of the file to be opened
   * @param mode       The mode of R/W etc.
   * @exception FileNotFoundException
   */
  public BufferedRandomAccessFile(String name, String mode) throws FileNotFoundException {
    super(name, mode);

    buffer = new byte[1048576];
    pendingCount = 0L;
  }


  /**
   * Add Pending bytes to the buffer, flush it if requested
   *
   * @param flush    Specify if the buffer should be written to the file now
   * @param len      How many bytes were added, if any.
   * @throws IOException  Thrown on File access error
   */
  public final void addPending(boolean flush, long len) throws IOException {
    // A negative length would move pendingCount backwards and let the next copy overwrite buffered
    // bytes.
    if(len < 0)
      throw new IllegalStateException("Length cannot be < 0.. = " + len);

    // Callers must already have placed len bytes in buffer at the old pendingCount before calling
    // this.
    pendingCount += len;

    // Writes happen only at exactly full, so callers must never add more than buffer.length -
    // pendingCount bytes at once.
    if(flush || buffer.length == pendingCount)
    {
      // Writes at the current file pointer, so buffered bytes land where the pointer stood before
      // any later seek.
      super.write(buffer, 0, (int) pendingCount);
      pendingCount = 0;
    }
  }


  /**
   * Returns the length of the random access file
   *
   * @return The length of the random access file
   * @throws IOException  Thrown on File access error
   */
  public final long length() throws IOException {
    // Buffered bytes count toward the length, which assumes they extend the file rather than
    // overwrite existing data.
    return super.length() + pendingCount;
  }


  /**
   * Appends the specified byte array to the buffer.
   *
   * @param  bytes  Bytes to be added to the buffer
   * @throws IOException  Thrown on File access error
   */
  public final void write(byte[] bytes) throws IOException {
    write(bytes, 0, bytes.length);
  }


  /**
   * Appends the specified array segment as an amount
   *
   * @param bytes   The bytes to be added to the buffer
   * @param offset  Where in the array to start looking
   * @param len     How many bytes to use in the array
   * @throws IOException  Thrown on File access error
   */
  public final void write(byte[] bytes, int offset, int len) throws IOException {
    // Bytes of len already copied; the loop ends when it equals len, so len 0 writes nothing.
    long retVal = 0;
    long bytesToWrite;
    long bytesLeft;

    // Do adds in buffer length chunks, as necessary
    while(retVal != len)
    {
      bytesLeft = len - retVal;
      // Free space left in the buffer; capping each chunk to it keeps addPending's exact-full
      // flush reachable.
      bytesToWrite = buffer.length - pendingCount;

      if(bytesLeft < bytesToWrite)
        bytesToWrite = bytesLeft;

      // Copy data over, then apend it
      System.arraycopy(bytes, (int) (offset+retVal), buffer, (int) pendingCount, (int) bytesToWrite);
      // A chunk that fills the buffer is written out here, so the next pass starts with
      // pendingCount at 0.
      addPending(false, bytesToWrite);

      // Example: with 1048576 free and len 1500000, the first pass copies 1048576 and flushes, the
      // second copies 451424.
      retVal += bytesToWrite;
    }
  }


  /**
   * Append an integer value directly using the specified bytes from the value
   *
   * @param   value   The value object to write out
   * @param   bytesToWrite   How many bytes to write
   * @throws   IOException   Thrown on File access error
   */
  private void appendBigEndian(final long value, final int bytesToWrite) throws IOException {
    // Most significant byte first; value 0x0102 with 2 bytes stores 0x01 then 0x02, and only the
    // low bytesToWrite bytes are kept.
    for(int i=bytesToWrite; i>0; i--)
    {
      buffer[(int) pendingCount] = (byte) ( (value >> 8*(i-1)) & 0xFF);
      // One byte per call, so a full buffer is flushed mid-value and the index on the next pass is
      // back at 0.
      addPending(false, 1);
    }

  }


  /**
   * Appends a byte as an amount
   *
   * @param   value(byte)  The byte to be added to the buffer
   * @throws  IOException Thrown on File access error
   */
  public final void write(int value) throws IOException {
    // Only the low 8 bits of value are kept, matching the OutputStream write contract.
    appendBigEndian(value, 1);
  }


  /**
   * Appends a byte as an amount
   *
   * @param   value(byte)  The byte to be added to the buffer
   * @throws  IOException Thrown on File access error
   */
  public final void appendByte(int value) throws IOException {
    appendBigEndian(value, 1);
  }


  /**
   * Appends a short as an amount
   *
   * @param   value(short)  The short to be added to the buffer
   * @throws  IOException Thrown on File access error
   */
  public final void appendShort(int value) throws IOException {
    appendBigEndian(value, 2);
  }



  /**
   * Appends a character as an amount
   *
   * @param   value(char)  The character to be added to the buffer
   * @throws  IOException Thrown on File access error
   */
  public final void appendChar(int value) throws IOException {
    appendBigEndian(value, 2);
  }


  /**
   * Appends a int as an amount
   *
   * @param   value(int)  The int to be added to the buffer
   * @throws  IOException Thrown on File access error
   */
  public final void appendInt(int value) throws IOException {
    appendBigEndian(value, 4);
  }


  /**
   * Appends a long as an amount
   *
   * @param   value  The long to be added to the buffer
   * @throws  IOException Thrown on File access error
   */
  public final void appendLong(long value) throws IOException {
    appendBigEndian(value, 8);
  }


  /**
   * Override the superclass method to set the length of the stream.
   * Flush the buffer before calling this method
   *
   * @param  newLength     The desired new length of the file
   * @throws  IOException   Thrown on File access error
   */
  public final void setLength(long newLength) throws IOException {
    // Flush the buffer now in order to truncate the file.
    addPending(true, 0);
    // Pending bytes are flushed first; otherwise they would be written after the resize at the old
    // position.
    super.setLength(newLength);
  }


  /**
   * Override the superclass method used to set the file position
   * This will cause the file buffer to be flushed first.
   *
   * @param   pos(long)  The position to be set
   * @throws  IOExcception  Thrown on File access error
   */
  public final void seek(long pos) throws IOException {
    // Flushing first makes pending bytes go to the old position before the pointer moves.
    addPending(true, 0);
    super.seek(pos);
  }


  /**
   * Override the superclass method used to close the file.
   * This will cause the file buffer to be flushed first.
   *
   * @throws  IOException  Thrown on File access error
   */
  public void close() throws IOException {
    try
    {
      if(pendingCount > 0)
        addPending(true, 0);
    }
    finally
    {
      super.close();
    }
  }
}
