/*
 * Checks and unpacks frames received from the reader, using the same layout and checksum that
 * PocketPos uses for outgoing frames. Code reading the byte stream can call getFrameSize once four
 * bytes are buffered to learn how many bytes to wait for, then pass the frame to getResponseData
 * or parseMSRData. Both validate the start byte, end byte, length and check before returning any
 * data.
 */
package com.pos.whitelabel.device.cardreader.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Frames exchanged with the Blue Bamboo P25: start byte 0xC0, command, data length on 2 bytes
 * (high byte first), the data, a 2-byte check (sum of the command, length and data bytes, high
 * byte first), end byte 0xC1.
 */
public class Transfers {

	public static final byte FRAME_START = (byte) 0xC0;
	public static final byte FRAME_END = (byte) 0xC1;
	// start, command, 2 length bytes, 2 check bytes, end
	public static final int FRAME_OVERHEAD = 7;

	/**
	 * Sums the bytes as unsigned values from from, inclusive, to to, exclusive, and keeps the low
	 * 16 bits, so any carry past 0xFFFF is dropped.
	 */
	public static int checksum(byte[] buf, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += buf[i] & 0xFF;
		}
		return sum & 0xFFFF;
	}

	/**
	 * Size of the frame that starts at buf[0], or -1 while fewer than the 4 header bytes are there.
	 */
	public static int getFrameSize(byte[] buf, int count) {
		if (count < 4) return -1;
		// Length bytes 0x01 0x02 give 258 data bytes plus 7 overhead, a 265-byte frame; count is
		// only compared, so buf must hold the header.
		return (((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF)) + FRAME_OVERHEAD;
	}

	/**
	 * The data of a complete frame, or null when the start or end byte, the length or the check is
	 * wrong.
	 */
	public static byte[] getResponseData(byte[] frame) {
		if (frame == null || frame.length < FRAME_OVERHEAD || frame[0] != FRAME_START) return null;
		int len = getFrameSize(frame, frame.length) - FRAME_OVERHEAD;
		// A frame array longer than the declared size is accepted; bytes after the end byte are
		// ignored.
		if (frame.length < len + FRAME_OVERHEAD || frame[len + 6] != FRAME_END) return null;
		int check = ((frame[len + 4] & 0xFF) << 8) | (frame[len + 5] & 0xFF);
		if (check != checksum(frame, 1, len + 4)) return null;
		return Arrays.copyOfRange(frame, 4, len + 4);
	}

	/**
	 * The track data of an MSR frame as text: per track one id char, a 4-digit length and the
	 * track, e.g. "10003ABC20002XY". Null when the frame is not valid.
	 */
	public static String parseMSRData(byte[] frame) {
		byte[] data = getResponseData(frame);
		return data == null ? null : new String(data, StandardCharsets.ISO_8859_1);
	}
}
