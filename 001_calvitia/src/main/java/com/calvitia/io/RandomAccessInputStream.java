/*
 * Adapts a RandomAccessReader to an InputStream. Reads and close pass straight through, while
 * skip, mark and reset are built on seek and getPosition.
 */
package com.calvitia.io;

import java.io.IOException;
import java.io.InputStream;

public class RandomAccessInputStream extends InputStream {
    private RandomAccessReader data;
    private long mark;

    public RandomAccessInputStream(RandomAccessReader data) throws IOException {
        this.data = data;
    }

	@Override
	public int read() throws IOException {
		return data.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return data.read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return data.read(b, off, len);
	}
	
	@Override
	public void close() throws IOException {
		data.close();
	}
	
	@Override
	public long skip(long n) throws IOException {
		long len = data.length();
		long curPos = data.getPosition();
		long max = len - curPos;
		// Clamps the skip to the bytes left: at position 90 of 100, a request for 50 skips 10.
		if(n < max) max = n;
		data.seek(curPos+max);
		return max;
	}
	
	@Override
	public boolean markSupported() {
		return true;
	}
	
	@Override
	public void mark(int readlimit) {
		try {
			// The read limit is ignored because any saved position can be sought back to. An
			// IOException leaves the earlier mark in place.
			mark = data.getPosition();
		} catch (IOException e) {
		}
	}
	
	@Override
	public void reset() {
		try {
			data.seek(mark);
		} catch (IOException e) {
		}
	}
}
