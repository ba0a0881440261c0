/*
 * Supplies SHA-256 MessageDigest instances, either fresh on each call or one reused per thread.
 */
package com.calvitia.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Creates the SHA-256 digests hashes are made with.
 */
public class MessageDigestFactory {
	static final String ALGORITHM = "SHA-256";

	private static final ThreadLocal<MessageDigest> localDigest = new ThreadLocal<MessageDigest>() {
		@Override
		public MessageDigest initialValue() {
			return newMessageDigest();
		}

		@Override
		public MessageDigest get() {
			MessageDigest digest = super.get();
			// Each get resets the digest, so input left from an earlier use on this thread never
			// leaks into the next hash.
			digest.reset();
			return digest;
		}
	};

	/**
	 * Returns this thread's digest, reset.
	 */
	public static MessageDigest getThreadLocal() {
		return localDigest.get();
	}

	public static MessageDigest newMessageDigest() {
		try {
			return MessageDigest.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm is rethrown unchecked, so callers need no checked exception.
			throw new RuntimeException(e);
		}
	}
}
