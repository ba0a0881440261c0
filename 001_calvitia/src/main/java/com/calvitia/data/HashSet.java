/*
 * Keeps a set of hashes on disk by storing each hash's bytes as a BTree key with a null value. The
 * BTree sits on a file writer, which encrypts when a key is given. Changes reach the file through
 * store, which commits the BTree. close commits once and closes the writer, while closeAndDelete
 * truncates and deletes the file without committing. Set methods wrap checked failures in
 * RuntimeException because the Set interface cannot throw them.
 */
package com.calvitia.data;

import com.calvitia.btree.BTree;
import com.calvitia.hash.Hash;
import com.calvitia.io.RandomAccessEncryptedFileWriter;
import com.calvitia.io.RandomAccessFileWriter;
import com.calvitia.io.RandomAccessWriter;

import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for storing a Set of hashes. This class uses the btree
 */
public class HashSet extends AbstractSet<Hash> implements Set<Hash> {
  private static Logger log = LoggerFactory.getLogger(HashSet.class);
  
  private File mainFile;
  private Key encryption;
  // the btree used to store data.
  private BTree btree;
  private RandomAccessWriter writer;
  private boolean closed;
  
  public HashSet(File file, Key encryption) throws IOException {
    mainFile = file;
    this.encryption = encryption;
    if(encryption != null) {
      writer = new RandomAccessEncryptedFileWriter(mainFile, encryption);
    } else {
      writer = new RandomAccessFileWriter(mainFile);
    }
    try {
      // An IOException passes through unchanged; any other failure is logged and rethrown as an
      // IOException that carries only its message.
      btree = new BTree(writer, 32, 0);
    } catch(IOException e) {
      throw e;
    } catch(Exception e) {
      log.error("HashSet initialization error", e);
      throw new IOException(e.getMessage());
    }
  }
  
  public void close() throws IOException {
    if(!closed) {
      // closed is set before store, so a later close does nothing even if this commit throws.
      closed = true;
      store();
      writer.close();
    }
  }
  public void closeAndDelete() throws IOException {
    if(!closed) {
      closed = true;
      // The file is truncated to zero length before it is deleted; no commit happens on this path.
      writer.setLength(0);
      writer.close();
      mainFile.delete();
    }
  }
  
  public synchronized void store() throws IOException {
    try {
      btree.commit();
    } catch(IOException e) {
      throw e;
    } catch(Exception e) {
      log.error("HashSet commit error", e);
      throw new IOException(e.getMessage());
    }
  }
  
  public boolean add(Hash hash) {
    try {
      // Membership is held as keys only, and the result is whatever btree.put reports.
      return btree.put(hash.getBytes(), null);
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void clear() {
    try {
      btree.clear();
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean contains(Object o) {
    // A non-Hash argument yields false instead of a ClassCastException; remove follows the same
    // rule.
    if(o instanceof Hash) {
      try {
        return btree.contains(((Hash)o).getBytes());
      } catch(Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      return false;
    }
  }

  public boolean isEmpty() {
    return btree.isEmpty();
  }

  public Iterator<Hash> iterator() {
    final Iterator<BTree.DataKey> btreeIter = btree.iterator();
    return new Iterator<Hash>() {
      public boolean hasNext() {
        return btreeIter.hasNext();
      }
      public Hash next() {
        // Each key's bytes are wrapped in a new Hash.
        return new Hash(btreeIter.next().key);
      }
      public void remove() {
        btreeIter.remove();
      }
    };
  }

  public boolean remove(Object o) {
    if(o instanceof Hash) {
      try {
        return btree.remove(((Hash)o).getBytes());
      } catch(Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      return false;
    }
  }

  /**
   * Warning: expensive to call because it iterates over every element of the data
   */
  public int size() {
    // The count is rebuilt by walking every key, so the cost grows with the set's size.
    int count = 0;
    Iterator it = btree.iterator();
    while(it.hasNext()) { it.next(); count++; }
    return count;
  }
  
  
  /**
   * Adds a hash twice, removes one hash twice and adds a second hash, committing after every step.
   */
  public static void main(String args[]) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update("hello world".getBytes());
      SecretKeySpec skeySpec = new SecretKeySpec(md.digest(), "AES");
      File backup = new File("/Users/sample/Desktop/hashtest/hashes");
      HashSet hs = new HashSet(backup, skeySpec);
      System.out.println("test 1");
      hs.add(Hash.valueOf("hello"));
      hs.store();
      System.out.println("test 2");
      hs.add(Hash.valueOf("hello"));
      hs.store();
      System.out.println("test 3");
      hs.add(Hash.valueOf("hello2"));
      hs.store();
      System.out.println("test 4");
      hs.remove(Hash.valueOf("hello"));
      hs.store();
      System.out.println("test 5");
      hs.remove(Hash.valueOf("hello"));
      hs.store();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
