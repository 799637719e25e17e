/*
 * Wraps data in the frame layout defined by Transfers. createFrame adds the start, command,
 * length, check and end bytes around any data, and convertPrintData puts four print-setting bytes
 * before the encoded text and then frames it with the print command.
 */
package com.pos.whitelabel.device.cardreader.util;

import java.nio.charset.StandardCharsets;

/**
 * Builds the frames sent to the Blue Bamboo P25 (layout in Transfers).
 */
public class PocketPos {

	public static final byte FRAME_PRINT_DATA = 0x44;
	public static final byte FRAME_MSR = 0x48;

	public static byte[] createFrame(byte command, byte[] data) {
		int len = data.length;
		// Data must fit in 65535 bytes, since only the low 16 bits of len reach the two length
		// bytes.
		byte[] frame = new byte[len + Transfers.FRAME_OVERHEAD];
		frame[0] = Transfers.FRAME_START;
		frame[1] = command;
		frame[2] = (byte) (len >> 8);
		frame[3] = (byte) len;
		System.arraycopy(data, 0, frame, 4, len);
		// The check covers the command, length and data, indices 1 to len+3: command 0x44 with
		// data 0x41 0x42 gives 0x44+0x00+0x02+0x41+0x42 = 0xC9, so the whole frame is C0 44 00 02
		// 41 42 00 C9 C1.
		int check = Transfers.checksum(frame, 1, len + 4);
		frame[len + 4] = (byte) (check >> 8);
		frame[len + 5] = (byte) check;
		frame[len + 6] = Transfers.FRAME_END;
		return frame;
	}

	/**
	 * A print frame for length chars of content from offset. Its data starts with the language,
	 * font type, alignment and line spacing bytes, followed by the text in ISO-8859-1.
	 */
	public static byte[] convertPrintData(String content, int offset, int length, byte language, byte fontType, byte fontAlign, byte lineSpace) {
		// Characters outside ISO-8859-1 become '?', and substring throws when offset or length
		// fall outside content.
		byte[] text = content.substring(offset, offset + length).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[text.length + 4];
		data[0] = language;
		data[1] = fontType;
		data[2] = fontAlign;
		data[3] = lineSpace;
		System.arraycopy(text, 0, data, 4, text.length);
		return createFrame(FRAME_PRINT_DATA, data);
	}
}
