package app.log;

import java.io.ByteArrayOutputStream;

/**
 * General-use buffer stream class
 */
public final class BufferStream extends ByteArrayOutputStream
{}
