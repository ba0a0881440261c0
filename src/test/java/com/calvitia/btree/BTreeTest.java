/*
 * Fills a B-tree file with 1000 date keys in shuffled order, each mapped to a hash, removes one
 * key and reopens the file. It then checks membership, lookup and that iteration returns every
 * surviving key in ascending order with its own hash.
 */
package com.calvitia.btree;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calvitia.hash.Hash;
import com.calvitia.io.RandomAccessFileWriter;

public class BTreeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		System.setProperty("user.home", tmp.getRoot().getPath());
	}

	private static byte[] key(long date) {
		return ByteBuffer.allocate(8).putLong(date).array();
	}

	@Test
	public void survivesReopenInKeyOrder() throws Exception {
		File file = tmp.newFile("btree");
		List<Long> dates = new ArrayList<Long>();
		for (long i = 0; i < 1000; i++) {
			dates.add(1000000 + i * 7);
		}
		// The fixed seed makes the shuffled insertion order the same on every run.
		Collections.shuffle(dates, new Random(3));

		BTree btree = new BTree(new RandomAccessFileWriter(file), 8, 32);
		for (long d : dates) {
			assertTrue(btree.put(key(d), Hash.valueOf("log" + d).getBytes()));
		}
		// Putting a key that is already present returns false.
		assertFalse(btree.put(key(dates.get(0)), Hash.valueOf("log" + dates.get(0)).getBytes()));
		btree.remove(key(1000000 + 7 * 500));
		btree.close();

		btree = new BTree(new RandomAccessFileWriter(file), 8, 32);
		assertFalse(btree.contains(key(1000000 + 7 * 500)));
		assertTrue(btree.contains(key(1000000 + 7 * 501)));
		assertArrayEquals(Hash.valueOf("log1000007").getBytes(), btree.get(key(1000007)));
		Iterator<BTree.DataKey> it = btree.iterator();
		long last = -1;
		int count = 0;
		while (it.hasNext()) {
			BTree.DataKey dk = it.next();
			long d = ByteBuffer.wrap(dk.key).getLong();
			assertTrue(d > last);
			assertEquals(Hash.valueOf("log" + d), new Hash(dk.data));
			last = d;
			count++;
		}
		// 1000 keys inserted minus the one removed leaves 999.
		assertEquals(999, count);
		btree.close();
	}
}
