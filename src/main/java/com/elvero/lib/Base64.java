/*
 * Converts bytes to and from standard Base64 text by hand. A static table maps each character back
 * to its 6-bit value. encodeToString packs every 3 input bytes into 4 characters, and decode first
 * collects the 6-bit values and then unpacks them 4 at a time.
 */
package com.elvero.lib;

/**
 * Standard Base64 (RFC 2045 alphabet, "=" padding) for the library's keys, frames and signatures.
 */
public class Base64 {
	private static final char[] CA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	/**
	 * IA is the reverse of CA: -1 for every character outside the alphabet, otherwise the
	 * character's index in CA.
	 */
	private static final int[] IA = new int[256];
	static {
		java.util.Arrays.fill(IA, -1);
		for (int i = 0; i < CA.length; i++)
			IA[CA[i]] = i;
	}

	/**
	 * With lineSep a "\r\n" follows every 76 characters (never at the end), as in MIME.
	 * Null gives null.
	 */
	public static String encodeToString(byte[] sArr, boolean lineSep) {
		if (sArr == null)
			return null;
		// (length + 2) / 3 * 4 is the exact unwrapped length; for example, 5 bytes give 8
		// characters.
		StringBuilder sb = new StringBuilder((sArr.length + 2) / 3 * 4 + 4);
		int line = 0;
		for (int s = 0; s < sArr.length; s += 3) {
			int b0 = sArr[s] & 0xff;
			int b1 = s + 1 < sArr.length ? sArr[s + 1] & 0xff : 0;
			int b2 = s + 2 < sArr.length ? sArr[s + 2] & 0xff : 0;
			int v = (b0 << 16) | (b1 << 8) | b2;
			// The break is written before a group, so each line holds 19 groups of four characters
			// and no break follows the last group.
			if (lineSep && line == 76) {
				sb.append("\r\n");
				line = 0;
			}
			sb.append(CA[(v >>> 18) & 0x3f]).append(CA[(v >>> 12) & 0x3f]);
			// Missing bytes count as zero in v and their characters become '=': one trailing byte
			// gives 2 characters plus "==", two give 3 plus "=".
			sb.append(s + 1 < sArr.length ? CA[(v >>> 6) & 0x3f] : '=');
			sb.append(s + 2 < sArr.length ? CA[v & 0x3f] : '=');
			line += 4;
		}
		return sb.toString();
	}

	/**
	 * Whitespace is skipped; any other character outside the alphabet, or a bad length, throws
	 * IllegalArgumentException.
	 */
	public static byte[] decode(String str) {
		if (str == null)
			throw new IllegalArgumentException("null");
		int[] vals = new int[str.length()];
		int n = 0, pad = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == ' ' || c == '\r' || c == '\n' || c == '\t')
				continue;
			if (c == '=') {
				pad++;
				continue;
			}
			// A data character after any '=' is rejected, so padding can only come at the end.
			if (pad > 0 || c > 255 || IA[c] < 0)
				throw new IllegalArgumentException("Illegal Base64 character");
			vals[n++] = IA[c];
		}
		// A remainder of one character cannot come from whole bytes, because one character holds
		// only 6 bits; when padding is present it must complete the last group of four.
		if (n % 4 == 1 || pad > 2 || (pad > 0 && (n + pad) % 4 != 0))
			throw new IllegalArgumentException("Illegal Base64 length");
		// Each character carries 6 bits, so n characters give n*3/4 bytes; for example, 22
		// characters give 16 bytes.
		byte[] out = new byte[n * 3 / 4];
		int o = 0;
		for (int i = 0; i < n; i += 4) {
			int v = vals[i] << 18 | vals[i + 1] << 12 | (i + 2 < n ? vals[i + 2] << 6 : 0) | (i + 3 < n ? vals[i + 3] : 0);
			out[o++] = (byte) (v >> 16);
			if (i + 2 < n)
				out[o++] = (byte) (v >> 8);
			if (i + 3 < n)
				out[o++] = (byte) v;
		}
		return out;
	}
}
