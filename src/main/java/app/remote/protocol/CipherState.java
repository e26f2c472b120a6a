package app.remote.protocol;

/**
 * Recording status reply (308 bytes): four words, a 256 byte table, a word, a 16 byte key block
 * and four words, read in that order by the controller.
 */
public final class CipherState {

    public int structSize = 0;
    public int recording = 0;
    public int dataLength = 0;
    public int dataOffset = 0;
    public byte[] substitutionTable = new byte[256];
    public int outputLength = 0;
    public byte[] keyBlock = new byte[16];
    public int headerLength = 0;
    public int iterationCount = 0;
    public int keyIndex = 0;
    public int sequenceIndex = 0;
}
