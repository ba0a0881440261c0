/*
 * Adds writing, flushing, syncing to storage and resizing to a RandomAccessReader.
 */
package com.calvitia.io;

import java.io.Flushable;
import java.io.IOException;

public interface RandomAccessWriter extends RandomAccessReader, Flushable {
	void flush() throws IOException;
	void sync() throws IOException;
	void write(int b) throws IOException;
	void write(byte[] b) throws IOException;
	void write(byte[] b, int off, int len) throws IOException;
	void setLength(long newLength) throws IOException;
	
}
