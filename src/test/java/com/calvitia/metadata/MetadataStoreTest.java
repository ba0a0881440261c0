/*
 * Tests MetadataStore over a Lucene FSDirectory in a temporary folder. setUp indexes and commits
 * two records, keyed by the hashes of "a" and "b", each with a text TITLE and a long LENGTH. One
 * test reopens the store and searches it by full text, by field and by range; the other takes a
 * highlighted fragment of a title.
 */
package com.calvitia.metadata;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.lucene.search.Query;
import org.apache.lucene.store.FSDirectory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calvitia.hash.Hash;

public class MetadataStoreTest {
	static final Property<String> TITLE = new Property<String>("title", ValueType.TEXT);
	static final Property<Long> LENGTH = new Property<Long>("length", ValueType.LONG);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private MetadataStore store;

	@Before
	public void setUp() throws Exception {
		System.setProperty("user.home", tmp.getRoot().getPath());
		dir = tmp.newFolder("meta");
		store = new MetadataStore(FSDirectory.getDirectory(dir), new PatternAnalyzer());
		store(Hash.valueOf("a"), "The quick brown fox jumps over the lazy dog near the river bank", 100L);
		store(Hash.valueOf("b"), "Notes about a slow turtle", 5000L);
		store.commit();
	}

	private void store(Hash hash, String title, long length) throws Exception {
		Metadata m = new Metadata(hash);
		m.setValue(TITLE, title);
		m.setValue(LENGTH, length);
		store.store(m);
	}

	/**
	 * Asserts exactly one hit and returns that hit's hash.
	 */
	private static Hash only(TopHashes th) {
		assertEquals(1, th.totalHits);
		return th.scoreHashes[0].hash;
	}

	@Test
	public void findsByTermAndRangeAfterReopen() throws Exception {
		// The store is reopened on the same directory, so these searches pass only on what commit
		// wrote there.
		store.close();
		store = new MetadataStore(FSDirectory.getDirectory(dir), new PatternAnalyzer());
		Hash a = Hash.valueOf("a");
		// The query is in upper case while the title has "fox", so a hit needs the query and the
		// index to treat case the same.
		assertEquals(a, only(store.search(store.getFullTextQuery("FOX"), 10)));
		assertEquals(Hash.valueOf("b"), only(store.search(TITLE.getQuery("turtle"), 10)));
		assertEquals(a, only(store.search(LENGTH.getRangeQuery(50L, 1000L, true, true), 10)));
		// Both ends are inclusive, yet 101 to 4999 leaves out 100 and 5000, the only two lengths,
		// so the search finds nothing.
		assertEquals(0, store.search(LENGTH.getRangeQuery(101L, 4999L, true, true), 10).totalHits);
		assertEquals("The quick brown fox jumps over the lazy dog near the river bank", store.get(a).getValue(TITLE));
		store.close();
	}

	@Test
	public void highlightsWholeWords() throws Exception {
		Query q = store.getFullTextQuery("lazy");
		String[] h = store.getHighlights(Hash.valueOf("a"), TITLE, q, 20, 1);
		assertEquals(1, h.length);
		assertTrue(h[0], h[0].contains("<b>lazy</b>"));
		// With the tags removed, each word must appear whole in the title. The spaces added at
		// both ends let the first and last words match, while a word cut in half fails.
		for (String word : h[0].replace("<b>", "").replace("</b>", "").trim().split(" ")) {
			assertTrue(word, " The quick brown fox jumps over the lazy dog near the river bank ".contains(" " + word + " "));
		}
		store.close();
	}
}
