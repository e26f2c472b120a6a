/*
 * Fills a set of encoder parameters from six boolean choices in its one constructor, and callers
 * read the public fields afterwards. The bitrate, layer count and qp get the same values every
 * time, while buffer sizes, bandwidth, frame size and frame rate follow the flags.
 */
package app.hava;

import app.log.Logger;

public final class EncoderSettings
{
    public int width;
    public int height;
    public int fps;
    public int bitrate;
    public int layers;
    public int qp;
    public int bandwidth;
    public int maxPacket;
    public int bufferSize;
    public boolean audioEnabled = false;
    public boolean videoEnabled = true;

    public EncoderSettings(boolean pal, boolean audio, boolean video, boolean wifi, boolean largeBuffers, boolean pal25Fps)
    {
        audioEnabled = audio;
        videoEnabled = video;
        Logger.info("Selected interface is Wifi?? " + wifi);
        bitrate = 16000;
        // Large buffers double both sizes, giving 300 and 600 instead of 150 and 300.
        if(largeBuffers)
        {
            maxPacket = 300;
            bufferSize = 600;
        } else
        {
            maxPacket = 150;
            bufferSize = 300;
        }
        layers = 2;
        qp =64;
        if(wifi)
            bandwidth = 128;
        else
            bandwidth = 64;
        // PAL gives 352x288 at 25 or 30 fps depending on pal25Fps; otherwise 352x240 at 30 fps is
        // the only choice.
        if(pal)
        {
            width = 352;
            height = 288;
            byte palFps;
            if(pal25Fps)
                palFps = 25;
            else
                palFps = 30;
            fps = palFps;
        } else
        {
            Logger.error("NTSC IS THE ONE REQUETSTEDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD");
            width = 352;
            height = 240;
            short ntscFps = 30;
            fps = ntscFps;
        }
    }
}
