/*
 * Wraparound compare: isBefore(65535, 2) is true since (short)(2 - 65535) = 3.
 */
package app.net.records.fields;

public final class ShortSequence {
    public static boolean isBefore(char first, char second) {
        return ((short) (second - first) > 0);
    }
}
