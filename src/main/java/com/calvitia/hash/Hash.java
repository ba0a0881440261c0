/*
 * Wraps a 32-byte value that can be computed with SHA-256 from text or bytes, parsed from base32
 * text, or read from and written to a stream as raw bytes. It can also be encrypted or decrypted
 * block by block with a key into another Hash. The byte array is copied on the way in and on the
 * way out, so instances never change after construction.
 */
package com.calvitia.hash;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * An immutable SHA-256 hash (32 bytes). Its text form is lowercase base32 (52 characters) which sorts like
 * the bytes.
 */
public final class Hash implements Comparable<Hash> {
	private static final int LENGTH = 32;

	private final byte[] bytes;
	private String string;

	public Hash(byte[] bytes) {
		if (bytes.length != LENGTH) {
			throw new IllegalArgumentException("A hash has " + LENGTH + " bytes, not " + bytes.length);
		}
		// Copied so that later changes to the caller's array cannot alter this hash.
		this.bytes = bytes.clone();
	}

	public Hash(String hash) {
		// Text of the wrong length decodes to the wrong number of bytes and is rejected by the
		// length check above.
		this(Base32Encoder.decode(hash));
	}

	public static Hash valueOf(String text) {
		return valueOf(text.getBytes(StandardCharsets.UTF_8));
	}

	public static Hash valueOf(byte[] data) {
		return new Hash(MessageDigestFactory.newMessageDigest().digest(data));
	}

	public static Hash read(InputStream in) throws IOException {
		byte[] b = new byte[LENGTH];
		int off = 0;
		// A read may return fewer bytes than asked, so this loops until all 32 arrive; if the
		// stream ends first, EOFException is thrown.
		while (off < LENGTH) {
			int c = in.read(b, off, LENGTH - off);
			if (c == -1) {
				throw new EOFException();
			}
			off += c;
		}
		return new Hash(b);
	}

	public void write(OutputStream out) throws IOException {
		out.write(bytes);
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	public Hash encrypt(Key key) throws GeneralSecurityException {
		return crypt(Cipher.ENCRYPT_MODE, key);
	}

	public Hash decrypt(Key key) throws GeneralSecurityException {
		return crypt(Cipher.DECRYPT_MODE, key);
	}

	private Hash crypt(int mode, Key key) throws GeneralSecurityException {
		// No padding keeps the output at 32 bytes, which the constructor requires; the cipher's
		// block size must divide 32, or doFinal throws.
		Cipher cipher = Cipher.getInstance(key.getAlgorithm().concat("/ECB/NoPadding"));
		cipher.init(mode, key);
		return new Hash(cipher.doFinal(bytes));
	}

	public int compareTo(Hash other) {
		for (int i = 0; i < LENGTH; i++) {
			// Bytes are compared unsigned, which matches the order of the base32 text.
			int d = (bytes[i] & 0xff) - (other.bytes[i] & 0xff);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Hash && Arrays.equals(bytes, ((Hash) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		// Computed on first use; concurrent first calls may each encode, producing equal strings.
		if (string == null) {
			string = Base32Encoder.encode(bytes);
		}
		return string;
	}
}
