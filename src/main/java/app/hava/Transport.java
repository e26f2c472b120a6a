/*
 * Declares what a connection object must provide: reading bytes, sending records, frames and
 * lists, downloading into an OutputStream, and lifecycle calls such as open, pause, resume, stop,
 * reconnect and release. readBytes, writeRecord, sendRecord, download and send declare
 * IOException, so callers must handle it. SessionState hands an implementation to each
 * BoosterController it creates.
 */
package app.hava;

import app.log.StreamSession;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public interface Transport
{

    public abstract int readBytes(byte buffer[], int length) throws IOException;

    public abstract long parseId(String value);

    public abstract void disconnect();

    public abstract void setMode(int mode);

    public abstract void setRange(int first, int second, boolean flag);

    public abstract void writeRecord(long id, String name) throws IOException;

    public abstract void setListener(StreamSession session);

    public abstract void setEnabled(boolean flag);

    public abstract void configure(boolean flag, int value);

    public abstract void sendList(boolean flag, Vector items);

    public abstract void sendFrame(boolean first, boolean second, boolean third, byte frame[], boolean fourth, boolean fifth);

    public abstract boolean sendRecord(long id, String name, boolean flag) throws IOException;

    public abstract boolean download(OutputStream output, String name, long offset, long length) throws IOException;

    public abstract void open();

    public abstract void setLevel(int level);

    public abstract void send(long id, String name) throws IOException;

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();

    public abstract void tick();

    public abstract void reconnect();

    public abstract void release();

    public abstract long getTimestamp();

    public abstract void clear();
}
