/*
 * Common base for archived items. It holds the owning archive, the item's hash, a dirty flag and
 * the metadata, which is loaded lazily. Mutators load the full `Metadata` into memory and mark the
 * item dirty only when the `Metadata` reports a change. Readers avoid loading it: they use the
 * in-memory copy if one exists, otherwise query the archive by hash, and otherwise return an empty
 * result. Storing is left to subclasses.
 */
package com.calvitia.archive;

import com.calvitia.hash.Hash;
import com.calvitia.metadata.Metadata;
import com.calvitia.metadata.Property;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseArchived
  implements Archived {

  protected Metadata metadata;
  protected Hash hash;
  protected Archive archive;
  private boolean dirty = false;

  protected BaseArchived(Archive archive) {
    this.archive = archive;
  }

  protected void setArchive(Archive archive) {
    this.archive = archive;
  }

  /**
   * Keeps an already loaded `Metadata` pointing at the same hash as the item.
   */
  protected void setHash(Hash hash) {
    this.hash = hash;
    if(metadata != null) {
      metadata.setHash(hash);
    }
  }

  /**
   * Loads metadata for a known hash from the archive, falling back to a fresh `Metadata` bound to
   * that hash; an item without a hash gets unbound, empty metadata.
   */
  protected Metadata getMetadata()
    throws IOException {
    if(metadata == null) {
      if(hash != null) {
        metadata = archive.getMetadata(hash);
        if(metadata == null) {
          metadata = new Metadata(hash);
        }
      } else {
        metadata = new Metadata();
      }
    }
    return metadata;
  }

  public Hash getHash() {
    return hash;
  }

  /**
   * Loops because `read` may return fewer bytes than asked. For an 8-byte buffer whose first read
   * yields 5, the second read asks for the remaining 3; end of stream before that throws
   * `EOFException`.
   */
  protected static void readFully(InputStream is, byte[] buf)
    throws IOException {
    int len = buf.length;
    int off = 0;
    int c = 0;
    while(len > 0) {
      c = is.read(buf, off, len);
      if(c == -1) {
        throw new EOFException();
      }
      off += c;
      len -= c;
    }
  }

  public abstract boolean store()
    throws IOException, GeneralSecurityException;

  /**
   * Removes the item from the archive and clears the hash; this does nothing when no hash is set.
   */
  public void delete()
    throws IOException, GeneralSecurityException {
    if(hash != null) {
      archive.remove(hash);
      hash = null;
    }
  }

  public <T> boolean addValue(Property<T> property, T value)
    throws IOException {
    Metadata meta = getMetadata();
    if(meta != null &&
       meta.addValue(property, value)) {
      setDirty(true);
      return true;
    }
    return false;
  }

  public <T> boolean setValue(Property<T> property, T value)
    throws IOException {
    Metadata meta = getMetadata();
    if(meta != null &&
       meta.setValue(property, value)) {
      setDirty(true);
      return true;
    }
    return false;
  }

  public <T> boolean remove(Property<T> property, T value)
    throws IOException {
    Metadata meta = getMetadata();
    if(meta != null &&
       meta.remove(property, value)) {
      setDirty(true);
      return true;
    }
    return false;
  }

  public <T> boolean remove(Property<T> property)
    throws IOException {
    Metadata meta = getMetadata();
    if(meta != null &&
       meta.remove(property)) {
      setDirty(true);
      return true;
    }
    return false;
  }

  /**
   * An item with a hash but no loaded metadata is checked through `getValue`, so the metadata is
   * not loaded.
   */
  public <T> boolean hasValue(Property<T> property)
    throws IOException {
    if(metadata != null) {
      return metadata.hasValue(property);
    } else if(hash != null) {
      return getValue(property) != null;
    } else {
      return false;
    }
  }

  /**
   * Orders by hash, so both items need a non-null hash.
   */
  public int compareTo(Archived archived) {
    return hash.compareTo(archived.getHash());
  }

  /**
   * Items are equal only when they share the same archive instance and have equal hashes; without
   * a hash, only the same object is equal.
   */
  public boolean equals(Object o) {
    if(o instanceof BaseArchived) {
      if(archive != ((BaseArchived)o).archive) {
        return false;
      }
      if(hash != null) {
        return hash.equals(((BaseArchived)o).getHash());
      } else {
        return super.equals(o);
      }
    }
    return false;
  }

  /**
   * Agrees with `equals`: items that have a hash hash through it, offset by 13, and the rest use
   * identity.
   */
  public int hashCode() {
    if(hash != null) {
      return hash.hashCode()-13;
    } else {
      return super.hashCode();
    }
  }

  public Collection<Property> getProperties()
    throws IOException {
    // get metadata
    if(metadata != null) {
      return metadata.getProperties();
    } else if(hash != null) {
      return archive.getMetadataProperties(hash);
    } else {
      return new ArrayList<Property>();
    }
  }

  public <T> T getValue(Property<T> property)
    throws IOException {
    // get metadata
    if(metadata != null) {
      return metadata.getValue(property);
    } else if(hash != null) {
      return archive.getMetadataValue(hash, property);
    } else {
      return null;
    }
  }

  /**
   * Returns null rather than an empty list when there is neither metadata nor a hash.
   */
  public <T> List<T> getValues(Property<T> property)
    throws IOException {
    // get metadata
    if(metadata != null) {
      return metadata.getValues(property);
    } else if(hash != null) {
      return archive.getMetadataValues(hash, property);
    } else {
      return null;
    }
  }

  public Map<Property, List> getValueMap(Collection<Property> properties)
    throws IOException {
    // get metadata
    if(metadata != null) {
      return metadata.getValueMap(properties);
    } else if(hash != null) {
      return archive.getMetadataValueMap(hash, properties);
    } else {
      return new HashMap<Property, List>();
    }
  }

  public Map<Property, List> getValueMap()
    throws IOException {
    // get metadata
    if(metadata != null) {
      return metadata.getValueMap();
    } else if(hash != null) {
      return archive.getMetadataValueMap(hash);
    } else {
      return new HashMap<Property, List>();
    }
  }

  /**
   * Without loaded metadata this walks `getValues`, and a null list means no match; `value` must
   * be non-null because it is the receiver of `equals`.
   */
  public <T> boolean hasValue(Property<T> property, T value)
    throws IOException {
    // get metadata
    if(metadata != null) {
      return metadata.hasValue(property, value);
    } else {
      // get all values and walk through them
      List<T> vals = getValues(property);
      if(vals == null) {
        return false;
      }
      for(T val: vals) {
        if(value.equals(val)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Subclasses set this on any change that needs storing and clear it after `store`.
   */
  protected void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  public boolean isDirty() {
    return dirty;
  }

  public Archive getArchive() {
    return archive;
  }
}
