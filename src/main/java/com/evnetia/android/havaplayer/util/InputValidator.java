/*
 * Checks a name and password for length limits, and checks a string for being exactly 32 hex
 * digits.
 */
package com.evnetia.android.havaplayer.util;

public final class InputValidator {
    /**
     * Returns 1 when the trimmed name is empty or over 100 characters, 2 when the password has
     * fewer than 4 characters, and 0 otherwise.
     */
    public static int validateLengths(String name, String password) {
        name = name.trim();
        if (name.length() <= 0 || name.length() > 100)
            return 1;
        if (password.length() < 4 || name.length() > 100)
            return 2;
        return 0;
    }

    /**
     * Lowercasing first lets the uppercase letters A through F pass.
     */
    public static boolean isHex32(String str) {
        str = str.toLowerCase();
        if (str.length() == 32) {
            for (int i = 0; i < 32; ++i) {
                char c = str.charAt(i);
                if (!Character.isDigit(c) && c != 'a' && c != 'b' && c != 'c' && c != 'd' && c != 'e' && c != 'f')
                    return false;
            }
        } else
            return false;
        return true;
    }
}
