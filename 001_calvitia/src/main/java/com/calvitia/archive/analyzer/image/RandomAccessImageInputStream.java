package com.calvitia.archive.analyzer.image;

import com.calvitia.io.RandomAccessReader;

import java.io.IOException;

import javax.imageio.stream.ImageInputStreamImpl;

/**
 * An image input stream that reads from a {@link RandomAccessReader}.
 *
 */
public class RandomAccessImageInputStream extends ImageInputStreamImpl {

	RandomAccessReader reader;
	/**
	 * Read once at construction; later growth of the reader is not seen.
	 */
	long length; // reader length (cached)

	/**
	 * Constructs a {@code RandomAccessImageInputStream} object reading from the given reader.
	 *
	 * @exception IOException if the length of the reader cannot be determined.
	 */
	public RandomAccessImageInputStream(RandomAccessReader reader) throws IOException {
		super();
		this.reader = reader;
		length = reader.length();
	}

	/**
	 * Reads the next byte of data from the input stream. The value byte is returned as an {@code int} in the range
	 * {@code 0} to {@code 255}. If no byte is available, then the end of the stream has been reached and the value
	 * {@code -1} is returned. This method blocks until input data is available, the end of the stream is detected or
	 * an exception is thrown.
	 *
	 * @return the next byte of data, or {@code -1} if the end of the stream is reached.
	 * @exception  IOException if an I/O error occurs.
	 */
	@Override
	public int read() throws IOException {
		// Byte reads discard any partial-bit position, as ImageInputStream requires.
		bitOffset = 0;
		int i = reader.read();
		// streamPos is advanced only by bytes actually read, so it follows the reader's position.
		if (i != -1) streamPos++;
		return i;
	}

	/**
	 * <p/>Reads up to {@code len} bytes of data from the reader into an array of bytes.
	 * An attempt is made to read as many as {@code len} bytes, but a smaller number may be read. The number of bytes
	 * actually read is returned as an integer.</p>
	 * <p/>
	 * This method blocks until input data is available, end of file is detected, or an exception is thrown.
	 *
	 * @param b the buffer into which the data is read.
	 * @param off the start offset in array {@code b} at which the data is written.
	 * @param len the maximum number of bytes read.
	 * @return  the total number of bytes read into the buffer, or {@code -1} if there is no more data because the
	 * end of the file has been reached.
	 * @exception IOException if an I/O error occurs.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		bitOffset = 0;
		int i = reader.read(b, off, len);
		if (i != -1) streamPos += i;
		return i;
	}

	/**
	 * Closes this input stream and the underlying reader.
	 *
	 * @exception IOException if an I/O error occurs.
	 */
	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// The reader is closed even if super.close() throws.
			reader.close();
		}
	}

	@Override
	public void seek(long pos) throws IOException {
		// Stream position and reader are moved together so that both stay in step.
		streamPos = pos;
		bitOffset = 0;
		reader.seek(pos);
	}

	@Override
	public long length() {
		return length;
	}

	@Override
	public boolean isCached() {
		// Reported as cached because every seek goes straight to the random-access reader.
		return true;
	}

	@Override
	public boolean isCachedFile() {
		return true;
	}

}
