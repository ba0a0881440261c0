/*
 * In-memory metadata record that maps each Property to a list of values, tied to an optional Hash
 * mirrored as the single value of HASH. Value mutators change a list, set dirty and, while
 * logEntries is on, append a LogEntry describing the change. apply replays a list of such entries
 * onto this record. matchesQuery tests the record against a Lucene query by indexing it alone into
 * a temporary in-memory index.
 */
package com.calvitia.metadata;

import com.calvitia.hash.Hash;
import com.calvitia.metadata.log.LogEntry;
import com.calvitia.metadata.log.RemoveLogEntry;
import com.calvitia.metadata.log.RemoveValuesEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.RAMDirectory;

public class Metadata implements TakesMetadata, HasMetadata {

  public Metadata() {
  }

  public Metadata(Hash hash) {
    setHash(hash);
  }

  protected Metadata(Hash h, Map<Property, List> map) {
    this.map = map;
    hash = h;
  }

  /**
   * Returns early when the hash is unchanged, including when both are null. Setting null clears
   * the field but leaves the old HASH value in the map. Hash changes are never logged.
   */
  public void setHash(Hash newHash) {
    if (hash != null) {
      if (newHash != null && newHash.equals(hash))
        return;
    } else if (newHash == null)
      return;
    if (newHash != null) {
      List hlist = getList(HASH, true);
      hlist.clear(); // hash should always have one value
      hlist.add(newHash.toString());
    }
    hash = newHash;
    dirty = true;
  }

  public Hash getHash() {
    return hash;
  }

  public boolean isDirty() {
    return dirty;
  }

  /**
   * Replaces every value with o. Example: with [a, b], setValue(a) leaves [a] and returns true;
   * with [a] it returns false without logging or marking dirty. A null o is ignored.
   */
  public <T> boolean setValue(Property<T> property, T o) {
    if (o == null)
      return false;
    List hlist = getList(property, true);
    if (hlist.size() == 1 && hlist.contains(o))
      return false;
    hlist.clear();
    hlist.add(o);
    if (logEntries)
      log(property.getValueType().getSetLogEntry(property, o));
    dirty = true;
    return true;
  }

  /**
   * With create true, a missing property gets a new empty list stored in the map; with false, a
   * missing property yields null.
   */
  private List getList(Property property, boolean create) {
    List list = map.get(property);
    if (list == null && create) {
      list = new ArrayList();
      map.put(property, list);
    }
    return list;
  }

  public <T> boolean addValue(Property<T> property, T o) {
    if (o == null)
      return false;
    List hlist = getList(property, true);
    // Values stay distinct by equals, so adding one already present returns false and logs
    // nothing.
    if (hlist.contains(o)) {
      return false;
    }
    hlist.add(o);
    if (logEntries)
      log(property.getValueType().getAddLogEntry(property, o));
    dirty = true;
    return true;
  }

  public <T> T getValue(Property<T> property) {
    List<T> list = getList(property, false);
    if (list != null && list.size() > 0)
      return list.get(0);

    return null;
  }

  /**
   * Returns the backing list itself, or null if the property was never set; edits made through it
   * skip dirty and logging.
   */
  public <T> List<T> getValues(Property<T> property) {
    return getList(property, false);
  }

  public <T> boolean hasValue(Property<T> property, T value) {
    List<T> list = map.get(property);
    if (list != null) {
      return list.contains(value);
    }
    return false;

  }

  public boolean hasValue(Property property) {
    List list = map.get(property);
    if (list != null && list.size() > 0)
      return true;
    return false;

  }

  /**
   * A property whose list is present but empty still counts: it is removed, logged and marks the
   * record dirty.
   */
  public boolean remove(Property property) {
    if (map.containsKey(property)) {
      map.remove(property);
      if (logEntries)
        log(new RemoveValuesEntry(property));
      dirty = true;
      return true;
    } else
      return false;
  }

  public <T> boolean remove(Property<T> property, T value) {
    List<T> existing = map.get(property);
    if (existing != null) {
      boolean update = false;
      // Iterates backward so that removing by index does not skip the next element; every equal
      // copy goes, and one log entry is recorded.
      for (int i = existing.size() - 1; i >= 0; i--) {
        T t = existing.get(i);
        if (t.equals(value)) {
          existing.remove(i);
          update = true;
        }
      }
      if (update) {
        if (logEntries)
          log(new RemoveLogEntry<T>(property, value));
        dirty = true;
        return true;
      } else {
        return false;
      }

    } else {
      return false;
    }

  }

  /**
   * A live view of the map's keys.
   */
  public Collection<Property> getProperties() {
    return map.keySet();
  }

  public void setBoost(float boost) {
    this.boost = boost;
  }

  public float getBoost() {
    return boost;
  }

  private void log(LogEntry entry) {
    // The log is created on first use, so a record with no logged changes returns null from
    // getLog.
    if (log == null) {
      log = new ArrayList();
    }
    log.add(entry);
  }

  public List<LogEntry> getLog() {
    return log;
  }

  public void apply(List<LogEntry> entries) throws IOException {
    // Entries are applied in list order.
    for (LogEntry entry : entries) {
      entry.applyTo(this);
    }
  }

  public Map<Property, List> getValueMap(Collection<Property> properties)
      throws IOException {
    HashMap<Property, List> vmap = new HashMap<Property, List>();
    for (Property p : properties) {
      if (map.containsKey(p)) {
        // Lists are shared rather than copied, and requested properties that are absent are left
        // out instead of being mapped to null.
        vmap.put(p, map.get(p));
      }
    }
    return vmap;
  }

  public Map<Property, List> getValueMap() throws IOException {
    // Returns the backing map, not a copy.
    return map;
  }

  public boolean matchesQuery(Query query) throws IOException {
    if (query == null)
      return true;

    // The record becomes the only document in a throwaway index, so exactly one hit means the
    // query matches it.
    RAMDirectory dir = new RAMDirectory();

    Document document = MetadataStore.mapToDocument(map);
    IndexWriter writer = new IndexWriter(dir, new PatternAnalyzer(), true,
        IndexWriter.MaxFieldLength.UNLIMITED);
    writer.addDocument(document);
    writer.close();

    // Runs only after writer.close, once indexing of the document has finished.
    ValueType.recycleFields(document);

    IndexReader reader = IndexReader.open(dir, true);
    IndexSearcher searcher = new IndexSearcher(reader);
    TopDocs td = searcher.search(query, 1);
    reader.close();
    return td.totalHits == 1;
  }

  /**
   * Keyword property holding the string form of the hash.
   */
  public static final Property<String> HASH = new Property<String>("hash",
      ValueType.KEYWORD);
  protected Hash hash;
  protected Map<Property, List> map = new HashMap();
  /**
   * Every mutator in this class sets this flag, and nothing in this class resets it.
   */
  protected boolean dirty = false;
  protected List<LogEntry> log;
  protected float boost;
  /**
   * When false, mutators skip building log entries.
   */
  protected boolean logEntries = true;
}
