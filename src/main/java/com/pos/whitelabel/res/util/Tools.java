/*
 * Static helpers that convert between bytes, two-character hex text, packed BCD digits, bit
 * strings and single characters, and that format calendar fields and integer cent amounts for
 * display. The methods that turn a byte into hex text read the same constant HEX_CHAR table,
 * indexing it with the byte's high and low nibble. BCDArraytoInt reads packed BCD by parsing the
 * text byteToPureHexa gives for each byte. intToBCD builds on DecToBCDArray and right-aligns its
 * result in a fixed-width buffer. Date helpers read a Calendar in the default zone and pad fields
 * through normalize, while amounts in cents are scaled, rounded by roundHalfUp, then padded and
 * given a currency symbol by getValueFormattedLabel.
 */
package com.pos.whitelabel.res.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class holds static methods only and is used to help formatting.
 * These methods let you translate values from an internal number to a
 * humanly readable format. Amount values are represented in "cents"
 * (stored as integers); use the dedicated methods to display them.
 */
public class Tools {

	/**
	 * Lookup table indexed by a nibble value from 0 to 15. Each hex-text method below casts the
	 * selected entry to char, so the output characters for every nibble are defined here alone.
	 * Callers must pass an index already masked to four bits, or the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final byte[] HEX_CHAR = new byte[] { 0x30, 0x31, 0x32, 0x33,
			0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45,
			0x46 };

	/**
	 * Builds the "0x" prefix followed by one table character for the high nibble and one for the
	 * low nibble. The result is always four characters long, and byteToDeci(byte) returns the same
	 * text.
	 */
	public final static String byteToHexa(byte buffer) {
		StringBuffer sb = new StringBuffer();
		// The byte is promoted to int with sign extension, and masking with 0x00F0 clears those
		// extra bits, so a negative byte still gives a valid index. For example, -1 becomes
		// 0xFFFFFFFF, and (0xFFFFFFFF & 0xF0) >> 4 = 15, not a negative number.
		sb.append("0x").append((char) HEX_CHAR[(buffer & 0x00F0) >> 4]).append(
				(char) HEX_CHAR[(buffer & 0x000F)]);
		return sb.toString();
	}

	/**
	 * Renders a byte array as entries in the byteToHexa form, joined by ':'. Three bytes give 3 *
	 * 4 characters plus 2 separators, 14 characters in all. A null array and an empty array both
	 * return the empty string, because the loop never runs for the empty one.
	 */
	public final static String dumpBytesFirst(byte[] buffer) {
		if (buffer != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < buffer.length; i++) {
				// Same nibble lookup as byteToHexa, written inline for each element. Both indexes
				// stay in 0..15 for negative bytes because of the masks.
				sb.append("0x").append((char) HEX_CHAR[(buffer[i] & 0x00F0) >> 4]).append(
						(char) HEX_CHAR[(buffer[i] & 0x000F)]);
				// The separator goes only between entries, so no ':' follows the last byte.
				if (i < buffer.length - 1)
					sb.append(":");
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Maps a two-character hexadecimal string to its value 0..255 by exact comparison against each
	 * of the 256 uppercase spellings. Lowercase input such as "0a", a single character such as
	 * "A", and any other text match no branch and yield 0, the same result as "00". A null
	 * argument throws NullPointerException on the first equals call.
	 */
	public static int hexaToSpeed(String hexa) {
		// Starts at 0, so input that matches no branch falls through with that value.
		int toBeReturned = 0;

		// Branches are tested in order until one matches, so "FF" costs 256 string comparisons.
		// equals is case-sensitive, which is why lowercase hex never matches.
		if (hexa.equals("00"))
			toBeReturned = 0;
		else if (hexa.equals("01"))
			toBeReturned = 1;
		else if (hexa.equals("02"))
			toBeReturned = 2;
		else if (hexa.equals("03"))
			toBeReturned = 3;
		else if (hexa.equals("04"))
			toBeReturned = 4;
		else if (hexa.equals("05"))
			toBeReturned = 5;
		else if (hexa.equals("06"))
			toBeReturned = 6;
		else if (hexa.equals("07"))
			toBeReturned = 7;
		else if (hexa.equals("08"))
			toBeReturned = 8;
		else if (hexa.equals("09"))
			toBeReturned = 9;
		else if (hexa.equals("0A"))
			toBeReturned = 10;
		else if (hexa.equals("0B"))
			toBeReturned = 11;
		else if (hexa.equals("0C"))
			toBeReturned = 12;
		else if (hexa.equals("0D"))
			toBeReturned = 13;
		else if (hexa.equals("0E"))
			toBeReturned = 14;
		else if (hexa.equals("0F"))
			toBeReturned = 15;
		else if (hexa.equals("10"))
			toBeReturned = 16;
		else if (hexa.equals("11"))
			toBeReturned = 17;
		else if (hexa.equals("12"))
			toBeReturned = 18;
		else if (hexa.equals("13"))
			toBeReturned = 19;
		else if (hexa.equals("14"))
			toBeReturned = 20;
		else if (hexa.equals("15"))
			toBeReturned = 21;
		else if (hexa.equals("16"))
			toBeReturned = 22;
		else if (hexa.equals("17"))
			toBeReturned = 23;
		else if (hexa.equals("18"))
			toBeReturned = 24;
		else if (hexa.equals("19"))
			toBeReturned = 25;
		else if (hexa.equals("1A"))
			toBeReturned = 26;
		else if (hexa.equals("1B"))
			toBeReturned = 27;
		else if (hexa.equals("1C"))
			toBeReturned = 28;
		else if (hexa.equals("1D"))
			toBeReturned = 29;
		else if (hexa.equals("1E"))
			toBeReturned = 30;
		else if (hexa.equals("1F"))
			toBeReturned = 31;
		else if (hexa.equals("20"))
			toBeReturned = 32;
		else if (hexa.equals("21"))
			toBeReturned = 33;
		else if (hexa.equals("22"))
			toBeReturned = 34;
		else if (hexa.equals("23"))
			toBeReturned = 35;
		else if (hexa.equals("24"))
			toBeReturned = 36;
		else if (hexa.equals("25"))
			toBeReturned = 37;
		else if (hexa.equals("26"))
			toBeReturned = 38;
		else if (hexa.equals("27"))
			toBeReturned = 39;
		else if (hexa.equals("28"))
			toBeReturned = 40;
		else if (hexa.equals("29"))
			toBeReturned = 41;
		else if (hexa.equals("2A"))
			toBeReturned = 42;
		else if (hexa.equals("2B"))
			toBeReturned = 43;
		else if (hexa.equals("2C"))
			toBeReturned = 44;
		else if (hexa.equals("2D"))
			toBeReturned = 45;
		else if (hexa.equals("2E"))
			toBeReturned = 46;
		else if (hexa.equals("2F"))
			toBeReturned = 47;
		else if (hexa.equals("30"))
			toBeReturned = 48;
		else if (hexa.equals("31"))
			toBeReturned = 49;
		else if (hexa.equals("32"))
			toBeReturned = 50;
		else if (hexa.equals("33"))
			toBeReturned = 51;
		else if (hexa.equals("34"))
			toBeReturned = 52;
		else if (hexa.equals("35"))
			toBeReturned = 53;
		else if (hexa.equals("36"))
			toBeReturned = 54;
		else if (hexa.equals("37"))
			toBeReturned = 55;
		else if (hexa.equals("38"))
			toBeReturned = 56;
		else if (hexa.equals("39"))
			toBeReturned = 57;
		else if (hexa.equals("3A"))
			toBeReturned = 58;
		else if (hexa.equals("3B"))
			toBeReturned = 59;
		else if (hexa.equals("3C"))
			toBeReturned = 60;
		else if (hexa.equals("3D"))
			toBeReturned = 61;
		else if (hexa.equals("3E"))
			toBeReturned = 62;
		else if (hexa.equals("3F"))
			toBeReturned = 63;
		else if (hexa.equals("40"))
			toBeReturned = 64;
		else if (hexa.equals("41"))
			toBeReturned = 65;
		else if (hexa.equals("42"))
			toBeReturned = 66;
		else if (hexa.equals("43"))
			toBeReturned = 67;
		else if (hexa.equals("44"))
			toBeReturned = 68;
		else if (hexa.equals("45"))
			toBeReturned = 69;
		else if (hexa.equals("46"))
			toBeReturned = 70;
		else if (hexa.equals("47"))
			toBeReturned = 71;
		else if (hexa.equals("48"))
			toBeReturned = 72;
		else if (hexa.equals("49"))
			toBeReturned = 73;
		else if (hexa.equals("4A"))
			toBeReturned = 74;
		else if (hexa.equals("4B"))
			toBeReturned = 75;
		else if (hexa.equals("4C"))
			toBeReturned = 76;
		else if (hexa.equals("4D"))
			toBeReturned = 77;
		else if (hexa.equals("4E"))
			toBeReturned = 78;
		else if (hexa.equals("4F"))
			toBeReturned = 79;
		else if (hexa.equals("50"))
			toBeReturned = 80;
		else if (hexa.equals("51"))
			toBeReturned = 81;
		else if (hexa.equals("52"))
			toBeReturned = 82;
		else if (hexa.equals("53"))
			toBeReturned = 83;
		else if (hexa.equals("54"))
			toBeReturned = 84;
		else if (hexa.equals("55"))
			toBeReturned = 85;
		else if (hexa.equals("56"))
			toBeReturned = 86;
		else if (hexa.equals("57"))
			toBeReturned = 87;
		else if (hexa.equals("58"))
			toBeReturned = 88;
		else if (hexa.equals("59"))
			toBeReturned = 89;
		else if (hexa.equals("5A"))
			toBeReturned = 90;
		else if (hexa.equals("5B"))
			toBeReturned = 91;
		else if (hexa.equals("5C"))
			toBeReturned = 92;
		else if (hexa.equals("5D"))
			toBeReturned = 93;
		else if (hexa.equals("5E"))
			toBeReturned = 94;
		else if (hexa.equals("5F"))
			toBeReturned = 95;
		else if (hexa.equals("60"))
			toBeReturned = 96;
		else if (hexa.equals("61"))
			toBeReturned = 97;
		else if (hexa.equals("62"))
			toBeReturned = 98;
		else if (hexa.equals("63"))
			toBeReturned = 99;
		else if (hexa.equals("64"))
			toBeReturned = 100;
		else if (hexa.equals("65"))
			toBeReturned = 101;
		else if (hexa.equals("66"))
			toBeReturned = 102;
		else if (hexa.equals("67"))
			toBeReturned = 103;
		else if (hexa.equals("68"))
			toBeReturned = 104;
		else if (hexa.equals("69"))
			toBeReturned = 105;
		else if (hexa.equals("6A"))
			toBeReturned = 106;
		else if (hexa.equals("6B"))
			toBeReturned = 107;
		else if (hexa.equals("6C"))
			toBeReturned = 108;
		else if (hexa.equals("6D"))
			toBeReturned = 109;
		else if (hexa.equals("6E"))
			toBeReturned = 110;
		else if (hexa.equals("6F"))
			toBeReturned = 111;
		else if (hexa.equals("70"))
			toBeReturned = 112;
		else if (hexa.equals("71"))
			toBeReturned = 113;
		else if (hexa.equals("72"))
			toBeReturned = 114;
		else if (hexa.equals("73"))
			toBeReturned = 115;
		else if (hexa.equals("74"))
			toBeReturned = 116;
		else if (hexa.equals("75"))
			toBeReturned = 117;
		else if (hexa.equals("76"))
			toBeReturned = 118;
		else if (hexa.equals("77"))
			toBeReturned = 119;
		else if (hexa.equals("78"))
			toBeReturned = 120;
		else if (hexa.equals("79"))
			toBeReturned = 121;
		else if (hexa.equals("7A"))
			toBeReturned = 122;
		else if (hexa.equals("7B"))
			toBeReturned = 123;
		else if (hexa.equals("7C"))
			toBeReturned = 124;
		else if (hexa.equals("7D"))
			toBeReturned = 125;
		else if (hexa.equals("7E"))
			toBeReturned = 126;
		else if (hexa.equals("7F"))
			toBeReturned = 127;
		else if (hexa.equals("80"))
			toBeReturned = 128;
		else if (hexa.equals("81"))
			toBeReturned = 129;
		else if (hexa.equals("82"))
			toBeReturned = 130;
		else if (hexa.equals("83"))
			toBeReturned = 131;
		else if (hexa.equals("84"))
			toBeReturned = 132;
		else if (hexa.equals("85"))
			toBeReturned = 133;
		else if (hexa.equals("86"))
			toBeReturned = 134;
		else if (hexa.equals("87"))
			toBeReturned = 135;
		else if (hexa.equals("88"))
			toBeReturned = 136;
		else if (hexa.equals("89"))
			toBeReturned = 137;
		else if (hexa.equals("8A"))
			toBeReturned = 138;
		else if (hexa.equals("8B"))
			toBeReturned = 139;
		else if (hexa.equals("8C"))
			toBeReturned = 140;
		else if (hexa.equals("8D"))
			toBeReturned = 141;
		else if (hexa.equals("8E"))
			toBeReturned = 142;
		else if (hexa.equals("8F"))
			toBeReturned = 143;
		else if (hexa.equals("90"))
			toBeReturned = 144;
		else if (hexa.equals("91"))
			toBeReturned = 145;
		else if (hexa.equals("92"))
			toBeReturned = 146;
		else if (hexa.equals("93"))
			toBeReturned = 147;
		else if (hexa.equals("94"))
			toBeReturned = 148;
		else if (hexa.equals("95"))
			toBeReturned = 149;
		else if (hexa.equals("96"))
			toBeReturned = 150;
		else if (hexa.equals("97"))
			toBeReturned = 151;
		else if (hexa.equals("98"))
			toBeReturned = 152;
		else if (hexa.equals("99"))
			toBeReturned = 153;
		else if (hexa.equals("9A"))
			toBeReturned = 154;
		else if (hexa.equals("9B"))
			toBeReturned = 155;
		else if (hexa.equals("9C"))
			toBeReturned = 156;
		else if (hexa.equals("9D"))
			toBeReturned = 157;
		else if (hexa.equals("9E"))
			toBeReturned = 158;
		else if (hexa.equals("9F"))
			toBeReturned = 159;
		else if (hexa.equals("A0"))
			toBeReturned = 160;
		else if (hexa.equals("A1"))
			toBeReturned = 161;
		else if (hexa.equals("A2"))
			toBeReturned = 162;
		else if (hexa.equals("A3"))
			toBeReturned = 163;
		else if (hexa.equals("A4"))
			toBeReturned = 164;
		else if (hexa.equals("A5"))
			toBeReturned = 165;
		else if (hexa.equals("A6"))
			toBeReturned = 166;
		else if (hexa.equals("A7"))
			toBeReturned = 167;
		else if (hexa.equals("A8"))
			toBeReturned = 168;
		else if (hexa.equals("A9"))
			toBeReturned = 169;
		else if (hexa.equals("AA"))
			toBeReturned = 170;
		else if (hexa.equals("AB"))
			toBeReturned = 171;
		else if (hexa.equals("AC"))
			toBeReturned = 172;
		else if (hexa.equals("AD"))
			toBeReturned = 173;
		else if (hexa.equals("AE"))
			toBeReturned = 174;
		else if (hexa.equals("AF"))
			toBeReturned = 175;
		else if (hexa.equals("B0"))
			toBeReturned = 176;
		else if (hexa.equals("B1"))
			toBeReturned = 177;
		else if (hexa.equals("B2"))
			toBeReturned = 178;
		else if (hexa.equals("B3"))
			toBeReturned = 179;
		else if (hexa.equals("B4"))
			toBeReturned = 180;
		else if (hexa.equals("B5"))
			toBeReturned = 181;
		else if (hexa.equals("B6"))
			toBeReturned = 182;
		else if (hexa.equals("B7"))
			toBeReturned = 183;
		else if (hexa.equals("B8"))
			toBeReturned = 184;
		else if (hexa.equals("B9"))
			toBeReturned = 185;
		else if (hexa.equals("BA"))
			toBeReturned = 186;
		else if (hexa.equals("BB"))
			toBeReturned = 187;
		else if (hexa.equals("BC"))
			toBeReturned = 188;
		else if (hexa.equals("BD"))
			toBeReturned = 189;
		else if (hexa.equals("BE"))
			toBeReturned = 190;
		else if (hexa.equals("BF"))
			toBeReturned = 191;
		else if (hexa.equals("C0"))
			toBeReturned = 192;
		else if (hexa.equals("C1"))
			toBeReturned = 193;
		else if (hexa.equals("C2"))
			toBeReturned = 194;
		else if (hexa.equals("C3"))
			toBeReturned = 195;
		else if (hexa.equals("C4"))
			toBeReturned = 196;
		else if (hexa.equals("C5"))
			toBeReturned = 197;
		else if (hexa.equals("C6"))
			toBeReturned = 198;
		else if (hexa.equals("C7"))
			toBeReturned = 199;
		else if (hexa.equals("C8"))
			toBeReturned = 200;
		else if (hexa.equals("C9"))
			toBeReturned = 201;
		else if (hexa.equals("CA"))
			toBeReturned = 202;
		else if (hexa.equals("CB"))
			toBeReturned = 203;
		else if (hexa.equals("CC"))
			toBeReturned = 204;
		else if (hexa.equals("CD"))
			toBeReturned = 205;
		else if (hexa.equals("CE"))
			toBeReturned = 206;
		else if (hexa.equals("CF"))
			toBeReturned = 207;
		else if (hexa.equals("D0"))
			toBeReturned = 208;
		else if (hexa.equals("D1"))
			toBeReturned = 209;
		else if (hexa.equals("D2"))
			toBeReturned = 210;
		else if (hexa.equals("D3"))
			toBeReturned = 211;
		else if (hexa.equals("D4"))
			toBeReturned = 212;
		else if (hexa.equals("D5"))
			toBeReturned = 213;
		else if (hexa.equals("D6"))
			toBeReturned = 214;
		else if (hexa.equals("D7"))
			toBeReturned = 215;
		else if (hexa.equals("D8"))
			toBeReturned = 216;
		else if (hexa.equals("D9"))
			toBeReturned = 217;
		else if (hexa.equals("DA"))
			toBeReturned = 218;
		else if (hexa.equals("DB"))
			toBeReturned = 219;
		else if (hexa.equals("DC"))
			toBeReturned = 220;
		else if (hexa.equals("DD"))
			toBeReturned = 221;
		else if (hexa.equals("DE"))
			toBeReturned = 222;
		else if (hexa.equals("DF"))
			toBeReturned = 223;
		else if (hexa.equals("E0"))
			toBeReturned = 224;
		else if (hexa.equals("E1"))
			toBeReturned = 225;
		else if (hexa.equals("E2"))
			toBeReturned = 226;
		else if (hexa.equals("E3"))
			toBeReturned = 227;
		else if (hexa.equals("E4"))
			toBeReturned = 228;
		else if (hexa.equals("E5"))
			toBeReturned = 229;
		else if (hexa.equals("E6"))
			toBeReturned = 230;
		else if (hexa.equals("E7"))
			toBeReturned = 231;
		else if (hexa.equals("E8"))
			toBeReturned = 232;
		else if (hexa.equals("E9"))
			toBeReturned = 233;
		else if (hexa.equals("EA"))
			toBeReturned = 234;
		else if (hexa.equals("EB"))
			toBeReturned = 235;
		else if (hexa.equals("EC"))
			toBeReturned = 236;
		else if (hexa.equals("ED"))
			toBeReturned = 237;
		else if (hexa.equals("EE"))
			toBeReturned = 238;
		else if (hexa.equals("EF"))
			toBeReturned = 239;
		else if (hexa.equals("F0"))
			toBeReturned = 240;
		else if (hexa.equals("F1"))
			toBeReturned = 241;
		else if (hexa.equals("F2"))
			toBeReturned = 242;
		else if (hexa.equals("F3"))
			toBeReturned = 243;
		else if (hexa.equals("F4"))
			toBeReturned = 244;
		else if (hexa.equals("F5"))
			toBeReturned = 245;
		else if (hexa.equals("F6"))
			toBeReturned = 246;
		else if (hexa.equals("F7"))
			toBeReturned = 247;
		else if (hexa.equals("F8"))
			toBeReturned = 248;
		else if (hexa.equals("F9"))
			toBeReturned = 249;
		else if (hexa.equals("FA"))
			toBeReturned = 250;
		else if (hexa.equals("FB"))
			toBeReturned = 251;
		else if (hexa.equals("FC"))
			toBeReturned = 252;
		else if (hexa.equals("FD"))
			toBeReturned = 253;
		else if (hexa.equals("FE"))
			toBeReturned = 254;
		else if (hexa.equals("FF"))
			toBeReturned = 255;
		
		// The result is never negative and never above 255.
		return toBeReturned;
	}
	/**
	 * Returns the unsigned value of the byte, the same as b & 0xFF. The bytes 0x00..0x7F map to
	 * 0..127, and negative bytes map to 128..255: (byte) 0x80, which is -128, gives 128, and -1
	 * gives 255.
	 */
	public static int byteToInt(byte b) {
		int toBeReturned = 0;
		
		// The casts on the constants from 0x80 up are required, because the int literal 0x80 is
		// 128 and a byte can never equal it. The cast turns it into -128, which a byte can hold.
		if (b == 0x00)
			toBeReturned = 0;
		else if (b == 0x01)
			toBeReturned = 1;
		else if (b == 0x02)
			toBeReturned = 2;
		else if (b == 0x03)
			toBeReturned = 3;
		else if (b == 0x04)
			toBeReturned = 4;
		else if (b == 0x05)
			toBeReturned = 5;
		else if (b == 0x06)
			toBeReturned = 6;
		else if (b == 0x07)
			toBeReturned = 7;
		else if (b == 0x08)
			toBeReturned = 8;
		else if (b == 0x09)
			toBeReturned = 9;
		else if (b == 0x0A)
			toBeReturned = 10;
		else if (b == 0x0B)
			toBeReturned = 11;
		else if (b == 0x0C)
			toBeReturned = 12;
		else if (b == 0x0D)
			toBeReturned = 13;
		else if (b == 0x0E)
			toBeReturned = 14;
		else if (b == 0x0F)
			toBeReturned = 15;
		else if (b == 0x10)
			toBeReturned = 16;
		else if (b == 0x11)
			toBeReturned = 17;
		else if (b == 0x12)
			toBeReturned = 18;
		else if (b == 0x13)
			toBeReturned = 19;
		else if (b == 0x14)
			toBeReturned = 20;
		else if (b == 0x15)
			toBeReturned = 21;
		else if (b == 0x16)
			toBeReturned = 22;
		else if (b == 0x17)
			toBeReturned = 23;
		else if (b == 0x18)
			toBeReturned = 24;
		else if (b == 0x19)
			toBeReturned = 25;
		else if (b == 0x1A)
			toBeReturned = 26;
		else if (b == 0x1B)
			toBeReturned = 27;
		else if (b == 0x1C)
			toBeReturned = 28;
		else if (b == 0x1D)
			toBeReturned = 29;
		else if (b == 0x1E)
			toBeReturned = 30;
		else if (b == 0x1F)
			toBeReturned = 31;
		else if (b == 0x20)
			toBeReturned = 32;
		else if (b == 0x21)
			toBeReturned = 33;
		else if (b == 0x22)
			toBeReturned = 34;
		else if (b == 0x23)
			toBeReturned = 35;
		else if (b == 0x24)
			toBeReturned = 36;
		else if (b == 0x25)
			toBeReturned = 37;
		else if (b == 0x26)
			toBeReturned = 38;
		else if (b == 0x27)
			toBeReturned = 39;
		else if (b == 0x28)
			toBeReturned = 40;
		else if (b == 0x29)
			toBeReturned = 41;
		else if (b == 0x2A)
			toBeReturned = 42;
		else if (b == 0x2B)
			toBeReturned = 43;
		else if (b == 0x2C)
			toBeReturned = 44;
		else if (b == 0x2D)
			toBeReturned = 45;
		else if (b == 0x2E)
			toBeReturned = 46;
		else if (b == 0x2F)
			toBeReturned = 47;
		else if (b == 0x30)
			toBeReturned = 48;
		else if (b == 0x31)
			toBeReturned = 49;
		else if (b == 0x32)
			toBeReturned = 50;
		else if (b == 0x33)
			toBeReturned = 51;
		else if (b == 0x34)
			toBeReturned = 52;
		else if (b == 0x35)
			toBeReturned = 53;
		else if (b == 0x36)
			toBeReturned = 54;
		else if (b == 0x37)
			toBeReturned = 55;
		else if (b == 0x38)
			toBeReturned = 56;
		else if (b == 0x39)
			toBeReturned = 57;
		else if (b == 0x3A)
			toBeReturned = 58;
		else if (b == 0x3B)
			toBeReturned = 59;
		else if (b == 0x3C)
			toBeReturned = 60;
		else if (b == 0x3D)
			toBeReturned = 61;
		else if (b == 0x3E)
			toBeReturned = 62;
		else if (b == 0x3F)
			toBeReturned = 63;
		else if (b == 0x40)
			toBeReturned = 64;
		else if (b == 0x41)
			toBeReturned = 65;
		else if (b == 0x42)
			toBeReturned = 66;
		else if (b == 0x43)
			toBeReturned = 67;
		else if (b == 0x44)
			toBeReturned = 68;
		else if (b == 0x45)
			toBeReturned = 69;
		else if (b == 0x46)
			toBeReturned = 70;
		else if (b == 0x47)
			toBeReturned = 71;
		else if (b == 0x48)
			toBeReturned = 72;
		else if (b == 0x49)
			toBeReturned = 73;
		else if (b == 0x4A)
			toBeReturned = 74;
		else if (b == 0x4B)
			toBeReturned = 75;
		else if (b == 0x4C)
			toBeReturned = 76;
		else if (b == 0x4D)
			toBeReturned = 77;
		else if (b == 0x4E)
			toBeReturned = 78;
		else if (b == 0x4F)
			toBeReturned = 79;
		else if (b == 0x50)
			toBeReturned = 80;
		else if (b == 0x51)
			toBeReturned = 81;
		else if (b == 0x52)
			toBeReturned = 82;
		else if (b == 0x53)
			toBeReturned = 83;
		else if (b == 0x54)
			toBeReturned = 84;
		else if (b == 0x55)
			toBeReturned = 85;
		else if (b == 0x56)
			toBeReturned = 86;
		else if (b == 0x57)
			toBeReturned = 87;
		else if (b == 0x58)
			toBeReturned = 88;
		else if (b == 0x59)
			toBeReturned = 89;
		else if (b == 0x5A)
			toBeReturned = 90;
		else if (b == 0x5B)
			toBeReturned = 91;
		else if (b == 0x5C)
			toBeReturned = 92;
		else if (b == 0x5D)
			toBeReturned = 93;
		else if (b == 0x5E)
			toBeReturned = 94;
		else if (b == 0x5F)
			toBeReturned = 95;
		else if (b == 0x60)
			toBeReturned = 96;
		else if (b == 0x61)
			toBeReturned = 97;
		else if (b == 0x62)
			toBeReturned = 98;
		else if (b == 0x63)
			toBeReturned = 99;
		else if (b == 0x64)
			toBeReturned = 100;
		else if (b == 0x65)
			toBeReturned = 101;
		else if (b == 0x66)
			toBeReturned = 102;
		else if (b == 0x67)
			toBeReturned = 103;
		else if (b == 0x68)
			toBeReturned = 104;
		else if (b == 0x69)
			toBeReturned = 105;
		else if (b == 0x6A)
			toBeReturned = 106;
		else if (b == 0x6B)
			toBeReturned = 107;
		else if (b == 0x6C)
			toBeReturned = 108;
		else if (b == 0x6D)
			toBeReturned = 109;
		else if (b == 0x6E)
			toBeReturned = 110;
		else if (b == 0x6F)
			toBeReturned = 111;
		else if (b == 0x70)
			toBeReturned = 112;
		else if (b == 0x71)
			toBeReturned = 113;
		else if (b == 0x72)
			toBeReturned = 114;
		else if (b == 0x73)
			toBeReturned = 115;
		else if (b == 0x74)
			toBeReturned = 116;
		else if (b == 0x75)
			toBeReturned = 117;
		else if (b == 0x76)
			toBeReturned = 118;
		else if (b == 0x77)
			toBeReturned = 119;
		else if (b == 0x78)
			toBeReturned = 120;
		else if (b == 0x79)
			toBeReturned = 121;
		else if (b == 0x7A)
			toBeReturned = 122;
		else if (b == 0x7B)
			toBeReturned = 123;
		else if (b == 0x7C)
			toBeReturned = 124;
		else if (b == 0x7D)
			toBeReturned = 125;
		else if (b == 0x7E)
			toBeReturned = 126;
		else if (b == 0x7F)
			toBeReturned = 127;
		else if (b == (byte) 0x80)
			toBeReturned = 128;
		else if (b == (byte) 0x81)
			toBeReturned = 129;
		else if (b == (byte) 0x82)
			toBeReturned = 130;
		else if (b == (byte) 0x83)
			toBeReturned = 131;
		else if (b == (byte) 0x84)
			toBeReturned = 132;
		else if (b == (byte) 0x85)
			toBeReturned = 133;
		else if (b == (byte) 0x86)
			toBeReturned = 134;
		else if (b == (byte) 0x87)
			toBeReturned = 135;
		else if (b == (byte) 0x88)
			toBeReturned = 136;
		else if (b == (byte) 0x89)
			toBeReturned = 137;
		else if (b == (byte) 0x8A)
			toBeReturned = 138;
		else if (b == (byte) 0x8B)
			toBeReturned = 139;
		else if (b == (byte) 0x8C)
			toBeReturned = 140;
		else if (b == (byte) 0x8D)
			toBeReturned = 141;
		else if (b == (byte) 0x8E)
			toBeReturned = 142;
		else if (b == (byte) 0x8F)
			toBeReturned = 143;
		else if (b == (byte) 0x90)
			toBeReturned = 144;
		else if (b == (byte) 0x91)
			toBeReturned = 145;
		else if (b == (byte) 0x92)
			toBeReturned = 146;
		else if (b == (byte) 0x93)
			toBeReturned = 147;
		else if (b == (byte) 0x94)
			toBeReturned = 148;
		else if (b == (byte) 0x95)
			toBeReturned = 149;
		else if (b == (byte) 0x96)
			toBeReturned = 150;
		else if (b == (byte) 0x97)
			toBeReturned = 151;
		else if (b == (byte) 0x98)
			toBeReturned = 152;
		else if (b == (byte) 0x99)
			toBeReturned = 153;
		else if (b == (byte) 0x9A)
			toBeReturned = 154;
		else if (b == (byte) 0x9B)
			toBeReturned = 155;
		else if (b == (byte) 0x9C)
			toBeReturned = 156;
		else if (b == (byte) 0x9D)
			toBeReturned = 157;
		else if (b == (byte) 0x9E)
			toBeReturned = 158;
		else if (b == (byte) 0x9F)
			toBeReturned = 159;
		else if (b == (byte) 0xA0)
			toBeReturned = 160;
		else if (b == (byte) 0xA1)
			toBeReturned = 161;
		else if (b == (byte) 0xA2)
			toBeReturned = 162;
		else if (b == (byte) 0xA3)
			toBeReturned = 163;
		else if (b == (byte) 0xA4)
			toBeReturned = 164;
		else if (b == (byte) 0xA5)
			toBeReturned = 165;
		else if (b == (byte) 0xA6)
			toBeReturned = 166;
		else if (b == (byte) 0xA7)
			toBeReturned = 167;
		else if (b == (byte) 0xA8)
			toBeReturned = 168;
		else if (b == (byte) 0xA9)
			toBeReturned = 169;
		else if (b == (byte) 0xAA)
			toBeReturned = 170;
		else if (b == (byte) 0xAB)
			toBeReturned = 171;
		else if (b == (byte) 0xAC)
			toBeReturned = 172;
		else if (b == (byte) 0xAD)
			toBeReturned = 173;
		else if (b == (byte) 0xAE)
			toBeReturned = 174;
		else if (b == (byte) 0xAF)
			toBeReturned = 175;
		else if (b == (byte) 0xB0)
			toBeReturned = 176;
		else if (b == (byte) 0xB1)
			toBeReturned = 177;
		else if (b == (byte) 0xB2)
			toBeReturned = 178;
		else if (b == (byte) 0xB3)
			toBeReturned = 179;
		else if (b == (byte) 0xB4)
			toBeReturned = 180;
		else if (b == (byte) 0xB5)
			toBeReturned = 181;
		else if (b == (byte) 0xB6)
			toBeReturned = 182;
		else if (b == (byte) 0xB7)
			toBeReturned = 183;
		else if (b == (byte) 0xB8)
			toBeReturned = 184;
		else if (b == (byte) 0xB9)
			toBeReturned = 185;
		else if (b == (byte) 0xBA)
			toBeReturned = 186;
		else if (b == (byte) 0xBB)
			toBeReturned = 187;
		else if (b == (byte) 0xBC)
			toBeReturned = 188;
		else if (b == (byte) 0xBD)
			toBeReturned = 189;
		else if (b == (byte) 0xBE)
			toBeReturned = 190;
		else if (b == (byte) 0xBF)
			toBeReturned = 191;
		else if (b == (byte) 0xC0)
			toBeReturned = 192;
		else if (b == (byte) 0xC1)
			toBeReturned = 193;
		else if (b == (byte) 0xC2)
			toBeReturned = 194;
		else if (b == (byte) 0xC3)
			toBeReturned = 195;
		else if (b == (byte) 0xC4)
			toBeReturned = 196;
		else if (b == (byte) 0xC5)
			toBeReturned = 197;
		else if (b == (byte) 0xC6)
			toBeReturned = 198;
		else if (b == (byte) 0xC7)
			toBeReturned = 199;
		else if (b == (byte) 0xC8)
			toBeReturned = 200;
		else if (b == (byte) 0xC9)
			toBeReturned = 201;
		else if (b == (byte) 0xCA)
			toBeReturned = 202;
		else if (b == (byte) 0xCB)
			toBeReturned = 203;
		else if (b == (byte) 0xCC)
			toBeReturned = 204;
		else if (b == (byte) 0xCD)
			toBeReturned = 205;
		else if (b == (byte) 0xCE)
			toBeReturned = 206;
		else if (b == (byte) 0xCF)
			toBeReturned = 207;
		else if (b == (byte) 0xD0)
			toBeReturned = 208;
		else if (b == (byte) 0xD1)
			toBeReturned = 209;
		else if (b == (byte) 0xD2)
			toBeReturned = 210;
		else if (b == (byte) 0xD3)
			toBeReturned = 211;
		else if (b == (byte) 0xD4)
			toBeReturned = 212;
		else if (b == (byte) 0xD5)
			toBeReturned = 213;
		else if (b == (byte) 0xD6)
			toBeReturned = 214;
		else if (b == (byte) 0xD7)
			toBeReturned = 215;
		else if (b == (byte) 0xD8)
			toBeReturned = 216;
		else if (b == (byte) 0xD9)
			toBeReturned = 217;
		else if (b == (byte) 0xDA)
			toBeReturned = 218;
		else if (b == (byte) 0xDB)
			toBeReturned = 219;
		else if (b == (byte) 0xDC)
			toBeReturned = 220;
		else if (b == (byte) 0xDD)
			toBeReturned = 221;
		else if (b == (byte) 0xDE)
			toBeReturned = 222;
		else if (b == (byte) 0xDF)
			toBeReturned = 223;
		else if (b == (byte) 0xE0)
			toBeReturned = 224;
		else if (b == (byte) 0xE1)
			toBeReturned = 225;
		else if (b == (byte) 0xE2)
			toBeReturned = 226;
		else if (b == (byte) 0xE3)
			toBeReturned = 227;
		else if (b == (byte) 0xE4)
			toBeReturned = 228;
		else if (b == (byte) 0xE5)
			toBeReturned = 229;
		else if (b == (byte) 0xE6)
			toBeReturned = 230;
		else if (b == (byte) 0xE7)
			toBeReturned = 231;
		else if (b == (byte) 0xE8)
			toBeReturned = 232;
		else if (b == (byte) 0xE9)
			toBeReturned = 233;
		else if (b == (byte) 0xEA)
			toBeReturned = 234;
		else if (b == (byte) 0xEB)
			toBeReturned = 235;
		else if (b == (byte) 0xEC)
			toBeReturned = 236;
		else if (b == (byte) 0xED)
			toBeReturned = 237;
		else if (b == (byte) 0xEE)
			toBeReturned = 238;
		else if (b == (byte) 0xEF)
			toBeReturned = 239;
		else if (b == (byte) 0xF0)
			toBeReturned = 240;
		else if (b == (byte) 0xF1)
			toBeReturned = 241;
		else if (b == (byte) 0xF2)
			toBeReturned = 242;
		else if (b == (byte) 0xF3)
			toBeReturned = 243;
		else if (b == (byte) 0xF4)
			toBeReturned = 244;
		else if (b == (byte) 0xF5)
			toBeReturned = 245;
		else if (b == (byte) 0xF6)
			toBeReturned = 246;
		else if (b == (byte) 0xF7)
			toBeReturned = 247;
		else if (b == (byte) 0xF8)
			toBeReturned = 248;
		else if (b == (byte) 0xF9)
			toBeReturned = 249;
		else if (b == (byte) 0xFA)
			toBeReturned = 250;
		else if (b == (byte) 0xFB)
			toBeReturned = 251;
		else if (b == (byte) 0xFC)
			toBeReturned = 252;
		else if (b == (byte) 0xFD)
			toBeReturned = 253;
		else if (b == (byte) 0xFE)
			toBeReturned = 254;
		else if (b == (byte) 0xFF)
			toBeReturned = 255;
		
		// Every byte value has its own branch, so the result always lies in 0..255, and the
		// initial 0 survives only for b == 0x00, whose branch also sets 0.
		return toBeReturned;
	}
	/*
	 * ############# CONVERTION METHODS FROM INT TO BYTES INCLUDING TRAMES COMPOSITION
	 */

	/**
	 * Truncate the frame size to a single byte
	 * @param size
	 * @return
	 */
	public static final byte intTrameSizeToByte(final int size) {
		// Keeps only the low 8 bits of size. For example, 200 becomes the byte -56, which has the
		// same bits as 0xC8, and 300 becomes 44 because 300 - 256 = 44, so sizes above 255 wrap
		// without any error.
		return (byte) size;
	}

	/**
	 * ****************************** Translate the int into it's
	 * representation BCD ******************************
	 * @param data
	 * @param sizeReturn
	 * @return
	 */
	public static final byte[] intToBCD(final int data, final int sizeReturn) {
		// sizeReturn fixes the output length. A negative size throws NegativeArraySizeException
		// here.
		byte[] value = new byte[sizeReturn];

		// Java already fills new arrays with zeros, so this loop leaves the buffer unchanged. The
		// leading padding for short values comes from these zeros.
		for (int i = 0; i < value.length; i++)
			value[i] = 0x00;

		// DecToBCDArray returns one byte for every two digits. For 0 it returns an empty array, so
		// intToBCD(0, n) returns n zero bytes.
		byte[] toArray = DecToBCDArray(data);

		if (toArray.length == sizeReturn) {
			// When the lengths match, the packed array itself is returned and the zeroed buffer is
			// dropped. For example, intToBCD(1234, 2) returns { 0x12, 0x34 } straight from
			// DecToBCDArray.
			value = toArray;
		} else {
			// A shorter BCD value is copied to the end of the buffer, so the padding zeros lead
			// and the value stays the same. For example, intToBCD(123, 3) gives
			// { 0x00, 0x01, 0x23 }. If the packed value is longer than sizeReturn, the copy runs
			// before the buffer start and throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < toArray.length; i++)
				value[sizeReturn - toArray.length + i] = toArray[i];
		}

		// When the value fits, the result has exactly sizeReturn bytes. For example,
		// intToBCD(12345, 3) gets { 0x01, 0x23, 0x45 } from DecToBCDArray, which is already 3
		// bytes long, so that array is returned.
		return value;
	}

	/**
	 * Translate the int into its packed BCD representation, most significant
	 * byte first
	 * @param num
	 * @return
	 */
	public static byte[] DecToBCDArray(int num) {
		// Counts decimal digits by repeated division by 10. The input 0 counts as zero digits,
		// which later gives an empty array.
		int digits = 0;

		for (int temp = num; temp != 0; temp /= 10)
			digits++;

		int byteLen;
		// Two digits share one byte, so an odd count rounds up. Three digits need (3 + 1) / 2 = 2
		// bytes, and the most significant byte then holds a single digit in its low nibble.
		if (digits % 2 == 0)
			byteLen = digits / 2;
		else
			byteLen = (digits + 1) / 2;

		boolean isOdd = digits % 2 != 0;

		// The new array starts as all zeros, which the OR on the high nibble relies on. The low
		// nibble is always written before it.
		byte[] bcd = new byte[byteLen];

		// Digits are taken least significant first. Digit i goes to byte i / 2, in the low nibble
		// when i is even and in the high nibble when i is odd, so within each byte the more
		// significant digit ends up in the high half.
		for (int i = 0; i < digits; i++) {
			byte tmp = (byte) (num % 10);

			// For an odd digit count the last index is even, so the final digit sits alone in the
			// low nibble of the last byte, and its high nibble stays zero.
			if (i == digits - 1 && isOdd) {
				bcd[i / 2] = tmp;
			} else if (i % 2 == 0) {
				bcd[i / 2] = tmp;
			} else {
				// tmp is at most 9, so the shift gives at most 0x90. The cast to byte can make
				// that negative, but the compound |= narrows back to 8 bits, so the bits stored
				// are exactly high nibble plus low nibble.
				byte highNibble = (byte) (tmp << 4);
				bcd[i / 2] |= highNibble;
			}

			// Drops the digit just stored, so the next iteration reads the next more significant
			// one.
			num /= 10;
		}

		// digits were stored least significant first, reverse the bytes
		for (int i = 0; i < byteLen / 2; i++) {
			// Swapping byte i with byte byteLen - i - 1 turns the least-significant-first order
			// into big-endian order, and the nibbles inside each byte are already in place. Trace
			// for 123: the digit loop builds { 0x23, 0x01 }, and one swap gives { 0x01, 0x23 }.
			byte tmp = bcd[i];
			bcd[i] = bcd[byteLen - i - 1];
			bcd[byteLen - i - 1] = tmp;
		}

		// With a single byte, byteLen / 2 is 0, so no swap happens. For 1234 the loop builds {
		// 0x34, 0x12 }, and the swap returns { 0x12, 0x34 }.
		return bcd;
	}

	/**
	 * ****************************** Translate the BCD byte to it's int
	 * representation ******************************
	 * @param value
	 * @param values
	 * @return
	 */
	public static final int BCDArraytoInt(final byte value, final byte[] values) {
		// Reads packed BCD by turning each byte into its two characters with byteToPureHexa and
		// parsing them as a decimal number. Each earlier byte is worth 100 times the next, so four
		// bytes weigh 1,000,000, 10,000, 100 and 1. Integer.parseInt throws NumberFormatException
		// when a byte's text is not a decimal number.
		int result = 0;

		// value is read only when values is null. A non-null array takes precedence, even when it
		// is empty.
		if (values != null) {
			// Only lengths 1 to 4 are handled. An empty array, or one with five or more bytes,
			// returns 0 without reading any byte.
			if (values.length == 1) {
				result = Integer.parseInt(Tools.byteToPureHexa(values[0]));
			} else if (values.length == 2) {
				// Two bytes: the first byte's number times 100, plus the second's, which gives up
				// to four decimal digits.
				result = Integer.parseInt(
						Tools.byteToPureHexa(values[0])) * 100
						+ Integer.parseInt(Tools.byteToPureHexa(values[1]));
			} else if (values.length == 3) {
				// Three bytes weigh 10,000, 100 and 1, in that order.
				result = Integer.parseInt(Tools.byteToPureHexa(values[0]))
						* 10000 + Integer.parseInt(
						Tools.byteToPureHexa(values[1])) * 100
						+ Integer.parseInt(Tools.byteToPureHexa(values[2]));
			} else if (values.length == 4) {
				// Four two-digit groups give at most eight decimal digits, which still fits in an
				// int.
				result = Integer.parseInt(Tools.byteToPureHexa(values[0]))
						* 1000000 + Integer.parseInt(
						Tools.byteToPureHexa(values[1])) * 10000 + Integer
						.parseInt(Tools.byteToPureHexa(values[2])) * 100
						+ Integer.parseInt(Tools.byteToPureHexa(values[3]));
			}
		} else {
			// With no array, the single byte is decoded the same way as a one-byte array.
			result = Integer.parseInt(Tools.byteToPureHexa(value));
		}

		return result;
	}

	/**
	 * ****************************** Translate the byte into it's pure hexa
	 * string representation without '0x' ******************************
	 * @param data
	 * @return
	 */
	public static final String byteToPureHexa(byte data) {
		// Same two-character lookup as byteToHexa, without the prefix. The result is always
		// exactly two characters, which is what BCDArraytoInt parses per byte.
		StringBuffer sb = new StringBuffer();
		sb.append((char) HEX_CHAR[(data & 0x00F0) >> 4]).append(
				(char) HEX_CHAR[(data & 0x000F)]);

		return sb.toString();
	}

	/**
	 * ****************************** Translate the byte into it's hexa string
	 * representation with '0x' ******************************
	 * @param buffer
	 * @return
	 */
	public static final String byteToDeci(byte buffer) {
		// Returns the same four-character text as byteToHexa. The prefix is concatenated after the
		// lookup instead of being appended first.
		StringBuffer sb = new StringBuffer();
		sb.append((char) HEX_CHAR[(buffer & 0x00F0) >> 4]).append(
				(char) HEX_CHAR[(buffer & 0x000F)]);

		return "0x" + sb.toString();
	}

	/**
	 * ****************************** Translate the byte into it's hexa string
	 * representation, left padded with zeros up to size when sizeRequired
	 * ******************************
	 * @param buffer
	 * @param sizeRequired
	 * @param size
	 * @return
	 */
	public static final String byteToDeci(byte buffer, boolean sizeRequired,
										  int size) {
		// Builds the same two characters as byteToPureHexa before any padding is decided.
		StringBuffer sb = new StringBuffer();
		sb.append((char) HEX_CHAR[(buffer & 0x00F0) >> 4]).append(
				(char) HEX_CHAR[(buffer & 0x000F)]);

		// value always holds exactly two characters, one per nibble.
		final String value = sb.toString();

		// With sizeRequired, size 3 gives "0" plus the two characters and size 4 gives "00" plus
		// them. Sizes of 2 or less, sizes of 5 or more, and sizeRequired false all return the two
		// characters unchanged.
		if (sizeRequired) {
			if (value.length() < size) {
				if (size == value.length() + 1)
					return "0" + value;
				else if (size == value.length() + 2)
					return "00" + value;
			}
		}
		return value;
	}

	/**
	 * ****************************** Translate the byte into it's binary string
	 * representation ******************************
	 * @param b
	 * @return
	 */
	public static String byteToBinary8(byte b) {
		// Masking with 0xFF keeps the value unsigned. Without it, a negative byte such as -1 would
		// produce the 32-character two's-complement string of the int, not "11111111".
		String toBeReturned = Integer.toBinaryString(b & 0xFF);

		String comp8 = "";

		// toBinaryString drops leading zeros, so shorter results are padded on the left. For
		// example, 5 gives "101", then 8 - 3 = 5 zeros are added, making "00000101".
		if (toBeReturned.length() != 8) {
			// The loop bound reads toBeReturned, which the loop never changes, so exactly 8 minus
			// that length zeros are added.
			for (int i = 0; i < (8 - toBeReturned.length()); i++) {
				comp8 += "0";
			}

			comp8 += toBeReturned;

		} else {
			// An 8-character result, which occurs for byte values 128..255, needs no padding.
			comp8 = toBeReturned;
		}

		return comp8;
	}
	/**
	 * ****************************** Translate the byte into it's binary string
	 * representation ******************************
	 * @param b
	 * @return
	 */
	public static String byteToBinary4(byte b) {
		// Only the values 0x00 to 0x0F produce a four-bit string. Any other byte, including one
		// with high-nibble bits set, returns the empty string, so callers must isolate a nibble
		// first, for example with (byte) ((b & 0xF0) >> 4) or (byte) (b & 0x0F).
		String toBeReturned = "";
		if (b == (byte) 0x00)
			toBeReturned = "0000";
		else if (b == (byte) 0x01)
			toBeReturned = "0001";
		else if (b == (byte) 0x02)
			toBeReturned = "0010";
		else if (b == (byte) 0x03)
			toBeReturned = "0011";
		else if (b == (byte) 0x04)
			toBeReturned = "0100";
		else if (b == (byte) 0x05)
			toBeReturned = "0101";
		else if (b == (byte) 0x06)
			toBeReturned = "0110";
		else if (b == (byte) 0x07)
			toBeReturned = "0111";
		else if (b == (byte) 0x08)
			toBeReturned = "1000";
		else if (b == (byte) 0x09)
			toBeReturned = "1001";
		else if (b == (byte) 0x0A)
			toBeReturned = "1010";
		else if (b == (byte) 0x0B)
			toBeReturned = "1011";
		else if (b == (byte) 0x0C)
			toBeReturned = "1100";
		else if (b == (byte) 0x0D)
			toBeReturned = "1101";
		else if (b == (byte) 0x0E)
			toBeReturned = "1110";
		else if (b == (byte) 0x0F)
			toBeReturned = "1111";

		// The empty string marks input outside 0..15.
		return toBeReturned;
	}
	/**
	 * ****************************** Translate the hexa string into it's binary
	 * string representation ******************************
	 * @param hexa
	 * @return
	 */
	public static String hexaToBinaire(String hexa) {
		// Takes one uppercase hex digit as a string and returns its four bits, so "A" gives
		// "1010". Lowercase digits, longer strings and any other text give "", and null throws
		// NullPointerException on the first equals.
		String toBeReturned = "";

		if (hexa.equals("0"))
			toBeReturned = "0000";
		else if (hexa.equals("1"))
			toBeReturned = "0001";
		else if (hexa.equals("2"))
			toBeReturned = "0010";
		else if (hexa.equals("3"))
			toBeReturned = "0011";
		else if (hexa.equals("4"))
			toBeReturned = "0100";
		else if (hexa.equals("5"))
			toBeReturned = "0101";
		else if (hexa.equals("6"))
			toBeReturned = "0110";
		else if (hexa.equals("7"))
			toBeReturned = "0111";
		else if (hexa.equals("8"))
			toBeReturned = "1000";
		else if (hexa.equals("9"))
			toBeReturned = "1001";
		else if (hexa.equals("A"))
			toBeReturned = "1010";
		else if (hexa.equals("B"))
			toBeReturned = "1011";
		else if (hexa.equals("C"))
			toBeReturned = "1100";
		else if (hexa.equals("D"))
			toBeReturned = "1101";
		else if (hexa.equals("E"))
			toBeReturned = "1110";
		else if (hexa.equals("F"))
			toBeReturned = "1111";

		// Always four characters, or empty when nothing matched.
		return toBeReturned;
	}
	/**
	 * ****************************** Translate the hexa string into it's D&C
	 * string representation ******************************
	 * @param hexa
	 * @return
	 */
	public static String hexaToDC(String hexa) {
		// Maps one uppercase hex digit to a letter chosen by its top two bits and a number equal
		// to its low two bits. Digits 0-3 give P, 4-7 give C, 8-B give B and C-F give U, so "9"
		// (binary 1001) gives "B1" and "F" gives "U3".
		String toBeReturned = "";

		if (hexa.equals("0"))
			toBeReturned = "P0";
		else if (hexa.equals("1"))
			toBeReturned = "P1";
		else if (hexa.equals("2"))
			toBeReturned = "P2";
		else if (hexa.equals("3"))
			toBeReturned = "P3";
		else if (hexa.equals("4"))
			toBeReturned = "C0";
		else if (hexa.equals("5"))
			toBeReturned = "C1";
		else if (hexa.equals("6"))
			toBeReturned = "C2";
		else if (hexa.equals("7"))
			toBeReturned = "C3";
		else if (hexa.equals("8"))
			toBeReturned = "B0";
		else if (hexa.equals("9"))
			toBeReturned = "B1";
		else if (hexa.equals("A"))
			toBeReturned = "B2";
		else if (hexa.equals("B"))
			toBeReturned = "B3";
		else if (hexa.equals("C"))
			toBeReturned = "U0";
		else if (hexa.equals("D"))
			toBeReturned = "U1";
		else if (hexa.equals("E"))
			toBeReturned = "U2";
		else if (hexa.equals("F"))
			toBeReturned = "U3";

		// Unmatched input, including lowercase digits, returns "".
		return toBeReturned;
	}
	/**
	 * ****************************** Translate the hexa string into it's ASCII
	 * Character representation ******************************
	 * @param hexa
	 * @return
	 */
	public static String hexaToASCII(String hexa) {
		// Accepts two uppercase hex characters that name a digit or letter code, and returns that
		// character, so "41" gives "A" and "7A" gives "z". Codes between the ranges, such as "3A"
		// or "5B", lowercase hex like "4a", and any other text return "".
		String toBeReturned = "";

		if (hexa.equals("30"))
			toBeReturned = "0";
		else if (hexa.equals("31"))
			toBeReturned = "1";
		else if (hexa.equals("32"))
			toBeReturned = "2";
		else if (hexa.equals("33"))
			toBeReturned = "3";
		else if (hexa.equals("34"))
			toBeReturned = "4";
		else if (hexa.equals("35"))
			toBeReturned = "5";
		else if (hexa.equals("36"))
			toBeReturned = "6";
		else if (hexa.equals("37"))
			toBeReturned = "7";
		else if (hexa.equals("38"))
			toBeReturned = "8";
		else if (hexa.equals("39"))
			toBeReturned = "9";
		else if (hexa.equals("41"))
			toBeReturned = "A";
		else if (hexa.equals("42"))
			toBeReturned = "B";
		else if (hexa.equals("43"))
			toBeReturned = "C";
		else if (hexa.equals("44"))
			toBeReturned = "D";
		else if (hexa.equals("45"))
			toBeReturned = "E";
		else if (hexa.equals("46"))
			toBeReturned = "F";
		else if (hexa.equals("47"))
			toBeReturned = "G";
		else if (hexa.equals("48"))
			toBeReturned = "H";
		else if (hexa.equals("49"))
			toBeReturned = "I";
		else if (hexa.equals("4A"))
			toBeReturned = "J";
		else if (hexa.equals("4B"))
			toBeReturned = "K";
		else if (hexa.equals("4C"))
			toBeReturned = "L";
		else if (hexa.equals("4D"))
			toBeReturned = "M";
		else if (hexa.equals("4E"))
			toBeReturned = "N";
		else if (hexa.equals("4F"))
			toBeReturned = "O";
		else if (hexa.equals("50"))
			toBeReturned = "P";
		else if (hexa.equals("51"))
			toBeReturned = "Q";
		else if (hexa.equals("52"))
			toBeReturned = "R";
		else if (hexa.equals("53"))
			toBeReturned = "S";
		else if (hexa.equals("54"))
			toBeReturned = "T";
		else if (hexa.equals("55"))
			toBeReturned = "U";
		else if (hexa.equals("56"))
			toBeReturned = "V";
		else if (hexa.equals("57"))
			toBeReturned = "W";
		else if (hexa.equals("58"))
			toBeReturned = "X";
		else if (hexa.equals("59"))
			toBeReturned = "Y";
		else if (hexa.equals("5A"))
			toBeReturned = "Z";
		else if (hexa.equals("61"))
			toBeReturned = "a";
		else if (hexa.equals("62"))
			toBeReturned = "b";
		else if (hexa.equals("63"))
			toBeReturned = "c";
		else if (hexa.equals("64"))
			toBeReturned = "d";
		else if (hexa.equals("65"))
			toBeReturned = "e";
		else if (hexa.equals("66"))
			toBeReturned = "f";
		else if (hexa.equals("67"))
			toBeReturned = "g";
		else if (hexa.equals("68"))
			toBeReturned = "h";
		else if (hexa.equals("69"))
			toBeReturned = "i";
		else if (hexa.equals("6A"))
			toBeReturned = "j";
		else if (hexa.equals("6B"))
			toBeReturned = "k";
		else if (hexa.equals("6C"))
			toBeReturned = "l";
		else if (hexa.equals("6D"))
			toBeReturned = "m";
		else if (hexa.equals("6E"))
			toBeReturned = "n";
		else if (hexa.equals("6F"))
			toBeReturned = "o";
		else if (hexa.equals("70"))
			toBeReturned = "p";
		else if (hexa.equals("71"))
			toBeReturned = "q";
		else if (hexa.equals("72"))
			toBeReturned = "r";
		else if (hexa.equals("73"))
			toBeReturned = "s";
		else if (hexa.equals("74"))
			toBeReturned = "t";
		else if (hexa.equals("75"))
			toBeReturned = "u";
		else if (hexa.equals("76"))
			toBeReturned = "v";
		else if (hexa.equals("77"))
			toBeReturned = "w";
		else if (hexa.equals("78"))
			toBeReturned = "x";
		else if (hexa.equals("79"))
			toBeReturned = "y";
		else if (hexa.equals("7A"))
			toBeReturned = "z";

		// The result is one character long, or empty when nothing matched.
		return toBeReturned;
	}
	/**
	 * ****************************** Translate the byte into it's ASCII char
	 * representation ******************************
	 * @param b
	 * @return
	 */
	public static String byteToChar(byte b) {
		// Unlike hexaToASCII, an unmatched byte returns "a" rather than "". So a result of "a" can
		// come either from 0x61 or from any byte outside the listed ranges, such as 0x20.
		String toBeReturned = "a";

		// Only 0x30-0x39, 0x41-0x5A and 0x61-0x7A have branches, 62 codes in all.
		if (b == (byte) 0x30)
			toBeReturned = "0";
		else if (b == (byte) 0x31)
			toBeReturned = "1";
		else if (b == (byte) 0x32)
			toBeReturned = "2";
		else if (b == (byte) 0x33)
			toBeReturned = "3";
		else if (b == (byte) 0x34)
			toBeReturned = "4";
		else if (b == (byte) 0x35)
			toBeReturned = "5";
		else if (b == (byte) 0x36)
			toBeReturned = "6";
		else if (b == (byte) 0x37)
			toBeReturned = "7";
		else if (b == (byte) 0x38)
			toBeReturned = "8";
		else if (b == (byte) 0x39)
			toBeReturned = "9";
		else if (b == (byte) 0x41)
			toBeReturned = "A";
		else if (b == (byte) 0x42)
			toBeReturned = "B";
		else if (b == (byte) 0x43)
			toBeReturned = "C";
		else if (b == (byte) 0x44)
			toBeReturned = "D";
		else if (b == (byte) 0x45)
			toBeReturned = "E";
		else if (b == (byte) 0x46)
			toBeReturned = "F";
		else if (b == (byte) 0x47)
			toBeReturned = "G";
		else if (b == (byte) 0x48)
			toBeReturned = "H";
		else if (b == (byte) 0x49)
			toBeReturned = "I";
		else if (b == (byte) 0x4A)
			toBeReturned = "J";
		else if (b == (byte) 0x4B)
			toBeReturned = "K";
		else if (b == (byte) 0x4C)
			toBeReturned = "L";
		else if (b == (byte) 0x4D)
			toBeReturned = "M";
		else if (b == (byte) 0x4E)
			toBeReturned = "N";
		else if (b == (byte) 0x4F)
			toBeReturned = "O";
		else if (b == (byte) 0x50)
			toBeReturned = "P";
		else if (b == (byte) 0x51)
			toBeReturned = "Q";
		else if (b == (byte) 0x52)
			toBeReturned = "R";
		else if (b == (byte) 0x53)
			toBeReturned = "S";
		else if (b == (byte) 0x54)
			toBeReturned = "T";
		else if (b == (byte) 0x55)
			toBeReturned = "U";
		else if (b == (byte) 0x56)
			toBeReturned = "V";
		else if (b == (byte) 0x57)
			toBeReturned = "W";
		else if (b == (byte) 0x58)
			toBeReturned = "X";
		else if (b == (byte) 0x59)
			toBeReturned = "Y";
		else if (b == (byte) 0x5A)
			toBeReturned = "Z";
		else if (b == (byte) 0x61)
			toBeReturned = "a";
		else if (b == (byte) 0x62)
			toBeReturned = "b";
		else if (b == (byte) 0x63)
			toBeReturned = "c";
		else if (b == (byte) 0x64)
			toBeReturned = "d";
		else if (b == (byte) 0x65)
			toBeReturned = "e";
		else if (b == (byte) 0x66)
			toBeReturned = "f";
		else if (b == (byte) 0x67)
			toBeReturned = "g";
		else if (b == (byte) 0x68)
			toBeReturned = "h";
		else if (b == (byte) 0x69)
			toBeReturned = "i";
		else if (b == (byte) 0x6A)
			toBeReturned = "j";
		else if (b == (byte) 0x6B)
			toBeReturned = "k";
		else if (b == (byte) 0x6C)
			toBeReturned = "l";
		else if (b == (byte) 0x6D)
			toBeReturned = "m";
		else if (b == (byte) 0x6E)
			toBeReturned = "n";
		else if (b == (byte) 0x6F)
			toBeReturned = "o";
		else if (b == (byte) 0x70)
			toBeReturned = "p";
		else if (b == (byte) 0x71)
			toBeReturned = "q";
		else if (b == (byte) 0x72)
			toBeReturned = "r";
		else if (b == (byte) 0x73)
			toBeReturned = "s";
		else if (b == (byte) 0x74)
			toBeReturned = "t";
		else if (b == (byte) 0x75)
			toBeReturned = "u";
		else if (b == (byte) 0x76)
			toBeReturned = "v";
		else if (b == (byte) 0x77)
			toBeReturned = "w";
		else if (b == (byte) 0x78)
			toBeReturned = "x";
		else if (b == (byte) 0x79)
			toBeReturned = "y";
		else if (b == (byte) 0x7A)
			toBeReturned = "z";

		return toBeReturned;
	}

	/*
	 * ############# CONVERTION METHODS FOR DATES FROM MILLIS TO DISPLAYABLE
	 * FORMAT
	 */

	/**
	 * Get the current date from the device calendar as { dd, MM, yyyy }
	 */
	public static String[] getCurrentDate() {

		// Calendar.getInstance with the default zone reads the current instant in local time, so
		// the result follows the zone setting of the running system.
		Calendar myCalendar = Calendar.getInstance(TimeZone.getDefault());

		// Calendar.MONTH counts from 0, hence the + 1. The expression evaluates left to right, so
		// month + 1 is added as ints before + "" turns it into text: March gives 2 + 1 = 3, then
		// "3", then "03" after normalize. The year is not padded.
		String[] values = { normalize(myCalendar.get(Calendar.DAY_OF_MONTH) + ""),
				normalize(myCalendar.get(Calendar.MONTH) + 1 + "")
				, myCalendar.get(Calendar.YEAR) + "" };

		// Index 0 is the day, index 1 the month and index 2 the year.
		return values;
	}

	/**
	 * Get the current hour from the device calendar as { HH, mm }
	 */
	public static String[] getCurrentHour() {

		Calendar myCalendar = Calendar.getInstance(TimeZone.getDefault());

		// HOUR_OF_DAY gives the 24-hour value 0..23, so 7:05 in the evening returns { "19", "05"
		// }.
		String[] values = { normalize(myCalendar.get(Calendar.HOUR_OF_DAY) + ""),
				normalize(myCalendar.get(Calendar.MINUTE) + "") };

		return values;
	}

	/**
	 * Get the date of the specified millis from the device calendar as
	 * { dd, MM, yyyy }
	 */
	public static String[] getDate(long date) {

		Calendar myCalendar = Calendar.getInstance(TimeZone.getDefault());
		// date is read as milliseconds since the epoch. setTimeInMillis replaces the current time,
		// so the fields below describe that instant in the default zone.
		myCalendar.setTimeInMillis(date);

		// The parentheses make the month addition explicit, and the result matches getCurrentDate,
		// which has no parentheses.
		String[] values = { normalize(myCalendar.get(Calendar.DAY_OF_MONTH) + ""),
				normalize((myCalendar.get(Calendar.MONTH) + 1) + ""),
				myCalendar.get(Calendar.YEAR) + "" };

		return values;
	}

	/**
	 * Get the hour of the specified millis from the device calendar as
	 * { HH, mm }
	 */
	public static String[] getHour(long hour) {

		Calendar myCalendar = Calendar.getInstance(TimeZone.getDefault());
		// Only the hour and minute of the instant are read, so the date part of the millis value
		// has no effect on the result.
		myCalendar.setTimeInMillis(hour);

		String[] values = { normalize(myCalendar.get(Calendar.HOUR_OF_DAY) + ""),
				normalize(myCalendar.get(Calendar.MINUTE) + "") };

		return values;
	}

	/**
	 * Tool for days and months formating make a 9 -> 09 and 1 -> 01
	 * @param number
	 * @return
	 */
	public static String normalize(String number) {
		// Pads a single-character string with one leading zero, so "9" gives "09" and "12" stays
		// "12". An empty string is returned as it is, longer strings are never trimmed, and null
		// throws NullPointerException on length().
		String toBeReturned = "";
		// Only length 1 is padded, so "100" comes back unchanged.
		if (number.length() == 1) {
			toBeReturned += "0";
			toBeReturned += number;
		} else {
			toBeReturned = number;
		}

		return toBeReturned;
	}

	/*
	 * ############# Formating methods FOR DISPLAYING frequently uses
	 */

	/**
	 * Methods used to round value half up to n decimals
	 * @param a
	 * @param n
	 * @return
	 */

	public static double roundHalfUp(double a, int n) {
		// This rounds half up to n decimals. roundHalfUp(1.236, 2) computes floor(123.6
		// + 0.5) / 100 = 1.24. For negatives, halves go toward positive infinity, so roundHalfUp(-1.5,
		// 0) gives -1.0.
		double p = Math.pow(10.0, n);
		// Dividing by p after the floor restores the scale. The result is still a binary double,
		// so 1.24 here is the nearest double to 1.24, not an exact decimal.
		return Math.floor((a * p) + 0.5) / p;
	}

	/**
	 * Float overload. a is widened to double when multiplied by p, so rounding acts on the float's
	 * exact binary value, which can lie slightly above or below the decimal written in source.
	 */
	public static double roundHalfUp(float a, int n) {
		double p = Math.pow(10.0, n);
		// Same half-up formula as the double overload. roundHalfUp(2.5f, 0) gives floor(2.5 + 0.5)
		// = 3.0, because 2.5 is exact in binary.
		return Math.floor((a * p) + 0.5) / p;
	}

	/**
	 * Converts integer cents to currency units with two decimals, so 1234 gives 12.34 and 5 gives
	 * 0.05. displayAmount and the int overloads of getValueFormattedLabel all use it.
	 */
	private static double intAmountToDouble(int amount) {
		// Dividing by 100.0 forces floating-point division. An int division by 100 would drop the
		// cents and turn 1234 into 12.
		return roundHalfUp((amount / 100.0), 2);
	}

	/**
	 * Converts a value stored in tenths to a double with one decimal, so 12345 gives 1234.5.
	 */
	public static double intMileageToDouble(int mileage) {
		return roundHalfUp((mileage / 10.0), 1);
	}

	/**
	 * Uses String.valueOf(double), so trailing zeros are dropped and 1200 cents shows as "12.0".
	 * Amounts of 10,000,000 units and above (1,000,000,000 cents) switch to exponent form, such as
	 * "1.0E7".
	 */
	public static String displayAmount(int amount) {
		return String.valueOf(intAmountToDouble(amount));
	}

	/**
	 * Formats cents with the currency symbol, a separating space and nb 0, so no zero padding is
	 * applied: 1234 gives "$ 12.34".
	 */
	public static String getValueFormattedLabel(int value) {
		return getValueFormattedLabel(intAmountToDouble(value), true, true, 0);
	}

	/**
	 * Same defaults for a value already in currency units, so 5.5 gives "$ 5.50".
	 */
	public static String getValueFormattedLabel(double value) {
		return getValueFormattedLabel(value, true, true, 0);
	}

	/**
	 * Cents overload of the full formatter. The amount is scaled through intAmountToDouble before
	 * any padding.
	 */
	public static String getValueFormattedLabel(int value, boolean showCurrency, boolean separeCurrency, int nb) {
		return getValueFormattedLabel(intAmountToDouble(value), showCurrency, separeCurrency, nb);
	}

	/**
	 * Produces a fixed-point label. When nb > 0, values below 100 get their integer part padded to
	 * three digits; otherwise the text is completed to two decimals. The currency symbol is then
	 * attached when showCurrency is true, with a space when separeCurrency is true. nb works only
	 * as a flag, and its magnitude has no effect.
	 */
	public static String getValueFormattedLabel(double value, boolean showCurrency, boolean separeCurrency, int nb) {
		String valueFormatted = "";
		// The currency settings are local constants, so every call formats with the same symbol.
		String currency = "DOL";
		String currencySymbol = "$";

		if (currency == "RUB") {
			int valueInt = (int) value;

			if (showCurrency) {
				if (separeCurrency) {
					valueFormatted = valueInt + " " + currencySymbol;
				} else {
					valueFormatted = valueInt + "" + currencySymbol;
				}
			} else {
				valueFormatted = valueInt + "";
			}
		} else {
			int ind;
			int length;

			// Padding applies only when 0 <= value < 100: 5.5 becomes "005.5" and 12.34 becomes
			// "012.34". Negative values and values from 100 up are printed exactly as
			// String.valueOf gives them.
			if (nb > 0) {
				if (value >= 0 && value < 10) {
					valueFormatted = "00" + String.valueOf(value);
				} else if (value >= 10 && value < 100) {
					// Values from 10 up to just below 100 need one zero to reach three integer
					// digits.
					valueFormatted = "0" + String.valueOf(value);
				} else
					valueFormatted = String.valueOf(value);

				// A single decimal, as in "005.5" or "1000.5", gets a zero to complete two
				// decimals.
				if (valueFormatted.indexOf(".") == valueFormatted.length() - 2)
					valueFormatted += "0";

			} else {
				// Completes the text to at least two decimals: 12.5 gives "12.50", 12.0 gives
				// "12.00", and text with no point gets ".00". Values with more than two decimals,
				// such as 1.234, are left as they are.
				valueFormatted = String.valueOf(value);

				// length and ind are measured on the text before any zeros are appended.
				length = valueFormatted.length();
				ind = valueFormatted.indexOf(".");

				if (ind != -1) {
					// A point at the very end needs two zeros, and one digit after the point needs
					// one.
					if (ind == length - 1) {
						valueFormatted += "00";
					} else if (ind == length - 2) {
						valueFormatted += "0";
					}
				} else {
					valueFormatted += ".00";
				}
			}

			// currency holds "DOL", so the symbol goes in front: separeCurrency gives "$ 12.34",
			// and without it the result is "$12.34". When showCurrency is false, the number is
			// returned without a symbol.
			if (currency == "DOL") {
				if (showCurrency) {
					if (separeCurrency) {
						valueFormatted = currencySymbol + " " + valueFormatted;
					} else {
						valueFormatted = currencySymbol + valueFormatted;
					}
				}
			} else {
				if (showCurrency) {
					if (separeCurrency) {
						valueFormatted = valueFormatted + " " + currencySymbol;
					} else {
						valueFormatted = valueFormatted + currencySymbol;
					}
				}
			}
		}

		// The label has no thousands separators or locale formatting, and the decimal mark always
		// comes from Double.toString.
		return valueFormatted;
	}

	// split text on the one-character separator, text after the last separator is dropped
	public static String[] split2(String text, String separator) {

		// first marks where the current piece starts, and last is the index just past the
		// separator that was found.
		int first = 0;
		int count = 0;
		int last = 0;
		// A null text throws NullPointerException here, and an empty text yields an empty array.
		int lenght = text.length();
		// first we count how many separators are present in it ....
		for (int i = 0; i < lenght; i++) {
			// Each one-character substring is compared with the separator, so a longer separator
			// never matches, and the result is then an empty array.
			if (text.substring(i, i + 1).equals(separator))
				count++;
		}

		// The array is sized by the separator count, and each separator closes exactly one piece.
		// "a;b;c" with ";" gives { "a", "b" }, and ";;x;" gives { "", "", "x" }.
		String[] array = new String[count];

		int j = 0;
		// The second pass repeats the same one-character comparison, so it finds exactly as many
		// separators as the count above and j never passes the array bounds.
		for (int i = 0; i < lenght; i++) {
			if (text.substring(i, i + 1).equals(separator)) {
				last = i + 1;
				// last - 1 is the separator's own index, so the piece excludes it.
				array[j] = text.substring(first, last - 1);
				// The next piece starts right after the separator, so two adjacent separators
				// produce an empty string.
				first = last;
				j++;
			}
		}

		// Text after the final separator is not included, and neither is the whole text when no
		// separator occurs, which returns an empty array.
		return array;

	}
}
