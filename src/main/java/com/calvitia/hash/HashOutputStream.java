package com.calvitia.hash;

import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Digests everything written to it without storing it.
 */
public class HashOutputStream extends OutputStream {
	private MessageDigest digest = MessageDigestFactory.newMessageDigest();
	private Hash hash;

	@Override
	public void write(int b) {
		digest.update((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		digest.update(b, off, len);
	}

	/**
	 * Returns the hash of the data written so far; no more data can be added afterwards.
	 */
	public Hash getHash() {
		if (hash == null) {
			hash = new Hash(digest.digest());
		}
		return hash;
	}
}
