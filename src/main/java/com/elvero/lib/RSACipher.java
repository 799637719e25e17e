/*
 * Encrypts and decrypts UTF-8 text with RSA and PKCS#1 v1.5 padding, and toKey builds the key from
 * Base64 or PEM text. encrypt Base64-encodes the cipher bytes and decrypt reverses that, using
 * whichever key type the text holds.
 */
package com.elvero.lib;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding on UTF-8 text. A key is Base64 DER: X.509 SubjectPublicKeyInfo for a public
 * key or PKCS#8 for a private one; PEM armour lines are accepted. Cipher texts are Base64.
 */
public class RSACipher {
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	protected static String encrypt(String message, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, toKey(key));
		// PKCS#1 v1.5 padding limits one message to the key size in bytes minus 11, for example
		// 117 bytes for a 1024-bit key; doFinal throws beyond that.
		return Base64.encodeToString(cipher.doFinal(message.getBytes("UTF-8")), false);
	}

	/**
	 * With the stored public key this reads text the server encrypted with its private key.
	 */
	protected static String decrypt(String message, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, toKey(key));
		return new String(cipher.doFinal(Base64.decode(message.trim())), "UTF-8");
	}

	/**
	 * Public key first, private key otherwise; throws when the text is neither.
	 */
	protected static Key toKey(String key) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Lines starting with five dashes, such as the PEM header and footer, are dropped, and the
		// remaining trimmed lines are joined into one Base64 body.
		for (String line : key.split("\n")) {
			if (!line.trim().startsWith("-----"))
				sb.append(line.trim());
		}
		byte[] der = Base64.decode(sb.toString());
		KeyFactory factory = KeyFactory.getInstance("RSA");
		try {
			return factory.generatePublic(new X509EncodedKeySpec(der));
		} catch (Exception e) {
			return factory.generatePrivate(new PKCS8EncodedKeySpec(der));
		}
	}
}
