package app.remote.protocol;

import app.log.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stream parameters of one profile (set stream param, stream profile lists).
 * Wire order (chosen here, the code gives none), 4 byte big-endian words: structSize, streamId,
 * videoFormat, complexity, width, height, frameRate, videoMin, videoMax, vfrThreshold, gop,
 * bitrate, sampleRate, audioChannels, audioBitrate, priority, bufferCount, flagsA, flagsB, then on
 * newer firmware extraFlag. structSize is 76 for older firmware and 80 otherwise.
 */
public final class CommandParams {

    public int structSize;
    public int streamId = 0;
    public int videoFormat = 0;
    public int complexity = 0;
    public int width = 0;
    public int height = 0;
    public int frameRate = 0;
    public int videoMin = 0;
    public int videoMax = 0;
    public int vfrThreshold = 0;
    public int gop = 0;
    public int bitrate = 0;
    public int sampleRate = 0;
    public int audioChannels = 0;
    public int audioBitrate = 0;
    public int priority = 0;
    public int bufferCount = 0;
    public int flagsA = 0;
    public int flagsB = 0;
    public int extraFlag = 0;

    /**
     * notM2ts does not change the layout.
     */
    public CommandParams(boolean legacyFw, boolean notM2ts) {
        this.structSize = sizeFor(legacyFw);
    }

    public static int sizeFor(boolean legacyFw) {
        return legacyFw ? 76 : 80;
    }

    public void writeTo(DataOutputStream os) {
        try {
            os.writeInt(structSize);
            os.writeInt(streamId);
            os.writeInt(videoFormat);
            os.writeInt(complexity);
            os.writeInt(width);
            os.writeInt(height);
            os.writeInt(frameRate);
            os.writeInt(videoMin);
            os.writeInt(videoMax);
            os.writeInt(vfrThreshold);
            os.writeInt(gop);
            os.writeInt(bitrate);
            os.writeInt(sampleRate);
            os.writeInt(audioChannels);
            os.writeInt(audioBitrate);
            os.writeInt(priority);
            os.writeInt(bufferCount);
            os.writeInt(flagsA);
            os.writeInt(flagsB);
            if (structSize >= 80) {
                os.writeInt(extraFlag);
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * Reads one struct of at most commandSize bytes; bytes past the known fields are skipped so
     * the stream stays aligned. Returns 0, or -1 for a short or inconsistent reply.
     */
    public int readFrom(DataInputStream is, int commandSize) throws IOException {
        if (commandSize < 76 || commandSize > is.available()) {
            Logger.error("Error : Invalid response stream param, expected >= 76 got = " + commandSize + " buffer size" + is.available());
            return -1;
        }
        int size = is.readInt();
        if (size < 76 || size > commandSize) {
            Logger.error("Error : stream param struct size mismatch = " + size);
            is.skipBytes(commandSize - 4);
            return -1;
        }
        structSize = size;
        streamId = is.readInt();
        videoFormat = is.readInt();
        complexity = is.readInt();
        width = is.readInt();
        height = is.readInt();
        frameRate = is.readInt();
        videoMin = is.readInt();
        videoMax = is.readInt();
        vfrThreshold = is.readInt();
        gop = is.readInt();
        bitrate = is.readInt();
        sampleRate = is.readInt();
        audioChannels = is.readInt();
        audioBitrate = is.readInt();
        priority = is.readInt();
        bufferCount = is.readInt();
        flagsA = is.readInt();
        flagsB = is.readInt();
        int read = 76;
        if (size >= 80) {
            extraFlag = is.readInt();
            read = 80;
        }
        is.skipBytes(commandSize - read);
        return 0;
    }
}
