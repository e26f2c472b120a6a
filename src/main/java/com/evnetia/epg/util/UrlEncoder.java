/*
 * Percent-encodes text for a URL query. Characters in safeChars are copied, and a space becomes
 * '+'. Every other character is encoded in the given charset, and each resulting byte is written
 * as '%' and two lowercase hex digits. The input is returned unchanged when nothing was rewritten.
 */
package com.evnetia.epg.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder {
	
	private static String safeChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ -_.*";

	public static String encode(final String s, final String encoding) throws UnsupportedEncodingException {

		StringBuffer sBuffer = new StringBuffer(s.length());
		
		boolean seenUnsafeChar = false;
		boolean lastCharSafe = false;
		
		int c;
		char ch;
		
		ByteArrayOutputStream ba = new ByteArrayOutputStream(10);
		// An unknown encoding name throws here, before any character is read.
		OutputStreamWriter writer = new OutputStreamWriter(ba, encoding);

		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if (isSafeChar(c)) {
				lastCharSafe = true;
				
				if (c == ' ') {
					c = '+';
					// A space also counts as a change, because '+' differs from the input.
					seenUnsafeChar = true;
				}
				
				sBuffer.append((char) c);
			} 
			else {
				
				try {
					if(lastCharSafe) {
						// A fresh writer after a safe run keeps encoder state from the last unsafe
						// run from carrying over.
						writer = new OutputStreamWriter(ba, encoding);
					}
					
					lastCharSafe = false;
					writer.write(c);

					/* If this character represents the start of a Unicode
					 * surrogate pair, then pass the trail character as well. 
					 */
					if (Character.isHighSurrogate((char) c)	&& i + 1 < s.length()) {
						
						ch = s.charAt(i + 1);
						if (Character.isLowSurrogate(ch)) {
							writer.write(ch);
							++i;
						}
					}
					writer.flush();
				} 
				catch (IOException e) {
					// If the write fails, the character is dropped and any partial bytes are
					// cleared.
					ba.reset();
					continue;
				}
				
				byte[] bytes = ba.toByteArray();
				for (int j = 0; j < bytes.length; j++) {
					sBuffer.append('%');
					// The mask stops sign extension, so byte 0xC3 (-61) yields "%c3".
					sBuffer.append(HexDigits.toHexChar((bytes[j] >> 4) & 0x0f));
					sBuffer.append(HexDigits.toHexChar(bytes[j] & 0x0f));
				}
				ba.reset();
				seenUnsafeChar = true;
			}
		}
		
		return seenUnsafeChar ? sBuffer.toString() : s;
	}

	private static boolean isSafeChar(int ch) {

		boolean retval = false;
		
		for(int i = 0, len = safeChars.length(); i < len; i++) {
			
			if(safeChars.charAt(i) == ch) {
				retval = true;
				break;
			}
		}
		return retval;
	}
	
	static final class HexDigits {

		/**
		 * Return the hex character corresponding to digit (or '\0' if digit is
		 * invalid).
		 */
		public static char toHexChar(int digit) {

			if (digit < 16 && digit >= 0) {
				// Digits from 10 up map to lowercase letters, so 11 gives 'b'.
				return (char) (digit < 10 ? '0' + digit : 'a' + digit - 10);
			}
			return '\0';
		}
	}
}
