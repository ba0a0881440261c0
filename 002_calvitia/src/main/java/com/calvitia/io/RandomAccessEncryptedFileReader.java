/*
 * Reads a file stored as 4096-byte IO blocks, each an IV one cipher block long followed by
 * CTR-mode ciphertext, as one continuous stream of plaintext. A logical position maps to a block
 * number, and the whole block is decrypted into a cache that reads copy from. The block is
 * reloaded only when the position leaves its data range. The protected constructor takes a
 * RandomAccessFile mode, and doFlush is a hook run before the cached block is replaced.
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

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RandomAccessEncryptedFileReader implements RandomAccessReader {
	
	private static Logger log = LoggerFactory.getLogger(RandomAccessEncryptedFileReader.class);

	static final int IO_BLOCK_SIZE = 4096;
	
	
	/**
	 * Plaintext bytes per IO block: 4096 minus the IV length.
	 */
	protected int DATA_BLOCK_SIZE;
	
	/**
	 * IV length at the head of each IO block, equal to the cipher block size.
	 */
	protected int DATA_BLOCK_OFFSET;
	
	protected long filePointer;
	
	protected Cipher cipher;
	
	protected long currentBlockNumber;
	protected byte[] currentBlock;
	protected int currentDataBlockSize;
	
	/**
	 * Inclusive ranges; the initial end of -1 forces the first read to load a block.
	 */
	protected long currentDataRangeBegin = 0;
	protected long currentDataRangeEnd = -1;

	protected long currentIORangeBegin = 0;
	protected long currentIORangeEnd = -1;
	
	protected Key key;

	
	
	
	/**
	 * Raw IO block: IV followed by ciphertext.
	 */
	protected byte[] encryptedBuffer = new byte[IO_BLOCK_SIZE];

	protected RandomAccessFile raf;
	protected byte[] ivb;
	protected IvParameterSpec iv;

	protected SecureRandom random;
	
	public RandomAccessEncryptedFileReader(File file,Key key) throws IOException {
		this(file,key,"r");
	}

	protected RandomAccessEncryptedFileReader(File file,Key key,String mode) throws IOException {		
		try {
			this.cipher = Cipher.getInstance(key.getAlgorithm()+"/CTR/NoPadding");
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage());
		}   
		this.key = key;   
		DATA_BLOCK_OFFSET  = cipher.getBlockSize();
		DATA_BLOCK_SIZE = IO_BLOCK_SIZE - DATA_BLOCK_OFFSET;
		currentBlock = new byte[DATA_BLOCK_SIZE];
		ivb = new byte[cipher.getBlockSize()];
		raf = new RandomAccessFile(file,mode);
		try {			
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			random = new SecureRandom();
		}
	}
	
	@Override
	public void close() throws IOException {
		raf.close();		
	}

	public long getPosition() {
		return filePointer;
	}
	public void readFully(byte[] b) throws IOException {
		readFully(b,0,b.length);
	}
	
	/**
	 * read returns at most the rest of the current block, so this loops. A -1 from read leaves len
	 * non-zero and raises EOFException.
	 */
	public void readFully(byte[] b, int off, int len) throws IOException {
		int c = 0;
		while((len -= (c = read(b,off,len)))!=0) {
			if(c==-1)
				throw new EOFException();
			off+=c;
		}	
	}

	public int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}

	/**
	 * Returns fewer than len bytes when the request crosses a block boundary.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if(filePointer>=this.length()) {
			return -1;
		}
		loadCurrentBlock();
		int ioff = (int)(filePointer-this.currentDataRangeBegin);
		int max = currentDataBlockSize - ioff;
		if(max > len)
			max = len;
		System.arraycopy(currentBlock, ioff, b,off, max);
		filePointer = (filePointer + max);
		return max;
	}
	
	public int read() throws IOException {
		if(filePointer>=this.length()) {
			return -1;
		}
		loadCurrentBlock();
		int ioff = (int)(filePointer-this.currentDataRangeBegin);
		filePointer++;
		// Masked so the byte is returned as 0..255.
		return ((int)currentBlock[ioff])&0xFF;
	}
	
	public long length() throws IOException {
		raf.length();
		return getDecryptedDataLength(raf.length(),DATA_BLOCK_OFFSET);
	}

	
	
	/**
	 * Only moves the pointer; the block loads on the next read, and positions at or past length
	 * make reads return -1.
	 */
	public void seek(long filePointer) {
		this.filePointer = filePointer;
	}

	
	protected void loadCurrentBlock() throws IOException {		
		if(filePointer < currentDataRangeBegin || filePointer > currentDataRangeEnd) {
			try {
				doFlush();
				// With a 16-byte cipher block the data size is 4080, so position 5000 is block 1,
				// with data range 4080..8159 and IO range 4096..8191.
				currentBlockNumber = (long)((double)filePointer / (double)DATA_BLOCK_SIZE);

				// compute the data range for this block number
				currentDataRangeBegin = currentBlockNumber * DATA_BLOCK_SIZE;
				currentDataRangeEnd = ((currentBlockNumber+1) * DATA_BLOCK_SIZE) - 1;

				// compute the encrypted IO range for this block number
				currentIORangeBegin = currentBlockNumber * IO_BLOCK_SIZE;
				currentIORangeEnd = ((currentBlockNumber+1) * IO_BLOCK_SIZE) - 1;
				
				long rl = raf.length();				
				
				int currentIOBlockSize = 0;
				// Takes the full block if the file extends past it, the file's tail if it ends
				// inside it, or 0 if it ends before it.
				if( rl >= currentIORangeBegin) {
					currentIOBlockSize = IO_BLOCK_SIZE;
					if(rl <= currentIORangeEnd) {
						currentIOBlockSize = (int)(rl - currentIORangeBegin);							
					}					
				}
				if(currentIOBlockSize > DATA_BLOCK_OFFSET) {
					// CTR uses no padding, so the ciphertext length equals the data length.
					currentDataBlockSize = currentIOBlockSize - DATA_BLOCK_OFFSET;
					raf.seek(currentIORangeBegin);
					try {						
						raf.readFully(encryptedBuffer,0,currentIOBlockSize);
					} catch (EOFException e) {
						log.error("EOF Exception trying to read from position "+currentDataRangeBegin+" len "+currentIOBlockSize+" from file length "+raf.length()+" ("+rl+")");
						throw e;
					}
					iv = new IvParameterSpec(encryptedBuffer,0,DATA_BLOCK_OFFSET);	        				
					this.cipher.init(Cipher.DECRYPT_MODE, this.key,iv);
					this.cipher.doFinal(encryptedBuffer,DATA_BLOCK_OFFSET,currentDataBlockSize,currentBlock);
				} else {
					// New block (or an incomplete block!)
					currentDataBlockSize = 0;
					// With no stored data, a fresh random IV is placed at the head of
					// encryptedBuffer for the block being started.
					random.nextBytes(ivb);
					iv = new IvParameterSpec(ivb);
					System.arraycopy(ivb, 0, encryptedBuffer,0, DATA_BLOCK_OFFSET);
				}
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage());
			}
		}
	}
	protected void doFlush() throws IOException {
		// Noop
	}

	public static int getBlockSize(Key key) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(key.getAlgorithm()+"/CTR/NoPadding");
			return  cipher.getBlockSize();
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage());
		}   
	}
	
	/**
	 * Subtracts one IV per started IO block: with a 16-byte cipher block, 5000 encrypted bytes
	 * span 2 blocks and give 5000 - 32 = 4968.
	 */
	public static long getDecryptedDataLength(long encryptedLength,int blockSize) {
		return encryptedLength -  (long)Math.ceil((double)encryptedLength/(double)IO_BLOCK_SIZE)*blockSize;
	}

	/**
	 * Unlike the static getBlockSize(Key), this returns plaintext bytes per IO block.
	 */
	public int getBlockSize() {
		return DATA_BLOCK_SIZE;
	}

	
	
	
	
	
	
	
}
