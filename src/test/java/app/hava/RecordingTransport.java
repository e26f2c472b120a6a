package app.hava;

import app.log.StreamSession;

import java.io.OutputStream;
import java.util.Vector;

/** Test helper: a Transport that records the connect results it is given. */
public class RecordingTransport implements Transport {
    public final Vector<int[]> results = new Vector<int[]>();

    public int[] lastResult() { return results.isEmpty() ? null : results.lastElement(); }

    @Override public void configure(boolean ok, int code) { results.add(new int[] {ok ? 1 : 0, code}); }
    @Override public int readBytes(byte[] buffer, int length) { return 0; }
    @Override public long parseId(String value) { return 0; }
    @Override public void disconnect() {}
    @Override public void setMode(int mode) {}
    @Override public void setRange(int first, int second, boolean flag) {}
    @Override public void writeRecord(long id, String name) {}
    @Override public void setListener(StreamSession session) {}
    @Override public void setEnabled(boolean flag) {}
    @Override public void sendList(boolean flag, Vector items) {}
    @Override public void sendFrame(boolean a, boolean b, boolean c, byte[] frame, boolean d, boolean e) {}
    @Override public boolean sendRecord(long id, String name, boolean flag) { return false; }
    @Override public boolean download(OutputStream output, String name, long offset, long length) { return false; }
    @Override public void open() {}
    @Override public void setLevel(int level) {}
    @Override public void send(long id, String name) {}
    @Override public void stop() {}
    @Override public void pause() {}
    @Override public void resume() {}
    @Override public void tick() {}
    @Override public void reconnect() {}
    @Override public void release() {}
    @Override public long getTimestamp() { return 0; }
    @Override public void clear() {}
}
