/*
 * Peeks at the first bytes of a stream to choose a character decoder, then hands every read to an
 * InputStreamReader over the rest of the stream.
 */
package com.calvitia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads text in the encoding given by its byte order mark, which is skipped, or else in the given encoding
 * (UTF-8 when it is null or unknown).
 */
public class BOMReader extends Reader {
	private static final String DEFAULT_ENCODING = "UTF-8";

	private Reader reader;

	public BOMReader(InputStream in, String encoding) throws IOException {
		// A pushback capacity of 4 is enough to return every peeked byte that is not part of a
		// mark.
		PushbackInputStream pin = new PushbackInputStream(in, 4);
		byte[] b = new byte[4];
		int len = 0;
		int c;
		// Loops because a read may return fewer bytes than asked; for a stream shorter than 4
		// bytes len stays below 4, and the length checks below keep it from matching longer marks.
		while (len < 4 && (c = pin.read(b, len, 4 - len)) != -1) {
			len += c;
		}
		int bom = 0;
		String bomEncoding = null;
		// The four-byte marks are tested first because the UTF-32LE mark starts with the same two
		// bytes as the UTF-16LE mark.
		if (len >= 4 && b[0] == 0 && b[1] == 0 && (b[2] & 0xff) == 0xFE && (b[3] & 0xff) == 0xFF) {
			bomEncoding = "UTF-32BE";
			bom = 4;
		} else if (len >= 4 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE && b[2] == 0 && b[3] == 0) {
			bomEncoding = "UTF-32LE";
			bom = 4;
		} else if (len >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
			bomEncoding = "UTF-8";
			bom = 3;
		} else if (len >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
			bomEncoding = "UTF-16BE";
			bom = 2;
		} else if (len >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) {
			bomEncoding = "UTF-16LE";
			bom = 2;
		}
		if (len > bom) {
			// Bytes after the mark go back into the stream so the decoder sees the text from its
			// first character.
			pin.unread(b, bom, len - bom);
		}
		if (bomEncoding == null) {
			// An encoding name the platform does not support falls back to UTF-8 instead of
			// failing in InputStreamReader.
			bomEncoding = encoding != null && Charset.isSupported(encoding) ? encoding : DEFAULT_ENCODING;
		}
		reader = new InputStreamReader(pin, bomEncoding);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
