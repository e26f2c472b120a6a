/*
 * Turns a stream of tagged video packets, arriving in buffers of any size, into pooled frames that
 * go to an output sink. processPacket is called once per buffer. It completes a 28-byte packet
 * header, which may be split over several buffers and is held in partialHeader, and then moves the
 * payload. In raw mode the payload is copied in fixed-size chunks; with useParsedNal set it is
 * first split at H.264 start codes by the inner NalParser. Frames are either submitted straight
 * through the binding given to setOutput or written into a 1500-slot ring that drainFrame joins
 * back together. currentPacket, the held header and NAL bytes and waitingForKeyFrame carry over
 * between calls, and statsHandler exists only after reset, so reset and setOutput must both run
 * before the first packet.
 */
package media.hls;

import app.soltetia.BoosterPacket;
import app.log.BufferStream;
import app.log.Logger;
import app.net.records.AddressRecord;
import app.net.records.LinkNode;
import app.netaddr.BinaryStreams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One assembler keeps its parse state across calls, but headerLength is static, so every instance
 * and every FrameBuffer allocation share the last value passed to reset.
 */
public final class VideoFrameAssembler
{
  /**
   * When false, processPacket first scans for the packet tag before it reads any header.
   */
  private boolean syncFound;
  /**
   * Header of the packet whose payload is being consumed; null means the next bytes in the stream
   * are a new header.
   */
  private PacketHeader currentPacket;
  /**
   * Header bytes read so far when a header is split across buffers; partialLength counts how many
   * of the 28 are already held.
   */
  private byte[] partialHeader = new byte[28];
  private int partialLength;
  private NalParser nalParser = null;
  /**
   * Number of bytes reserved in front of every frame payload; FrameBuffer sizes its array and sets
   * its offsets from it.
   */
  public static int headerLength;
  /**
   * Set when a queued packet's last chunk has been written to the ring; drainFrame builds a frame
   * only while it is true.
   */
  private boolean pendingFrame;
  /**
   * pts of the first frame submitted since the last reset or flush; -1 until then.
   */
  private long firstTimestamp = -1L;
  private boolean firstFrame = true;
  /**
   * Bit 0x10 selects direct submission to the sink and bit 0x20 selects the ring queue; the
   * starting value has only 0x10 set.
   */
  private byte flags = (byte)0x10;
  private boolean useParsedNal;
  /**
   * While true, payload is counted and thrown away instead of becoming frames; it clears when a
   * key NAL or a key flag byte is seen.
   */
  public boolean waitingForKeyFrame = true;
  /**
   * Packets whose timestamp is not greater than this value are dropped unless they carry a key
   * NAL.
   */
  public long referenceTimestamp = 0;
  private StreamSession.SinkBinding outputSink;
  /**
   * Ring of 1500 frames. queueCount entries run from readIndex to writeIndex, and both indices
   * wrap modulo 1500.
   */
  public FrameBuffer[] frameQueue;
  public int queueCount;
  public int writeIndex;
  public int readIndex;
  /**
   * Every payload byte is counted here, whether it is consumed or dropped.
   */
  public BitrateTracker statsHandler = null;

  public
  VideoFrameAssembler()
  {
      // The parser must exist before reset, because reset calls nalParser.clear.
      nalParser = new NalParser();
      syncFound = true;
      
      // The ring is allocated and filled from the pool only when bit 0x20 is set, so frameQueue
      // stays null otherwise.
      if ( (flags & 0x20) != 0)
      {
          queueCount = 0;
          writeIndex = 0;
          readIndex = 0;
          frameQueue = null;
          frameQueue = new FrameBuffer[1500];

          for (int i=0; i<1500; i++)
          {
              frameQueue[i] = FrameBuffer.obtain();
          }
      }
      firstFrame = true;


  }


  /**
   * Must be called before processPacket, because this is where statsHandler is created. Writing
   * headerLength changes the static value for every instance and for FrameBuffers allocated
   * afterwards.
   */
  public final void
  reset(int headerLength,boolean is_useParsedNal)
  {
      useParsedNal = is_useParsedNal;
      VideoFrameAssembler.headerLength = headerLength;
      syncFound = true;
      statsHandler = new BitrateTracker();
      partialLength = 0;
      waitingForKeyFrame = true;
      statsHandler.reset();
      nalParser.clear();
      currentPacket = null;
      referenceTimestamp = 0;
      firstTimestamp = -1L;
      
      // Ring indices are rewound only in queue mode; the slots themselves are not reset here.
      if ( (flags & 0x20) != 0)
      {
          readIndex = 0;
          writeIndex = 0;
          queueCount = 0;
      }
      firstFrame = true;
  }


  /**
   * Drops queued frames from the read end until it reaches one that is later than pts and has flag
   * bit 0x80 set. That frame stays and the key-frame wait ends. For example, with queued pts 10,
   * 20 and 30 where only 30 has the bit, a call with pts 15 discards 10 and 20 and keeps 30. If
   * the queue runs empty, the wait stays on.
   */
  public final void
  releaseFramesUpTo(long pts)
  {
      referenceTimestamp = pts;
      waitingForKeyFrame = true;

      if ( (flags & 0x20) != 0)
      {
          while (queueCount > 0)
          {
              if (frameQueue[readIndex].pts > pts && (frameQueue[readIndex].frameFlags & 0x80) != 0)
              {
                  waitingForKeyFrame = false;
                  return;
              }
              frameQueue[readIndex].reset();
              readIndex = (readIndex + 1) % 1500;
              queueCount--;
          }
      }
  }


  /**
   * Runs while a packet's payload is open in parsed mode. It finds the start code at the current
   * position, records the NAL header byte and type, and dispatches on the type. The loop goes
   * around again only for types 6 to 13, because their case uses continue and so skips the forced
   * exit at the bottom.
   */
  private void
  parseNalUnits(DataInputStream buffer,int packetLength) throws IOException
  {
      boolean returnPacket = false;
      int bytesToRead;
      int read;

      while (!returnPacket && buffer.available() > 0)
      {
          // A type of -1 means no start code has been matched yet for the NAL at this position.
          if (nalParser.nalType == -1)
          {
              nalParser.resetNal();

              try
              {
                  read = buffer.available();
                  // Bytes still needed to fill a 4-byte start-code window after those already
                  // held. For example, with one byte held it reads 3 more.
                  bytesToRead = 5 - nalParser.partialLength - 1;

                  // Needs strictly more than that, so the byte after the window, the NAL header,
                  // can also be peeked.
                  if (read > bytesToRead)
                  {
                      // Marks the start of the window so the reads below can be undone and
                      // replaced by an exact skip.
                      buffer.mark(packetLength - buffer.available());
                      buffer.read(nalParser.buffer, nalParser.partialLength, bytesToRead);

                      DataInputStream headerStream = new DataInputStream(new ByteArrayInputStream(nalParser.buffer));
                      int v = headerStream.readInt();
                      // Four-byte start code, 00 00 00 01. The header byte is the next byte in the
                      // stream.
                      if (v == 1)
                      {
                          nalParser.nalHeader = buffer.readByte();
                          nalParser.nalType = nalParser.nalHeader & 0x1F;
                          currentPacket.remaining -= 4;
                      }
                      else if ( (v >>> 8) == 1)
                      {
                          currentPacket.remaining -= 3;
                          bytesToRead = Math.max(bytesToRead - 1, 0);
                          nalParser.nalHeader = (byte)(v & 0xFF);
                          nalParser.nalType = nalParser.nalHeader & 0x1F;
                      }
                      else
                      {
                          // No start code was found, so nothing is skipped and nalType stays -1;
                          // the switch below then abandons the packet.
                          Logger.error("partialControlFrameLength = " + nalParser.partialLength);
                          Logger.error("FIXME : NO NAL HEADER FOUND COULD BE A PROBLEM : FIX ME");
                          bytesToRead = 0;
                      }

                      currentPacket.dataLength -= bytesToRead;
                      nalParser.partialLength = 0;
                      // Rewinding and then skipping only bytesToRead leaves the stream on the NAL
                      // header byte in both start-code cases, so the header stays part of the
                      // payload. The new mark at that byte is the base that parseHeader scans
                      // from.
                      buffer.reset();
                      buffer.skip(bytesToRead);
                      buffer.mark(packetLength - buffer.available());
                  }
                  else
                  {
                      // Too few bytes to decide, so everything left in the buffer is held in the
                      // parser and the decision waits for the next buffer.
                      read = buffer.available();
                      buffer.read(nalParser.buffer,0,read);
                      nalParser.partialLength = read;
                      currentPacket.dataLength -= read;
                  }
              }
              catch (IOException e)
              {
                  Logger.logException(e);
              }
          }

          switch (nalParser.nalType)
          {
              // No start code could be found. If data is still waiting, the packet and the parser
              // state are dropped so the next bytes are read as a header.
              case -1:
                  {
                      if (buffer.available() != 0)
                      {
                          Logger.error("Invalid NAL even if data is available : BUG probably packet loss situation and to be fixed in this case too");
                          currentPacket = null;
                          nalParser.clear();
                      }
                  }
                  break;

              // Non-slice NAL types, which include SEI, SPS and PPS, are collected whole by
              // parseHeader. It returns true once the packet's bytes are used up.
              case 6:
              case 7:
              case 8:
              case 9:
              case 10:
              case 11:
              case 12:
              case 13:
                  {
                      returnPacket = nalParser.parseHeader(buffer);

                      if (returnPacket)
                      {
                          currentPacket = null;
                      }
                  }
                  continue;

              // Slice types fall through to the chunk copying in processPacket. Type 5, an IDR
              // slice, also ends the wait for a key frame.
              case 0:
              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
              case 19:
                  {
                      if (nalParser.nalType == 5)
                      {
                          waitingForKeyFrame = false;
                      }

                      returnPacket = true;
                  }
                  break;

              default:
                  {
                      if ( (nalParser.nalType >= 14 && nalParser.nalType <= 18) || (nalParser.nalType >= 20 && nalParser.nalType <= 23))
                      {
                          Logger.error("RESERVED FOR FUTURE AND SHOULD NOT BE COMMING");
                      }
                      else
                      {
                          Logger.error("UNSPECIFIED AND SHOULD NOT BE COMMING");
                      }
                  }
                  break;
          }

          // Ends the loop after one pass for every type except the ones handled by continue above.
          returnPacket = true;
      }
  }

  /**
   * In parsed mode the key NALs are types 5, 7 and 8 (IDR, SPS and PPS); otherwise the key test is
   * bit 0x80 of the given byte. For example, 0x65 has type 5 and counts as key, while 0x41 has
   * type 1 and does not.
   */
  private static boolean
  isKeyNal(byte nalHeader,boolean useParsedNal)
  {
      if (useParsedNal)
      {
          byte nalType = (byte) (nalHeader & 0x1F);
          return nalType == 5 || nalType == 7 || nalType == 8;
      }
      else
      {
          return (nalHeader & 0x80) != 0;
      }
  }


  /**
   * Drops the packet in progress and any held bytes and waits for a key frame again. Unlike reset,
   * it leaves referenceTimestamp, the ring, statsHandler and headerLength as they are.
   */
  public final void
  flush()
  {
      Logger.error("in function handleServerSideFlushing()");

      currentPacket = null;
      nalParser.clear();
      partialLength = 0;
      waitingForKeyFrame = true;
      firstTimestamp = -1L;
  }



  public final long
  getFirstTimestamp()
  {
      return firstTimestamp;
  }
  

  /**
   * Consumes the whole input stream of the message's first payload record. It returns 6 unless
   * bytes were dropped because the queue was full, in which case it returns 4.
   */
  public final int
  processPacket(BoosterPacket message)
  {
      DataInputStream reader = ((AddressRecord) message.payloads.elementAt(0)).input;
      int adapterResult = 6;

      try
      {
          // Search the stream for the next packet tag
          if (!syncFound)
          {
              // During the search each pass compares a 4-byte window in partialHeader with the
              // tag. On a mismatch bytesRead grows by one before the reader is rewound and skipped
              // forward, so the window moves along the stream.
              boolean tsDiscontinuity = false;
              int bytesToSkip;
              int available = reader.available();
              int bytesRead;

              bytesToSkip = available + 16;

              while (!syncFound)
              {
                  bytesRead = bytesToSkip - reader.available();
                  
                  Logger.error("Inside loop with partialLength = " + partialLength + " discontinuity = " + tsDiscontinuity + " Buffer ava = " + reader.available());

                  if (!tsDiscontinuity)
                  {
                      // With 4 or fewer bytes left, they are held in partialHeader and the search
                      // stops until the next buffer arrives.
                      if ( reader.available() <= 4)
                      {
                          Logger.error("Short in data so keep in the partial header buffer");
                          partialLength = reader.available();
                          reader.read(partialHeader,0,partialLength);
                          break;
                      }

                      reader.read(partialHeader,partialLength,4 - partialLength);

                      DataInputStream rh = new DataInputStream(new ByteArrayInputStream(partialHeader));
                      int b = rh.readInt();

                      if (b == 510)
                      {
                          Logger.error("Finally we are done with the new search");
                          syncFound = true;
                      }
                      else
                      {
                          bytesRead++;
                          Logger.error("Contunue searching we have to wait a little more");
                      }
                  }

                  tsDiscontinuity = false;
                  partialLength = 0;
                  reader.reset();
                  reader.skipBytes(bytesRead);
              }
          }

          if (syncFound)
          {
              adapterResult = 6;

              // Each pass either completes a header, moves one chunk of payload or drops payload,
              // so a buffer may hold the tail of one packet and the start of several more.
              while (reader.available() > 0)
              {
                  if (currentPacket == null)
                  {
                      // 28 byte packet header, possibly split over several buffers
                      if (reader.available() >= 28 - partialLength)
                      {
                          // Reads the 28 - partialLength bytes that complete the header after
                          // those already held. For example, with 10 held it needs 18 available
                          // bytes and fills partialHeader[10..27].
                          currentPacket = new PacketHeader();

                          reader.read(partialHeader,partialLength,28 - partialLength);
                          DataInputStream r = new DataInputStream(new ByteArrayInputStream(partialHeader));

                          // Header layout: a 4-byte type, four flag bytes, two 8-byte time fields
                          // each built from two 4-byte reads, then a 4-byte payload length, which
                          // makes 28 bytes.
                          currentPacket.packetType = r.readInt();
                          currentPacket.flagsB = r.readByte();
                          currentPacket.flagsC = r.readByte();
                          currentPacket.flagsD = r.readByte();
                          currentPacket.flagsE = r.readByte();
                          currentPacket.timestamp = BinaryStreams.readInt(r);
                          currentPacket.timestamp |= BinaryStreams.readInt(r) << 32;
                          currentPacket.presentationTime = BinaryStreams.readInt(r);
                          currentPacket.presentationTime |= BinaryStreams.readInt(r) << 32;
                          currentPacket.dataLength = r.readInt();

                          // A presentation time of zero is stored as -1, the same value
                          // FrameBuffer.reset uses for an unset time.
                          if (currentPacket.presentationTime == 0)
                          {
                              currentPacket.presentationTime = -1;
                          }
                          // The new packet starts with no held NAL bytes and no known NAL type.
                          nalParser.clear();

                          if (currentPacket.packetType == 510)
                          {
                              // dataLength counts down as bytes are consumed, while remaining
                              // keeps the packet's length for frame.size.
                              currentPacket.remaining = currentPacket.dataLength;

                              // In parsed mode nalHeader was just cleared to 0, a non-key type, so
                              // at this point only the raw flag byte can end the wait.
                              if (isKeyNal(useParsedNal ? nalParser.nalHeader : currentPacket.flagsE,useParsedNal))
                              {
                                  waitingForKeyFrame = false;
                              }
                              partialLength = 0;
                              continue;
                          }
                          else
                          {
                              // The header lacked the tag. The reader is rewound and moved one
                              // byte past where that header began: with 100 bytes in the message,
                              // 60 left and nothing held, the header began at 100 - 60 - 28 = 12,
                              // so it skips to 13. The rest of the buffer is left unprocessed.
                              int curPos = message.length - reader.available() - 28 + partialLength + 1;
                              Logger.error("Packet drop situation with partial length = " + partialLength + " curPos = " + curPos + " message.DataLength = " + message.length + " buffer.available() = " + reader.available());
                              reader.reset();
                              reader.skipBytes(curPos);
                              currentPacket = null;
                              nalParser.clear();
                              partialLength = 0;
                              waitingForKeyFrame = true;
                              return adapterResult;
                          }
                      }
                      else
                      {
                          // Not enough bytes for a whole header, so every remaining byte is
                          // appended to partialHeader.
                          int bytesToRead = reader.available();
                          reader.read(partialHeader,partialLength,bytesToRead);
                          partialLength += bytesToRead;
                      }
                  }
                  else
                  {
                      // In parsed mode the next NAL is located first; non-slice NALs are emitted
                      // entirely inside that call and may close the packet.
                      if (useParsedNal)
                      {
                          parseNalUnits(reader,message.length);

                          boolean sendFurtherPayload = true;

                          // Chunk copying goes on only for slice NALs while bytes remain in an
                          // open packet. Otherwise the loop restarts, reading a header if the
                          // packet closed or ending if the buffer is empty.
                          if (reader.available() > 0 && currentPacket != null)
                          {

                              switch (nalParser.nalType)
                              {
                                  case -1:
                                  case 6:
                                  case 7:
                                  case 8:
                                  case 9:
                                  case 10:
                                  case 11:
                                  case 12:
                                  case 13:
                                      {
                                          sendFurtherPayload = false;
                                      }
                                      break;

                                  default:
                                      sendFurtherPayload = true;
                                      break;
                              }
                          }
                          else
                          {
                              sendFurtherPayload = false;
                          }

                          if (sendFurtherPayload == false)
                          {
                              continue;
                          }
                      }

                      // The packet runs past this buffer. Whatever is here is copied or dropped,
                      // and the method returns so that the rest is handled with the next buffer.
                      if (currentPacket.dataLength > reader.available())
                      {
                          if (!waitingForKeyFrame)
                          {
                              // Queue full: the bytes are counted and dropped. If the dropped data
                              // was a key NAL, the wait for a key frame is turned back on, and
                              // result 4 is returned.
                              if (queueCount >= 1500)
                              {
                                  nalParser.partialLength = 0;
                                  currentPacket.dataLength -= reader.available();
                                  statsHandler.addBytes(reader.available());

                                  if (isKeyNal(useParsedNal ? nalParser.nalHeader : currentPacket.flagsE, useParsedNal))
                                  {
                                      waitingForKeyFrame = true;
                                  }
                                  Logger.error("Video input queue is full so dropping : byte dropped = " + reader.available());
                                  adapterResult = 4;
                                  return adapterResult;
                              }

                              // A chunk is kept when it is newer than referenceTimestamp or when
                              // it is key.
                              if (currentPacket.timestamp > referenceTimestamp || isKeyNal(useParsedNal ? nalParser.nalHeader : currentPacket.flagsE, useParsedNal))
                              {
                                  if ( (flags & 0x10) != 0)
                                  {
                                      // Held NAL bytes go first, right after the headerLength gap,
                                      // and then up to 1486 minus those bytes come from the
                                      // reader. For example, with 3 held and 2000 available, 1483
                                      // are read and the frame length becomes 1486.
                                      FrameBuffer frame = FrameBuffer.obtain();
                                      frame.length = Math.min(reader.available(), 1486 - nalParser.partialLength);
                                      // Only bytes taken from the reader are taken off dataLength;
                                      // the held bytes were already debited when they were stored.
                                      currentPacket.dataLength -= frame.length;
                                      frame.dts = frame.pts = currentPacket.timestamp;
                                      frame.sourcePts = currentPacket.presentationTime;

                                      if (useParsedNal)
                                      {
                                          frame.frameFlags = nalParser.nalHeader;
                                          
                                      }
                                      else
                                      {
                                          frame.frameFlags = currentPacket.flagsE;

                                      }
                      
                                      // size carries the packet's remaining count rather than this
                                      // chunk's length.
                                      frame.size = currentPacket.remaining;
                                      // The chunk does not finish the packet, so it is never
                                      // marked as the packet's final chunk.
                                      frame.keyFrame = false;
                                      System.arraycopy(nalParser.buffer,0,frame.data,headerLength,nalParser.partialLength);
                                      reader.read(frame.data,headerLength + nalParser.partialLength, frame.length);
                                      frame.length += nalParser.partialLength;
                                      nalParser.partialLength = 0;


                                      statsHandler.addBytes(frame.length);
                                      if (firstFrame)
                                      {
                                          Logger.error("First Video timestamp received in loweer layer = " + frame.pts);
                                          firstFrame = false;
                                      }

                                      if (firstTimestamp < 0)
                                      {
                                          firstTimestamp = frame.pts;
                                      }

                                      // Ownership of the pooled frame passes to the sink; this
                                      // object keeps no reference to it.
                                      outputSink.sink.submitFrame(frame,StreamSession.VIDEO_KEY,outputSink.context);
                                  }
                                  else
                                  {
                                      // Queue path: up to 1486 bytes go to offset 0 of the next
                                      // ring slot, with no header gap, because drainFrame adds the
                                      // gap when it joins the chunks.
                                      frameQueue[writeIndex].length = (reader.available() > 1486?1486:reader.available());
                                      currentPacket.dataLength -= frameQueue[writeIndex].length;
                                      reader.read(frameQueue[writeIndex].data, 0, frameQueue[writeIndex].length);
                                      frameQueue[writeIndex].dts = frameQueue[writeIndex].pts = currentPacket.timestamp;
                                      frameQueue[writeIndex].sourcePts = currentPacket.presentationTime;
                                      frameQueue[writeIndex].keyFrame = false;

                                      frameQueue[writeIndex].frameFlags = currentPacket.flagsE;


                                      statsHandler.addBytes(frameQueue[writeIndex].length);
                                      writeIndex = (writeIndex + 1) % 1500;
                                      queueCount++;
                                  }
                              }
                              else
                              {
                                  // Too old and not key: this buffer's bytes are counted and
                                  // dropped. The packet stays open, so its later bytes are judged
                                  // again in the next call.
                                  currentPacket.dataLength -= reader.available();
                                  statsHandler.addBytes(reader.available());
                                  nalParser.partialLength = 0;
                                  Logger.verbose("Dropping at Source ref timestamp = " + referenceTimestamp + "Current packet timestamp" + currentPacket.timestamp + " Bytes dropped = " + reader.available());
                                  return adapterResult;
                              }
                          }
                          else
                          {
                              // Still waiting for a key frame, so this buffer's part of the packet
                              // is dropped and the packet stays open.
                              nalParser.partialLength = 0;
                              currentPacket.dataLength -= reader.available();
                              statsHandler.addBytes(reader.available());
                              Logger.verbose("Dropping at source as either i-frame or IDR is not received yet : byte dropped = " + reader.available());
                              return adapterResult;
                          }
                      }
                      else
                      {
                          // The rest of the packet is available in this buffer
                          if (!waitingForKeyFrame)
                          {
                              // In direct mode queueCount never grows, so this check passes there.
                              if (queueCount < 1500)
                              {
                                  if (currentPacket.timestamp > referenceTimestamp || isKeyNal(useParsedNal ? nalParser.nalHeader : currentPacket.flagsE,useParsedNal))
                                  {
                                      if ( (flags & 0x10) != 0)
                                      {
                                          FrameBuffer frame = FrameBuffer.obtain();

                                          // Copies at most 1486 bytes including the held ones. A
                                          // longer packet is split over several loop passes: 3000
                                          // bytes with nothing held become chunks of 1486, 1486
                                          // and 28.
                                          frame.length = Math.min(currentPacket.dataLength, 1486 - nalParser.partialLength);


                                          System.arraycopy(nalParser.buffer, 0, frame.data, headerLength, nalParser.partialLength);
                                          reader.read(frame.data, headerLength + nalParser.partialLength, frame.length);
                                          currentPacket.dataLength -= frame.length;
                                          frame.length += nalParser.partialLength;
                                          nalParser.partialLength = 0;
                                          frame.dts = frame.pts = currentPacket.timestamp;
                                          frame.sourcePts = currentPacket.presentationTime;

                                          if (useParsedNal)
                                          {
                                              frame.frameFlags = nalParser.nalHeader;
                                          }
                                          else
                                          {
                                              frame.frameFlags = currentPacket.flagsE;

                                          }

                                          frame.size = currentPacket.remaining;


                                          statsHandler.addBytes(frame.length);


                                          // keyFrame is true only on the chunk that ends the
                                          // packet. Closing currentPacket makes the next bytes be
                                          // read as a header.
                                          frame.keyFrame = currentPacket.dataLength == 0;
                                          if (frame.keyFrame)
                                          {
                                              currentPacket = null;
                                          }

                                          if (firstFrame)
                                          {
                                              Logger.error("First Video timestamp received in loweer layer = " + frame.pts);
                                              firstFrame = false;
                                          }

                                          if (firstTimestamp < 0)
                                          {
                                              firstTimestamp = frame.pts;
                                          }
                                          
                                          outputSink.sink.submitFrame(frame,StreamSession.VIDEO_KEY,outputSink.context);

                                          // The parser is cleared only after the packet's last
                                          // chunk, so NAL state stays in place between chunks of
                                          // one packet.
                                          if (currentPacket == null)
                                          {
                                              nalParser.clear();
                                          }
                                      }
                                      else
                                      {
                                          // Same chunking as above. The last chunk of the packet
                                          // marks its slot and sets pendingFrame so drainFrame can
                                          // join the slots.
                                          frameQueue[writeIndex].length = currentPacket.dataLength > 1486?1486:currentPacket.dataLength;
                                          reader.read(frameQueue[writeIndex].data, 0, frameQueue[writeIndex].length);
                                          frameQueue[writeIndex].dts = frameQueue[writeIndex].pts = currentPacket.timestamp;
                                          frameQueue[writeIndex].sourcePts = currentPacket.presentationTime;
                                          frameQueue[writeIndex].frameFlags = currentPacket.flagsE;

                                          statsHandler.addBytes(frameQueue[writeIndex].length);

                                          currentPacket.dataLength -= frameQueue[writeIndex].length;

                                          if (currentPacket.dataLength == 0)
                                          {
                                              frameQueue[writeIndex].keyFrame = true;
                                              currentPacket = null;
                                              pendingFrame = true;
                                          }
                                          else
                                          {
                                              frameQueue[writeIndex].keyFrame = false;
                                          }

                                          writeIndex = (writeIndex + 1) % 1500;
                                          queueCount++;
                                      }
                                  }
                                  else
                                  {
                                      // Too old and not key, and the whole rest of the packet is
                                      // here, so it is skipped in one step and the packet is
                                      // closed.
                                      reader.skipBytes(currentPacket.dataLength);
                                      statsHandler.addBytes(currentPacket.dataLength);

                                      nalParser.clear();
                                      Logger.verbose("Dropping at Source ref timestamp = " + referenceTimestamp + "Current packet timestamp" + currentPacket.timestamp + " : Bytes Dropped = " + currentPacket.dataLength);
                                      currentPacket = null;
                                  }


                              }
                              else
                              {
                                  // Queue full: the packet's bytes are skipped and result 4 is
                                  // set, but the loop goes on so later packets in the buffer are
                                  // still parsed.
                                  reader.skipBytes(currentPacket.dataLength);
                                  statsHandler.addBytes(currentPacket.dataLength);

                                  if (isKeyNal(useParsedNal ? nalParser.nalHeader : currentPacket.flagsE, useParsedNal))
                                  {
                                      waitingForKeyFrame = true;
                                  }
                                  nalParser.clear();

                                  Logger.error("Video input queue is full so dropping : Bytes Dropped = " + currentPacket.dataLength);
                                  currentPacket = null;

                                  adapterResult = 4;
                                  continue;
                              }
                          }
                          else
                          {
                              // Still waiting for a key frame: the whole packet is skipped and its
                              // NAL state cleared.
                              nalParser.clear();
                              reader.skipBytes(currentPacket.dataLength);
                              statsHandler.addBytes(currentPacket.dataLength);

                              Logger.verbose("Dropping at source as i-frame is not received yet : Bytes Dropped = " + currentPacket.dataLength);
                              currentPacket = null;
                              continue;
                          }
                      }
                  }
              }
          }
      }
      catch (IOException e)
      {
          Logger.logException(e);
      }

      return adapterResult;
  }

  /**
   * Joins queued chunks, starting at readIndex, into one frame whose payload follows headerLength
   * zero bytes. It stops at the first slot marked as the last chunk of a packet. Returns null when
   * no packet has finished.
   */
  public final FrameBuffer
  drainFrame()
  {
      int index = readIndex;
      int count = queueCount;

      if (pendingFrame)
      {

          // BufferStream serves as the growable sink that DataOutputStream writes into.
          BufferStream databuffer = new BufferStream();
          DataOutputStream data = new DataOutputStream(databuffer);

          // Leave room for the header in front of the payload
          for (int i=0; i<headerLength; i++)
          {
              try
              {
                  data.writeByte(0);
              }
              catch (IOException e)
              {
                  Logger.logException(e);
              }
          }    


          FrameBuffer fb = null;
          while (count > 0)
          {
              try
              {
                  data.write(frameQueue[index].data, 0, frameQueue[index].length);
                  count--;

                  if (frameQueue[index].keyFrame)
                  {
                      fb = FrameBuffer.obtain();
                      fb.dts = fb.pts = frameQueue[index].pts;
                      fb.frameFlags = frameQueue[index].frameFlags;

                      // The frame takes a new joined array in place of its pooled one. Its length
                      // leaves out the leading gap.
                      fb.data = databuffer.toByteArray();
                      fb.length = databuffer.size() - headerLength;
                      fb.keyFrame = true;

                      pendingFrame = false;
                      // The consumed slots are reset, and queueCount becomes the number of chunks
                      // left after the final one.
                      do
                      {
                          frameQueue[readIndex].reset();
                          readIndex = (readIndex + 1) % 1500;
                      }
                      while (readIndex != index);

                      frameQueue[readIndex].reset();    
                      queueCount = count;
                      break;
                  }

                  index = (index + 1) % 1500;
              }
              catch (IOException e)
              {
                  Logger.logException(e);
              }
          }

          return fb;
      }

      return null;
  }

  
  /**
   * Must be called before any payload reaches a frame, because every submission goes through this
   * binding.
   */
  public final void
  setOutput(StreamSession.SinkBinding outputSink)
  {
      this.outputSink = outputSink;
  }
  
  /**
   * Pooled, reference-counted frame with room for headerLength bytes of header plus 1486 bytes of
   * payload.
   */
  public static final class FrameBuffer extends MediaFrame
  {
      /**
       * One pool for all assemblers, guarded by synchronizing on its head node. inUse and
       * allocated are changed only while that lock is held.
       */
      private static LinkNode pool = new LinkNode(null);
      private static int inUse = 0;
      public static long lastStatsTime = 0;
      private static int allocated = 0;



      public
      FrameBuffer()
      {
          super(2);

          // The array size uses headerLength at construction, so a pooled buffer keeps its size if
          // headerLength changes later.
          data = new byte[headerLength + 1486];
          reset();
      }

      @Override
      public final void
      reset()
      {
          this.frameFlags = 0;
          this.length = 0;
          muxedLength = 0;
          keyFrame = false;
          size = 0;
          groupSize = 0;
          syncPoint = false;
          pending = false;
          // Payload offsets start after the reserved header gap. A time of -1 means the time is
          // unset.
          dataOffset = headerLength;
          payloadStart = headerLength;

          sourcePts = -1;
          pts = -1;
          dts = -1;
      }


      /**
       * Logs pool usage at most once every 10 seconds. allocated - inUse gives the number of
       * frames sitting free in the pool.
       */
      public static void
      reportStats(int uiQueueSize)
      {
          long now = System.currentTimeMillis();

          if ( (now - lastStatsTime) > 10000)
          {
              Logger.error("Video Queue :: UI Queue size = " + uiQueueSize +  " Pool usage = " + inUse + " Free count = " + (allocated - inUse));
              lastStatsTime = now;
          }
      }

      /**
       * Reuses a released frame when the pool has one and allocates otherwise. Either way the
       * frame is reset and retained once, so the caller holds one reference.
       */
      public static FrameBuffer
      obtain()
      {
          FrameBuffer frame;

          synchronized (pool)
          {
              if (!pool.isEmpty())
              {
                  frame = (FrameBuffer) pool.prev.pop();
              }
              else
              {
                  frame = new FrameBuffer();
                  allocated++;
              }

              frame.reset();
              frame.retain();
              inUse++;
          }

          return frame;
      }

      /**
       * Drops one reference. When the count reaches zero, the frame's own pool entry is put back
       * into the shared pool.
       */
      @Override
      public final void
      release()
      {
          unref();

          if (refCount == 0)
          {
              synchronized (pool)
              {
                  pool.insertAfter(poolEntry);


                  inUse--;
              }
          }
      }

      /**
       * The copy comes from the pool and takes all fields. Only length bytes from dataOffset are
       * copied, so the header gap is not.
       */
      @Override
      public final MediaFrame
      duplicate()
      {
          FrameBuffer newFrame = FrameBuffer.obtain();

          newFrame.muxedLength = muxedLength;
          newFrame.length = length;
          newFrame.frameFlags = frameFlags;
          newFrame.keyFrame = keyFrame;
          newFrame.groupSize = groupSize;
          newFrame.size = size;
          newFrame.pending = pending;
          newFrame.syncPoint = syncPoint;
          newFrame.payloadStart = payloadStart;
          newFrame.dataOffset = dataOffset;
          newFrame.dts = dts;
          newFrame.pts = pts;
          newFrame.sourcePts = sourcePts;

          System.arraycopy(data,dataOffset,newFrame.data,newFrame.dataOffset,length);
          return newFrame;
      }
  }
  
  /**
   * Non-static inner class: it reads and updates the enclosing assembler's currentPacket,
   * statsHandler, firstTimestamp and firstFrame, and it submits through outputSink.
   */
  public final class NalParser
  {
      byte nalHeader = 0;
      /**
       * -1 means no start code has been matched yet; otherwise it holds the low 5 bits of
       * nalHeader.
       */
      int nalType = -1;
      /**
       * Bytes of the current NAL, or of a start code, held from earlier buffers; partialLength
       * counts them.
       */
      byte[] buffer = null;
      int partialLength = 0;

      public NalParser()
      {
          buffer = new byte[4096];
          clear();
      }

      /**
       * Forgets the NAL type but keeps held bytes, which clear also drops.
       */
      public final void
      resetNal()
      {
          nalHeader = 0;
          nalType = -1;
      }

      public final void
      clear()
      {
          resetNal();
          partialLength = 0;

      }

      /**
       * Bytes that may be read, capped at what is left of the current packet so a scan never
       * reaches the next packet's header. For example, with 500 available and 120 left in the
       * packet it returns 120.
       */
      private int
      availableBytes(DataInputStream buffer) throws IOException
      {
          int availableBytes = buffer.available();

          if (currentPacket != null && currentPacket.dataLength <= availableBytes)
          {
              availableBytes = currentPacket.dataLength;
          }

          return availableBytes;
      }

      /**
       * Collects a non-slice NAL from the current position up to the next start code or the
       * packet's end and submits it as a single frame. Returns true when the packet has no bytes
       * left or has been closed.
       */
      public final boolean
      parseHeader(DataInputStream buffer)
      {
          boolean headerFinished = false;
          FrameBuffer frame = null;

          int partialMagicSize = 0;
          int curRemainingNalPayloadSize = 0;
          int curPos = 0;
          int toCopy = 0;
          int b = 0;

          try
          {
              // Up to 3 of the held bytes are re-examined, because a start code may straddle the
              // end of the previous buffer.
              if (partialLength >= 4)
              {
                  toCopy = 3;
              }
              else
              {
                  toCopy = partialLength;
              }

              boolean foundStartCode = false;

              // Keeps scanning while the packet still has bytes for a 4-byte window at offset
              // curPos, counting the re-examined held bytes.
              while (!foundStartCode && availableBytes(buffer) >= (curPos + 5 - toCopy - 1))
              {
                  if (toCopy != 0)
                  {
                      // The start code may begin in the bytes kept from the previous buffer
                      byte[] startCode = new byte[6];
                      // The 6-byte window holds toCopy held bytes followed by fresh bytes, so
                      // start offsets 0 to 2 can each be tested with a 4-byte read.
                      System.arraycopy(this.buffer, partialLength - toCopy, startCode, 0, toCopy);
                      buffer.read(startCode, toCopy, 6 - toCopy);
                      DataInputStream b1 = new DataInputStream(new ByteArrayInputStream(startCode));

                      for (int i = 0; i < 3 && !foundStartCode; i++)
                      {
                          b1.skip(i);

                          b = b1.readInt();


                          if (b == 0x1 || (b >>> 8) == 0x1)
                          {
                              foundStartCode = true;

                              // Number of the start code's bytes that lie in held data. For
                              // example, with 3 re-examined and a match at offset 1, 2 held bytes
                              // belong to the start code and are cut from partialLength. A
                              // negative value means the start code begins that many fresh bytes
                              // in, and those fresh bytes still belong to this NAL.
                              partialMagicSize = toCopy - i;
                              
                              if (partialMagicSize > 0)
                              {
                                  partialLength -= partialMagicSize;
                                  curRemainingNalPayloadSize = 0;
                              }
                              else
                              {
                                  curRemainingNalPayloadSize = -partialMagicSize;
                                  partialMagicSize = 0;
                              }
                              
                              Logger.warning("partialMagicSize = " + partialMagicSize + " partialControlFrameLength = " + partialLength + " curRemainingNalPayloadSize = " + curRemainingNalPayloadSize + " toCopy = " + toCopy + " Counter = " + i);

                              curPos = i + 4 - toCopy;

                              // 3 byte start code
                              if ( (b & 0xFFFFFF00) >> 8 == 1)
                              {
                                  // A three-byte start code is one byte shorter, so the offset is
                                  // moved back by one.
                                  curPos--;
                              }
                          }

                          b1.reset();
                      }

                      toCopy = 0;
                  }
                  else
                  {
                      // With no held bytes, the stream is probed one offset at a time from the
                      // mark set by parseNalUnits at the NAL header. On a match, the bytes before
                      // the start code are this NAL's remaining payload.
                      buffer.skip(curPos);
                      b = buffer.readInt();

                      if (b == 0x1 || (b >>> 8) == 0x1)
                      {
                          foundStartCode = true;
                          curRemainingNalPayloadSize = curPos;
                      }
                      else
                      {
                          curPos++;
                      }
                  }

                  // Each probe is undone so the next one and the final copy start from the mark
                  // again.
                  buffer.reset();
              }

              // No start code inside this packet's bytes: everything available is appended to the
              // held NAL. Once the packet is used up, the whole NAL becomes one frame and the
              // parser is cleared.
              if (!foundStartCode)
              {
                  int v = availableBytes(buffer);

                  currentPacket.dataLength -= v;

                  buffer.read(this.buffer, partialLength, v);

                  partialLength += v;

                  if (currentPacket.dataLength <= 0)
                  {
                      FrameBuffer frameBuffer = FrameBuffer.obtain();

                      frameBuffer.length = partialLength;


                      frameBuffer.dts = frameBuffer.pts = currentPacket.timestamp;
                      frameBuffer.sourcePts = currentPacket.presentationTime;

                      frameBuffer.size = frameBuffer.length;

                      frameBuffer.frameFlags = nalHeader;
                      frameBuffer.keyFrame = true;

                      System.arraycopy(this.buffer,0,frameBuffer.data,headerLength, partialLength);


                      statsHandler.addBytes(frameBuffer.length);

                      outputSink.sink.submitFrame(frameBuffer,StreamSession.VIDEO_KEY,outputSink.context);

                      clear();
                  }
              }
              else
              {
                  // Start code found: the frame holds the held bytes plus the fresh bytes before
                  // the start code, and the stream is left on the start code for the next
                  // parseNalUnits pass.
                  int nalDataLength = partialLength;

                  frame = FrameBuffer.obtain();

                  frame.length = partialLength + curRemainingNalPayloadSize;
                  currentPacket.dataLength -= curRemainingNalPayloadSize;

                  frame.dts = frame.pts = currentPacket.timestamp;
                  frame.sourcePts = currentPacket.presentationTime;
                  frame.size = frame.length;
                  frame.frameFlags = nalHeader;
                  frame.keyFrame = true;

                  System.arraycopy(this.buffer, 0, frame.data, headerLength, partialLength);

                  buffer.read(frame.data, headerLength + partialLength, curRemainingNalPayloadSize);

                  statsHandler.addBytes(frame.length);


                  if (firstFrame)
                  {
                      Logger.error("First Video timestamp received in lower layer = " + frame.pts);
                      firstFrame = false;
                  }

                  if (firstTimestamp < 0)
                  {
                      firstTimestamp = frame.pts;
                  }

                  // remaining drops by the emitted NAL's length, so the size of later frames
                  // reflects what is left of the packet.
                  currentPacket.remaining -= frame.length;

                  outputSink.sink.submitFrame(frame,StreamSession.VIDEO_KEY,outputSink.context);

                  clear();

                  // Keep the start code bytes that were already buffered
                  if (partialMagicSize != 0)
                  {
                      // The trimmed start-code bytes sat just after the NAL data in the held
                      // buffer. For example, with 5 held and 2 of them start code, bytes 3 and 4
                      // move to positions 0 and 1 and partialLength becomes 2.
                      System.arraycopy(this.buffer, nalDataLength, this.buffer, 0, partialMagicSize);
                      partialLength = partialMagicSize;
                  }
              }
          }
          catch (IOException e)
          {
              Logger.logException(e);
          }

          // A closed packet, or one with no bytes left, ends the caller's loop.
          if (currentPacket == null || currentPacket.dataLength <= 0)
          {
              headerFinished = true;
          }
          else
          {
              headerFinished = false;
          }

          return headerFinished;
      }
  }

  /**
   * Decoded 28-byte header. dataLength counts down the payload bytes not yet consumed; remaining
   * is lowered by start codes and emitted NALs and is copied into frame.size.
   */
  public final class PacketHeader
  {
      public byte flagsE = 0;
      public byte flagsD = 0;
      public byte flagsB = 0;
      public byte flagsC = 0;
      public int dataLength = 0;
      public long packetType = 0;
      public long presentationTime = 0;
      public long timestamp = 0;
      public int remaining = 0;
  }
}
