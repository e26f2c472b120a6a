/*
 * Runs a live stream for playback on top of the base session. It builds the stream parameter sets
 * used at connect time, starts and stops the delivery engines, and routes each incoming frame to
 * optional raw dump files, an MP4 recorder and a live buffer. openStream stores the requested
 * channel and connects; createStreamParams then turns that channel into one or two CommandParams
 * through buildStreamParams. startStream with isPlayer true sets up either the AudioEngine path
 * for M2TS or the RtspServer plus LiveBufferController path, and with isPlayer false it drops
 * them. submitFrame gives each frame to the recorder first and then to the live buffer; when there
 * is no live buffer, the frame is released there.
 */
package app.log;

import android.os.Environment;

import app.hava.EncoderSettings;
import app.hava.HavaSession;
import app.hava.Transport;
import app.upload.AudioEngine;
import app.remote.protocol.CommandParams;
import app.remote.protocol.EpgInfo;
import app.rtp.RtspServer;

import com.calvabex.scheduler.DownloadListManager.DownloadItem;
import com.evnetia.android.havaplayer.SdkVersions;
import com.evnetia.android.havaplayer.boxes.Mp4Recorder;
import com.evnetia.android.havaplayer.boxes.RecordingStateListener;
import com.evnetia.android.havaplayer.video.Video;

import media.hls.MediaFrame;
import media.hls.NalParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Streaming session that owns the optional raw dump files, the recorder and the live buffer
 * controller. Every method that touches these fields takes lock first, except stampPacket,
 * getRecordedDuration, onRevisionBegin and handleUnknownAspect.
 */
public final class StreamSession extends HavaSession {

    /**
     * Guards the dump streams and engine fields between the frame delivery path and the control
     * calls that start, stop or reset them.
     */
    protected final Lock lock = new ReentrantLock();

    /**
     * Raw audio and video dump files, opened only when dumpEnabled is set, truncated on each open
     * and closed when the stream stops.
     */
    private FileOutputStream audioDump = null;
    private FileOutputStream videoDump = null;

    private RtspServer videoEngine = null;
    private AudioEngine liveEngine = null;
    private Mp4Recorder muxer = null;
    /**
     * When set, frames are queued here for playback and its return value can trigger sendStop or
     * sendReset.
     */
    private LiveBufferController streamEngine = null;

    private boolean dumpEnabled = false;
    /**
     * With dumping on, this keeps frames going to the recorder and live buffer as well as to the
     * dump files.
     */
    private boolean dumpAllFrames = true;

    /** The phone's decoder limits that Video checks when playback fails; none is detected here. */
    public final Capabilities capabilities = new Capabilities();

    public static final class Capabilities {
        public final boolean isMainProfileUnsupported() {
            return false;
        }
    }

    public StreamSession(Transport transport) {
        super(transport);
    }

    /**
     * Drops the engine references before the base reset, so later calls see null and skip them.
     * Nothing is stopped here. The base constructor runs it too, before lock is set.
     */
    @Override
    public final void reset() {
        if (lock != null)
            lock.lock();
        this.videoEngine = null;
        this.liveEngine = null;
        this.muxer = null;
        this.streamEngine = null;
        if (lock != null)
            lock.unlock();
        super.reset();
    }

    @Override
    public final int connectTrialHavas(Vector havas, int channel) {
        // The requested channel is stored, but the base call gets a fixed 3 on Honeycomb MR1 and
        // later, or 1 on older systems.
        lastChannel = channel;
        return super.connectTrialHavas(havas, SdkVersions.isHoneycombMr1OrLater() ? 3 : 1);

    }

    public final int openStream(String address, String target, boolean secure, int resolution, int channel, boolean autoConnect, int bitrateChannels, EpgInfo fileInfo, boolean dualStream) {
        if (streamParams != null) {
            // Dump files are opened only when stream parameters already exist; if either open
            // fails, both are set to null, so submitFrame writes no dump at all.
            if (dumpEnabled) {
                try {
                    audioDump = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + File.separator + "audiodump.bin", false);
                    videoDump = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + File.separator + "videodump.bin", false);
                } catch (FileNotFoundException e) {
                    audioDump = null;
                    videoDump = null;
                    Logger.logException(e);
                }
            }
        }
        lastChannel = channel;
        // Channel 0 or 1 never asks for a second stream.
        if (lastChannel <= 1) {
            dualStream = false;
        }
        return super.connect(address, target, secure, resolution, SdkVersions.isHoneycombMr1OrLater() ? 3 : 1, autoConnect, bitrateChannels, fileInfo, dualStream);
    }

    @Override
    protected final void applyKeyMap() {
        // Registers this session as the callback's listener before opening it.
        callback.setListener(this);
        callback.open();
    }

    public final void createMuxer(RecordingStateListener statsSink, String path) {
        lock.lock();
        if (streamParams != null) {
            // The recorder is sized from the first stream's parameters; its last argument is true
            // only in live state on hardware version 6.
            CommandParams param = (CommandParams) streamParams.streams.elementAt(0);
            Logger.error("currentParam.sampleRate = "
                    + param.sampleRate + " currentParam.channelCount = "
                    + param.audioChannels);
            muxer = new Mp4Recorder(param.width, param.height, param.sampleRate,
                    param.audioChannels, statsSink, path, engine.isInLiveState() && versionInfo.hardwareVersion == 6);
        } else {
            Logger.error("param = " + streamParams);
        }
        lock.unlock();
    }

    public final void setMuxerState(int state) {
        lock.lock();
        if (muxer != null) {
            // Passes the state code straight to stopRecording; the recorder object stays in place.
            muxer.stopRecording(state);
        }
        lock.unlock();
    }

    @Override
    public final int startStream(boolean isPlayer, boolean local, boolean deliver) {
        lock.lock();

        if (isPlayer) {
            if (deliver) {
                // The offset is 16, or 18 for a local start, which is the same offset submitFrame
                // uses when it skips each frame's header.
                engine.transport.start(local, 16 + (local?2:0), streamParams.profile.bitrate, profileMode,isM2tsLocal());
                engine.transport.registerSink(this, this,isM2tsLocal());

                // M2TS uses the audio engine; every other format uses an RTSP server, kept if one
                // already exists, plus a new live buffer controller sized from the profile's
                // bitrate and layers.
                if (isM2tsRequested()) {
                    if (liveEngine == null) {
                        liveEngine = new AudioEngine(this);
                    }
                } else {
                    if (videoEngine == null) {
                        videoEngine = new RtspServer(Video.rtspPort, this);
                    }
                    streamEngine = new LiveBufferController(callback, streamParams.profile.bitrate,
                            streamParams.profile.layers, this);
                }

                // The base frame hook is called once with no frame before the first real frame
                // arrives.
                super.submitFrame(null, null, null);
                callback.tick();
                inProgress = false;
                lastStatusTime = System.currentTimeMillis();
                engine.requestGuideUpdate(false);
                // State 4 marks streaming as started; the stop branch checks it before asking for
                // a guide update.
                state = 4;
            }
            // Status polling is scheduled even when deliver is false.
            scheduleStatusPoll();

        } else {
            if (deliver) {
                // Asks for a guide update only if this session had reached the started state.
                if (state == 4)
                    engine.requestGuideUpdate(true);
                if (streamEngine != null) {
                    // Hands the callback back to the live buffer as its clock before the reference
                    // is dropped.
                    streamEngine.setClock(callback);
                }

                if (liveEngine != null) {
                    callback.clear();
                    liveEngine.stop();
                }
                // All three engine references are cleared, so later frames skip the recorder
                // hand-off to the live buffer and are released in submitFrame.
                liveEngine = null;
                streamEngine = null;
                videoEngine = null;
                try {
                    if (dumpEnabled) {
                        if (audioDump != null) {
                            audioDump.close();
                            audioDump = null;
                        }

                        if (videoDump != null) {
                            videoDump.close();
                            videoDump = null;
                        }
                    }
                } catch (IOException e) {
                    Logger.logException(e);
                }
                if (muxer != null) {
                    // Stops any recording with state 0; the muxer reference is kept until
                    // tryTrialConnect clears it.
                    muxer.stopRecording(0);
                }
                videoHeader = null;
            }
            cancelStatusPoll();
            callback.reconnect();
            resetRemoteState();
        }
        lock.unlock();
        return 0;
    }

    @Override
    public final int submitFrame(Object frame, Object duration, Object timeA) {
        MediaFrame dumpCopy = null;
        lock.lock();
        // The base class sees every frame first, before any dump, recording or buffering.
        super.submitFrame(frame, duration, timeA);
        MediaFrame mediaFrame = (MediaFrame) frame;
        // Dumping needs both files open; one alone writes nothing.
        if (dumpEnabled && (audioDump != null && videoDump != null)) {
            try {

                if (mediaFrame.isAudio()) {
                    if (audioDump != null) {
                        // Each audio dump entry is an ADTS header, sized from the first stream's
                        // sample rate and the frame length, followed by the frame data from byte
                        // 20.
                        byte[] header = NalParser.buildAdtsHeader(null, ((CommandParams) streamParams.streams.elementAt(0)).sampleRate, mediaFrame.length);
                        audioDump.write(header, 0, header.length);
                        audioDump.write(mediaFrame.data, 20, mediaFrame.length);
                        audioDump.flush();
                    }
                } else if (videoDump != null) {
                    // On the first video frame while the transport is inactive, a fixed 8-byte
                    // prefix and the stored videoHeader are written once; inProgress then stops it
                    // from repeating.
                    if (!engine.transport.isActive()) {
                        if ((!inProgress)) {
                            byte[] sps_pps = new byte[8];
                            sps_pps[0] = 1;
                            sps_pps[1] = 64;
                            sps_pps[5] = -16;
                            videoDump.write(sps_pps);
                            videoDump.write(videoHeader.payload, 0, videoHeader.length);
                            inProgress = true;
                        }
                    } else {
                        if (!inProgress) {
                            // While the transport is active, a four-byte 0,0,0,1 prefix goes
                            // before the first video frame only.
                            byte[] startCode = new byte[4];
                            startCode[3] = 1;
                            videoDump.write(startCode);
                        }
                        inProgress = true;
                    }

                    // Skips 16 header bytes, or 18 when the transport is active, matching the
                    // offset passed to transport.start.
                    videoDump.write(mediaFrame.data,16 + (engine.transport.isActive() ? 2 : 0), mediaFrame.length);

                    // After an active-transport key frame, another 0,0,0,1 prefix is written,
                    // which separates it from the next frame.
                    if (engine.transport.isActive() && mediaFrame.keyFrame) {
                        byte[] startCode = new byte[4];
                        startCode[3] = 1;
                        videoDump.write(startCode);
                    }
                    videoDump.flush();
                }
            } catch (IOException e) {
                Logger.logException(e);
            }
        }

        // Recording and buffering run when dumping is off, or when dumpAllFrames keeps frames
        // flowing while dumping.
        if (!dumpEnabled || dumpAllFrames) {
            if (muxer != null) {
                try {
                    // The recorder writes a copy of each video frame when the live buffer also
                    // takes the frame; the copy is released in the finally block whether or not
                    // the write failed.
                    if (streamEngine != null && mediaFrame.isVideo()) {
                        dumpCopy = mediaFrame.duplicate();
                    }
                    muxer.writeFrame(dumpCopy != null ? dumpCopy : mediaFrame, engine.transport.isActive());
                } catch (IOException e) {
                    Logger.logException(e);
                } finally {
                    if (dumpCopy != null) {
                        dumpCopy.release();
                    }
                }
            }

            if (streamEngine != null) {
                // A result of 1 sends a stop and 2 sends a reset; any other value needs no action.
                int lvl = streamEngine.enqueuePacket(mediaFrame, videoHeader);
                switch (lvl) {
                    case 1:
                        sendStop();
                        break;
                    case 2:
                        sendReset();
                        break;
                }

            } else {
                // With no live buffer to take the frame, it is released here.
                mediaFrame.release();
            }
        }
        lock.unlock();
        return 0;
    }

    public final void setPaused(boolean pause) {
        lock.lock();
        if (streamEngine != null) {
            // Pausing resets the live buffer with true. Resuming first clears its queues and then
            // resets it with false.
            streamEngine.dumpState();
            if (pause) {
                streamEngine.resetLive(true);
            } else {
                streamEngine.clearQueues(false);
                streamEngine.resetLive(false);
            }
        }
        lock.unlock();
    }

    public final void configureStream() {
        lock.lock();
        if (streamEngine != null) {
            streamEngine.resetBuffers();
        }
        lock.unlock();
    }

    private CommandParams buildStreamParams(EncoderSettings p, int subStreamChosen, boolean m2ts) {
        // The constructor flags are the opposite of isModernFirmware and of m2ts.
        CommandParams param = new CommandParams(!isModernFirmware(), !m2ts);
        // Modern firmware with a nonzero profileMode picks one of the branches below. Any other
        // case falls to the final else, which uses the MPEG4 settings and resets profileMode to 0.
        if (isModernFirmware() && profileMode != 0) {
            // M2TS or profileMode 1 takes the H264 settings in the inner else; otherwise
            // profileMode 2 or 3 picks a fixed preset.
            if(!m2ts && profileMode != 1) {
                if (profileMode == 2) {
                    param.sampleRate = 32000;
                    param.bitrate = 0xd;
                    param.videoFormat = 0xd;
                    param.complexity = 0xb;
                    param.priority = 0;
                    param.bufferCount = 0;
                    param.flagsA = 0;
                    param.extraFlag = 0;
                    Logger.error("FIXME ::: not implemented --> Setting current stream for ASF format");
                } else if (profileMode == 3) {
                    Logger.error("Requested format is M2TS");
                    param.sampleRate = p.bitrate;
                    param.bitrate = 0x8;
                    param.videoFormat = 0xb;
                    param.complexity = 0xb;
                    param.priority = 0;
                    param.bufferCount = 0;
                    param.flagsA = 0;
                    param.extraFlag = 0;
                } else {
                    Logger.error("FIXME FIXME : : Invalid video format selected");
                }
            } else {
                param.sampleRate = p.bitrate;
                param.bitrate = 0x8;
                param.videoFormat = 0xa;
                param.complexity = 0xb;
                param.priority = 0;
                param.bufferCount = 0;
                param.flagsA = 0;
                param.extraFlag = 0;
                Logger.warning("Setting current stream as H264 requestedVideoFormat = " + profileMode);
            }
        } else {
            param.sampleRate = p.bitrate;
            param.bitrate = 0x8;
            param.videoFormat = 0x3;
            param.priority = 2;
            param.complexity = 1;
            param.bufferCount = 4;
            param.flagsA = 0x0;
            Logger.warning("Setting current stream as MPEG4 either requested or HAVA case");
            profileMode = 0;
        }
        // The fields below are copied from the profile for every branch; the sub stream rules
        // further down may overwrite them.
        param.flagsB = 0;
        param.vfrThreshold = p.maxPacket;
        param.videoMin = p.bandwidth;
        param.videoMax = p.bufferSize;
        param.height = p.height;
        param.width = p.width;
        param.audioBitrate = p.qp;
        param.audioChannels = p.layers;
        param.frameRate =p.fps;
        // Before Gingerbread, size, buffer and frame rate stay exactly as the profile gave them.
        if (!SdkVersions.isPreGingerbread()) {
            int subStream = subStreamChosen;
            // Without firmware seven, sub stream 4 is clamped to 3, so a request for 4 gives 720
            // wide instead of 1920.
            if (!isFirmwareSeven() && subStream > 3) {
                subStream = 3;
            }
            int newWidth = p.width;
            switch (subStream) {
                case 2:
                    // Case 2 falls through to case 3 for M2TS, so M2TS sub stream 2 is 720 wide
                    // instead of 640.
                    if (!m2ts) {
                        newWidth = 640;
                        break;
                    }
                case 3:
                    newWidth = 720;
                    break;
                case 4:
                    newWidth = 1920;
                    break;
                default:
                    break;
            }
            param.width = newWidth;

            subStream = subStreamChosen;
            if (!isFirmwareSeven() && subStream > 3) {
                subStream = 3;
            }
            int newHeight = p.height;
            switch (subStream) {
                case 2:
                    if (!m2ts) {
                        // Height is 480, or 576 (1.2 × 480) when the tuner is active; M2TS sub
                        // stream 2 falls through to the same value.
                        newHeight = (int) ((tunerState.isActive() ? 1.2 : 1.0) * 480.0);
                        break;
                    }
                case 3:
                    newHeight = (int) ((tunerState.isActive() ? 1.2 : 1.0) * 480.0);
                    break;
                case 4:
                    newHeight = 1080;
                    break;
                default:
                    break;
            }
            param.height = newHeight;

            subStream = subStreamChosen;
            if (!isFirmwareSeven() && subStream > 3) {
                subStream = 3;
            }
            int audioFrames;
            switch (subStream) {
                case 1:
                    audioFrames = 1024;
                    break;
                case 2:
                    // Sub stream 2 gives 2048 here, or 2560 for M2TS by falling through to case 3.
                    if (!m2ts) {
                        audioFrames = 2048;
                        break;
                    }
                case 3:
                    audioFrames = 2560;
                    break;
                case 4:
                    audioFrames = 8000;
                    break;
                default:
                    audioFrames = 0;
            }
            // The videoMax set earlier from p.bufferSize is always replaced here. Any sub stream
            // other than 1 to 4 gives 0.
            param.videoMax = audioFrames;
            if (m2ts) {
                // This also changes the caller's EncoderSettings, so the next buildStreamParams
                // call on the same profile starts from qp 0x80 and bitrate 48000.
                p.qp = 0x80;
                param.audioBitrate = 0x80;
                p.bitrate = 48000;
                param.sampleRate = 48000;
                param.complexity = 0xc;
                param.extraFlag = 0;
                // The videoMin and vfrThreshold overrides apply only to the higher M2TS sub streams.
                if (subStreamChosen > 1) {
                    param.videoMin = 300;
                    param.vfrThreshold = 700;
                }
            }
            // Sub stream 1 runs at 12 fps with an active tuner on older firmware, otherwise 15,
            // and halves the threshold: a maxPacket of 1400 gives 700. p.fps is also changed.
            if (subStreamChosen == 0x1) {
                p.fps = (tunerState.isActive() && !isModernFirmware()) ? 12 : 15;
                param.frameRate = p.fps;
                param.vfrThreshold = ((p.maxPacket) / 2);
            }
        }
        // gop is always equal to the final frame rate.
        param.gop = param.frameRate;
        Logger.info("We have to set the stream Video min = " + param.videoMin + " MAX = " + param.videoMax + " Frame rate = "
                + param.frameRate + " VFRThreshold = " + param.vfrThreshold);

        Logger.info("Audio sampling Rate = " + param.sampleRate + " Channel count = "
                + param.audioChannels + " Audio Bitrate = " + param.audioBitrate + " Gop = " + param.gop);

        Logger.info("Hor size = " + param.width + " Vertical size = " + param.height + " stream ID = " + param.streamId);
        Logger.info("Encoding complexity level = " + param.complexity + " Video format = " + param.videoFormat);
        return param;
    }


    @Override
    protected final HavaSession.StreamSelection createStreamParams() {
        // lastChannel is capped at 1 before Gingerbread and at 3 off the local network; the capped
        // value stays in the field for later calls.
        if (SdkVersions.isPreGingerbread()) {
            if (lastChannel > 1) {
                lastChannel = 1;
            }
        }
        if (!NetworkUtils.onLocalNetwork) {
            if (lastChannel > 3) {
                lastChannel = 3;
            }
        }
        EncoderSettings profileSettings = new EncoderSettings(
                tunerState.isActive(), dumpEnabled, dumpAllFrames,
                NetworkUtils.onLocalNetwork,
                lastChannel > 0,
                !isModernFirmware());
        HavaSession.StreamSelection selection = new HavaSession.StreamSelection();
        selection.streams = new Vector<CommandParams>();
        selection.profile = profileSettings;
        // Outside live state with channel 0 or 1 there is a single non-M2TS stream. Otherwise the
        // chosen channel and sub stream 1 are both built, with M2TS set by live state.
        if(!engine.isInLiveState() && lastChannel <= 1) {
            Logger.error("*********************** Standard Streaming Profile 1 ********************************");
            selection.streams.addElement(buildStreamParams(profileSettings, lastChannel, false));
            Logger.error("******************** End of Streaming Profile 1 ****************************");
        } else {
            Logger.error("*********************** Local Streaming Profile 1 ********************************");
            selection.streams.addElement(buildStreamParams(profileSettings, lastChannel, engine.isInLiveState()));
            Logger.error("******************** End of Streaming Profile 1 ****************************");

            Logger.error("*********************** Local Streaming Profile 2 ********************************");
            // The second build reuses profileSettings, which the first build may already have
            // changed.
            selection.streams.addElement(buildStreamParams(profileSettings, 1, engine.isInLiveState()));
            Logger.error("******************** End of Streaming Profile 2 ****************************");
        }
        return selection;
    }

    @Override
    public final void onFlushRequest(int reason, boolean flush) {
        // Reasons 1 and 3 queue status queries even when flush is true.
        if (reason == 1 || reason == 3) {
            super.queueStatusQueries();
        }
        if (!flush) {

            lock.lock();
            switch (reason) {
                // Reason 3 falls through into case 1, so both reset the live buffer and the
                // recorder's pending data; other reasons only take and release the lock.
                case 3:
                    Logger.info("M2TS stream revision changed... Add discontinuity");
                case 1:
                    Logger.info("VIdeo stream revision changed");
                    if (streamEngine != null) {
                        streamEngine.resetLive(false);
                    }
                    if (muxer != null) {
                        muxer.resetPending();
                    }

            }
            lock.unlock();
        }

    }

    @Override
    public final int sendKey(int key, boolean eventState) {

        // The device id sent is 0 while the tuner is idle.
        int keyChoice = remoteState.tune(key,
                tunerState.isIdle(), eventState, streamReady,
                tunerState.isIdle() ? 0 : versionInfo.deviceInfo.deviceId, tunerState.videoInput,
                this.engine);

        // Sends whatever command tune queued before returning tune's result.
        engine.sendPendingCommand();
        return keyChoice;
    }

    public final void stampPacket(DownloadItem packageInfo) {
        if (muxer != null) {
            if (packageInfo != null) {
                // searchTime is read as milliseconds, shifted by the time offset and cut to whole
                // seconds: 5000 with an offset of 2000 becomes 7.
                packageInfo.searchTime = ""
                        + ((Long.parseLong(packageInfo.searchTime) + getTimeOffset()) / 1000);
                // The id joins sequence, seconds and duration with a random int, which may be
                // negative; filePath then gets the id appended.
                packageInfo.fileId = packageInfo.sequence + "_"
                        + packageInfo.searchTime + "Z0_"
                        + packageInfo.duration + new Random().nextInt();
                String s = packageInfo.filePath;
                packageInfo.filePath = s + packageInfo.fileId;
                muxer.setMetaData(packageInfo);
            }
        }
    }

    public final long getRecordedDuration() {
        // Returns 0 when no recorder exists.
        if (muxer != null)
            return muxer.getRecordedDuration();
        else
            return 0;
    }

    public final void tryTrialConnect() {
        // The wait in joinDumper happens before the lock is taken, so locked methods such as
        // submitFrame are not held up while it waits.
        if (muxer != null)
            muxer.joinDumper();
        lock.lock();
        muxer = null;
        lock.unlock();
    }

    @Override
    public final void onRevisionBegin(int newRevision) {
        super.onRevisionBegin(newRevision);
        Logger.error("New input is.... = " + newRevision);
        if (muxer != null) {
            // A new input revision stops any recording with state 7.
            muxer.stopRecording(7);
        }
    }

    public final long getBufferLevel(boolean stopCall) {
        long returnval;
        // Without a live buffer the level is a fixed 2000 before Gingerbread, or 4000 otherwise.
        if (SdkVersions.isPreGingerbread())
            returnval = 2000;
        else
            returnval = 4000;

        lock.lock();
        if((streamEngine != null)) {
            returnval = streamEngine.updateBuffering(stopCall);
        }
        lock.unlock();
        return returnval;
    }

    public final void seekTo(long time) {
        lock.lock();
        if(streamEngine != null){
            // Seeking only moves the live buffer's lower threshold; nothing happens when there is
            // no live buffer.
            streamEngine.setLowerThreshold(time);
        }
        lock.unlock();
    }

    public final boolean isM2tsRequested() {
        // profileMode 3 requests M2TS; isM2tsLocal also needs the engine in live state.
        return profileMode == 3 ;
    }

    private boolean isM2tsLocal() {
        return (profileMode == 3 && engine.isInLiveState());
    }

    public final long getStreamOffset(String url) {
        return engine.getFileSize(url);
    }

    public final RtspServer getVideoEngine() {
        return videoEngine;
    }

    @Override
    protected final void handleUnknownAspect() {
        // Clears the callback, then resets the live buffer or, without one, restarts the audio
        // engine.
        callback.clear();
        if(streamEngine != null) {
            streamEngine.resetLive(true);
        }else if(liveEngine != null){
            liveEngine.start();
        }else {
            Logger.error("We must not be here as one of the streaming engine must be initialzed till now");
        }
    }
}
