/*
 * Declares seekable, positioned reading with a length and a block size. The encrypted file reader
 * and the slice reader implement it.
 */
package com.calvitia.io;

import java.io.Closeable;
import java.io.IOException;

public interface RandomAccessReader extends Closeable {
	void seek(long position) throws IOException;
	long getPosition() throws IOException;
	int read(byte[] b) throws IOException;
	int read(byte[] b, int off, int len) throws IOException;
	int read() throws IOException;
	void readFully(byte[] b) throws IOException;
	void readFully(byte[] b, int off, int len) throws IOException;
	void close() throws IOException;
	long length() throws IOException;
	int getBlockSize();
}
