/*
 * Presents a RandomAccessWriter as an OutputStream, forwarding writes, flush and close, and
 * exposing the writer's position, seek, sync and length cut.
 */
package com.calvitia.io;

import java.io.IOException;
import java.io.OutputStream;

public class RandomAccessOutputStream extends OutputStream {
	private RandomAccessWriter data;

	public RandomAccessOutputStream(RandomAccessWriter data) {
		this.data = data;
	}

	@Override
	public void write(int b) throws IOException {
		data.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		// Forwarded as a range write, so one writer method handles both array forms.
		data.write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		data.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		data.flush();
	}

	@Override
	public void close() throws IOException {
		// Closing the stream also closes the writer it wraps.
		data.close();
	}

	public void sync() throws IOException {
		data.sync();
	}

	public long getPosition() throws IOException {
		return data.getPosition();
	}

	public void seek(long position) throws IOException {
		data.seek(position);
	}

	/**
	 * Cuts the data off at the current position.
	 */
	public void truncate() throws IOException {
		// Example: after writing 100 bytes, seeking to 40 and truncating, the data is 40 bytes
		// long.
		data.setLength(data.getPosition());
	}
}
