package p2p.session;

import app.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class Key {

	public Key(byte[] key) {
		this.bytes = key;
	}

	public static Key read(DataInputStream stream) {
		byte[] buf = new byte[16];
		try {
			stream.read(buf);
		} catch (IOException e) {
			Logger.logException(e);
			return null;
		}
		return new Key(buf);
	}

	@Override
	public final boolean equals(Object other) {
		return (other instanceof Key) ? Arrays.equals(bytes, ((Key)other).bytes) : super.equals(other);
	}

	public byte[] bytes;
}
