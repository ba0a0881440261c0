/*
 * Extends the encrypted reader with writes into the cached plaintext block, which mark it dirty.
 * The dirty block is encrypted and written back when the pointer moves to another block (through
 * the doFlush hook), and on flush, sync and close. Each write-back stores the block's IV followed
 * by the ciphertext at the block's file offset.
 */
package com.calvitia.io;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

public class RandomAccessEncryptedFileWriter extends RandomAccessEncryptedFileReader implements RandomAccessReader, RandomAccessWriter {
	boolean flush = false;

	public RandomAccessEncryptedFileWriter(File file, Key key) throws IOException {
		super(file, key, "rw");
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Works one block per pass. Each pass fills at most to the end of the current data block;
		// on the next pass loadCurrentBlock flushes that block and loads the following one.
		while (len > 0) {
			loadCurrentBlock();
			int ioff = (int) (filePointer - currentDataRangeBegin);
			int max = DATA_BLOCK_SIZE - ioff;
			if (max > len)
				max = len;
			System.arraycopy(b, off, currentBlock, ioff, max);
			// Grows the valid length when the write ends past it; writes inside the valid length
			// leave it unchanged.
			if (ioff + max > currentDataBlockSize)
				currentDataBlockSize = ioff + max;
			len -= max;
			filePointer += max;
			off += max;
			flush = true;
		}
	}

	@Override
	public void write(int b) throws IOException {
		loadCurrentBlock();
		int ioff = (int) (filePointer - currentDataRangeBegin);
		currentBlock[ioff] = (byte) b;
		if (ioff >= currentDataBlockSize)
			currentDataBlockSize = ioff + 1;
		filePointer++;
		flush = true;
	}

	@Override
	public void close() throws IOException {
		try {
			flush();
		} finally {
			super.close();
		}
	}

	@Override
	public void setLength(long newLength) throws IOException {
		// Converts a plaintext length to a stored length by adding one IV per started data block.
		// With 4080-byte blocks and a 16-byte IV, 4081 becomes 4081 + 32 = 4113.
		newLength += (long) Math.ceil((double)newLength / (double) DATA_BLOCK_SIZE) * DATA_BLOCK_OFFSET;
		raf.setLength(newLength);
	}

	@Override
	protected void doFlush() throws IOException {
		flush();
	}

	@Override
	public void flush() throws IOException {
		if (flush) {
			try {
				// Encrypts with the block's IV. The IV bytes already at the front of
				// encryptedBuffer stay in place, and the ciphertext is placed after them.
				cipher.init(Cipher.ENCRYPT_MODE, key, iv, random);
				int len = cipher.doFinal(currentBlock, 0, currentDataBlockSize, encryptedBuffer, DATA_BLOCK_OFFSET);
				raf.seek(currentIORangeBegin);
				raf.write(encryptedBuffer, 0, len + DATA_BLOCK_OFFSET);
				flush = false;
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	@Override
	public void sync() throws IOException {
		flush();
		// After the dirty block is written out, forces the file's bytes to the storage device.
		raf.getFD().sync();
	}
}
