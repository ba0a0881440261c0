/*
 * Reads and writes big-endian ints and longs, and strings and byte arrays prefixed with a 4-byte
 * length, on plain streams. It also reads a whole stream into an array.
 */
package com.calvitia.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
	
	public static void writeString(String value, OutputStream stream) throws IOException {
		// Null and empty strings both write a length of 0, so null reads back as "".
		if (value == null || value.length() == 0) {
			writeInt(0, stream);
		} else {
			byte []bytes = value.getBytes("UTF-8");
			writeInt(bytes.length, stream);
			stream.write(bytes, 0, bytes.length);
		}
		return;
	}

	public static String readString(InputStream is) throws IOException {
		int len = readInt(is);
		if (len == 0)
			return "";

		byte[] buf;
		// A length too large to allocate becomes an IOException that names the length.
		try {
			buf = new byte[len];
		} catch (OutOfMemoryError error) {
			throw new IOException("String too large " + len);
		}
		readFully(is, buf);
		return new String(buf, "UTF-8");
	}

	public static void readFully(InputStream is, byte[] buf) throws IOException {
		int len = buf.length;
		int off = 0;
		int c = 0;
		// Keeps reading until the buffer is full, since one read may return fewer bytes. A -1
		// return means the stream ended early and raises EOFException.
		while ((len -= (c = is.read(buf, off, len))) != 0) {
			if (c == -1)
				throw new EOFException();
			off += c;
		}
	}

	public static void writeInt(int value, OutputStream out) throws IOException {
		out.write((value >>> 24) & 0xFF);
		out.write((value >>> 16) & 0xFF);
		out.write((value >>> 8) & 0xFF);
		out.write((value >>> 0) & 0xFF);
	}
	
	public static int readInt(InputStream in) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		// A read at end of stream returns -1, and OR-ing in a negative value makes the result
		// negative, so one test covers all four reads.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		// The bytes 0x00 0x00 0x01 0x02 give 258.
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	public static void writeLong(long value, OutputStream out) throws IOException {
		out.write((int) ((value >>> 56) & 0xFF));
		out.write((int) ((value >>> 48) & 0xFF));
		out.write((int) ((value >>> 40) & 0xFF));
		out.write((int) ((value >>> 32) & 0xFF));
		out.write((int) ((value >>> 24) & 0xFF));
		out.write((int) ((value >>> 16) & 0xFF));
		out.write((int) ((value >>> 8) & 0xFF));
		out.write((int) ((value >>> 0) & 0xFF));
	}

	public static long readLong(InputStream in) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		int ch5 = in.read();
		int ch6 = in.read();
		int ch7 = in.read();
		int ch8 = in.read();
		if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0)
			throw new EOFException();
		// The first four bytes are widened to long before shifting. The lower four fit in an int,
		// because each is at most 255 and the largest shift is 16.
		return (((long) ch1 << 56) + ((long) ch2 << 48)
				+ ((long) ch3 << 40) + ((long) ch4 << 32)
				+ ((long) ch5 << 24) + (ch6 << 16) + (ch7 << 8) + (ch8 << 0));
	}

	public static byte[] readByteArray(InputStream stream) throws IOException {
		byte []value = new byte[readInt(stream)];
		readFully(stream,value);
		return value;
	}
	
	public static void writeByteArray(byte[]array, OutputStream stream) throws IOException {
		writeInt(array.length, stream);
		stream.write(array);
	}
	
    /**
     * Reads a stream to its end without knowing its size. It sizes buffers from available(), reads
     * one extra byte to test for the end, grows the array by what is available plus that byte, and
     * finally trims it to the bytes read. The stream is closed afterwards, and close errors are
     * ignored.
     */
    public static byte []readFully(InputStream stream) throws IOException {
    	try {
			int pointer = 0;
	        int available = stream.available();
	        byte []output = new byte[available];
	        do {
	            if(available > 0) {
	                int count = stream.read(output, pointer, available);
	                if(count > 0) pointer += count;
	            }
	            // A single-byte read waits for data or for the end, so an available() of 0 does
	            // not end the loop early.
	            int next = stream.read();
	            if(next == -1) break;
	            available = stream.available();
	            byte []no = new byte[pointer + available + 1];
	            System.arraycopy(output, 0, no, 0, pointer);
	            no[pointer++] = (byte)next;
	            output = no;
	        } while(true);
	        if(output.length != pointer) {
	            byte []trimmed = new byte[pointer];
	            System.arraycopy(output, 0, trimmed, 0, pointer);
	            output = trimmed;
	        }
	        return output;
    	} finally {
    		try {
    			stream.close();
    		} catch (IOException ioe) {
    		}
    	}
    }    
}
