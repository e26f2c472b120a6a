package com.evnetia.android.havaplayer.boxes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.android.vending.licensing.ValidationException;
import com.calvabex.scheduler.DownloadListManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import media.hls.AudioFrameQueue;
import media.hls.MediaFrame;
import media.hls.VideoFrameAssembler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class Mp4RecorderTest {
    // baseline SPS for 320x240
    private static final byte[] SPS = {0x67, 0x42, 0x00, 0x1e, (byte) 0xda, 0x05, 0x07, (byte) 0xe4};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x38, (byte) 0x80};
    private static final long BASE = 900000;

    private String password;
    private DownloadListManager.DownloadItem stoppedItem;
    private int stoppedState = -1;
    private final RecordingStateListener listener = new RecordingStateListener() {
        @Override
        public void onRecordingStopped(DownloadListManager.DownloadItem item, int state) {
            stoppedItem = item;
            stoppedState = state;
        }
    };

    @Before
    public void setUp() {
        mountStorage();
        password = RuntimeEnvironment.getApplication().getPackageName();
    }

    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
    }

    private static MediaFrame video(byte nal, long dts, int length) {
        return fill(new VideoFrameAssembler.FrameBuffer(), nal, dts, length, 18);
    }

    private static MediaFrame audio(long dts, int length) {
        return fill(new AudioFrameQueue.PooledAudioFrame(), (byte) 0, dts, length, 20);
    }

    private static MediaFrame fill(MediaFrame f, byte nal, long dts, int length, int offset) {
        f.frameFlags = nal;
        f.dts = f.pts = dts;
        f.length = f.size = length;
        f.keyFrame = true;
        f.data = new byte[offset + length];
        for (int i = 0; i < length; i++)
            f.data[offset + i] = (byte) (i + length);
        return f;
    }

    private DownloadListManager.DownloadItem record() throws Exception {
        return record(new File(Environment.getExternalStorageDirectory(), "rec/clip").getPath(), password, listener);
    }

    /**
     * Records one second of 30 fps 320x240 video and 48 kHz audio (fed two seconds' worth) into
     * prefix + ".mp4"; external storage must be mounted with room (see setUp).
     */
    public static DownloadListManager.DownloadItem record(String prefix, String password, RecordingStateListener listener)
            throws Exception {
        Mp4Recorder recorder = new Mp4Recorder(320, 240, 48000, 2, listener, password, false);
        DownloadListManager.DownloadItem item = new DownloadListManager.DownloadItem();
        item.filePath = prefix;
        item.duration = "1";
        recorder.setMetaData(item);
        MediaFrame sps = video(SPS[0], BASE, SPS.length);
        System.arraycopy(SPS, 0, sps.data, 18, SPS.length);
        recorder.writeFrame(sps, true);
        MediaFrame pps = video(PPS[0], BASE, PPS.length);
        System.arraycopy(PPS, 0, pps.data, 18, PPS.length);
        recorder.writeFrame(pps, true);
        // frames in dts order, audio first on equal times
        int a = 0, v = 0;
        while (a < 94 || v < 60) {
            long at = BASE + 1920L * a, vt = BASE + 3000L * v;
            if (v >= 60 || (a < 94 && at <= vt)) {
                recorder.writeFrame(audio(at, 100 + a % 7), true);
                a++;
            } else {
                recorder.writeFrame(video(v == 0 ? (byte) 0x65 : (byte) 0x41, vt, 300 + v), true);
                v++;
            }
        }
        recorder.joinDumper();
        return item;
    }

    @Test
    public void recordsMp4WhoseBoxTreeReadsBack() throws Exception {
        DownloadListManager.DownloadItem item = record();
        // stops itself (8) once the requested second is written
        assertEquals(8, stoppedState);
        assertEquals(item, stoppedItem);
        assertTrue(item.encryptedHeader);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "rec/clip.mp4").getPath(), item.filePath);
        assertEquals("1", item.duration);
        long fileSize = Long.parseLong(item.fileSize);

        RandomAccessFile raf = new RandomAccessFile(item.filePath, "r");
        byte[] start = new byte[32];
        raf.readFully(start);
        raf.close();
        assertArrayEquals(new byte[32], start); // the header is only in the encrypted trailer

        IntTriple info = Mp4Recorder.openDecryptedFile(item.filePath, fileSize, password);
        assertEquals(320, info.first);
        assertEquals(240, info.second);
        assertEquals(32, info.third);

        raf = new RandomAccessFile(item.filePath, "r");
        List<String> boxes = new ArrayList<String>();
        List<Integer> sampleCounts = new ArrayList<Integer>();
        walk(raf, 0, fileSize, "", boxes, sampleCounts);
        raf.close();
        assertEquals("ftyp:24", boxes.get(0));
        // 31 video samples (each with a 4-byte length) and 48 audio samples before the stop
        long mdat = 8;
        for (int v = 0; v <= 30; v++) mdat += 4 + 300 + v;
        for (int a = 0; a <= 47; a++) mdat += 100 + a % 7;
        assertEquals("mdat:" + mdat, boxes.get(1));
        assertTrue(boxes.get(2).startsWith("moov:"));
        assertEquals(2, count(boxes, "moov/trak:"));
        assertEquals(List.of(31, 48), sampleCounts);

        // handing the file back writes zeros over the header again
        Mp4Recorder.reEncryptFile(item.filePath, info.third);
        raf = new RandomAccessFile(item.filePath, "r");
        raf.readFully(start);
        raf.close();
        assertArrayEquals(new byte[32], start);
    }

    @Test
    public void damagedHeaderIsRefused() throws Exception {
        DownloadListManager.DownloadItem item = record();
        long fileSize = Long.parseLong(item.fileSize);
        RandomAccessFile raf = new RandomAccessFile(item.filePath, "rw");
        raf.seek(fileSize + 8 + 20);
        int b = raf.read();
        raf.seek(fileSize + 8 + 20);
        raf.write(b ^ 0x01);
        raf.close();
        try {
            Mp4Recorder.openDecryptedFile(item.filePath, fileSize, password);
            fail("damaged header accepted");
        } catch (ValidationException expected) {
        }
        assertEquals(0, Mp4Recorder.readEncryptedHeader(item, new byte[64], password));
    }

    @Test
    public void rollsOverAt2GbUnlessLargeFilesAreSupported() throws Exception {
        Mp4Recorder recorder = new Mp4Recorder(320, 240, 48000, 2, listener, password, false);
        Field index = Mp4Recorder.class.getDeclaredField("indexWriter");
        index.setAccessible(true);
        MovieBox moov = MovieBox.create(SPS, PPS, 320, 240, 48000, 2, 320, 240);
        index.set(recorder, moov);
        Method check = Mp4Recorder.class.getDeclaredMethod("checkRecordingLimits", long.class);
        check.setAccessible(true);
        long limit = 2147483648L - 10485760L - moov.getDataSize();
        try {
            Mp4Recorder.isGreaterThan2GBSupported = false;
            assertEquals(10, check.invoke(recorder, limit - 1));
            assertEquals(9, check.invoke(recorder, limit));
            Mp4Recorder.isGreaterThan2GBSupported = true;
            assertEquals(10, check.invoke(recorder, limit));
            assertEquals(12, check.invoke(recorder, limit + 2147483648L));
        } finally {
            Mp4Recorder.isGreaterThan2GBSupported = false;
            recorder.stopRecording(0);
            recorder.joinDumper();
        }
    }

    @Test
    public void audioEntryDeclaresItsOwnSampleRate() {
        byte[] esds = Mp4aBox.create(44100, 2).esds.decoderSpecificInfo;
        // AudioSpecificConfig: AAC LC, 44.1 kHz (index 4), 2 channels
        assertEquals(0x12, esds[esds.length - 8]);
        assertEquals(0x10, esds[esds.length - 7]);
    }

    /** Lists "path:size" for each box and checks that children fill their parent exactly. */
    public static void walk(RandomAccessFile raf, long from, long to, String parent, List<String> out,
            List<Integer> sampleCounts) throws Exception {
        long pos = from;
        while (pos < to) {
            raf.seek(pos);
            long size = raf.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            raf.readFully(type);
            String path = parent + new String(type, "US-ASCII");
            assertTrue(path + " overruns its parent", size >= 8 && pos + size <= to);
            out.add(path + ":" + size);
            if (path.endsWith("stsz")) {
                raf.skipBytes(8);
                sampleCounts.add(raf.readInt());
            }
            if (path.matches(".*(moov|trak|mdia|minf|stbl)"))
                walk(raf, pos + 8, pos + size, path + "/", out, sampleCounts);
            pos += size;
        }
        assertEquals(to, pos);
    }

    private static int count(List<String> boxes, String prefix) {
        int n = 0;
        for (String b : boxes)
            if (b.startsWith(prefix)) n++;
        return n;
    }
}
