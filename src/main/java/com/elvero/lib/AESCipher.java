/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode. encrypt puts a fresh random IV in front
 * of the cipher bytes before Base64-encoding them, and decrypt splits that IV back off. Both
 * directions build the key through toKey, so they accept any 16-, 24- or 32-byte Base64 key, even
 * though generateAESKeyString always makes 16 bytes.
 */
package com.elvero.lib;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding on UTF-8 text. A key is the Base64 text of 16 raw bytes (AES-128); a cipher
 * text is the Base64 text of a random 16-byte IV followed by the encrypted bytes.
 */
public class AESCipher {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int KEY_BITS = 128;
	private static final int IV_LENGTH = 16;

	protected static String generateAESKeyString() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		// 128 bits gives 16 raw bytes, which encode to 24 Base64 characters including the "=="
		// padding.
		generator.init(KEY_BITS, new SecureRandom());
		return Base64.encodeToString(generator.generateKey().getEncoded(), false);
	}

	protected static String encrypt(String message, String key) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A new IV for every call makes the same message encrypt differently each time; decrypt
		// reads it back from the first 16 bytes.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(message.getBytes("UTF-8"));
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, false);
	}

	/**
	 * Throws on text that is not Base64, too short, or not encrypted with this key (bad padding).
	 */
	protected static String decrypt(String message, String key) throws Exception {
		byte[] in = Base64.decode(message.trim());
		// PKCS5 padding always adds 1 to 16 bytes, so the body after the IV is a non-empty
		// multiple of 16. For example, a 5-byte message gives 16 body bytes and 32 bytes in all.
		if (in.length <= IV_LENGTH || (in.length - IV_LENGTH) % 16 != 0)
			throw new IllegalArgumentException("Invalid AES message");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, toKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
	}

	private static SecretKeySpec toKey(String key) {
		byte[] raw = Base64.decode(key);
		// Only the three AES key sizes pass; any other decoded length throws before a Cipher is
		// touched.
		if (raw.length != 16 && raw.length != 24 && raw.length != 32)
			throw new IllegalArgumentException("Invalid AES key");
		return new SecretKeySpec(raw, "AES");
	}
}
