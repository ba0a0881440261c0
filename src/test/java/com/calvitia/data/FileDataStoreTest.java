/*
 * Exercises the file-backed data store: storing by content hash, detecting existing content,
 * verified and unverified reads, sorted iteration, removal, corruption detection and an encrypted
 * store. Each test works in a fresh data folder under a temporary home. The list and read helpers
 * drain and then close the iterator or stream they are given.
 */
package com.calvitia.data;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.FailedLoginException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calvitia.hash.Hash;
import com.calvitia.io.FileUtil;

public class FileDataStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void setUp() throws Exception {
		System.setProperty("user.home", tmp.getRoot().getPath());
		dir = tmp.newFolder("data");
	}

	private static List<Hash> list(DataIterator it) throws Exception {
		List<Hash> hashes = new ArrayList<Hash>();
		while (it.hasNext()) {
			hashes.add(it.next());
		}
		it.close();
		return hashes;
	}

	private static byte[] read(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		FileUtil.write(in, out);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void storesVerifiesAndListsData() throws Exception {
		FileDataStore store = new FileDataStore(dir);
		List<Hash> stored = new ArrayList<Hash>();
		for (int i = 0; i < 20; i++) {
			byte[] data = ("data " + i).getBytes("UTF-8");
			// The returned hash must equal the hash of the bytes themselves, so stored data is
			// addressed by its content.
			Hash h = store.store(new ByteArrayInputStream(data));
			assertEquals(Hash.valueOf(data), h);
			stored.add(h);
		}
		DataStoreOutputStream out = store.getOutputStream();
		out.write("data 3".getBytes("UTF-8"));
		out.close();
		// Writing bytes already held ("data 3") through an output stream reports them as
		// pre-existing, under the same hash as the earlier store.
		assertTrue(out.isPreExisting());
		assertEquals(stored.get(3), out.getHash());

		assertArrayEquals("data 5".getBytes("UTF-8"), read(store.get(stored.get(5), true)));
		assertNull(store.get(Hash.valueOf("absent")));

		// Iteration is expected in the hashes' natural order, so the list is sorted before
		// comparing.
		Collections.sort(stored);
		assertEquals(stored, list(store.iterator()));

		assertTrue(store.remove(stored.get(0)));
		assertFalse(store.contains(stored.get(0)));
		assertEquals(stored.subList(1, stored.size()), list(store.iterator()));
		assertEquals(stored, list(store.iterator(true)));
	}

	@Test
	public void reportsCorruptedData() throws Exception {
		FileDataStore store = new FileDataStore(dir);
		Hash h = store.store(new ByteArrayInputStream("original".getBytes("UTF-8")));
		File file = store.getFile(h);
		// The stored file is made writable before it is overwritten. Its hash is unchanged, but it
		// now holds different bytes.
		file.setWritable(true);
		FileUtil.write("tampered".getBytes("UTF-8"), file);
		try {
			read(store.get(h, true));
			fail();
		} catch (DataIntegrityException expected) {
		}
		assertArrayEquals("tampered".getBytes("UTF-8"), read(store.get(h)));

		try {
			store.store(new ByteArrayInputStream("other".getBytes("UTF-8")), h);
			fail();
		} catch (DataIntegrityException expected) {
		}
		assertEquals(0, new File(dir, "temp").list().length);
	}

	@Test
	public void encryptedStoreHidesNamesAndRefusesOtherKeys() throws Exception {
		SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
		FileDataStore store = new FileDataStore(dir, key);
		byte[] data = "secret".getBytes("UTF-8");
		Hash h = store.store(new ByteArrayInputStream(data));
		assertEquals(Hash.valueOf(data), h);
		// With a key, files are named by the encrypted hash, and no file exists under the plain
		// hash. Lookups and the iterator still use plain hashes.
		assertTrue(store.getFile(h.encrypt(key)).exists());
		assertFalse(store.getFile(h).exists());
		assertArrayEquals(data, read(store.get(h)));
		assertEquals(Collections.singletonList(h), list(store.iterator()));

		Hash replaced = store.store(new ByteArrayInputStream("replaced".getBytes("UTF-8")));
		File file = store.getFile(h.encrypt(key));
		file.setWritable(true);
		// Copying another entry's encrypted file over this one must also be caught by the verified
		// read.
		FileUtil.write(FileUtil.read(store.getFile(replaced.encrypt(key))), file);
		try {
			read(store.get(h, true));
			fail();
		} catch (DataIntegrityException expected) {
		}

		byte[] other = new byte[16];
		other[0] = 1;
		try {
			// Opening the same folder with a different key is refused with FailedLoginException
			// when the store is constructed.
			new FileDataStore(dir, new SecretKeySpec(other, "AES"));
			fail();
		} catch (FailedLoginException expected) {
		}
	}
}
