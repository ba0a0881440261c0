/*
 * Static helpers for a length-prefixed, big-endian binary format over plain streams. Ints and
 * longs take 4 and 8 bytes, most significant first. Byte arrays and UTF-8 strings are a 4-byte
 * length followed by the bytes, and each read method mirrors its write method. The charset coders
 * are kept per thread because CharsetEncoder and CharsetDecoder hold state and must not be shared
 * between threads.
 */
package com.calvitia.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

public class StreamUtil {
	
	/**
	 * Malformed or unmappable input is ignored, so such characters are silently dropped instead of
	 * raising an error; the decoder below behaves the same way.
	 */
	private static ThreadLocal<CharsetEncoder> localCharEncoder = new ThreadLocal<CharsetEncoder>() {
		protected CharsetEncoder initialValue() {
			final CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
			encoder.onMalformedInput(CodingErrorAction.IGNORE);
			encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);		
			return encoder;
		};
	};
	
	private static ThreadLocal<CharsetDecoder> localCharDecoder = new ThreadLocal<CharsetDecoder>() {
		protected CharsetDecoder initialValue() {
			final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
			decoder.onMalformedInput(CodingErrorAction.IGNORE);
			decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
			return decoder;
		};
	};

	public static void writeString(String str, OutputStream stream) throws IOException {
		// Null and empty are both written as length 0, so readString returns "" for either, and
		// null does not round-trip.
		if(str == null || str.length() == 0) {
			writeInt(0, stream);
		} else {
			// The limit, not the array length, is used because the encoder's backing array can be
			// larger than the encoded bytes.
			final ByteBuffer buf = localCharEncoder.get().encode(CharBuffer.wrap(str));
			writeInt(buf.limit(), stream);
		    stream.write(buf.array(), 0, buf.limit());
		}
	}
	
	public static String readString(InputStream is) throws IOException {
		final int len = readInt(is);
		if(len == 0)
			return "";
		final byte[] buf;
		try {
			// A huge or corrupt length that exhausts memory is reported as an IOException instead
			// of an error.
			buf = new byte[len];
		} catch(OutOfMemoryError error) {
			throw new IOException("String too large " + len);
		}
		readFully(is, buf);
		return localCharDecoder.get().decode(ByteBuffer.wrap(buf)).toString();
	}
	
	public static void readFully(InputStream is, byte[] buf) throws IOException {
		 int len = buf.length;
		 int off = 0;
		 int c = 0;
	     // Each pass subtracts the count just read from the remaining length and stops at zero. A
	     // 10-byte buffer read as 6 then 4 ends with off 6 and len 0, and an empty buffer exits at
	     // once.
	     while((len-=(c=is.read(buf,off,len))) != 0) {
	    	 if(c == -1)
	    		 throw new EOFException();
	    	 off += c;
    	 }   
	}
	
	public static void writeInt(int v, OutputStream out) throws IOException {
	    // Most significant byte first, so 0x01020304 goes out as 01 02 03 04.
	    out.write((v >>> 24) & 0xFF);
	    out.write((v >>> 16) & 0xFF);
	    out.write((v >>>  8) & 0xFF);
	    out.write((v >>>  0) & 0xFF);
	}
	
	public static int readInt(InputStream in) throws IOException {
	    final int ch1 = in.read();
	    final int ch2 = in.read();
	    final int ch3 = in.read();
	    final int ch4 = in.read();
	    // read returns -1 at end of stream, so OR-ing the four values goes negative if any byte is
	    // missing.
	    if ((ch1 | ch2 | ch3 | ch4) < 0)
	        throw new EOFException();
	    return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}
	
	public static void writeLong(long v, OutputStream out) throws IOException {
	    out.write((int)((v >>> 56) & 0xFF));
	    out.write((int)((v >>> 48) & 0xFF));
	    out.write((int)((v >>> 40) & 0xFF));
	    out.write((int)((v >>> 32) & 0xFF));
	    out.write((int)((v >>> 24) & 0xFF));
	    out.write((int)((v >>> 16) & 0xFF));
	    out.write((int)((v >>>  8) & 0xFF));
	    out.write((int)((v >>>  0) & 0xFF));
	}
	
	public static long readLong(InputStream in) throws IOException {
	    final int ch1 = in.read();
	    final int ch2 = in.read();
	    final int ch3 = in.read();
	    final int ch4 = in.read();
	    final int ch5 = in.read();
	    final int ch6 = in.read();
	    final int ch7 = in.read();
	    final int ch8 = in.read();
	    if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0)
	        throw new EOFException();
	    // The top four bytes are widened to long before shifting so they don't wrap in 32 bits;
	    // the lower three fit in an int without reaching the sign bit.
	    return (((long)ch1 << 56) + ((long)ch2 << 48) + ((long)ch3 << 40) + 
	    		((long)ch4 << 32) + ((long)ch5 << 24) + (ch6 << 16) + (ch7 << 8) + (ch8 << 0));
	}
	
	public static byte[] readByteArray(InputStream stream) throws IOException {
		// Allocates exactly the prefixed length, then requires the stream to supply every byte of
		// it.
		final byte[] value = new byte[readInt(stream)];
        readFully(stream, value);
		return value;
	}
	
	public static void writeByteArray(byte[] array, OutputStream stream) throws IOException {
		writeInt(array.length, stream);
		stream.write(array);
	}
	
	/**
	 * Reads until end of stream and always closes the stream, ignoring errors from close. Each
	 * round takes what available() reports, then reads one more byte to tell real end from a
	 * momentary lull, growing the array as needed.
	 */
	public static byte[] readFully(InputStream stream) throws IOException {
		try {
			int pointer = 0;
			int available = stream.available();
			byte[] output = new byte[available];
			while(true) {
				if(available > 0)
					pointer += stream.read(output, pointer, available);
				// A single-byte read blocks until data or end of stream, which available() alone
				// cannot distinguish.
				int next = stream.read();
				if(next == -1)
					break;
				available = stream.available();
				// Room for the bytes so far, the byte just read and the newly reported available
				// count.
				byte[] no = new byte[pointer + available + 1];
				System.arraycopy(output, 0, no, 0, pointer);
				output = no;
				output[pointer] = (byte)next;
				pointer++;
			}
			// Trims the array when the reads returned fewer bytes than were allocated.
			return pointer == output.length ? output : Arrays.copyOf(output, pointer);
		} finally {
			try {
				stream.close();
			} catch (IOException ioe) {}
		}
	}
}
