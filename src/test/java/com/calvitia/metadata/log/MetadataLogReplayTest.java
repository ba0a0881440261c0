/*
 * Tests that the change log of one MetadataStore rebuilds another. The first store logs to a
 * RandomAccessMetadataLog file through commits, an update, a removal, a rolled-back store and a
 * later commit. A second store in another folder restores from that file and must hold only the
 * committed outcome.
 */
package com.calvitia.metadata.log;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.util.HashMap;

import org.apache.lucene.store.FSDirectory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calvitia.hash.Hash;
import com.calvitia.io.RandomAccessFileReader;
import com.calvitia.io.RandomAccessFileWriter;
import com.calvitia.io.RandomAccessInputStream;
import com.calvitia.io.RandomAccessOutputStream;
import com.calvitia.metadata.Metadata;
import com.calvitia.metadata.MetadataStore;
import com.calvitia.metadata.PatternAnalyzer;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.RandomAccessMetadataLog;
import com.calvitia.metadata.ValueType;

public class MetadataLogReplayTest {
	static final Property<String> TITLE = new Property<String>("title", ValueType.TEXT);
	static final Property<Long> LENGTH = new Property<Long>("length", ValueType.LONG);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		System.setProperty("user.home", tmp.getRoot().getPath());
	}

	/**
	 * LENGTH is set from the title's length as it was first stored.
	 */
	private static void store(MetadataStore store, String name, String title) throws Exception {
		Metadata m = new Metadata(Hash.valueOf(name));
		m.setValue(TITLE, title);
		m.setValue(LENGTH, (long) title.length());
		store.store(m);
	}

	@Test
	public void replaysCommittedChangesOnly() throws Exception {
		File logFile = new File(tmp.getRoot(), "metadata.log");
		MetadataStore store = new MetadataStore(FSDirectory.getDirectory(tmp.newFolder("a")), new PatternAnalyzer());
		// The log is attached before any change, so every stored change reaches the file.
		store.setLog(new RandomAccessMetadataLog(new RandomAccessOutputStream(new RandomAccessFileWriter(logFile))));
		store(store, "a", "first title");
		store(store, "b", "second title");
		store.commit();
		Metadata a = store.get(Hash.valueOf("a"));
		a.setValue(TITLE, "renamed title");
		store.store(a);
		store.remove(Hash.valueOf("b"));
		store.commit();
		// "c" is stored and then rolled back, so it must not appear in the replica, while "d",
		// committed after the rollback, must.
		store(store, "c", "uncommitted title");
		store.rollback();
		store(store, "d", "stored after the rollback");
		store.commit();
		store.close();

		MetadataStore replica = new MetadataStore(FSDirectory.getDirectory(tmp.newFolder("b")), new PatternAnalyzer());
		DataInputStream in = new DataInputStream(new RandomAccessInputStream(new RandomAccessFileReader(logFile)));
		replica.restore(in, new HashMap<Hash, java.util.Map<Property, java.util.List>>());
		in.close();
		assertEquals("renamed title", replica.get(Hash.valueOf("a")).getValue(TITLE));
		// 11 is the length of "first title"; the update changed only TITLE, so the replica must
		// keep the old LENGTH rather than 13.
		assertEquals(Long.valueOf(11), replica.get(Hash.valueOf("a")).getValue(LENGTH));
		assertFalse(replica.contains(Hash.valueOf("b")));
		assertFalse(replica.contains(Hash.valueOf("c")));
		assertTrue(replica.contains(Hash.valueOf("d")));
		// The full-text hit shows that replay rebuilt the search index as well as the stored
		// values.
		assertEquals(1, replica.search(replica.getFullTextQuery("renamed"), 10).totalHits);
		replica.close();
	}
}
