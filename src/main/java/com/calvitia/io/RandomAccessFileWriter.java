/*
 * Adds writing, length changes and syncing to the file reader by opening the same RandomAccessFile
 * in read-write mode.
 */
package com.calvitia.io;

import java.io.File;
import java.io.IOException;

public class RandomAccessFileWriter extends RandomAccessFileReader implements RandomAccessReader, RandomAccessWriter {

	public RandomAccessFileWriter(File file) throws IOException {
		super(file, "rw");
	}

	/**
	 * Empty because writes go straight to the RandomAccessFile, with no buffer in this class.
	 */
	@Override
	public void flush() throws IOException {
	}

	@Override
	public void sync() throws IOException {
		// Forces written data to the storage device through the file descriptor.
		raf.getFD().sync();
	}

	@Override
	public void write(int b) throws IOException {
		raf.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		raf.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		raf.write(b, off, len);
	}

	@Override
	public void setLength(long newLength) throws IOException {
		raf.setLength(newLength);
	}
}
