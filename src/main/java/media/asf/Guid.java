package media.asf;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/*
 * 16-byte ASF object GUID, in the byte order it has on the wire.
 */

public final class Guid {
	private static final byte[] HEADER_OBJECT = { 0x30, 0x26, (byte) 0xB2, 0x75, (byte) 0x8E, 0x66, (byte) 0xCF, 0x11,
			(byte) 0xA6, (byte) 0xD9, 0x00, (byte) 0xAA, 0x00, 0x62, (byte) 0xCE, 0x6C };
	private static final byte[] DATA_OBJECT = { 0x36, 0x26, (byte) 0xB2, 0x75, (byte) 0x8E, 0x66, (byte) 0xCF, 0x11,
			(byte) 0xA6, (byte) 0xD9, 0x00, (byte) 0xAA, 0x00, 0x62, (byte) 0xCE, 0x6C };

	private final byte[] bytes = new byte[16];

	public static Guid read(final DataInputStream input) throws IOException {
		Guid guid = new Guid();
		input.readFully(guid.bytes);
		return guid;
	}

	/* 0 for the header object, 1 for the data object, else -1 */
	public int getObjectType() {
		if (Arrays.equals(bytes, HEADER_OBJECT)) {
			return 0;
		}
		return Arrays.equals(bytes, DATA_OBJECT) ? 1 : -1;
	}
}
