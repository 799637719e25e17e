/*
 * Plain stand-in for the outside SimpleProtector library, which no registry serves. Written from
 * its callers (server/Crypto): a symmetric text cipher keyed by its key argument, AES under the
 * SHA-256 of the key, written as hexadecimal text so that it travels safely in a form field.
 */
package com.protector;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SimpleProtector {

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
		return cipher;
	}

	public static String encrypt(String value, String key) throws Exception {
		byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(value.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : data)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	public static String decrypt(String value, String key) throws Exception {
		byte[] data = new byte[value.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), "UTF-8");
	}
}
