/*
 * Keeps metadata in a Lucene index, with one document per content hash. It serves lookups,
 * full-text and sorted searches, term listings and facet bit sets. All writes go through one
 * IndexWriter and, when a MetadataLog is set, are mirrored as log entries under logLock so that
 * restore can replay them. Each read borrows the current indexReader or sortReader, counted in
 * readerUsage, and must return it through releaseIndexReader, which closes a reader only once
 * refresh, commit or rollback has replaced it and its last user is done. After a refresh, sort
 * fields seen in earlier sorted searches are warmed on a background thread.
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
	 * Loads only the hash field of a document and stops reading further fields once it is found.
	 * convertTopDocs uses this to turn hits into hashes cheaply.
	 */
	private static FieldSelector hashSelector =
		new FieldSelector() {
			private static final long serialVersionUID = 4007796236634271859L;
			public FieldSelectorResult accept(String fieldName) {
				if(hashTerm.field().equals(fieldName))
					return FieldSelectorResult.LOAD_AND_BREAK;
				else
					return FieldSelectorResult.NO_LOAD;
			}
		};

	private static Term hashTerm = Metadata.HASH.getTerm();

	/**
	 * Number of callers holding each reader. An entry is created on first borrow and removed when
	 * its reader is closed.
	 */
	private ConcurrentHashMap<IndexReader, AtomicInteger> readerUsage =
			               new ConcurrentHashMap<IndexReader, AtomicInteger>();
	/**
	 * Named sort fields from every sorted search so far. The warming task replays them against
	 * each new sortReader.
	 */
	private Set<SortField> sortFields = new CopyOnWriteArraySet<SortField>();
	/**
	 * A single thread, so warming runs never overlap each other.
	 */
	private ExecutorService maintenanceService = Executors.newSingleThreadExecutor();
	/**
	 * Keeps index writes and log appends in the same order, and guards every use of log.
	 */
	private final ReentrantLock logLock = new ReentrantLock();
	private MetadataLog log;
	
	/**
	 * Field names per reader. The weak keys let an entry disappear once its reader is no longer
	 * referenced.
	 */
	private WeakHashMap<IndexReader, String[]> fieldCache =
		new WeakHashMap<IndexReader, String[]>();

	/**
	 * Runs a one-hit sorted search over all documents on the current sortReader, so the sort
	 * caches for the recorded fields are filled before users sort. Failures are only logged at
	 * debug level, because warming is optional.
	 */
	private Runnable cacheWarmingRunnable =
		new Runnable() {
			public void run() {
				try {
					int len = sortFields.size();
					if(len > 0) {
						Sort sort = new Sort(sortFields.toArray(new SortField[len]));
						IndexReader reader = getSortReader();
						try {
							IndexSearcher searcher = new IndexSearcher(reader);
							searcher.search(new MatchAllDocsQuery(), null, 1, sort);
							searcher.close();
						} finally {
							releaseIndexReader(reader);				
						}
					}
				} catch(Exception e) {
					if(logger.isDebugEnabled())
						logger.debug("Cache warming exception", e);
				}
			}
		};


	/**
	 * Volatile so that readers on other threads see the swap made by refresh or rollback without
	 * taking a lock.
	 */
	private volatile IndexReader indexReader, sortReader;
	private IndexWriter indexWriter;


	private Analyzer analyzer;

	public MetadataStore(Directory mainDirectory, Analyzer analyzer) throws IOException {
		this.analyzer = analyzer;
		// An absent index is created. An existing index that is still locked has the lock cleared
		// before the writer opens.
		boolean create = !IndexReader.indexExists(mainDirectory);
		if(!create && IndexWriter.isLocked(mainDirectory)) {
			logger.info("unlocking directory "+mainDirectory);
			IndexWriter.unlock(mainDirectory);
		}
		indexWriter = new IndexWriter(mainDirectory, analyzer,
							create, IndexWriter.MaxFieldLength.UNLIMITED);
		indexWriter.setUseCompoundFile(true);
		// The first reader comes from the writer itself, and the sort reader starts out as the
		// same object.
		indexReader = indexWriter.getReader();
		sortReader = indexReader;
	}

	public void importDirectories(Directory[] directories) throws IOException {
		// Borrows the current reader across the import, so it cannot reach a count of zero while
		// refresh swaps in the reader that sees the added indexes.
		IndexReader oldReader = getIndexReader();
		try {
			indexWriter.addIndexesNoOptimize(directories);
			indexWriter.commit();
			refresh();
		} finally {
			releaseIndexReader(oldReader);
		}
	}

	public Metadata get(Hash hash) throws IOException {
		Map<Property, List> doc = getMetadataMap(hash);
		if(doc != null) {
			return new Metadata(hash, doc);
		} else {
			return null;
		}
	}

	/**
	 * Returns true when any document carries the hash term; the document itself is never loaded.
	 */
	public boolean contains(Hash hash) throws IOException {
		IndexReader reader = getIndexReader();
		try {
			String hs = hash.toString();
			TermDocs td = reader.termDocs(hashTerm.createTerm(hs));
			try {
				if(!td.next())
					return false;
			} finally {
				td.close();
			}
			return true;
		} finally {
			releaseIndexReader(reader);
		}
	}

	/**
	 * Returns only the first document with the hash term, or null if there is none. A null
	 * selector loads every stored field.
	 */
	private Document getDocument(Hash hash, FieldSelector fieldSelector) throws IOException {
		IndexReader reader = getIndexReader();
		try {
			String hs = hash.toString();
			TermDocs td = reader.termDocs(hashTerm.createTerm(hs));
			try {
				if(!td.next())
					return null;
				if(fieldSelector != null)
					return reader.document(td.doc(), fieldSelector);
				else
					return reader.document(td.doc());
			} finally {
				td.close();
			}
		} finally {
			releaseIndexReader(reader);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<Property, List> getMetadataMap(Hash hash) throws IOException {
		Document doc = getDocument(hash, null);
		if(doc != null) {
			HashMap<String, Property> properties = new HashMap<String, Property>();
			for(Object o : doc.getFields()) {
				Fieldable field = (Fieldable) o;
				if(!properties.containsKey(field.name()))
					properties.put(field.name(), Property.parse(field.name()));
			}
			Map<Property, List> meta = new HashMap<Property, List>();
			for(Property prop : properties.values()) {
				meta.put(prop, prop.getValueType().getValueList(doc, prop.getTerm().field()));
			}
			return meta;
		} else {
			return null;
		}
	}

	/**
	 * Builds a fresh document by writing every value of every property through its value type.
	 * Multi-valued properties therefore become repeated fields.
	 */
	private Document getDocument(Map<Property, List> map) {
		Document storeDoc = new Document();
		for(Map.Entry<Property, List> entry : map.entrySet()) {
			for(Object v : entry.getValue()) {
				entry.getKey().getValueType().setValue(storeDoc, entry.getKey(), v);
			}
		}
		return storeDoc;
	}

	/**
	 * Only metadata that was actually written is logged. An UpdateEntry goes first, followed by
	 * the metadata's own pending entries; those are then cleared so a later store cannot log them
	 * twice.
	 */
	public void store(Metadata metadata) throws IOException {
		logLock.lock();
		try {
			if(storeInternal(metadata)) {
				if(log != null) {
					log.log(new UpdateEntry(metadata.getHash()));
					if(metadata.getLog() != null) {
						for(LogEntry entry : metadata.getLog())
							log.log(entry);
						metadata.getLog().clear();
					}
				}
			}
		} finally {
			logLock.unlock();
		}
	}

	/**
	 * updateDocument replaces any document holding the same hash term, so one document per hash is
	 * kept. Clearing dirty makes a repeated store of unchanged metadata a no-op that returns
	 * false.
	 */
	private boolean storeInternal(Metadata metadata) throws IOException {
		if(metadata.isDirty()) {
			if(metadata.getHash() == null)
				throw new IOException("Metadata cannot be stored without a hash");
			String hs = metadata.hash.toString();
			indexWriter.updateDocument(hashTerm.createTerm(hs), getDocument(metadata.map));
			metadata.dirty = false;
			return true;
		}
		return false;
	}
	
	/**
	 * The lock on readerUsage makes reading indexReader and incrementing its count one step, so
	 * releaseIndexReader cannot close the reader between the two.
	 */
	private IndexReader getIndexReader() {
		synchronized(readerUsage) {
		IndexReader reader = indexReader;
		AtomicInteger usage = readerUsage.get(reader);
		if(usage == null) {
			usage = new AtomicInteger();
			AtomicInteger existingUsage = readerUsage.putIfAbsent(reader, usage);
			if(existingUsage != null)
				usage = existingUsage;
		}
		usage.incrementAndGet();
		return reader;
		}
	}

	/**
	 * Same counting as getIndexReader, applied to sortReader.
	 */
	private IndexReader getSortReader() {
		synchronized(readerUsage) {
		IndexReader reader = sortReader;
		AtomicInteger usage = readerUsage.get(reader);
		if(usage == null) {
			usage = new AtomicInteger();
			AtomicInteger existingUsage = readerUsage.putIfAbsent(reader, usage);
			if(existingUsage != null)
				usage = existingUsage;
		}
		usage.incrementAndGet();
		return reader;
		}
	}

	// closes a reader once it is unused and no longer the current one
	private void releaseIndexReader(IndexReader reader) {
		synchronized(readerUsage) {
		AtomicInteger usage = readerUsage.get(reader);
		if(usage == null || usage.decrementAndGet() == 0) {
			// A reader that is still current stays open at a count of zero, so the next borrower
			// can reuse it.
			if(reader != indexReader && reader != sortReader) {
				try {
					reader.close();
				} catch(Exception e) {
					e.printStackTrace(System.err);
				}
				readerUsage.remove(reader);
			}
		}
		}
	}
	
	/**
	 * A DeleteEntry is logged even when no document had the hash, because the index delete just
	 * does nothing in that case.
	 */
	public void remove(Hash hash) throws IOException, GeneralSecurityException {
		logLock.lock();
		try {
			removeInternal(hash);
			if(log != null)
				log.log(new DeleteEntry(hash));
		} finally {
			logLock.unlock();
		}
	}

	/**
	 * Changes only the index and writes no log entry. restore calls it so that replayed deletes
	 * are not logged again.
	 */
	public void removeInternal(Hash hash) throws IOException {
		indexWriter.deleteDocuments(hashTerm.createTerm(hash.toString()));
	}

	/**
	 * The matching document numbers are captured up front in a bit set. The reader stays borrowed
	 * until the caller closes the iterator; if the search fails, it is released here before the
	 * exception is rethrown.
	 */
	public CloseableIterator<Hash> iterator(Query query) throws IOException {
		final IndexReader reader = getIndexReader();
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			OpenBitSetCollector collector = new OpenBitSetCollector(reader);
			searcher.search(query, collector);
			final OpenBitSet bits = collector.openBitSet;
			return new CloseableIterator<Hash>() {
				int pointer = -1;
				Hash next;
				// Each call advances to the next match and loads its hash. Call next once after
				// every hasNext that returns true, because a second hasNext skips an entry.
				public boolean hasNext() {
					pointer = bits.nextSetBit(pointer+1);
					if(pointer == -1)
						return false;
					try {
						Document doc = reader.document(pointer, new FieldSelector() {
							private static final long serialVersionUID = 630545724935812738L;
							public FieldSelectorResult accept(String name) {
								if(hashTerm.field().equals(name))
									return FieldSelectorResult.LOAD_AND_BREAK;
								else
									return FieldSelectorResult.NO_LOAD;
							}
						});
						next = new Hash(doc.get(hashTerm.field()));
						return true;
					}catch(IOException ioe) {
						throw new RuntimeException(ioe);
					}
				}
				public Hash next() {
					return next;
				}
				// Deletes and logs through the store's writer. The bit set and the held reader
				// still show the old state.
				public void remove() {
					try {
						MetadataStore.this.remove(next);
					}catch(Exception e) {
						throw new RuntimeException(e);
					}
				}
				public void close() throws IOException {
					releaseIndexReader(reader);
				}
			};
		} catch(IOException ioe) {
			releaseIndexReader(reader);
			throw ioe;
		}
	}

	/**
	 * Marks every match in a bit set sized to the top-level reader. Adding docBase turns
	 * segment-relative numbers into top-level ones; for example, doc 3 in a segment starting at
	 * 100 sets bit 103.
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
			openBitSet.fastSet(docBase + doc);
		}
		@Override
		public void setNextReader(IndexReader reader, int base) throws IOException {
			this.docBase = base;
		}
		@Override
		public void setScorer(Scorer scorer) throws IOException {
		}
	}

	/**
	 * Counts matches without scoring or keeping them, so count never builds a result list.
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
		public void setNextReader(IndexReader reader, int docBase) throws IOException {
		}
		@Override
		public void setScorer(Scorer scorer) throws IOException {
		}
	}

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
	 * Field names are computed once per reader and then served from fieldCache. A refreshed reader
	 * gets a new entry.
	 */
	protected String[] getFields(final IndexReader reader) {
		synchronized(fieldCache) {
			String[] fields = fieldCache.get(reader);
			if(fields == null) {
				fields = reader.getFieldNames(IndexReader.FieldOption.ALL).
				                toArray(new String[0]);
				fieldCache.put(reader, fields);
			}
			return fields;
		}
	}
	/**
	 * The query is parsed against every field name in the current reader, so unqualified terms
	 * search all fields.
	 */
	public Query getFullTextQuery(String query) throws ParseException {
		IndexReader reader = getIndexReader();
		try {
			MultiFieldQueryParser parser =
				new MultiFieldQueryParser(getFields(reader), analyzer);
			return parser.parse(query);
		} finally {
			releaseIndexReader(reader);
		}
	}

	/**
	 * Only the given properties' fields are searched. The reader borrowed here is not used by the
	 * parser.
	 */
	public Query getFullTextQuery(String query,
	                              Collection<Property<String>> properties)
	                                 throws ParseException {
		String[] fields = new String[properties.size()];
		int i = 0;
		for(Property property : properties)
			fields[i++] = property.getTerm().field();
		IndexReader reader = getIndexReader();
		try {
			MultiFieldQueryParser parser =
				new MultiFieldQueryParser(fields, analyzer);
			return parser.parse(query);
		} finally {
			releaseIndexReader(reader);
		}
	}
	
	public TopHashes search(Query query, int maxResults) throws IOException {
		return search(query, maxResults, 0);
	}

	/**
	 * Paging is done by fetching maxResults + offset hits and dropping the first offset of them.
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

	public TopHashes search(Query query, Sort sort, int maxResults, int offset)
	                          throws IOException {
		// Sorted searches use sortReader. Each named sort field is recorded afterwards, so caches
		// for it are warmed after later refreshes.
		IndexReader reader = getSortReader();
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			TopDocs td = searcher.search(query, null, maxResults + offset, sort);
			searcher.close();
			for(SortField field : sort.getSort()) {
				if(field.getField() != null) // ignore sort fields without a field name, like doc order or score
					sortFields.add(field);
			}
			return convertTopDocs(td, reader, offset);
		} finally {
			releaseIndexReader(reader);
		}
	}

	/**
	 * Example: offset 10 with 25 hits returned gives len 15, covering hits 10 to 24. With only 8
	 * hits, len is clamped to 0 and the result is empty, but totalHits is still reported.
	 */
	private TopHashes convertTopDocs(TopDocs td, IndexReader reader, int offset)
	                       throws IOException {
		int len = td.scoreDocs.length - offset;
		if(len < 0)
			len=0;
		TopHashes th = new TopHashes();
		th.offset = offset;
		th.maxScore = td.getMaxScore();
		th.totalHits = td.totalHits;
		th.scoreHashes = new ScoreHash[len];
		for(int i=0;i<len;i++) {
			ScoreDoc sd = td.scoreDocs[offset+i];
			Document doc = reader.document(sd.doc, hashSelector);
			Hash hash = new Hash(doc.get(hashTerm.field()));
			th.scoreHashes[i] = new ScoreHash(hash, sd.score);
		}
		return th;
	}

	/**
	 * Returns null when no document has the hash. Only the first document for the hash is
	 * highlighted.
	 */
	public String[] getHighlights(Hash hash, Property property, Query query, int fragSize, int maxFrags)
	                    throws IOException {
		String[] highlights = null;
		IndexReader reader = getIndexReader();
		try {
			String hs = hash.toString();
			TermDocs td = reader.termDocs(hashTerm.createTerm(hs));
			try {
				if(td.next()) {
					FastVectorHighlighter highlighter = new FastVectorHighlighter
						(true, true, new SimpleFragListBuilder(), new WhitespaceFragmentsBuilder());
						highlights = highlighter.getBestFragments(highlighter.getFieldQuery(query),
						                        reader, td.doc(), property.getTerm().field(), fragSize, maxFrags);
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
	 * LOAD_AND_BREAK stops at the first field with this name, so only the first stored value
	 * reaches getValue.
	 */
	public <T> T getValue(Hash hash, final Property<T> property) throws IOException {
		Document doc = getDocument(hash,
				        new FieldSelector() {
							private static final long serialVersionUID = -8014795667097396356L;
							public FieldSelectorResult accept(String name) {
								if(property.getTerm().field().equals(name))
									return FieldSelectorResult.LOAD_AND_BREAK;
								else
									return FieldSelectorResult.NO_LOAD;
							}
				        }
			        );
		if(doc != null)
			return property.getValueType().getValue(doc, property.getTerm().field());
		else
			return null;
	}

	/**
	 * LOAD keeps reading past the first match, so every repeated value of the field is returned.
	 */
	public <T> List<T> getValues(Hash hash, final Property<T> property) throws IOException {
		Document doc = getDocument(hash,
				        new FieldSelector() {
							private static final long serialVersionUID = -1365190520392899723L;
							public FieldSelectorResult accept(String name) {
								if(property.getTerm().field().equals(name))
									return FieldSelectorResult.LOAD;
								else
									return FieldSelectorResult.NO_LOAD;
							}
				        }
			        );
		if(doc != null)
			return property.getValueType().getValueList(doc, property.getTerm().field());
		else
			return null;		
	}

	/**
	 * Properties whose value type returns a null list are left out. An absent hash gives an empty
	 * map, whereas getValueMap(hash) returns null in that case.
	 */
	public Map<Property, List> getValueMap(Hash hash, Collection<Property> properties) throws IOException {
		final HashSet<String> fieldNames = new HashSet(properties.size());
		for(Property prop : properties)
			fieldNames.add(prop.getTerm().field());
		HashMap<Property, List> values = new HashMap<Property, List>();
		Document doc = getDocument(hash,
				new FieldSelector() {
					private static final long serialVersionUID = 69797293960643750L;
					public FieldSelectorResult accept(String name) {
						if(fieldNames.contains(name))
							return FieldSelectorResult.LOAD;
						else
							return FieldSelectorResult.NO_LOAD;
					}});
		if(doc != null) {
			for(Property property : properties) {
				List list = property.getValueType().
				                getValueList(doc, property.getTerm().field());
				if(list != null)
					values.put(property, list);
			}			
		}
		return values;
	}
	
	public Map<Property, List> getValueMap(Hash hash) throws IOException {
		return getMetadataMap(hash);
	}

	/**
	 * Uses the per-document long values from FieldCache and skips zero entries, so a stored 0
	 * counts as no value. If every entry is zero, the result stays {Long.MAX_VALUE,
	 * Long.MIN_VALUE}, with min greater than max.
	 */
	public long[] getMinMaxLong(Property<Long> property) throws IOException {
		long max=Long.MIN_VALUE;
		long min=Long.MAX_VALUE;
		IndexReader reader = getIndexReader();
		try {
			long[] vals = FieldCache.DEFAULT.getLongs(reader, property.getTerm().field());
			int len = vals.length;
			for(int i=0;i<len;i++) {
				long comp = vals[i];
				if(comp != 0) {
					if(comp > max) max = comp;
					if(comp < min) min = comp;
				}
			}
		} finally {
			releaseIndexReader(reader);
		}
		return new long[] { min, max };
	}

	/**
	 * The facet computes its bit set against the current reader, which is released once the set is
	 * built.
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
	 * Walks the property's terms in sorted order, starting at the prefix. With onlyRoots set, a
	 * term that extends the last accepted value is skipped. Example with prefix "a/" and terms
	 * "a/", "a/b", "a/b/c", "a/d", "b": "a/" equals the prefix and is dropped, "a/b" is added,
	 * "a/b/c" is skipped, "a/d" is added, and "b" ends the walk.
	 */
	public List<String> getValues(Property property, String prefix,
	                                      boolean onlyRoots)
	                            throws IOException {
		ArrayList<String> values = new ArrayList();
		Term rootTerm = (prefix==null) ? property.getTerm()
				                    : property.getTerm().createTerm(prefix);
		Term nextTerm = null;
		String lastVal = null;
		IndexReader reader = getIndexReader();
		try {
			TermEnum terms = reader.terms(rootTerm);
			try {
				nextTerm = terms.term();
				// The loop stops at the first term of another field, or at the first term that no
				// longer starts with the prefix.
				while(nextTerm != null && nextTerm.field() == rootTerm.field()) {
					if(onlyRoots && lastVal != null) {
						if(nextTerm.text().startsWith(lastVal)) {
							terms.next();
							nextTerm = terms.term();
							continue;
						}
					}
					lastVal = nextTerm.text();
					if(prefix == null || lastVal.startsWith(prefix)) {
						// A term equal to the prefix is not returned. Resetting lastVal means its
						// extensions are not treated as children of an accepted root.
						if(lastVal.equals(prefix))
							lastVal = null;
						else
							values.add(lastVal);
						terms.next();
						nextTerm = terms.term();
					} else
						break;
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
	 * Keeps at most maxValues terms by document frequency, drawn from the given fields and
	 * excluding the ignored values. A null collection disables its filter. maxValues must be at
	 * least 1, because PriorityQueue rejects a smaller initial capacity.
	 */
	public Collection<ValueFrequency> getValueFrequencies(Collection<String> fieldNames,
	                       Collection<String> ignoreValues, int maxValues) throws IOException {
		PriorityQueue<ValueFrequency> queue = new PriorityQueue(maxValues,
				                                                ValueFrequency.qComparator);
		IndexReader reader = getIndexReader();
		try {
			TermEnum terms = reader.terms();
			try {
				int minFreq = 0;
				while(terms.next()) {
					Term term = terms.term();
					String field = term.field();
					String value = term.text();
					int docFreq = terms.docFreq();
					if((fieldNames==null || fieldNames.contains(field)) &&
					   (ignoreValues==null || !ignoreValues.contains(value)) &&
					   (docFreq > minFreq)) {
						queue.add(new ValueFrequency(field, value, docFreq));
						// Once the queue overflows, the head under qComparator is dropped and
						// minFreq rises to the new head's frequency. Terms that are not more
						// frequent than that are never added again.
						if(queue.size() > maxValues) {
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
		// The queue is returned as it is, and its iteration order is not sorted.
		return queue;
	}

	/**
	 * Discards uncommitted log entries and index changes. The writer cannot be used after
	 * rollback, so a new one is opened on the same directory and a reader is taken from it.
	 */
	public synchronized void rollback() throws IOException {
		logLock.lock();
		try {
			if(log != null)
				log.rollback();
			Directory directory = indexWriter.getDirectory();
			indexWriter.rollback();
			indexWriter = new IndexWriter(directory, analyzer,
							IndexWriter.MaxFieldLength.UNLIMITED);
			indexWriter.setUseCompoundFile(true);
			// The old reader is borrowed across the swap, so releasing it afterwards closes it
			// once no other caller holds it.
			IndexReader oldReader = getIndexReader();
			try {
				indexReader = indexWriter.getReader();
				sortReader = indexReader;
			} finally {
				releaseIndexReader(oldReader);
			}
		} finally {
			logLock.unlock();
		}
	}

	public synchronized void commit() throws CorruptIndexException, IOException {
		logLock.lock();
		try {
			// The log is committed before the index, both under logLock, so no write can slip in
			// between. Refresh then lets readers see the committed state.
			if(log != null)
				log.commit();
			indexWriter.commit();
		} finally {
			logLock.unlock();
		}
		refresh();
	}

	/**
	 * reopen returns the same reader when nothing changed, so warming runs only when a new reader
	 * was installed.
	 */
	public synchronized void refresh() throws CorruptIndexException, IOException {
		IndexReader oldIndexReader = getIndexReader();
		try {
			indexReader = oldIndexReader.reopen();
			if(indexReader != oldIndexReader) {
				sortReader = indexReader;
				if(sortFields.size() > 0)
					maintenanceService.execute(cacheWarmingRunnable);
			}
		} finally {
			releaseIndexReader(oldIndexReader);
		}
	}

	/**
	 * Stops warming first, waiting up to ten seconds, so it stops using the readers before they
	 * are closed. The nested finally blocks make sure the writer is closed and the log is closed
	 * even when an earlier close throws.
	 */
	public synchronized void close() throws IOException {
		try {
			try {
				try {
					maintenanceService.shutdownNow();
					try {
						maintenanceService.awaitTermination(10, TimeUnit.SECONDS);
					} catch(InterruptedException ie) {
					}
				} finally {
					if(indexReader != null)
						indexReader.close();
				}
			} finally {
				if(sortReader != null)
					sortReader.close();
			}
		} finally {
			try {
				if(indexWriter != null) {
					// Passing true waits for running merges to finish before the writer closes.
					indexWriter.close(true);
					if(logger.isDebugEnabled())
						logger.debug("Closed IndexWriter");
				}
			} finally {
				indexReader = null;
				sortReader = null;
				indexWriter = null;
				closeLog();
			}
		}
	}
	
	public Analyzer getAnalyzer() {
		return analyzer;
	}
	
	private void closeLog() throws IOException {
		if(log != null) {
			logLock.lock();
			try {
				log.close();
			} finally {
				logLock.unlock();
			}
		}
	}

	/**
	 * Any current log is closed before the new one is installed. The lock is reentrant, so the
	 * lock taken inside closeLog does not block here.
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
	 * Replays a log into the index without logging it again. An update loads the existing
	 * metadata, or starts empty, and keeps it pending; later entries of other types are applied to
	 * it until the next update or delete writes it out.
	 */
	public void restore(DataInputStream log) throws IOException {
		Metadata update = null;
		Set<Hash> hashes = new HashSet<Hash>();
		LogReader reader = new LogReader();
		LogEntry entry;		
		// entry types: 0 = update, 1 = delete, 6 = end of the restored log
		while(((entry = reader.read(log)).getType() != 6)) {
			Hash hash;
			switch(entry.getType()) {
				case 0:
					if(update != null)
						storeInternal(update);
					hash = ((UpdateEntry) entry).getHash();
					// Reads go through the reader, which does not see writes made since the last
					// refresh. When a hash repeats within the batch, refresh first so the replay
					// builds on its earlier write; for example, update A, then delete A, then
					// update A refreshes before the delete and again before the second update.
					if(hashes.contains(hash)) {
						refresh();
						hashes.clear();
					}
					Map<Property, List> doc = getMetadataMap(hash);
					if(doc == null)
						update = new Metadata(hash);
					else
						update = new Metadata(hash, doc);
					hashes.add(hash);
					break;
				case 1:
					if(update != null) {
						storeInternal(update);
						update = null;
					}
					hash = ((DeleteEntry) entry).getHash();
					if(hashes.contains(hash)) {
						refresh();
						hashes.clear();
					}
					removeInternal(hash);
					hashes.add(hash);
					break;
				default:
					if(update != null)
						entry.applyTo(update);
					break;
			}
		}
		// The last pending update is written out before the whole replay is committed.
		if(update != null) {
			storeInternal(update);
		}
		commit();		
	}
}
