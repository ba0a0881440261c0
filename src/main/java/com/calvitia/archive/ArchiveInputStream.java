/*
 * Passes reads through to the wrapped stream and keeps a running total of the bytes it hands out
 * or skips.
 */
package com.calvitia.archive;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from the stream being archived.
 */
public class ArchiveInputStream extends FilterInputStream {

	/**
	 * Starts at zero and is never reset.
	 */
	private long length;

	public ArchiveInputStream(InputStream in) {
		super(in);
	}

	public long getLength() {
		return length;
	}

	@Override
	public int read() throws IOException {
		int r = super.read();
		// -1 marks the end of the stream and is not a byte, so it must not be counted.
		if (r != -1) {
			length++;
		}
		return r;
	}

	/**
	 * FilterInputStream routes read(byte[]) here, so single-array reads are counted too.
	 */
	@Override
	public int read(byte[] bytes, int off, int len) throws IOException {
		int r = super.read(bytes, off, len);
		if (r != -1) {
			length += r;
		}
		return r;
	}

	@Override
	public long skip(long n) throws IOException {
		long s = super.skip(n);
		length += s;
		return s;
	}
}
