/*
 * Splits a stream of timestamped audio and video frames into numbered segment files through a
 * SegmentStore. writeFrame records the latest timestamp for each frame type. A segment is opened
 * on a video frame and closed on the first video key frame that comes after the target duration
 * has passed. Each new segment gets two fixed header buffers before any frame data. Frames are
 * kept only while a segment is open, and reset or a discontinuity deletes the open segment instead
 * of closing it.
 */
package media.hls;

import app.log.Logger;
import java.io.IOException;
import java.util.Arrays;

public final class SegmentWriter
{
    /**
     * Callbacks the writer drives: createSegment opens a file, writeBytes appends to it and
     * returns the count written, closeSegment finalizes it with its length in seconds and
     * discontinuity mark, and deleteSegment discards it.
     */
    public interface SegmentStore
    {
        public int writeBytes(byte[] bytes, int count) throws IOException;
        public void createSegment(long segmentIndex, String segmentFilename) throws IOException;
        public void closeSegment(long segmentIndex, String filename, double length, boolean discontinuity) throws IOException;
        public boolean deleteSegment(long segmentIndex, String filename) throws IOException;
    }

    private SegmentStore store = null;

    // Segment variables
    private long segmentIndex = -1; // -1 means no segment is on the way...
    private long videoTimestamp = 0;
    private long audioTimestamp = 0;
    /**
     * Timestamp, in 90 kHz units, of the video frame that opened the current segment; a segment's
     * duration is measured from it.
     */
    private long segmentStartTimestamp = 0;
    /**
     * Set once a key video frame arrives in the current segment, and used here only to decide
     * whether to log.
     */
    private boolean keyFrameSeen = false;
    private double targetDuration = 0;
    /**
     * Pending discontinuity mark, passed to closeSegment for the segment opened after a
     * discontinuity and cleared once that segment closes.
     */
    private boolean discontinuity = false;
    private boolean segmentOpen = false;

    // Dummy TS table.
    private static final byte[] patTable = new byte[]
    {
            (byte) 0x47, (byte) 0x40, 0x00, 0x10, 0x00,
            0x00, (byte) 0xB0, (byte) 0x0D, 0X00, 0X01, (byte) 0xC1, 0x00,
            0x00, 0X00, 0X01, (byte) 0xEF, (byte) 0xFF,
            (byte) 0x36, (byte) 0x90, (byte) 0xE2, 0x3D
    };

    private static final byte[] pmtTable = new byte[]
            {
                (byte) 0x47,
                (byte) 0x4F, (byte) 0xFF,
                (byte) 0x10, 0x00, 0x02,
                (byte) 0xB0, 0x17, 0X00, 0X01, (byte) 0xC1, 0x00,
                0x00, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00, 0x1B,
                (byte) 0xE1, 0x00, (byte) 0xF0, 0x00, 0x0F, (byte) 0xE1, 0x01,
                (byte) 0xF0, 0x00, 0X2F, 0x44, (byte) 0xB9, (byte) 0x9B
            };


    /**
     * Built once from the first non-ignored frame's validLength, as table bytes followed by 0xFF
     * padding, then reused for every later segment.
     */
    private byte[] patBuffer = null;
    private byte[] pmtBuffer = null;

    public SegmentWriter(SegmentStore store)
    {
        this.store = store;

        targetDuration = 3.5; // seconds

        // segmentOpen is still false here, so this reset makes no store call.
        reset();
    }

    /**
     * After reset the next video frame opens segment 0, because -1 is incremented.
     */
    public final void reset()
    {
        deleteCurrentSegment();
        segmentIndex = -1;
        discontinuity = false;

        videoTimestamp = 0;
        audioTimestamp = 0;
    }

    /**
     * Store failures are only logged, and the per-segment state is cleared either way, so the next
     * video frame always opens a fresh segment.
     */
    private void deleteCurrentSegment()
    {
        if (segmentOpen)
        {
            try
            {
                if (!store.deleteSegment(segmentIndex, segmentFileName()))
                {
                    Logger.error("Failed to delete current segment... FIXME::::::");
                }

            } catch (IOException e)
            {
                Logger.logException(e);
            }
        }

        segmentStartTimestamp = 0;
        keyFrameSeen = false;
        segmentOpen = false;
    }

    /**
     * For example, index 7 gives "fileSequence-7.ts".
     */
    private String segmentFileName()
    {
        return "fileSequence-" + segmentIndex + ".ts";
    }

    /**
     * Writes a frame into the current segment, closing it and starting a new one
     * on a key frame once the target duration is exceeded.
     * Frame types: 0 = ignored, 1 = audio, 2 = video.
     *
     * @return true if a segment was closed by this call
     */
    public final boolean writeFrame(byte[] frameData, int validLength, long timestamp/*in 90khz*/, int frameType, byte firstByte, boolean discontinuity, long discontinuitySegmentIndex) throws IOException
    {
        // Ignored frames return before anything else, including header buffer setup.
        if (frameType == 0) return false;

        boolean segmentCreated = false;
        boolean newSegmentStarted = false;

        if (!segmentOpen) newSegmentStarted = true;

        // The first frame's validLength must be at least the longer table's length, or arraycopy
        // throws IndexOutOfBoundsException.
        if (patBuffer == null || pmtBuffer == null)
        {
            patBuffer = new byte[validLength];
            pmtBuffer = new byte[validLength];

            System.arraycopy(patTable, 0, patBuffer, 0, patTable.length);
            System.arraycopy(pmtTable, 0, pmtBuffer, 0, pmtTable.length);

            Arrays.fill(patBuffer, patTable.length, patBuffer.length, (byte) 0xFF);
            Arrays.fill(pmtBuffer, pmtTable.length, pmtBuffer.length, (byte) 0xFF);
        }

        // The open segment is discarded, not closed. When no index is supplied, the replacement
        // reuses the current one: with index 5 open, segment 5 is deleted and a new segment 5 is
        // created.
        if (discontinuity)
        {
            //Close and delete last segmenet

            deleteCurrentSegment();

            // Now start a fresh segment
            //Dump a TS table and PID values table because we are starting a fresh SEGMENT

            newSegmentStarted = true;

            this.discontinuity = true;

            Logger.error("New segment index requested after discontinuity = " + discontinuitySegmentIndex);
            if (discontinuitySegmentIndex != -1)
            {
                this.segmentIndex = discontinuitySegmentIndex;
            } else
            {
                Logger.error("New index not specified. May be playlist was empty at this time so continuiing with previous index is fine");
            }
        }

        // A backwards timestamp is only logged, and the new value is still stored.
        if (frameType == 1)
        {
            if (timestamp - audioTimestamp < 0)
            {
                Logger.error("Negative skew in Audio timestamp detected.... FIXMEEEEEEEEEEEEEEEEE....");
            }

            audioTimestamp = timestamp;

        } else if (frameType == 2)
        {
            if (timestamp - videoTimestamp < 0)
            {
                Logger.error("Negative skew in Video timestamp detected.... FIXMEEEEEEEEEEEEEEEEE....");
            }
            videoTimestamp = timestamp;
        }

        if (frameType == 2)
        {
            if (!keyFrameSeen)
            {
                if (NalParser.isKeyNalType(firstByte))
                {
                    keyFrameSeen = true;

                } else
                {
                    Logger.error("Key frame is not received yet and we are trying to dump TS packet into segment. FIXME>>>>>");
                }

            }

            // Duration in seconds from the segment start: 405000 - 90000 = 315000 ticks gives 3.5
            // s. That is not more than the 3.5 s target, so no cut happens yet.
            double durationSeconds = ((double) timestamp - segmentStartTimestamp) / 90000;

            // A segment is cut only on a key frame past the target and never on the frame that is
            // about to open one.
            if (!newSegmentStarted && NalParser.isKeyNalType(firstByte) && durationSeconds > targetDuration)
            {
                store.closeSegment(segmentIndex, segmentFileName(), durationSeconds , this.discontinuity);
                this.discontinuity = false;

                segmentCreated = true;

                newSegmentStarted = true;
            }

            if (newSegmentStarted)
            {
                {
                    /*
                    Create new Segment file
                     */
                    this.segmentStartTimestamp = timestamp;

                    // After a discontinuity the index set earlier in this call is kept; otherwise
                    // it advances by one.
                    if (this.discontinuity)
                    {
                        segmentIndex = this.segmentIndex;

                    } else
                    {
                        segmentIndex++;
                    }

                    // Only reachable when a discontinuity comes before any segment and gives no
                    // index, so the first segment is forced to 0.
                    if (segmentIndex == -1)
                    {
                        Logger.error("Next Segment index calculated to -1 unlikely fixme>>> Discontinuity = " + this.discontinuity);
                        segmentIndex = 0;
                    }

                    store.createSegment(segmentIndex, segmentFileName());
                    segmentOpen = true;

                    // The header buffers are written before the frame's own bytes, so every
                    // segment begins with them.
                    if (validLength != store.writeBytes(patBuffer, patBuffer.length))
                    {
                        Logger.error("Unable to dump Dummy TS Table into the file. FIXME>>>>");
                    }

                    if (validLength != store.writeBytes(pmtBuffer, pmtBuffer.length))
                    {
                        Logger.error("Unable to dump Dummy TS PID table into the file. FIXME>>>>");
                    }
                }
            }

        }

        // Until a video frame opens a segment, audio frames are dropped.
        if (!segmentOpen) return segmentCreated;

        // A short write is only logged; the frame is not retried.
        if (validLength != store.writeBytes(frameData, validLength))
        {
            Logger.error("Unable to dump AV data into the file. FIXME>>>>");
        }

        // True only when this call closed a segment through closeSegment.
        return segmentCreated;
    }
}
