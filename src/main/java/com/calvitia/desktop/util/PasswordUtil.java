/*
 * Turns a passphrase and an archive salt into a 128-bit AES key with PBKDF2 over HMAC-SHA256 at
 * 600000 iterations; the same password and salt always give the same key.
 */
package com.calvitia.desktop.util;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives an AES archive key from a passphrase and the archive's salt.
 */
public class PasswordUtil {

	private static final String DERIVATION = "PBKDF2WithHmacSHA256";
	private static final int ITERATIONS = 600000;
	/**
	 * 128 bits yields a 16-byte raw key, so the resulting SecretKeySpec is an AES-128 key.
	 */
	private static final int KEY_BITS = 128;

	public static Key getKey(char[] password, byte[] salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS);
		try {
			byte[] raw = SecretKeyFactory.getInstance(DERIVATION).generateSecret(spec).getEncoded();
			return new SecretKeySpec(raw, "AES");
		} finally {
			// Runs even when the factory throws, wiping the spec's own copy of the password; the
			// caller still owns the array it passed in.
			spec.clearPassword();
		}
	}
}
