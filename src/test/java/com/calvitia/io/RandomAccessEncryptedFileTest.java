/*
 * Tests the encrypted random-access writer and reader. setUp writes 10,000 seeded random bytes
 * with RandomAccessEncryptedFileWriter, and each test then reads them back, overwrites a range
 * with a second writer, or reads them under another key. Full reads and reads after a seek must
 * return the data; a key that differs in one byte must not.
 */
package com.calvitia.io;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RandomAccessEncryptedFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
	private final byte[] data = new byte[10000];
	private File file;

	@Before
	public void setUp() throws Exception {
		// user.home points at the temporary folder, so anything the code under test resolves
		// against it stays inside that folder.
		System.setProperty("user.home", tmp.getRoot().getPath());
		// Seed 1 gives the same bytes on every run.
		new Random(1).nextBytes(data);
		file = tmp.newFile("enc");
		RandomAccessEncryptedFileWriter writer = new RandomAccessEncryptedFileWriter(file, key);
		writer.write(data);
		writer.close();
	}

	@Test
	public void readsBackAcrossBlocks() throws Exception {
		// Only the first 10,000 raw bytes are compared, padded with zeros if the file is shorter,
		// which shows the file does not hold the plain data.
		assertFalse(Arrays.equals(data, Arrays.copyOf(FileUtil.read(file), data.length)));
		RandomAccessEncryptedFileReader reader = new RandomAccessEncryptedFileReader(file, key);
		assertEquals(data.length, reader.length());
		byte[] back = new byte[data.length];
		reader.readFully(back);
		assertArrayEquals(data, back);
		reader.seek(5000);
		byte[] part = new byte[100];
		reader.readFully(part);
		assertArrayEquals(Arrays.copyOfRange(data, 5000, 5100), part);
		reader.close();
	}

	@Test
	public void overwriteInTheMiddleKeepsTheRest() throws Exception {
		RandomAccessEncryptedFileWriter writer = new RandomAccessEncryptedFileWriter(file, key);
		writer.seek(4070);
		writer.write(new byte[20]);
		writer.close();
		// The expected copy is zeroed over the same bytes, 4070 to 4089, so any change outside
		// that range fails the comparison.
		Arrays.fill(data, 4070, 4090, (byte) 0);
		byte[] back = new byte[data.length];
		RandomAccessReader reader = new RandomAccessEncryptedFileReader(file, key);
		reader.readFully(back);
		reader.close();
		assertArrayEquals(data, back);
	}

	@Test
	public void wrongKeyGivesGarbage() throws Exception {
		byte[] other = new byte[16];
		other[0] = 1;
		RandomAccessReader reader = new RandomAccessEncryptedFileReader(file, new SecretKeySpec(other, "AES"));
		byte[] back = new byte[data.length];
		reader.readFully(back);
		reader.close();
		assertFalse(Arrays.equals(data, back));
	}
}
