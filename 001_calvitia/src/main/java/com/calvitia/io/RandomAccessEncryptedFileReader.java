/*
 * Gives random-access reads over a file stored as a run of 4096-byte blocks. Each block holds a
 * cipher-block-sized IV followed by data encrypted in CTR mode with that IV. seek only moves
 * filePointer; read and read() call loadCurrentBlock, which, once the pointer leaves the cached
 * block, calls the doFlush hook, then reads and decrypts the block holding the pointer into
 * currentBlock and copies out of it. Ciphers come from a pool shared by all instances and keyed on
 * the key's algorithm, and close returns the borrowed cipher. A subclass reuses the cached block
 * and the IV left in encryptedBuffer when it writes.
 */
package com.calvitia.io;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RandomAccessEncryptedFileReader implements RandomAccessReader {
	private static Logger log = LoggerFactory.getLogger(RandomAccessEncryptedFileReader.class);
	/**
	 * One pool serves all instances. Each cipher is built as the key's algorithm in CTR mode with
	 * no padding, and a failure to create one surfaces as a RuntimeException.
	 */
	private static ObjectPoolMap<String, Cipher> cipherPool = new ObjectPoolMap<String, Cipher>(new ObjectPoolMap.MappedObjectFactory<String, Cipher>() {
		@Override
		public Cipher createObject(String key) {
			try {
				return Cipher.getInstance(key.concat("/CTR/NoPadding"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}, 256);

	static final int IO_BLOCK_SIZE = 4096;

	/**
	 * Plain bytes per stored block: 4096 minus the IV, which is 4080 for a 16-byte cipher block.
	 */
	protected int DATA_BLOCK_SIZE;
	/**
	 * Length of the IV, equal to the cipher block size; plaintext starts this far into each stored
	 * block.
	 */
	protected int DATA_BLOCK_OFFSET;
	protected long filePointer;
	protected Cipher cipher;
	protected long currentBlockNumber;
	/**
	 * Decrypted contents of the block that holds filePointer. Only the first currentDataBlockSize
	 * bytes are valid.
	 */
	protected byte[] currentBlock;
	protected int currentDataBlockSize;
	/**
	 * The data range is the span of plaintext offsets covered by the cached block, and the IO
	 * range is the matching span of file offsets. Both ends start at -1, so the first access
	 * always loads a block.
	 */
	protected long currentDataRangeBegin = 0;
	protected long currentDataRangeEnd = -1;
	protected long currentIORangeBegin = 0;
	protected long currentIORangeEnd = -1;
	protected IvParameterSpec iv;
	protected Key key;
	/**
	 * Holds one stored block, with the IV at the front and the ciphertext after it.
	 */
	protected byte encryptedBuffer[] = new byte[IO_BLOCK_SIZE];
	protected RandomAccessFile raf;
	protected byte[] ivb;
	protected SecureRandom random;

	protected boolean closed = false;

	public RandomAccessEncryptedFileReader(File file, Key key) throws IOException {
		this(file, key, "r");
	}

	protected RandomAccessEncryptedFileReader(File file, Key key, String mode) throws IOException {
		cipher = cipherPool.borrowObject(key.getAlgorithm());
		this.key = key;
		DATA_BLOCK_OFFSET = cipher.getBlockSize();
		DATA_BLOCK_SIZE = IO_BLOCK_SIZE - DATA_BLOCK_OFFSET;
		currentBlock = new byte[DATA_BLOCK_SIZE];
		ivb = new byte[cipher.getBlockSize()];
		raf = new RandomAccessFile(file, mode);
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e1) {
			random = new SecureRandom();
		}
	}

	@Override
	public void close() throws IOException {
		if (!closed) {
			closed = true;
			raf.close();
			cipherPool.returnObject(key.getAlgorithm(), cipher);
		}
	}

	@Override
	public long getPosition() {
		return filePointer;
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		int c = 0;
		// Loops until len reaches zero, because read stops at the end of a block. A -1 return
		// means the data ended early and raises EOFException.
		while ((len -= (c = read(b, off, len))) != 0) {
			if (c == -1)
				throw new EOFException();
			off += c;
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (filePointer >= length())
			return -1;
		loadCurrentBlock();
		// Offset of filePointer within the cached block.
		int ioff = (int) (filePointer - currentDataRangeBegin);
		// Copies no further than the block's valid end, so one call never crosses a block boundary
		// and may return fewer than len bytes.
		int max = currentDataBlockSize - ioff;
		if (max > len)
			max = len;
		System.arraycopy(currentBlock, ioff, b, off, max);
		filePointer += max;
		return max;
	}

	@Override
	public int read() throws IOException {
		if (filePointer >= length())
			return -1;
		loadCurrentBlock();
		int ioff = (int) (filePointer - currentDataRangeBegin);
		filePointer++;
		return currentBlock[ioff] & 0xff;
	}

	@Override
	public long length() throws IOException {
		// Derives the plaintext length from the current file length, so it changes as the file
		// grows.
		return getDecryptedDataLength(raf.length(), DATA_BLOCK_OFFSET);
	}

	/**
	 * Only moves the pointer. The block is loaded lazily on the next read, so the pointer may be
	 * set past the end.
	 */
	public void seek(long filePointer) {
		this.filePointer = filePointer;
	}

	protected void loadCurrentBlock() throws IOException {
		// Reloads only when the pointer lies outside the cached plaintext range.
		if (filePointer < currentDataRangeBegin || filePointer > currentDataRangeEnd) {
			try {
				// Lets a subclass write back the block about to be replaced before its buffers are
				// overwritten.
				doFlush();

				// With 4080-byte data blocks, pointer 5000 gives block 1, plaintext 4080..8159 and
				// file bytes 4096..8191.
				currentBlockNumber = (long) (filePointer / (double) DATA_BLOCK_SIZE);
				currentDataRangeBegin = currentBlockNumber * DATA_BLOCK_SIZE;
				currentDataRangeEnd = (currentBlockNumber + 1) * DATA_BLOCK_SIZE - 1;
				currentIORangeBegin = currentBlockNumber * IO_BLOCK_SIZE;
				currentIORangeEnd = (currentBlockNumber + 1) * IO_BLOCK_SIZE - 1;

				long rl = raf.length();
				int currentIOBlockSize = IO_BLOCK_SIZE;

				if (rl < currentIORangeBegin) // data file shorter than current offset
					currentIOBlockSize = 0;
				else if (rl <= currentIORangeEnd) // data file ends before end of encrypted block boundary
					currentIOBlockSize = (int) (rl - currentIORangeBegin);

				// A stored block no longer than the IV holds no data.
				if (currentIOBlockSize > DATA_BLOCK_OFFSET) { // if there is data
					currentDataBlockSize = currentIOBlockSize - DATA_BLOCK_OFFSET;
					raf.seek(currentIORangeBegin);
					try {
						raf.readFully(encryptedBuffer, 0, currentIOBlockSize);
					} catch (EOFException e) {
						log.error("EOF Exception trying to read from position " + currentDataRangeBegin + " len " + currentIOBlockSize + " from file length " + raf.length() + " (" + rl + ")");
						throw e;
					}

					// The IV is taken from the front of the stored block.
					iv = new IvParameterSpec(encryptedBuffer, 0, DATA_BLOCK_OFFSET);
					cipher.init(Cipher.DECRYPT_MODE, key, iv, random);
					cipher.doFinal(encryptedBuffer, DATA_BLOCK_OFFSET, currentDataBlockSize, currentBlock);
				} else {
					// beyond end of file so generate a new iv
					currentDataBlockSize = 0;
					// A block not yet in the file gets a fresh random IV. The IV is copied to the
					// front of encryptedBuffer so that a later write stores it.
					random.nextBytes(ivb);
					iv = new IvParameterSpec(ivb);
					System.arraycopy(ivb, 0, encryptedBuffer, 0, DATA_BLOCK_OFFSET);
				}
			} catch (GeneralSecurityException e) {
				// Cryptographic failures reach callers as an IOException that carries only the
				// message.
				throw new IOException(e.getMessage());
			}
		}
	}

	/**
	 * Empty hook, called before a new block is loaded.
	 */
	protected void doFlush() throws IOException {
	}

	/**
	 * Borrows a pooled cipher only to read its block size, then returns it.
	 */
	public static int getBlockSize(Key key) throws IOException {
		Cipher cipher = cipherPool.borrowObject(key.getAlgorithm());
		int bs = cipher.getBlockSize();
		cipherPool.returnObject(key.getAlgorithm(), cipher);
		return bs;
	}

	public static long getDecryptedDataLength(long encryptedLength, int blockSize) {
		// Subtracts one IV for each started 4096-byte block. For 8292 stored bytes and a 16-byte
		// IV, ceil gives 3 blocks, so 8292 - 48 = 8244 plain bytes.
		return encryptedLength - (long) Math.ceil(encryptedLength / (double) IO_BLOCK_SIZE) * blockSize;
	}

	public int getBlockSize() {
		return DATA_BLOCK_SIZE;
	}

	/**
	 * Gives a byte array equality and hashing by content, so it can serve as a map key.
	 */
	public static final class ByteArrayWrapper {
		private final byte[] data;

		public ByteArrayWrapper(byte[] data) {
			this.data = data;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof ByteArrayWrapper))
				return false;
			return Arrays.equals(data, ((ByteArrayWrapper) other).data);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(data);
		}
	}

	/**
	 * Pairs a cipher with an IV.
	 */
	public static final class CipherIV {
		final Cipher cipher;
		final IvParameterSpec iv;

		public CipherIV(Cipher cipher, IvParameterSpec iv) {
			this.cipher = cipher;
			this.iv = iv;
		}
	}

}
