/*
 * Static helpers that pass strings through SimpleProtector's encrypt and decrypt, both with the
 * same constant key, so only text encrypted with that key decrypts here; the seed argument is
 * ignored.
 */
package com.pos.whitelabel.server;

import com.protector.SimpleProtector;

/**
 * Encrypts and decrypts Strings through SimpleProtector with a fixed key.
 * 
 */
public class Crypto {

	/**
	 * Also passed by HttpConnection as the ignored seed argument.
	 */
	public static final String cryptKey = "CRYPT_KEY_PLACEHOLDER";

	/**
	 * Encrypts an input String with the fixed key.
	 * 
	 * @param seed
	 *            unused, the fixed key is always used
	 * @param cleartext
	 *            The clear text.
	 * @return An encrypted string.
	 * @throws Exception
	 */
	public static String encrypt(String seed, String cleartext) throws Exception {
		return SimpleProtector.encrypt(cleartext, cryptKey);
	}

	/**
	 * Decrypts an input String with the fixed key.
	 * 
	 * @param seed
	 *            unused, the fixed key is always used
	 * @param encrypted
	 *            The encrypted string.
	 * @return Clear text.
	 * @throws Exception
	 */
	public static String decrypt(String seed, String encrypted) throws Exception {
		return SimpleProtector.decrypt(encrypted, cryptKey);
	}

}
