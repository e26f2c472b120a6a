package p2p.session;

public interface ResultHandler {
	void onResult(CipherCore cipher, int result);
}
