/*
 * Implements RandomAccessReader directly on a java.io.RandomAccessFile, with each method
 * forwarding to the same operation on the file.
 */
package com.calvitia.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileReader implements RandomAccessReader {
	/**
	 * Protected so that the writer subclass can write through the same open file.
	 */
	protected RandomAccessFile raf;

	public RandomAccessFileReader(File file) throws IOException {
		this(file, "r");
	}

	/**
	 * The mode is passed straight to RandomAccessFile; the public constructor uses "r" and the
	 * writer uses "rw".
	 */
	protected RandomAccessFileReader(File file, String mode) throws IOException {
		raf = new RandomAccessFile(file, mode);
	}

	@Override
	public void seek(long position) throws IOException {
		raf.seek(position);
	}

	@Override
	public long getPosition() throws IOException {
		return raf.getFilePointer();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return raf.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return raf.read(b, off, len);
	}

	@Override
	public int read() throws IOException {
		return raf.read();
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		raf.readFully(b);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		raf.readFully(b, off, len);
	}

	@Override
	public void close() throws IOException {
		raf.close();
	}

	@Override
	public long length() throws IOException {
		return raf.length();
	}

	@Override
	public int getBlockSize() {
		// Reports the encrypted reader's block size constant, so callers get the same value
		// whether a file is plain or encrypted.
		return RandomAccessEncryptedFileReader.IO_BLOCK_SIZE;
	}
}
