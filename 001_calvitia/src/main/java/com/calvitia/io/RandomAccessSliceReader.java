/*
 * Presents a window of another reader, starting at offset and running for length bytes, as its own
 * reader with positions starting at 0. Positions are translated by adding or subtracting offset on
 * the shared underlying reader, and reads are clipped at the window's end.
 */
package com.calvitia.io;

import java.io.EOFException;
import java.io.IOException;

public class RandomAccessSliceReader implements RandomAccessReader {
	private RandomAccessReader data;
	private long offset;
	private long length;

	public RandomAccessSliceReader(RandomAccessReader data, long offset, long length) throws IOException {
		this.data = data;
		this.offset = offset;
		this.length = length;
		// Rejects a window that reaches past the underlying data, then places the pointer at the
		// window's start.
		if (data.length() < offset + length)
			throw new IOException("RandomAccessData is not large enough for the requested window");
		seek(0);
	}

	/**
	 * Closing the slice closes the underlying reader as well.
	 */
	public void close() throws IOException {
		data.close();
	}

	public long getPosition() throws IOException {
		return data.getPosition() - offset;
	}

	public long length() throws IOException {
		return length;
	}

	public int read(byte[] bytes, int off, int len) throws IOException {
		long pos = getPosition();
		long remaining = length - pos;
		if (remaining <= 0)
			return -1;
		// Clips the request to the bytes left in the window. The cast happens only when remaining
		// is at most len, so the value fits in an int.
		int max = remaining > len ? len : (int) remaining;
		return data.read(bytes, off, max);
	}

	public void seek(long position) throws IOException {
		data.seek(position + offset);
	}

	public int read() throws IOException {
		if (getPosition() == length)
			return -1;
		return data.read();
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		int c = 0;
		while ((len -= (c = read(b, off, len))) != 0) {
			if (c == -1)
				throw new EOFException();
			off += c;
		}
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int getBlockSize() {
		return data.getBlockSize();
	}
}
