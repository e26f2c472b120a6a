/*
 * Decodes URL-encoded text with URLDecoder, using the platform's default character set.
 */
package app.log;

import java.net.URLDecoder;

public final class PercentDecoder
{
    public static String decode(String s) {
        return URLDecoder.decode(s);
    }
}
