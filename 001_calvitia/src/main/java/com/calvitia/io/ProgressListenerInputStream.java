/*
 * Counts the bytes that pass through a wrapped stream and, after each read, skip and reset,
 * reports to a ProgressListener the fraction done along with a description. The pointer counts
 * consumed bytes. mark saves the pointer and reset restores it, so the reported fraction follows a
 * rewind.
 */
package com.calvitia.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wrap an input stream with a listener so transfer progress can be tracked.
 */
public class ProgressListenerInputStream extends FilterInputStream {

	private ProgressListener listener;
	/**
	 * Stored as a float so that pointer / length divides in floating point: 512 bytes out of 2048
	 * gives 0.25. A value of -1 means the total is unknown.
	 */
	private float length;
	private long pointer;
	private long mark;
	private String description;

	public ProgressListenerInputStream(ProgressListener listener, InputStream in, long len, String desc) {
		super(in);
		this.listener = listener;
		this.length = len;
		this.description = desc;
	}

	@Override
	public int read() throws IOException {
		int r = super.read();
		if (r != -1) {
			pointer++;
			updateListener();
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
		if (r != -1) {
			pointer += r;
			updateListener();
		}
		return r;
	}

	@Override
	public long skip(long n) throws IOException {
		long s = super.skip(n);
		if (s >= 0) {
			pointer += s;
			updateListener();
		}
		return s;
	}

	@Override
	public void mark(int readLimit) {
		super.mark(readLimit);
		mark = pointer;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		pointer = mark;
		updateListener();
	}

	private final void updateListener() {
		// When the length is unknown, -1 is reported in place of a fraction.
		if (length == -1)
			listener.setProgress(-1, description);
		else
			listener.setProgress(pointer / length, description);
	}
}
