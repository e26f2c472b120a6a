package p2p.session;

import app.log.Md5Digest;

public final class PeerKey {

	public static PeerKey derive(String input, String nonce) {
		PeerKey ret = new PeerKey();
		ret.key = new Key(Md5Digest.md5Bytes(input.getBytes()));
		byte[] data = new byte[("peer").length() + ret.key.bytes.length + nonce.length()];
		System.arraycopy(("peer").getBytes(), 0, data, 0, ("peer").length());
		int pos = ("peer").length();
		System.arraycopy(ret.key.bytes, 0, data, pos, ret.key.bytes.length);
		pos = pos + ret.key.bytes.length;
		System.arraycopy(nonce.getBytes(), 0, data, pos, nonce.length());
		ret.value = Md5Digest.md5Bytes(data);
		return ret;
	}

	public Key key;
	public byte[] value;
}
