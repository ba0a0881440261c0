package com.calvitia.archive;

import com.calvitia.data.DataStore;
import com.calvitia.hash.Hash;
import com.calvitia.io.CloseableIterator;
import com.calvitia.io.RandomAccessReader;
import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.SoftLookupCache;
import com.calvitia.metadata.Facet;
import com.calvitia.metadata.Metadata;
import com.calvitia.metadata.MetadataStore;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.TopHashes;
import com.calvitia.metadata.ValueFrequency;
import com.calvitia.metadata.log.LogEntry;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.util.OpenBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins a DataStore, holding content by hash, with a MetadataStore that indexes the metadata of
 * each hash. References, collections, queries and objects are records told apart by
 * CONTENT_SUB_TYPE.
 */
public class Archive implements ArchiveSchema {

  private static Logger log = LoggerFactory.getLogger(Archive.class);
  private static Pattern extensionPattern = Pattern.compile("(?:.*\\.)?(\\w+)");

  private boolean closed = false;

  protected DataStore dataStore;

  protected MetadataStore metadataStore;

  private volatile Map<DataAnalyzer, Query> dataAnalyzers;

  private List<ArchiveListener> listeners;

  private boolean autoCommit = true;

  private AtomicBoolean pendingCommit = new AtomicBoolean(false);

  private Lookup<Hash, Lock> lockLookup =
    new SoftLookupCache<Hash, Lock>(new Lookup<Hash, Lock>() {
      public Lock lookup(Hash key) throws Exception {
        return new ReentrantLock();
      }
    });

  /**
   * Set by performAnalyses so cancelAnalyses can flag the run in progress.
   */
  private AnalysisRunnableNew currentAnalysis = null;

  private AtomicInteger asyncCommitCount = new AtomicInteger(0);

  private ScheduledExecutorService asyncCommitExecutor =
    Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r);
      thread.setName("Archive async commit thread " +
        thread.getName());
      thread.setPriority(Thread.MIN_PRIORITY);
      return thread;
    }
  });

  private ScheduledFuture asyncCommitFuture = null;

  protected Metadata getMetadata(Hash hash) throws IOException {
    return metadataStore.get(hash);
  }

  /**
   * Gets the input stream of stored data.
   *
   * @param hash
   * @return An InputStream for reading from
   */
  public InputStream getInputStream(Hash hash)
    throws IOException, GeneralSecurityException {
    return dataStore.get(hash);
  }

  /**
   * Gets a random access reader for a stored input stream
   *
   * @param hash
   * @return A random access reader
   */
  protected RandomAccessReader getRandomAccessReader(Hash hash)
    throws IOException, GeneralSecurityException {
    return dataStore.getRandomAccessReader(hash);
  }

  /**
   * Removes an archived object including all it's metadata.
   *
   * @param hash
   */
  public void remove(Hash hash) throws IOException, GeneralSecurityException {
    String subType = getMetadataValue(hash, CONTENT_SUB_TYPE);
    Hash deleteHash = hash;
    // A reference shares its referent's data with every other reference to it. The referent is
    // removed only when the query finds no reference but this one; otherwise deleteHash becomes
    // null and only this reference's own records go.
    if ("vnd.calvitia.archive.reference".equals(subType)) {
      Hash referent = new Hash(getMetadataValue(hash, REFERENT_HASH));
      Query referenceQuery = REFERENT_HASH.getQuery(referent.toString());
      boolean deleteData = true;
      CloseableIterator<Hash> iterator = iterator(referenceQuery);
      try {
        while(iterator.hasNext()) {
          if(!hash.equals(iterator.next())) {
            deleteData = false;
            break;
          }
        }
      } finally {
        iterator.close();
      }
      if(deleteData) {
        deleteHash = referent;
      } else {
        deleteHash = null;
      }
    } else {
      // Removing plain data first removes each reference that points at it. Each nested call
      // commits or refreshes before returning, so later index queries see those removals.
      Query referenceQuery = REFERENT_HASH.getQuery(hash.toString());
      CloseableIterator<Hash> iterator = iterator(referenceQuery);
      try {
        while (iterator.hasNext()) {
          remove(iterator.next());
        }
      } finally {
        iterator.close();
      }
    }
    if(deleteHash != null) {
      // Records derived from the removed data lose that source. A record marked IS_DERIVED with no
      // sources left is removed recursively; any other is stored again with only that value
      // dropped.
      Query derivedQuery = IS_DERIVED_FROM.getQuery(deleteHash.toString());
      CloseableIterator<Hash> iterator = iterator(derivedQuery);
      try {
        while (iterator.hasNext()) {
          Hash der = iterator.next();
          Metadata derMeta = metadataStore.get(der);
          if(derMeta != null) {
            derMeta.remove(IS_DERIVED_FROM, deleteHash.toString());
            // if there are no more "derived from" values and "is derived" is true, remove
            if(!derMeta.hasValue(IS_DERIVED_FROM) &&
              derMeta.hasValue(IS_DERIVED, true)) {
              remove(der);
            } else {
              metadataStore.store(derMeta);
            }
          }
        }
      } finally {
        iterator.close();
      }
      // When deleteHash is the referent, its data and metadata go here; the hash passed in is
      // always removed below.
      if(!deleteHash.equals(hash)) {
        dataStore.remove(deleteHash);
        metadataStore.remove(deleteHash);
      }
    }
    dataStore.remove(hash);
    metadataStore.remove(hash);
    // Without auto commit the index is still refreshed, so searches see the removal before the
    // next commit.
    if(autoCommit) {
      commit();
    } else {
      refresh();
    }
  }

  /**
   * Closes the archive. Calling multiple times is ok.
   * 
   * @throws IOException An exception occurred
   */
  public void close() throws IOException {
    if (!closed) {
      // The flag is set before closing, so a repeated call does nothing even if the first one
      // threw. The nested finally blocks close the data store even when the metadata commit or
      // close fails.
      closed = true;
      try {
        try {
          metadataStore.commit();
        } finally {
          metadataStore.close();
        }
      } finally {
        dataStore.close();
      }
    }
  }

  protected void storeMetadata(ArchivedData data, boolean commit) throws IOException {
    Metadata metadata = data.getMetadata();
    // Clean metadata is not written at all. CREATED is set only on the first store and MODIFIED on
    // every store, both from one timestamp, so a new record has CREATED equal to MODIFIED.
    if (metadata.isDirty()) {
      Date date = new Date();
      if (metadata.getValue(CREATED) == null) {
        metadata.setValue(CREATED, date);
      }
      String subtype = metadata.getValue(CONTENT_SUB_TYPE);
      metadata.setValue(MODIFIED, date);
      try {
        metadataStore.store(metadata);
        if(commit) {
          commit();
        }
      } catch (IOException e) {
        // Rollback happens only when this call owns the commit; with commit false the exception is
        // rethrown and nothing is rolled back.
        if(commit) {
          rollback();
        }
        throw e;
      }
    }
  }

  protected ArchivedData storeStreamGetArchivedData(InputStream in)
    throws IOException,
    GeneralSecurityException {
    ArchiveInputStream ain = new ArchiveInputStream(in);
    Hash hash = dataStore.store(ain);
    ArchivedData archivedData = new ArchivedData(hash, this);
    // The length is read after the data store has consumed the stream through the wrapper.
    archivedData.setValue(CONTENT_LENGTH, ain.getLength());
    return archivedData;
  }

  /**
   * Returns the lower-cased text after the last dot, or the whole name when there is no dot.
   * "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz", "README" gives "readme"; "name." and "my file"
   * give null, since the matched part must be only word characters.
   */
  protected String getExtension(String name) {
    Matcher matcher = extensionPattern.matcher(name);
    if(matcher.matches()) {
      return matcher.group(1).toLowerCase();
    }
    return null;
  }

  public ArchivedData createArchivedData(InputStream inputStream) {
    return new ArchivedData(inputStream, this);
  }

  public ArchivedData createArchivedData(Hash hash) {
    return new ArchivedData(hash, this);
  }

  public ArchivedReference createArchivedReference(Archived referent) {
    return new ArchivedReference(this, referent);
  }

  public ArchivedQuery createArchivedQuery(Query query) {
    ArchivedQuery aq = new ArchivedQuery(this);
    aq.setQuery(query);
    return aq;
  }


  public ArchivedObject createArchivedObject(Object object) {
    ArchivedObject ao = new ArchivedObject(this);
    ao.setObject(object);
    return ao;
  }

  protected void storeArchivedReference(ArchivedReference reference)
    throws IOException, GeneralSecurityException {
    // No stream is written here; the hash comes from makeHash. The pending log is replayed first,
    // so the fixed fields set after it win over any logged values for the same properties.
    Hash hash = reference.makeHash();
    ArchivedData data = new ArchivedData(hash, this);
    if(reference.metadata != null && reference.metadata.getLog() != null) {
      for(LogEntry entry : reference.metadata.getLog()) {
        entry.applyTo(data);
      }
    }
    if(reference.getDate() != null) {
      data.setValue(DATE, reference.getDate());
    }
    data.setValue(CONTEXT, reference.getContext().toString());
    data.setValue(REFERENT_HASH, reference.getReferent().getHash().toString());
    data.setValue(CONTENT_TYPE, "application");
    data.setValue(CONTENT_SUB_TYPE, "vnd.calvitia.archive.reference");
    data.store();
    // After storing, the reference takes over the stored metadata and hash, so later edits go
    // through them.
    reference.metadata = data.metadata;
    reference.setHash(data.getHash());
  }

  protected void storeArchivedQuery(ArchivedQuery query)
      throws IOException, GeneralSecurityException {
    ArchiveOutputStream aos = getOutputStream();
    try {
      query.writeTo(aos);
      // The stream is closed before getArchivedData so the content hash is final; on IOException
      // the partly written output is cancelled.
      aos.close(false);
      ArchivedData data = aos.getArchivedData();
      if(query.metadata != null && query.metadata.getLog() != null) {
        for(LogEntry entry : query.metadata.getLog()) {
          entry.applyTo(data);
        }
      }
      data.setValue(CONTENT_TYPE, "application");
      data.setValue(CONTENT_SUB_TYPE, "vnd.calvitia.archive.query");
      data.store();
      query.metadata = data.metadata;
      query.setHash(data.getHash());
    } catch (IOException e) {
      aos.cancel();
      throw e;
    }
  }

  protected void storeArchivedObject(ArchivedObject object)
    throws IOException, GeneralSecurityException {
    ArchiveOutputStream aos = getOutputStream();
    try {
      object.writeTo(aos);
      aos.close(false);
      ArchivedData data = aos.getArchivedData();
      if(object.metadata != null && object.metadata.getLog() != null) {
        for(LogEntry entry : object.metadata.getLog()) {
          entry.applyTo(data);
        }
      }
      data.setValue(CONTENT_TYPE, "application");
      data.setValue(CONTENT_SUB_TYPE, "vnd.calvitia.archive.object");
      data.store();
      object.metadata = data.metadata;
      object.setHash(data.getHash());
    } catch (IOException e) {
      aos.cancel();
      throw e;
    }
  }

  public ArchivedCollection createArchivedCollection() {
    return new ArchivedCollection(this);
  }

  /**
   * Imports a record from another archive, together with its referent or
   * the records derived from it. Commits afterwards if auto commit is on.
   * Existing created and modified timestamps and tags of the target are kept.
   *
   * @param archive The archive to import from
   * @param hash The hash of the record to import
   */
  public List<Hash> importArchived(Archive archive, Hash hash)
    throws IOException, GeneralSecurityException {
    return importArchived(archive, hash, autoCommit);
  }

  private List<Hash> importArchived(Archive archive, Hash hash, boolean commit)
    throws IOException, GeneralSecurityException {
    if(log.isDebugEnabled()) {
      log.debug("Importing " + hash);
    }
    List<Hash> imported = new ArrayList<Hash>();
    // Importing from this same archive does nothing and returns an empty list.
    if(archive.equals(this)) {
      return imported;
    }
    Metadata targetMeta = getMetadata(hash);
    Metadata sourceMeta = archive.getMetadata(hash);
    // A record new to this archive gets fresh CREATED and MODIFIED values here, so the source's
    // timestamps are skipped below for it as well.
    if(targetMeta == null) {
      targetMeta = new Metadata(hash);
      Date date = new Date();
      targetMeta.setValue(CREATED, date);
      targetMeta.setValue(MODIFIED, date);
    }
    // Every other property replaces the target's values, except TAG and TAG_TEXT, where source
    // values are added to the target's own.
    for(Property property : sourceMeta.getProperties()) {
      // don't overwrite the target created and modified timestamps
      if((CREATED.equals(property) || MODIFIED.equals(property)) &&
        targetMeta.hasValue(property)) {
        continue;
      }
      // don't overwrite target tags
      if(!TAG.equals(property) && !TAG_TEXT.equals(property)) {
        targetMeta.remove(property);
      }
      for(Object val : sourceMeta.getValues(property)) {
        targetMeta.addValue(property, val);
      }
    }
    metadataStore.store(targetMeta);
    // Content already held under this hash is not copied again.
    if(!dataStore.contains(hash)) {
      dataStore.store(archive.getInputStream(hash), hash);
    }
    // A reference brings its referent along; other records bring the records derived from them.
    // Nested imports pass commit false, so at most one commit runs, at the top level.
    if ("vnd.calvitia.archive.reference".equals(
      targetMeta.getValue(CONTENT_SUB_TYPE))) {
      Hash referent = new Hash(targetMeta.getValue(REFERENT_HASH));
      importArchived(archive, referent, false);
    } else {
      BooleanQuery derivedQuery = new BooleanQuery();
      derivedQuery.add(IS_DERIVED_FROM.getQuery(hash.toString()),
        BooleanClause.Occur.MUST);
      CloseableIterator<Hash> iterator = archive.iterator(derivedQuery);
      try {
        while(iterator.hasNext()) {
          Hash der = iterator.next();
          importArchived(archive, der, false);
        }
      } finally {
        iterator.close();
      }
    }
    if(commit) {
      commit();
    }
    // Only the requested hash is listed; hashes imported by the nested calls are not added.
    imported.add(hash);
    return imported;
  }

  protected void storeArchivedCollection(ArchivedCollection collection)
    throws IOException, GeneralSecurityException {
    ArchiveOutputStream aos = getOutputStream();
    try {
      collection.writeTo(aos);
      aos.close(false);
      ArchivedData newData = aos.getArchivedData();
      if(collection.metadata != null && collection.metadata.getLog() != null) {
        for(LogEntry entry : collection.metadata.getLog()) {
          entry.applyTo(newData);
        }
      }
      // EXTENT holds the member count as text, for example "3" for three members.
      newData.setValue(EXTENT, String.valueOf(collection.size()));
      newData.setValue(CONTENT_TYPE, "application");
      newData.setValue(CONTENT_SUB_TYPE, "vnd.calvitia.archive.collection");
      List<String> existingMembers = newData.getValues(COLLECTION_MEMBER_HASH);
      // The member list is rewritten only when it differs from the collection. Equal counts are
      // needed but not enough, so each new member is struck from the existing list once. Existing
      // [a, b] against collection [b, a] counts as the same and is kept; collection [a, a] against
      // [a, b] strikes a, then fails on the second a and forces a rewrite.
      boolean same = existingMembers != null &&
        existingMembers.size() == collection.size();
      // if the number of existing members matches the current collection
      // size, iterate and find out if it's the same members
      if(same) {
        // copy the members so they can be modified within the 1st iterator
        List<Hash> newMembers = new ArrayList<Hash>(collection);
        // have to iterate backwards because we're modifying inside
        for(int i = newMembers.size() - 1; i >= 0; i--) {
          Hash hash =  newMembers.get(i);
          String hs = hash.toString();
          if(!existingMembers.remove(hs)) {
            same = false;
            break;
          }
          newMembers.remove(i);
        }
        // these checks should be redundant
        if(same) {
          same = newMembers.isEmpty() && existingMembers.isEmpty();
        }
      }
      // if they're not the same, update them (otherwise save the iteration)
      if(!same) {
        if(log.isDebugEnabled()) {
          log.debug("Updating collection members for " + newData.getHash());
        }
        newData.remove(COLLECTION_MEMBER_HASH);
        for(Hash hash : collection) {
          newData.addValue(COLLECTION_MEMBER_HASH, hash.toString());
        }
      } else {
        if(log.isDebugEnabled()) {
          log.debug("Collection members unchanged for " + newData.getHash());
        }
      }
      newData.store();
      collection.metadata = newData.metadata;
      collection.setHash(newData.getHash());
    } catch (IOException e) {
      aos.cancel();
      throw e;
    }
  }

  protected void storeArchivedData(ArchivedData data)
    throws IOException, GeneralSecurityException {
    storeArchivedData(data, autoCommit);
  }

  protected void storeArchivedData(ArchivedData data, boolean commit)
    throws IOException, GeneralSecurityException {
    // A pending stream is written first and then cleared, so a later store of the same object does
    // not write it again. The object then takes over the new metadata and hash.
    if(data.inputStream != null) {
      ArchivedData newData = storeStreamGetArchivedData(data.inputStream);
      data.inputStream = null;
      Metadata newMetadata = newData.getMetadata();
      // make sure any metadata on the preliminary data is also committed
      if(data.metadata != null && data.metadata.getLog() != null) {
        newMetadata.apply(data.metadata.getLog());
      }
      data.metadata = newData.metadata;
      data.setHash(newData.getHash());
    }
    storeMetadata(data, commit);
  }

  /**
   * Gets archived reference.
   *
   * @param hash The hash of the reference
   * @return An archived reference
   */
  public ArchivedReference getArchivedReference(Hash hash)
    throws IOException, GeneralSecurityException {
    return ArchivedReference.read(hash, this);
  }


  /**
   * Gets the archived query
   *
   * @param hash  The hash of the query
   * @return An archived query
   */
  public ArchivedQuery getArchivedQuery(Hash hash)
      throws IOException, GeneralSecurityException {
    InputStream in = getInputStream(hash);
    if(in != null) {
      try {
        ArchivedQuery entry = ArchivedQuery.read(this, in);
        entry.setHash(hash);
        return entry;
      } finally {
        in.close();
      }
    }
    return null;
  }

  /**
   * Gets the archived object
   *
   * @param hash  The hash of the object
   * @return An archived object
   */
  public ArchivedObject getArchivedObject(Hash hash)
    throws IOException, GeneralSecurityException {
    InputStream in = getInputStream(hash);
    if(in != null) {
      try {
        ArchivedObject entry = ArchivedObject.read(this, in);
        entry.setHash(hash);
        return entry;
      } finally {
        in.close();
      }
    }
    return null;
  }

  /**
   * Gets the archived data
   *
   * @param hash  The hash of the data
   * @return Archived data, or null if the hash isn't in the store
   */
  public ArchivedData getArchivedData(Hash hash)
    throws IOException, GeneralSecurityException {
    if(contains(hash)) {
      return new ArchivedData(hash, this);
    }
    return null;
  }

  /**
   * Gets the archived collection.
   *
   * @param hash The hash of the collection
   * @return An archived collection
   */
  public ArchivedCollection getArchivedCollection(Hash hash)
    throws IOException, GeneralSecurityException {
    InputStream in = getInputStream(hash);
    if(in != null) {
      try {
        ArchivedCollection collection = ArchivedCollection.read(in, this);
        collection.setHash(hash);
        return collection;
      } finally {
        in.close();
      }
    }
    return null;
  }

  public Archived getArchived(Hash hash)
    throws IOException, GeneralSecurityException {
    // Any other subtype, or none, is read as plain data; getArchivedData returns null when the
    // hash is not contained.
    String subType = getMetadataValue(hash, CONTENT_SUB_TYPE);
    if ("vnd.calvitia.archive.collection".equals(subType)) {
      return getArchivedCollection(hash);
    } else if ("vnd.calvitia.archive.reference".equals(subType)) {
      return getArchivedReference(hash);
    } else if ("vnd.calvitia.archive.query".equals(subType)) {
      return getArchivedQuery(hash);
    } else if ("vnd.calvitia.archive.object".equals(subType)) {
      return getArchivedObject(hash);
    } else {
      return getArchivedData(hash);
    }
  }

  public ArchiveOutputStream getOutputStream()
    throws IOException, GeneralSecurityException {
    return new ArchiveOutputStream(this, dataStore.getOutputStream());
  }

  /**
   * Whether the hash (and data) exists in the store or not.
   *
   * @param hash
   * @return true if the object exists
   */
  public boolean contains(Hash hash) throws IOException {
    // Only the metadata store is asked; a hash counts as present when it has metadata.
    return metadataStore.contains(hash);
  }

  public Archive(DataStore dataStore, MetadataStore metadataStore) {
    this.dataStore = dataStore;
    this.metadataStore = metadataStore;
  }

  public void setDataAnalyzers(List<DataAnalyzer> dataAnalyzers) {
    // Each analyzer's query is narrowed to plain, original data: the four special subtypes and
    // records marked IS_DERIVED are excluded. An analyzer whose query is null is left out of the
    // map, so it is never run and not returned by getDataAnalyzers. The LinkedHashMap keeps list
    // order, which is the order analyses run in.
    this.dataAnalyzers = new LinkedHashMap<DataAnalyzer, Query>();
    for(DataAnalyzer analyzer : dataAnalyzers) {
      analyzer.setArchive(this);
      BooleanQuery bq = new BooleanQuery();
      Query dataQuery = analyzer.getAnalysisQuery();
      if(dataQuery != null) {
        bq.add(dataQuery, BooleanClause.Occur.MUST);
        bq.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"),
          BooleanClause.Occur.MUST_NOT);
        bq.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.collection"),
          BooleanClause.Occur.MUST_NOT);
        bq.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.query"),
          BooleanClause.Occur.MUST_NOT);
        bq.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.object"),
          BooleanClause.Occur.MUST_NOT);
        bq.add(IS_DERIVED.getQuery(true), BooleanClause.Occur.MUST_NOT);
        this.dataAnalyzers.put(analyzer, bq);
      }
    }
  }

  public List<DataAnalyzer> getDataAnalyzers() {
    // Returns a copy; changing it does not change the configured analyzers.
    return new ArrayList<DataAnalyzer>(dataAnalyzers.keySet());
  }

  /**
   * Gets an iterator for all the hashes in the store
   *
   * @return An iterator for all hashes in the store
   */
  public CloseableIterator<Hash> iterator() throws IOException {
    return iterator(new MatchAllDocsQuery());
  }

  /**
   * Gets an iterator for all the results of a query
   *
   * @param query A query 
   * @return An iterator over the query
   */
  public CloseableIterator<Hash> iterator(Query query) throws IOException {
    // A null query means all hashes.
    if(query == null) {
      return iterator();
    }
    return metadataStore.iterator(query);
  }

  /**
   * Counts the number of results for a query.
   *
   * @param query  A query
   * @return  The number of results in the query
   */
  public int count(Query query) throws IOException {
    return metadataStore.count(query);
  }

  public Query getFullTextQuery(String query) throws ParseException {
    return metadataStore.getFullTextQuery(query);
  }

  public Query getFullTextQuery(String query, Collection<Property<String>> properties) throws ParseException {
    return metadataStore.getFullTextQuery(query, properties);
  }

  /**
   * Gets a list of distinct values for a property.
   *
   * @param property The property to get values for
   * @return  A list of distinct values
   */
  public List<String> getValues(Property property) throws IOException {
    return metadataStore.getValues(property);
  }

  /**
   * Gets a list of distinct values for a property.
   *
   * @param property The property to get values for
   * @param prefix A prefix filter
   * @return  A list of distinct values that have the same prefix
   */
  public List<String> getValues(Property property, String prefix) throws IOException {
    return metadataStore.getValues(property, prefix);
  }

  /**
   * Gets a list of distinct values for a property and a hierarchical delimiter
   *
   * @param property The property to get values for
   * @param prefix A prefix filter
   * @param delimiter A hierarchical delimiter
   * @return  A list of distinct values that are unique for the hierarchical value
   */
  public List<String> getValues(Property property, String prefix, String delimiter) throws IOException {
    return metadataStore.getValues(property, prefix, delimiter);
  }

  /**
   * Gets the min and max long values for a given numeric property.
   *
   * @param property A property with Long values
   */
  public long[] getMinMaxLong(Property<Long> property) throws IOException {
    return metadataStore.getMinMaxLong(property);
  }

  /**
   * Applies a filter over the hash store.
   *
   * @param facet
   * @return A bit set where the bits corresponding to the hashes in the query are set.
   */
  public OpenBitSet getBitSet(Facet facet) throws IOException {
    return metadataStore.getBitSet(facet);
  }

  public Collection<ValueFrequency> getValueFrequencies(Collection<String> fieldNames, Collection<String> ignoreValues,
                                                        int maxValues) throws IOException {
    return metadataStore.getValueFrequencies(fieldNames, ignoreValues, maxValues);
  }

  public TopHashes search(Query query, int maxResults) throws IOException {
    return metadataStore.search(query, maxResults);
  }

  public TopHashes search(Query query, int maxResults, int offset) throws IOException {
    return metadataStore.search(query, maxResults, offset);
  }

  public TopHashes search(Query query, Sort sort, int maxResults) throws IOException {
    return metadataStore.search(query, sort, maxResults);
  }

  public TopHashes search(Query query, Sort sort, int maxResults, int offset) throws IOException {
    return metadataStore.search(query, sort, maxResults, offset);
  }

  public String[] getHighlights(Hash hash, Property property, Query query, int fragSize, int maxFrags) throws IOException {
    return metadataStore.getHighlights(hash, property, query, fragSize, maxFrags);
  }


  /**
   * Gets metadata stored with a hash.
   * @param hash
   * @param property
   */
  public <T> T getMetadataValue(Hash hash, Property<T> property) throws IOException {
    return metadataStore.getValue(hash, property);
  }

  public <T> List<T> getMetadataValues(Hash hash, Property<T> property) throws IOException {
    return metadataStore.getValues(hash, property);
  }

  public Collection<Property> getMetadataProperties(Hash hash) throws IOException {
    Metadata meta = metadataStore.get(hash);
    return meta.getProperties();
  }
  
  public Map<Property, List> getMetadataValueMap(Hash hash, Collection<Property> fieldNames) throws IOException {
    return metadataStore.getValueMap(hash, fieldNames);
  }
  
  public Map<Property, List> getMetadataValueMap(Hash hash) throws IOException {
    return metadataStore.getValueMap(hash);
  }

  /**
   * Refreshes the index so the latest changes are visible.
   */
  public void refresh() throws IOException {  
    metadataStore.refresh();
  }

  /**
   * Gets the current version of the index. Can be used to detect changes
   * @return The current version of the backing index
   */
  public long getCurrentVersion() {
    return metadataStore.getCurrentVersion();
  }

  /**
   * Unlike performAnalyses, this matches each analyzer's own query against the in-memory metadata,
   * without the subtype and derived exclusions, and stores nothing.
   */
  public void analyze(ArchivedData data) throws Exception {
    for(DataAnalyzer da : dataAnalyzers.keySet()) {
      Query q = da.getAnalysisQuery();
      if(q != null && data.metadata.matchesQuery(q)) {
        da.analyze(data);
      }
    }
  }

  public void cancelAnalyses() {
    // Only flags the running analysis; it stops before its next hash, commits, and performAnalyses
    // returns false. This method is not synchronized, so it can be called while performAnalyses
    // holds the lock.
    if(currentAnalysis != null) {
      currentAnalysis.reset = true;
    }
  }

  /**
   * Performs the analyses for this archive. The method is synchronized so that only
   * one is executed at a time.
   *
   * Returns true if the analyses completed successfully.
   */
  public synchronized boolean performAnalyses() throws IOException {
    // The analyses run on the calling thread. With no analyzers set there is nothing to do and the
    // result is true.
    if(dataAnalyzers != null) {
      currentAnalysis = new AnalysisRunnableNew();
      currentAnalysis.run();
      return currentAnalysis.finished;
    }
    return true;
  }

  public void setAutoCommit(boolean autoCommit) {
    this.autoCommit = autoCommit;
  }

  public boolean isAutoCommit() {
    return autoCommit;
  }

  public void commit() throws IOException {
    // if the commit is already running, skip this one
    if(pendingCommit.compareAndSet(false, true)) {    
      try {
        boolean commitPerformed = metadataStore.commit();
        if(commitPerformed && listeners != null) {
          for(ArchiveListener listener : listeners) {
            listener.commitPerformed();
          }
        }
      } finally {
        pendingCommit.set(false);
      }
    }
  }

  public void rollback() throws IOException {
    metadataStore.rollback();
  }

  /**
   * The lookup makes a new ReentrantLock for a hash it has no entry for; callers share the
   * returned lock to guard one hash. Checked lookup failures are rethrown unchecked.
   */
  protected Lock getLock(Hash hash) {
    try {
      return lockLookup.lookup(hash);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private class AnalysisRunnable implements Runnable {

    private ArchivedData archivedData;

    private DataAnalyzer dataAnalyzer;

    private AnalysisRunnable(ArchivedData archivedData,
                             DataAnalyzer dataAnalyzer) {
      this.archivedData = archivedData;
      this.dataAnalyzer = dataAnalyzer;
    }
    
    public void run() {
      try {
        dataAnalyzer.analyze(archivedData);
        archivedData.store(false);
      } catch (Exception e) {
        log.error("Error during archive analysis", e);
      }  
    }
  }

  private class AnalysisRunnableNew implements Runnable {

    // can be set by the user of the analysis to reset/stop it
    private volatile boolean reset = false;
    private volatile boolean finished = false;

    public void run() {
      try {
        // The metadata store is refreshed after each analyzer, so the next analyzer's query sees
        // the changes made by this one.
        for(DataAnalyzer dataAnalyzer : dataAnalyzers.keySet()) {
          int count = 0;
          long start = System.currentTimeMillis();
          CloseableIterator<Hash> hashes = iterator(dataAnalyzers.get(dataAnalyzer));
          try {
            while(hashes.hasNext()) {
              // Yields on every item and stops on reset or interrupt. Returning here still closes
              // the iterator and commits in the finally blocks, but leaves finished false.
              Thread.yield();
              if(reset || Thread.currentThread().isInterrupted()) {
                return;
              }
              Hash hash = hashes.next();
              ArchivedData archivedData = new ArchivedData(hash, Archive.this);
              // A failing analyzer is logged and the record is still stored, without a commit, so
              // one bad item does not stop the run.
              try {
                dataAnalyzer.analyze(archivedData);
              } catch (Exception e) {
                log.error("Error during archive analysis", e);
              }
              archivedData.store(false);
              count++;
            }
          } finally {
            hashes.close();
          }
          // refresh the metadata store after each analyzer
          metadataStore.refresh();
          long end = System.currentTimeMillis();
        }
        finished = true;
      } catch (Exception e) {
        log.error("Error during archive analysis", e);
      } finally {
        // force a commit - doesn't matter if it was pending
        try {
          // This calls the store directly, so it skips the pendingCommit guard and does not notify
          // listeners.
          metadataStore.commit();
        } catch (IOException e) {
          log.error("Error during commit", e);
        }
      }
    }
  }

  private class ArchivedIterator implements CloseableIterator<Archived> {

    private final CloseableIterator<Hash> iterator;
    Hash current;

    private ArchivedIterator(CloseableIterator<Hash> iterator) {
      this.iterator = iterator;
    }

    public boolean hasNext() {
      return iterator.hasNext();
    }

    public Archived next() {
      current = iterator.next();
      try {
        return getArchived(current);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Removes the hash last returned by next, including its references and derived records;
     * checked exceptions are rethrown unchecked.
     */
    public void remove() {
      try {
        Archive.this.remove(current);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void close() throws IOException {
      iterator.close();
    }
  }


  public void setListeners(List<ArchiveListener> listeners) {
    // The given list is kept as is, so addListener later appends to the caller's list.
    this.listeners = listeners;
  }

  public List<ArchiveListener> getListeners() {
    return listeners;
  }

  public void addListener(ArchiveListener listener) {
    // The list is created lazily, so getListeners returns null until a listener is added or set.
    if(listeners == null) {
      listeners = new ArrayList<ArchiveListener>();
    }
    listeners.add(listener);
  }
}
