/*
 * Fills an encrypted hash set file with 300 hashes and removes one. It then reopens the file with
 * the same key and checks membership and that iteration yields the 299 remaining hashes in
 * strictly ascending order.
 */
package com.calvitia.data;

import static org.junit.Assert.*;

import java.io.File;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calvitia.hash.Hash;

public class HashSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		System.setProperty("user.home", tmp.getRoot().getPath());
	}

	@Test
	public void encryptedSetSurvivesReopen() throws Exception {
		File file = new File(tmp.getRoot(), "known");
		SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
		HashSet set = new HashSet(file, key);
		for (int i = 0; i < 300; i++) {
			set.add(Hash.valueOf("log" + i));
		}
		set.remove(Hash.valueOf("log7"));
		set.close();

		set = new HashSet(file, key);
		assertTrue(set.contains(Hash.valueOf("log8")));
		assertFalse(set.contains(Hash.valueOf("log7")));
		Hash last = null;
		int count = 0;
		for (Hash h : set) {
			// Each hash must compare greater than the one before, so the set iterates sorted and
			// without duplicates.
			assertTrue(last == null || last.compareTo(h) < 0);
			last = h;
			count++;
		}
		assertEquals(299, count);
		set.close();
	}
}
