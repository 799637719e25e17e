/*
 * Turns bytes into uppercase hexadecimal text, two characters per byte, by looking each half-byte
 * up in a fixed digit table.
 */
package com.pos.whitelabel.device.cardreader.util;

public class ByteConvert {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * len bytes from offset as hexadecimal text with no separator: {0x0A, 0x1B} gives "0A1B".
	 */
	public static String buf2StringWithoutSpace(byte[] buf, int offset, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			// Masking after the shift drops the sign bits: byte 0xAB is -85, -85 >> 4 is -6, and
			// -6 & 0x0F gives 0x0A, so "A".
			sb.append(HEX[(buf[i] >> 4) & 0x0F]).append(HEX[buf[i] & 0x0F]);
		}
		return sb.toString();
	}
}
