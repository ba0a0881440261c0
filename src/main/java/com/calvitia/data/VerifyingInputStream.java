/*
 * Feeds every byte read through the stream into the digest. At the first end-of-stream it compares
 * the result with the expected hash and throws DataIntegrityException on a mismatch. The check
 * runs only when a read returns -1, so data that is never read to its end is never checked.
 */
package com.calvitia.data;

import com.calvitia.hash.Hash;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Digests the data read through it and, at the end of the data, checks it against the expected hash.
 */
public class VerifyingInputStream extends FilterInputStream {
	private MessageDigest digest;
	private Hash expected;
	/**
	 * Ensures the digest is finished and compared only once; later reads at the end just return
	 * -1.
	 */
	private boolean verified = false;

	public VerifyingInputStream(InputStream in, MessageDigest digest, Hash expected) {
		super(in);
		this.digest = digest;
		this.expected = expected;
	}

	@Override
	public int read() throws IOException {
		int r = super.read();
		if (r == -1) {
			verify();
		} else {
			digest.update((byte) r);
		}
		return r;
	}

	@Override
	public int read(byte[] bytes) throws IOException {
		return read(bytes, 0, bytes.length);
	}

	@Override
	public int read(byte[] bytes, int off, int len) throws IOException {
		int r = super.read(bytes, off, len);
		if (r == -1) {
			verify();
		} else {
			digest.update(bytes, off, r);
		}
		return r;
	}

	@Override
	public long skip(long n) throws IOException {
		// Skipped bytes are read and digested in chunks of at most 8192, because passing skip
		// through would leave them out of the digest.
		byte[] buf = new byte[(int) Math.min(n, 8192)];
		long skipped = 0;
		int r;
		while (skipped < n && (r = read(buf, 0, (int) Math.min(n - skipped, buf.length))) != -1) {
			skipped += r;
		}
		return skipped;
	}

	@Override
	public boolean markSupported() {
		// Refuses mark and reset, since a reset would feed the same bytes into the digest twice.
		return false;
	}

	private void verify() throws DataIntegrityException {
		if (!verified) {
			verified = true;
			Hash found = new Hash(digest.digest());
			if (!expected.equals(found)) {
				throw new DataIntegrityException(expected, found);
			}
		}
	}
}
