/*
 * Maps a numeric cipher code to its name. Codes 1 to 5 have their own names, and 0 or any other
 * code yields UNKNOWN.
 */
package app.net.records;

public final class CipherNames {

	public static String cipherName(int cipher) {
        switch (cipher) {
		case 0: return "UNKNOWN";
		case 1: return "NONE";
		case 2: return "WEP40";
		case 3: return "WEP104";
		case 4: return "TKIP";
		case 5: return "CCMP";
        default: return "UNKNOWN";
        }
	}
}
