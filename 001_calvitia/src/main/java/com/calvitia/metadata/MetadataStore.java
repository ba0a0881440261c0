/*
 * Keeps metadata records in a Lucene index, one stored document per hash, found by the term for
 * the hash field. All writes go through one IndexWriter. Reads borrow the current near-real-time
 * reader through acquireReader and releaseIndexReader, which count borrowers per reader. A reader
 * retired by refresh or rollback is therefore closed only when its last borrower gives it back.
 * store and remove change the index and, when a MetadataLog is set, append matching entries under
 * logLock; commit and rollback act on log and index together, and commit then reopens the reader.
 * Sorted searches record their sort fields so each refresh can warm the field caches on a
 * background thread, and restore replays a log stream into the index.
 */
package com.calvitia.metadata;

import com.calvitia.hash.Hash;
import com.calvitia.io.CloseableIterator;
import com.calvitia.metadata.log.DeleteEntry;
import com.calvitia.metadata.log.LogEntry;
import com.calvitia.metadata.log.LogReader;
import com.calvitia.metadata.log.UpdateEntry;

import java.io.DataInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.vectorhighlight.FastVectorHighlighter;
import org.apache.lucene.search.vectorhighlight.SimpleFragListBuilder;
import org.apache.lucene.search.vectorhighlight.WhitespaceFragmentsBuilder;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.OpenBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataStore {
	
	private static Logger logger = LoggerFactory.getLogger(MetadataStore.class);
	
	/**
	 * Loads only the hash field and stops reading the stored document there; convertTopDocs uses
	 * it to turn doc ids into hashes. accept reads hashTerm only when called, so it does not
	 * matter that hashTerm is initialized after this field.
	 */
	private static FieldSelector hashSelector = new FieldSelector() {
		
		private static final long serialVersionUID = 4007796236634271859L;

		public FieldSelectorResult accept(String fieldName) {
			if (hashTerm.field().equals(fieldName)) {
				return FieldSelectorResult.LOAD_AND_BREAK;
			} else {
				return FieldSelectorResult.NO_LOAD;
			}
		}
	};
	
	/**
	 * Names the hash field; createTerm with a hash string gives the exact term used to look up,
	 * replace or delete that hash's document.
	 */
	private static Term hashTerm = Metadata.HASH.getTerm();
	/**
	 * Counts current borrowers per reader. An entry is removed when a retired reader is closed at
	 * count zero; current readers keep their entry even at zero.
	 */
	private ConcurrentHashMap<IndexReader, AtomicInteger> readerUsage = new ConcurrentHashMap<IndexReader, AtomicInteger>();
	/**
	 * Holds each named sort field that a sorted search has used, so warming after a refresh covers
	 * all of them; copy-on-write lets search add fields while warming iterates.
	 */
	private Set<SortField> sortFields = new CopyOnWriteArraySet<SortField>();
	/**
	 * A single thread runs warming tasks one at a time in the order refresh submits them.
	 */
	private ExecutorService maintenanceService = Executors.newSingleThreadExecutor();
	
	/**
	 * Held while an index change and its log entries are written, so the log keeps the order of
	 * the index updates; commit, rollback and setLog take it as well.
	 */
	private final ReentrantLock logLock = new ReentrantLock();
	private MetadataLog log;
	
	/**
	 * Set by every index write and cleared by commit or rollback, which return false and do
	 * nothing when it is unset.
	 */
	private volatile boolean dirty = false;
	
	/**
	 * Field names per reader; weak keys let an entry go once its reader is unreachable. The map is
	 * not thread-safe, so getFields synchronizes on it.
	 */
	private WeakHashMap<IndexReader, String[]> fieldCache = new WeakHashMap<IndexReader, String[]>();


	
	/**
	 * Runs one sorted search for a single hit over all documents with every recorded sort field,
	 * so Lucene loads the field caches for the new sort reader before user searches need them.
	 * Failures are only logged at debug level because nothing depends on the warm-up.
	 */
	private Runnable cacheWarmingRunnable = new Runnable() {
		public void run() {
			try {
				int len = sortFields.size();
				if (len > 0) {
					Sort sort = new Sort(sortFields.toArray(new SortField[len]));
					// Borrowed like any other read, so a refresh during warming cannot close this
					// reader under the search.
					IndexReader reader = getSortReader();
					try {
						IndexSearcher searcher = new IndexSearcher(reader);
						searcher.search(new MatchAllDocsQuery(), null, 1, sort);
						searcher.close();
					} finally {
						releaseIndexReader(reader);
					}
				}
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Cache warming exception", e);
				}
			}
		}
	};
	
	/**
	 * Volatile so acquireReader sees swaps made by refresh and rollback; every assignment shown
	 * sets sortReader to the same reader as indexReader.
	 */
	private volatile IndexReader indexReader, sortReader;

	private IndexWriter indexWriter;
	
	
	private Analyzer analyzer;
	
	/**
	 * Creates a new index when none exists. Otherwise it opens the existing one, and the reader
	 * taken from the writer also sees changes the writer has not committed yet.
	 */
	public MetadataStore(Directory mainDirectory, Analyzer analyzer) throws IOException {
		this.analyzer = analyzer;
		boolean create = IndexReader.indexExists(mainDirectory) == false;
		// A write lock left on an existing index is cleared first, since opening the IndexWriter
		// would otherwise fail to obtain it.
		if (! create && IndexWriter.isLocked(mainDirectory)) {
			logger.info("unlocking directory " + mainDirectory);
			IndexWriter.unlock(mainDirectory);
		}
		indexWriter = new IndexWriter(mainDirectory, analyzer, create, IndexWriter.MaxFieldLength.UNLIMITED);
		indexWriter.setUseCompoundFile(true);
		indexReader = indexWriter.getReader();
		sortReader = indexReader;
	}
	
	/**
	 * Holding the old reader keeps its count above zero while refresh swaps it, so the release in
	 * finally is the one that closes it. indexWriter.commit also commits earlier stored changes,
	 * but dirty and the log are left as they were.
	 */
	public void importDirectories(Directory[] directories) throws IOException {
		IndexReader oldReader = getIndexReader();
		try {
			indexWriter.addIndexesNoOptimize(directories);
			indexWriter.commit();
			refresh();
		} finally {
			releaseIndexReader(oldReader);
		}
	}

	/**
	 * Returns null when no document carries this hash.
	 */
	public Metadata get(Hash hash) throws IOException {
		Map<Property, List> doc = getMetadataMap(hash);
		if (doc != null) {
			return new Metadata(hash, doc);
		} else {
			return null;
		}
	}
	
	/**
	 * True if any document in the current reader is indexed under this hash.
	 */
	public boolean contains(Hash hash) throws IOException {
		IndexReader reader = getIndexReader();
		try {
			String hs = hash.toString();
			TermDocs td = reader.termDocs(hashTerm.createTerm(hs));
			try {
				if (! td.next()) {
					return false;
				} else {
					return true;
				}
			} finally {
				td.close();
			}
		} finally {
			releaseIndexReader(reader);
		}	
	}
	
	private Document getDocument(Hash hash, FieldSelector fieldSelector) throws IOException {
		IndexReader reader = getIndexReader();
		try {
			return getDocument(hash, fieldSelector, reader);
		} finally {
			releaseIndexReader(reader);
		}
		
	}
	
	/**
	 * Returns the first document under the hash term, or null. A null selector loads every stored
	 * field.
	 */
	private final Document getDocument(Hash hash, FieldSelector fieldSelector, IndexReader reader) throws IOException {
		String hs = hash.toString();
		TermDocs td = reader.termDocs(hashTerm.createTerm(hs));
		try {
			if (! td.next()) {
				return null;
			} 
			
			Document doc;
			if (fieldSelector != null) {
				doc = reader.document(td.doc(), fieldSelector);
			} else {
				doc = reader.document(td.doc());
			}
			return doc;
		} finally {
			td.close();
		}
	}
	
	private final Map<Property, List> getMetadataMap(Hash hash) throws IOException {
		Document doc = getDocument(hash, null);
		return documentToMap(doc);
	}
	
	private final Map<Property, List> getMetadataMap(Hash hash, IndexReader reader) throws IOException {
		Document doc = getDocument(hash, null, reader);
		return documentToMap(doc);
	}
	
	/**
	 * Builds one entry per distinct property. A repeated field name is read once as the full list
	 * by getValueList, and its later repetitions are skipped. The capacity keeps the map below the
	 * default load factor: for 10 fields it is 15, and 10/15 is under 0.75.
	 */
	private final Map<Property, List> documentToMap(Document doc) throws IOException {
		if (doc != null) {
			List<Fieldable> fields = doc.getFields();
			int len = fields.size();
			Map<Property, List> meta = new HashMap<Property, List>(len + len / 2);
			for (int i = 0; i < len; i++) {
				Fieldable field = fields.get(i);
				Property property = Property.parse(field.name());
				if (! meta.containsKey(property)) {
					meta.put(property, property.getValueType().getValueList(doc, field.name()));
				}
			}
			return meta;
		} else {
			return null;
		}
	
	}
	
	/**
	 * Each non-null list element becomes one field added by the property's value type; null
	 * elements are dropped.
	 */
	protected static Document mapToDocument(Map<Property, List> map) {
		
		Document storeDoc = new Document();
		for (Map.Entry<Property, List> entry : map.entrySet()) {
			Property key = entry.getKey();
			ValueType vt = key.getValueType();
			List list = entry.getValue();
			int len = list.size();
			for (int i = 0; i < len; i++) {
				Object value = list.get(i);
				if (value != null) vt.addValue(storeDoc, key, value);
			}
		}
		
		return storeDoc;
	}
	
	/**
	 * Writes only when the metadata is dirty. It then logs an UpdateEntry before the metadata's
	 * pending entries, because restore applies each following entry to the record chosen by the
	 * last UpdateEntry. The pending entries are cleared so a later store does not log them again.
	 */
	public void store(Metadata metadata) throws IOException {
		logLock.lock();
		try {
			if (storeInternal(metadata)) {
				if (log != null) {
					log.log(new UpdateEntry(metadata.getHash()));
					if (metadata.getLog() != null) {
						for (LogEntry entry : metadata.getLog()) {
							log.log(entry);
						}
						metadata.getLog().clear();
					}
				}
			}
		} finally {
			logLock.unlock();
		}
	}
	
	/**
	 * updateDocument deletes any document with the hash term and adds the new one, giving at most
	 * one document per stored hash. It returns whether anything was written, and throws before
	 * writing if there is no hash.
	 */
	private final boolean storeInternal(Metadata metadata) throws IOException {
		if (metadata.isDirty()) {
			if (metadata.getHash() == null) {
				throw new IOException("Metadata cannot be stored without a hash");
			}
			String hs = metadata.hash.toString();
			Document doc = mapToDocument(metadata.map);
			indexWriter.updateDocument(hashTerm.createTerm(hs), doc);
			ValueType.recycleFields(doc);
			metadata.dirty = false;
			dirty = true; //indicates uncommitted change
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Readers come from the writer or from reopening it, so they see changes only up to the last
	 * refresh, commit or rollback. A store not yet followed by one of these is not visible here.
	 */
	private IndexReader getIndexReader() {
		return acquireReader(false);
	}
	
	private IndexReader getSortReader() {
		return acquireReader(true);
	}
	
	// counts a use of the current index or sort reader, retrying when a refresh swapped it meanwhile
	private IndexReader acquireReader(boolean sort) {
		while (true) {
			IndexReader reader = sort ? sortReader : indexReader;
			AtomicInteger usage = readerUsage.get(reader);
			// If two threads create a counter at once, putIfAbsent keeps one and the loser adopts
			// it, so no increment is lost.
			if (usage == null) {
				usage = new AtomicInteger();
				AtomicInteger existingUsage = readerUsage.putIfAbsent(reader, usage);
				if (existingUsage != null) {
					usage = existingUsage;
				}
			}
			usage.incrementAndGet();
			// A refresh may have swapped the reader between the read and the increment, and the
			// old reader may then be closing; the increment is undone and the loop tries the new
			// reader.
			if (reader == (sort ? sortReader : indexReader)) {
				return reader;
			}
			releaseIndexReader(reader);
		}
	}
	
	/**
	 * A reader is closed only when its count reaches zero, or it was never counted, and it is
	 * neither current reader. For example, a search holds reader A at count 1. A refresh swaps in
	 * B and its own borrow takes A to 2 and back to 1. The search's release then takes A to 0, and
	 * since A is no longer current it is closed and its entry dropped.
	 */
	private void releaseIndexReader(IndexReader reader) {
		AtomicInteger usage = readerUsage.get(reader);
		if (usage == null || usage.decrementAndGet() == 0) {
			if (reader != indexReader && reader != sortReader) {
				try {
					reader.close();
				} catch (Exception e) {
					logger.error("Problem closing reader", e);
				} 
				readerUsage.remove(reader);
			}
		}
	}
	
	/**
	 * Deletes and logs under logLock. removeInternal is the unlogged variant that restore uses
	 * while replaying.
	 */
	public void remove(Hash hash) throws IOException, GeneralSecurityException {
		logLock.lock();
		try {
			removeInternal(hash);
			if (log != null) {
				log.log(new DeleteEntry(hash));
			}
		} finally {
			logLock.unlock();
		}
	}
	
	public void removeInternal(Hash hash) throws IOException {
		indexWriter.deleteDocuments(hashTerm.createTerm(hash.toString()));
		dirty = true;
	}
	
	
	
	/**
	 * Collects all matching doc ids into a bit set up front, then loads each hash lazily. The
	 * reader stays borrowed until close, so an unclosed iterator keeps a retired reader open.
	 * hasNext moves to the next match on every call and next only returns it, so call hasNext
	 * exactly once before each next.
	 */
	public CloseableIterator<Hash> iterator(Query query) throws IOException {
		
		final IndexReader reader = getIndexReader();
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			// Sized to maxDoc so any doc id of this reader fits as a bit index.
			OpenBitSetCollector collector = new OpenBitSetCollector(reader);
			searcher.search(query, collector);
			final OpenBitSet bits = collector.openBitSet;
			
			return new CloseableIterator<Hash>() {
				
				int pointer = -1;
				Hash next;
				
				public boolean hasNext() {
					pointer = bits.nextSetBit(pointer + 1);
					if (pointer == -1) {
						return false;
					}
					
					try {
						Document doc = reader.document(pointer, new FieldSelector() {

							private static final long serialVersionUID = 630545724935812738L;

							public FieldSelectorResult accept(String name) {
								if (hashTerm.field().equals(name)) {
									return FieldSelectorResult.LOAD_AND_BREAK;
								} else {
									return FieldSelectorResult.NO_LOAD;
								}
							}
						});

						next = new Hash(doc.get(hashTerm.field()));
						return true;
					} catch (IOException ioe) {
						// Iterator.hasNext cannot throw checked exceptions, so the read failure is
						// wrapped.
						throw new RuntimeException(ioe);
					}
				}

				public Hash next() {
					return next;
				}

				public void remove() {
					try {
						// Deletes through the logged remove. The bit set was fixed when searching,
						// so the iteration is not affected.
						MetadataStore.this.remove(next); 
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}

				public void close() throws IOException {
					
					releaseIndexReader(reader);
				}

			};
		} catch (IOException ioe) {
			// close will never be called if the iterator is not returned, so the reader is
			// released here.
			releaseIndexReader(reader);
			throw ioe;
		}
	}
	
	/**
	 * Counts every match without scoring or ranking, so it also counts matches beyond any result
	 * limit.
	 */
	public int count(Query query) throws IOException {
		IndexReader reader = getIndexReader();
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			CountingCollector collector = new CountingCollector();
			searcher.search(query, collector);
			searcher.close();
			return collector.count;
		} finally {
			releaseIndexReader(reader);
		}
	}
	
	/**
	 * Field names change only when the reader is replaced, so they are listed once per reader and
	 * reused.
	 */
	protected String[] getFields(IndexReader reader) {
		synchronized(fieldCache) {
			String[] fields = fieldCache.get(reader);
			if (fields == null) {
				fields = (String[]) reader.getFieldNames(IndexReader.FieldOption.ALL).toArray(new String[0]);
				fieldCache.put(reader, fields);
			}
			return fields;
		}
	}
	
	/**
	 * Parses the query against every field name in the current reader, so unprefixed terms match
	 * in any field.
	 */
	public Query getFullTextQuery(String query) throws ParseException {
		IndexReader reader = getIndexReader();
		try {
			MultiFieldQueryParser parser = new MultiFieldQueryParser(getFields(reader), analyzer);
			return parser.parse(query);
		} finally {
			releaseIndexReader(reader);
		}
	}
	
	/**
	 * Parses against only the given properties' fields, in the collection's iteration order.
	 */
	public Query getFullTextQuery(String query, Collection<Property<String>> properties) throws ParseException {
		String[] fields = new String[properties.size()];
		int i = 0;
		for (Property property : properties) {
			fields[i++] = property.getTerm().field();
		}
		
		IndexReader reader = getIndexReader();
		try {
			MultiFieldQueryParser parser = new MultiFieldQueryParser(fields, analyzer);
			return parser.parse(query);
		} finally {
			releaseIndexReader(reader);
		}
	}
	
	public TopHashes search(Query query, int maxResults) throws IOException {
		return search(query, maxResults, 0);
	}
	
	/**
	 * Fetches the top maxResults+offset documents and convertTopDocs drops the first offset of
	 * them. For example, maxResults 10 with offset 20 fetches 30 and returns hits 20 to 29.
	 */
	public TopHashes search(Query query, int maxResults, int offset) throws IOException {
		IndexReader reader = getIndexReader();
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			TopDocs td = searcher.search(query, null, maxResults + offset);
			searcher.close();
			return convertTopDocs(td, reader, offset);
		} finally {
			releaseIndexReader(reader);
		}
	}
	
	public TopHashes search(Query query, Sort sort, int maxResults) throws IOException {
		return search(query, sort, maxResults, 0);
	}
	
	/**
	 * Runs on the sort reader. Named sort fields are recorded afterwards so later refreshes warm
	 * their caches; score and doc-order fields have a null name and are skipped.
	 */
	public TopHashes search(Query query, Sort sort, int maxResults, int offset) throws IOException {
		IndexReader reader = getSortReader();
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			TopDocs td = searcher.search(query, null, maxResults + offset, sort);
			searcher.close();
			for (SortField field : sort.getSort()) {
				if (field.getField() != null) {
					sortFields.add(field);
				}
			}
			return convertTopDocs(td, reader, offset);
		} finally {
			releaseIndexReader(reader);
		}
	}
	
	/**
	 * The page length is the hits returned minus offset, floored at 0. With 25 hits, offset 20
	 * gives 5 entries and offset 30 gives an empty array. totalHits still reports every match.
	 */
	private TopHashes convertTopDocs(TopDocs td, IndexReader reader, int offset) throws IOException {
		int len = td.scoreDocs.length - offset;
		if (len < 0) len = 0;
		
		TopHashes th = new TopHashes();
		th.offset = offset;
		th.maxScore = td.getMaxScore();
		th.totalHits = td.totalHits;
		th.scoreHashes = new ScoreHash[len];
		
		for (int i = 0; i < len; i++) {
			ScoreDoc sd = td.scoreDocs[offset + i];
			Document doc = reader.document(sd.doc, hashSelector);
			Hash hash = new Hash(doc.get(hashTerm.field()));
			th.scoreHashes[i] = new ScoreHash(hash, sd.score);
		}
		
		return th;
	}
	
	/**
	 * Returns null when the hash is unknown. FastVectorHighlighter needs term vectors with
	 * positions and offsets stored for the field; the two true flags turn on phrase highlighting
	 * and field matching.
	 */
	public String[] getHighlights(Hash hash, Property property, Query query, int fragSize, int maxFrags) throws IOException {
		String[] highlights = null;
		IndexReader reader = getIndexReader();
		try {
			String hs = hash.toString();
			TermDocs td = reader.termDocs(hashTerm.createTerm(hs));
			try {
				if (td.next()) {
					FastVectorHighlighter highlighter = new FastVectorHighlighter(
							true,
							true,
							new SimpleFragListBuilder(), 
							new WhitespaceFragmentsBuilder()
							);
					
					highlights = highlighter.getBestFragments(highlighter.getFieldQuery(query), reader, td.doc(),
							property.getTerm().field(), fragSize, maxFrags);
				}
			} finally {
				td.close();
			}
		} finally {
			releaseIndexReader(reader);
		}
		return highlights;
	}

	/**
	 * LOAD_AND_BREAK stops at the first field with this name, so only the first value of a
	 * multi-valued property is loaded. It returns null when the hash is unknown.
	 */
	public <T> T getValue(Hash hash, final Property<T> property) throws IOException {
		Document doc = getDocument(hash, new FieldSelector() {
			
			private static final long serialVersionUID = -8014795667097396356L;

			public FieldSelectorResult accept(String name) {
				if (property.getTerm().field().equals(name)) {
					return FieldSelectorResult.LOAD_AND_BREAK;
				} else {
					return FieldSelectorResult.NO_LOAD;
				}
			}
		});
		if (doc != null) {
			return property.getValueType().getValue(doc, property.getTerm().field());
		} else {
			return null;
		}
	}
	
	/**
	 * LOAD keeps scanning, so every value stored under the field is returned.
	 */
	public <T> List<T> getValues(Hash hash, final Property<T> property) throws IOException {
		Document doc = getDocument(hash, new FieldSelector() {
			
			private static final long serialVersionUID = -1365190520392899723L;

			public FieldSelectorResult accept(String name) {
				if (property.getTerm().field().equals(name)) {
					return FieldSelectorResult.LOAD;
				} else {
					return FieldSelectorResult.NO_LOAD;
				}
			}
		});
		if (doc != null) {
			return property.getValueType().getValueList(doc, property.getTerm().field());
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public Map<Property, List> getValueMap(Hash hash, Collection<Property> properties) throws IOException {
		final HashSet<String> fieldNames = new HashSet<String>(properties.size());
		for (Property prop : properties) {
			fieldNames.add(prop.getTerm().field());
		}
		
		HashMap<Property, List> values = new HashMap<Property, List>();

		Document doc = getDocument(hash, new FieldSelector() {
			
			private static final long serialVersionUID = 69797293960643750L;

			public FieldSelectorResult accept(String name) {
				if (fieldNames.contains(name)) {
					return FieldSelectorResult.LOAD;
				} else {
					return FieldSelectorResult.NO_LOAD;
				}
			}
		});
		if (doc != null) {
			for (Property prop : properties) {
				List list = prop.getValueType().getValueList(doc, prop.getTerm().field());
				if (list != null) {
					values.put(prop, list);
				}
			}
		}
		
		return values;
	}
	
	public Map<Property, List> getValueMap(Hash hash) throws IOException {
		return getMetadataMap(hash);
	}

	/**
	 * FieldCache holds one slot per document and leaves 0 for documents without the field, so
	 * zeros are skipped, including real zero values. If nothing remains the result is
	 * {Long.MAX_VALUE, Long.MIN_VALUE}, with min above max.
	 */
	public long[] getMinMaxLong(Property<Long> property) throws IOException {
		long max = Long.MIN_VALUE;
		long min = Long.MAX_VALUE;
		
		IndexReader reader = getIndexReader();
		try {
			long[] vals = FieldCache.DEFAULT.getLongs(reader, property.getTerm().field());
			int len = vals.length;
			for (int i = 0; i < len; i++) {
				long comp = vals[i];
				if (comp != 0) {
					if (comp > max) {
						max = comp;
					}

					if (comp < min) {
						min = comp;
					}
				}

			}
		} finally {
			releaseIndexReader(reader);
		}
		
		return new long[] { min, max };
	}
	
	/**
	 * The returned bits are doc ids of the reader current at the call.
	 */
	public OpenBitSet getBitSet(Facet facet) throws IOException {
		IndexReader reader = getIndexReader();
		try {
			return facet.getBitSet(reader);
		} finally {
			releaseIndexReader(reader);
		}
	}
	
	/**
	 * The version changes when a refresh, commit or rollback brings in a new reader.
	 */
	public long getCurrentVersion() {
		IndexReader reader = getIndexReader();
		try {
			return reader.getVersion();
		} finally {
			releaseIndexReader(reader);
		}
	}
	
	public List<String> getValues(Property property) throws IOException {
		return getValues(property, null, null);
	}
	
	public List<String> getValues(Property property, String prefix) throws IOException {
		return getValues(property, prefix, null);
	}
	
	/**
	 * Walks the field's terms in sorted order from the prefix, stopping at another field or the
	 * first term outside the prefix. Term interns field names, so == compares fields. With a
	 * delimiter, a value containing it after the prefix counts as a folder, and terms under that
	 * folder are skipped. For example, prefix "a/", delimiter "/" and terms "a/", "a/b/", "a/b/c",
	 * "a/d" give [a/b/, a/d].
	 */
	public List<String> getValues(Property property, String prefix,
			String delimiter) throws IOException {
		ArrayList<String> values = new ArrayList<String>();

		Term rootTerm = prefix == null ? property.getTerm() : property
				.getTerm().createTerm(prefix);
		int delimStart = prefix == null ? 0 : prefix.length();
		Term nextTerm = null;
		String lastVal = null;
		boolean lastIsFolder = false;
		IndexReader reader = getIndexReader();
		try {
			TermEnum terms = reader.terms(rootTerm);
			try {
				nextTerm = terms.term();

				while (nextTerm != null && nextTerm.field() == rootTerm.field()) {
					if (!lastIsFolder
							|| !nextTerm.text().startsWith(lastVal)) {
						lastVal = nextTerm.text();

						if (prefix != null && !lastVal.startsWith(prefix)) {
							break;
						}
						// The prefix itself is not returned and does not start a folder.
						if (lastVal.equals(prefix)) {
							lastVal = null;
							lastIsFolder = false;
						} else {
							values.add(lastVal);
							lastIsFolder = delimiter != null
									&& lastVal.indexOf(delimiter, delimStart) > -1;
						}
					}
					terms.next();
					nextTerm = terms.term();
				}

			} finally {
				terms.close();
			}
		} finally {
			releaseIndexReader(reader);
		}

		return values;

	}

	/**
	 * The queue is capped at maxValues, which must be at least 1 for the PriorityQueue
	 * constructor. Once it overflows, poll drops the head under qComparator, minFreq becomes the
	 * new head's frequency, and only terms with a higher docFreq are queued. The result is the
	 * queue itself, whose iteration order is not sorted.
	 */
	public Collection<ValueFrequency> getValueFrequencies(Collection<String> fieldNames, Collection<String> ignoreValues, int maxValues) throws IOException {
		PriorityQueue<ValueFrequency> queue = new PriorityQueue<ValueFrequency>(maxValues, ValueFrequency.qComparator);
		IndexReader reader = getIndexReader();
		try {
			TermEnum terms = reader.terms();
			try {
				int minFreq = 0;
				while (terms.next()) {
					Term term = terms.term();
					String field = term.field();
					String value = term.text();
					int docFreq = terms.docFreq();

					if ((fieldNames == null || fieldNames.contains(field))
							&& (ignoreValues == null || ! ignoreValues.contains(value))
							&& (docFreq > minFreq)) {

						queue.add(new ValueFrequency(field, value, docFreq));

						if (queue.size() > maxValues) {
							queue.poll();
							minFreq = queue.peek().getFrequency();
						}
					}

				}

			} finally {
				terms.close();
			}
		} finally {
			releaseIndexReader(reader);
		}

		return queue;
	}
	
	/**
	 * Rolls back the log first, then the writer, which IndexWriter.rollback also closes, so a
	 * fresh writer is opened on the same directory. The old reader is borrowed across the swap so
	 * its release closes it once no one else holds it.
	 */
	synchronized public boolean rollback() throws IOException {
		logLock.lock();
		try {
			if (! dirty) return false;
			if (log != null) {
				log.rollback();
			}
			Directory directory = indexWriter.getDirectory();
			indexWriter.rollback();
			indexWriter = new IndexWriter(directory, analyzer, false, IndexWriter.MaxFieldLength.UNLIMITED);
			indexWriter.setUseCompoundFile(true);
			IndexReader oldIndexReader = getIndexReader();
			try {
				indexReader = indexWriter.getReader();
				sortReader = indexReader;
			} finally {
				releaseIndexReader(oldIndexReader);
			}
			dirty = false;
			return true;
		} finally {
			logLock.unlock();
		}
	}
	
	/**
	 * The log commits before the index. refresh runs in finally, after the lock is released, so it
	 * happens even when nothing was dirty or committing failed.
	 */
	synchronized public boolean commit() throws CorruptIndexException, IOException {
		logLock.lock();
		try {
			if (! dirty) return false;
			if (log != null) {
				log.commit();
			}
			indexWriter.commit();
			dirty = false;
			return true;
		} finally {
			logLock.unlock();
			refresh();
		}
	}
	
	/**
	 * reopen returns the same instance when nothing changed; only a new reader is swapped in and
	 * warmed. The old reader is borrowed so its release closes it.
	 */
	synchronized public void refresh() throws CorruptIndexException, IOException {
		IndexReader oldIndexReader = getIndexReader();
		try {
			indexReader = oldIndexReader.reopen();
			if (indexReader != oldIndexReader) {
				sortReader = indexReader;
				if (sortFields.size() > 0) {
					maintenanceService.execute(cacheWarmingRunnable);
				}
			}
		} finally {
			releaseIndexReader(oldIndexReader);
		}
	}
	
	/**
	 * Each step is nested in finally so later ones run when earlier ones fail. It waits up to 10
	 * seconds for warming to stop, and close(true) waits for running merges.
	 */
	synchronized public void close() throws IOException {
		try {
			try {
				try {
					try {
						maintenanceService.shutdownNow();
						try {
							maintenanceService.awaitTermination(10L, TimeUnit.SECONDS);
						} catch (InterruptedException e) {

						}
					} finally {
						if (indexReader != null) {
							indexReader.close();
						}			
					}
				} finally {
					if (sortReader != null) {
						sortReader.close();
					}			
				}
			} finally {
				if (indexWriter != null) {
					indexWriter.close(true);
					if (logger.isDebugEnabled()) logger.debug("Closed IndexWriter");
				}
			}
		} finally {
			indexReader = null;
			sortReader = null;
			indexWriter = null;
			closeLog();
		}
	}

	public Analyzer getAnalyzer() {
		return analyzer;
	}
	
	/**
	 * ReentrantLock is reentrant, so setLog can call this while already holding logLock.
	 */
	private void closeLog() throws IOException {
		if (log != null) {
			logLock.lock();
			try {
				log.close();
			} finally {
				logLock.unlock();
			}
		}
	}
	
	/**
	 * The previous log is closed before the new one replaces it.
	 */
	public void setLog(MetadataLog log) throws IOException {
		logLock.lock();
		try {
			closeLog();
			this.log = log;
		} finally {
			logLock.unlock();
		}
	}

	/**
	 * optimize(true) waits for the merge. refresh then lets readers see the merged segments;
	 * nothing is committed here.
	 */
	public synchronized void optimize() throws IOException {
		indexWriter.optimize(true);
		refresh();
	}
	
	/**
	 * Before an update or delete takes effect, the pending record goes through storeInternal,
	 * which writes it only if dirty. metaCache saves index reads. A fresh reader is taken from the
	 * writer only when a hash recurs since the last one was opened, since only then can it miss an
	 * earlier write. It ends with a final store and a commit.
	 */
	public void restore(DataInputStream log, Map<Hash, Map<Property, List>> metaCache) throws IOException {
		Metadata update = new Metadata();
		update.logEntries = false;
		Set<Hash> hashes = new HashSet<Hash>();
		LogReader reader = new LogReader();
		IndexReader indexReader = indexWriter.getReader();
		IndexReader nextReader = null;
		try {
			LogEntry entry;
			// entry type 6 terminates the log
			while((entry = reader.read(log)).getType() != 6) {
				switch (entry.getType()) {
				case 0: // UpdateEntry
					storeInternal(update);
					Hash hash = ((UpdateEntry)entry).getHash();
					Map<Property, List> doc = metaCache.get(hash);
					if (doc == null) {
						if (hashes.contains(hash)) {
							nextReader = indexWriter.getReader();
							if (nextReader != indexReader) {
								indexReader.close();
								indexReader = nextReader;
							}
							hashes.clear();
						}
						doc = getMetadataMap(hash, indexReader);
						if (doc != null) {
							metaCache.put(hash, doc);
						}
					}

					// An unknown hash gets an empty map, also put in metaCache so later updates
					// for the hash start from it.
					if (doc == null) {
						update.map = new HashMap<Property, List>();
						metaCache.put(hash, update.map);
						update.setHash(hash);
					} else {
						// A known record starts clean, so the next storeInternal skips it unless
						// it has become dirty meanwhile.
						update.map = doc;
						update.hash = hash;
						update.dirty = false;
					}
					hashes.add(hash);
					break;
				case 1: // DeleteEntry
					storeInternal(update);
					hash = ((DeleteEntry)entry).getHash();
					if (hashes.contains(hash)) {
						nextReader = indexWriter.getReader();
						if (nextReader != indexReader) {
							indexReader.close();
							indexReader = nextReader;
						}
						hashes.clear();
					}
					// Dropped from the cache so a later update for this hash reads the index, not
					// the deleted record.
					metaCache.remove(hash);
					removeInternal(hash);
					hashes.add(hash);
					break;
				default:
					if (update != null) {
						// Other entries change the record picked by the last UpdateEntry.
						entry.applyTo(update);
					}
					break;
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Non-IO failures are rethrown as IOException carrying only the message.
			throw new IOException(e.getMessage());
		} finally {
			indexReader.close();
		}
		storeInternal(update);
		commit();
	}
	
	/**
	 * Counts matches and ignores scores; order does not matter, so out-of-order collection is
	 * allowed.
	 */
	private class CountingCollector extends Collector {
		
		
		int count = 0;
		
		@Override
		public boolean acceptsDocsOutOfOrder() {
			return true;
		}

		@Override
		public void collect(int doc) throws IOException {
			count++;
			
		}

		@Override
		public void setNextReader(IndexReader reader, int base) throws IOException {
		}

		@Override
		public void setScorer(Scorer scorer) throws IOException {
		}
		
		
	}

	/**
	 * Marks every match in a bit set of top-level doc ids.
	 */
	private class OpenBitSetCollector extends Collector {
		
		OpenBitSet openBitSet;
		int docBase = 0;

		public OpenBitSetCollector(IndexReader reader) {
			openBitSet = new OpenBitSet(reader.maxDoc());
		}

		@Override
		public boolean acceptsDocsOutOfOrder() {
			return true;
		}

		@Override
		public void collect(int doc) throws IOException {
			// Search visits each segment with segment-relative ids, so the segment's base is
			// added: base 1000 and doc 5 set bit 1005.
			openBitSet.fastSet(docBase + doc);
		}

		@Override
		public void setNextReader(IndexReader reader, int base)
				throws IOException {
			docBase = base;
		}

		@Override
		public void setScorer(Scorer scorer) throws IOException {
		}
		
		
	}

	
}
