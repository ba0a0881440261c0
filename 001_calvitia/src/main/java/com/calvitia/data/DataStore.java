package com.calvitia.data;

import com.calvitia.hash.BufferFactory;
import com.calvitia.hash.Hash;
import com.calvitia.hash.MessageDigestFactory;
import com.calvitia.io.EncryptionChallenge;
import com.calvitia.io.ProgressListener;
import com.calvitia.io.RandomAccessEncryptedFileReader;
import com.calvitia.io.RandomAccessEncryptedFileWriter;
import com.calvitia.io.RandomAccessFileReader;
import com.calvitia.io.RandomAccessInputStream;
import com.calvitia.io.RandomAccessOutputStream;
import com.calvitia.io.RandomAccessReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;

import javax.security.auth.login.FailedLoginException;

/**
 * Storage object for data stored by hash. Each file is stored with a file name which
 * is the hash of the stored data.
 */
abstract public class DataStore {

  /**
   * Hash.valueOf of an empty byte array. A zero-length file means a removed entry, except when its
   * name equals this hash; then it is a real empty object.
   */
  public static Hash EMPTY_FILE_HASH = Hash.valueOf(new byte[0]);

  protected Key encryptKey = null;
  protected int blockSize;
  
  public DataStore() {
  }
  public DataStore(Key encryptKey) {
    this.encryptKey = encryptKey;
  }

  /**
   * If the stored hint does not validate, it is replaced by a new one generated from the current
   * key.
   */
  protected void init() throws FailedLoginException, IOException {
    if(encryptKey != null) {
      // blockSize is set only for encrypted stores, stays 0 otherwise, and is read only when
      // encryptKey is non-null.
      blockSize = RandomAccessEncryptedFileReader.getBlockSize(encryptKey);
    }
    byte[] encryptionHint = getEncryptionHint();
    if(!validateEncryption(encryptionHint)) {
      storeEncryptionHint(generateEncryptionHint());
    }
  }
 
  /**
   * Returns an input stream for reading from the data store with the given hash
   * @return the input stream, null if no data exists for the given hash
   * @throws IOException
   */
  public InputStream get(Hash hash) throws IOException, GeneralSecurityException {
    return get(hash, false);
  }
  
  /**
   * Returns an input stream for reading from the data store with the given hash
   * @return the input stream, null if no data exists for the given hash
   * @throws IOException
   */
  public InputStream get(Hash hash, boolean validate) throws IOException, GeneralSecurityException {
    // Keep the caller's hash. Verification digests the decrypted content, while the file is named
    // by the encrypted hash.
    Hash oldHash = hash;
    if(encryptKey != null) {
      // Files are named by the hash encrypted with the store key, so lookups must apply the same
      // transform as store().
      hash = hash.encrypt(encryptKey);
    }
    File file = getFile(hash);
    // A zero-length file counts as present only when the name hash equals EMPTY_FILE_HASH;
    // otherwise it is a removed entry.
    if(file != null && file.exists() && (file.length() > 0 || EMPTY_FILE_HASH.equals(hash))) {
      InputStream is = null;
      // Does the data have a special access method?
      if(encryptKey != null) {
        // Encrypted files must be read through the decrypting reader. A plain FileInputStream
        // would return ciphertext.
        RandomAccessReader wind = new RandomAccessEncryptedFileReader(file, encryptKey);
        is = new RandomAccessInputStream(wind);
        if(validate) {
          is = new VerifyingInputStream(is, MessageDigestFactory.getThreadLocal(), oldHash);
        }
        return is;
      } else {
          is = new FileInputStream(file);
        if(validate) {
          MessageDigest digest = MessageDigestFactory.getThreadLocal();
          is = new VerifyingInputStream(is, digest, oldHash);
        }
        return is;
      }
    } else {
      // A missing or removed entry gives null, not an exception.
      return null;
    }
  }
  /**
   * Creates a temp file in the temp directory.  This file is used to
   * create the result file, however until it is passed to finishStore, it
   * does not exist in the data store.
   * @throws IOException
   */
  protected abstract File createTempFile() throws IOException;
  
  
  /**
   * Places the supplied inputstream in the data store, blocks until the input stream is completely read.
   * The resulting file is named by the hash of its data.
   * @param inputStream
   * @return the hash of the stored data
   * @throws IOException
   */
  public Hash store(InputStream inputStream) throws IOException, GeneralSecurityException {
    return store(inputStream, null);  
  }
  
  /**
   * Places the supplied inputstream in the data store, blocks until the input stream is completely read.
   * The resulting file is named by the hash of its data.
   * @param inputStream
   * @return the hash of the stored data
   * @throws IOException
   */
  public Hash store(InputStream inputStream, Hash expectedHash) throws IOException, GeneralSecurityException {
    // The digest covers the plaintext as it is read, so the returned hash names the content
    // whether or not it is encrypted on disk.
    MessageDigest digest = MessageDigestFactory.getThreadLocal();
    DigestInputStream digestStream = new DigestInputStream(inputStream, digest);
    File temp;
    Hash hash;
    try {
      temp = createTempFile();
      OutputStream out = null;
      if(encryptKey != null) {
        out = new RandomAccessOutputStream(new RandomAccessEncryptedFileWriter(temp, encryptKey));
      } else {
        out = new FileOutputStream(temp);
      }
      try {
        byte[] buffer = BufferFactory.getThreadLocal();
        int count;
        while((count = digestStream.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
        // The digest is taken only after end of input, so it covers every byte written to the temp
        // file.
        hash = new Hash(digest.digest());
      } finally {
        // The output is closed before the input, and each is closed even if the copy fails.
        out.close();
      }
    } finally {
      digestStream.close();
    }
    // On a mismatch the temp file is deleted before throwing, so nothing reaches the store.
    if(expectedHash != null && !expectedHash.equals(hash)) {
      temp.delete();
      throw new DataIntegrityException(expectedHash, hash);
    }
    // Callers get the plaintext hash, and finishStore gets the encrypted name. get, remove and
    // contains re-encrypt the plaintext hash.
    Hash storeHash = hash;
    if(encryptKey != null) {
      storeHash = storeHash.encrypt(encryptKey);
    }
    // finishStore returns false when the content already existed; the result is ignored here.
    finishStore(temp, storeHash);
    return hash;
  }
  /**
   * Return a random access reader for the file with the given hash.  If encryption is used,
   * the reader decrypts the data with the store's key.
   * @param hash
   * @return The random access reader, null if no file exists for the given hash
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public RandomAccessReader getRandomAccessReader(Hash hash) throws IOException, GeneralSecurityException {
    if(encryptKey != null) {
      hash = hash.encrypt(encryptKey);
    }
    File file = getFile(hash);
    if(file != null && file.exists() && (file.length() > 0 || EMPTY_FILE_HASH.equals(hash))) {
      if(encryptKey != null) {
        return new RandomAccessEncryptedFileReader(file, encryptKey);
      } else {
        return new RandomAccessFileReader(file);
      }
    } else {
      return null;
    }
  }

  /**
   * Returns the file with the given hash
   * @param hash
   * @throws IOException
   */
  protected abstract File getFile(Hash hash) throws IOException, GeneralSecurityException;
  /**
   * Called when a write is done.  In the local file implementation,
   * this is where the file is moved into the permanent store.
   * @param file
   * @param hash 
   * @return true if the file was actually stored, false if the file already existed
   * @throws IOException
   */
  protected abstract boolean finishStore(File file, Hash hash) throws IOException, GeneralSecurityException;
  
  /**
   * Removes the data with the given hash
   * @param hash
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public boolean remove(Hash hash) throws IOException, GeneralSecurityException {
    // Takes a plaintext hash; the subclass sees only the encrypted name.
    if(encryptKey != null) {
      hash = hash.encrypt(encryptKey);
    }
    return removeInternal(hash);
  }
  
  /**
   * Internal function to remove the data with the given hash.  If encryption is used, the
   * hash is the encrypted hash.
   * @param hash
   * @throws IOException
   */
  protected abstract boolean removeInternal(Hash hash) throws IOException, GeneralSecurityException;
  
  /**
   * Returns true if data exists for the given hash
   * @param hash
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public boolean contains(Hash hash) throws IOException, GeneralSecurityException {
    if(encryptKey != null) {
      hash = hash.encrypt(encryptKey);
    }
    return containsInternal(hash);
  }
  
  /**
   * Internal function to contains the data with the given hash.  If encryption
   * is used, the hash is the encrypted hash.
   * @param hash
   * @throws IOException
   */
  protected abstract boolean containsInternal(Hash hash) throws IOException, GeneralSecurityException;
  
  /**
   * Returns an iterator over the files in the data store, skipping deleted entries.
   * <p>
   * When using encryption, the hashes iterated over will be unencrypted hashes.
   */
  public DataIterator iterator() {
    return iterator(false);
  }  
  
  /**
   * Returns an iterator over the files in the data store.
   * <p>
   * When using encryption, the hashes iterated over will be unencrypted hashes.
   * @param includeDeletes Iterate over deleted entries as well
   */
  public DataIterator iterator(final boolean includeDeletes) {
    // Wraps the subclass iterator to skip deleted entries and to return plaintext hashes.
    final DataIterator iterator = iteratorInternal();
    return new DataIterator() {
      Hash next;
      boolean ready;
      public boolean hasNext() {
        // The ready flag makes repeated hasNext calls return the same entry. Calling next without
        // hasNext returns the previous entry again, or null at the start.
        if(ready) return true;
        if(iterator.hasNext()) {
          next = iterator.next();
          // Skips a run of deleted entries. If the last entry is itself deleted, the check below
          // reports the end.
          while(!includeDeletes && iterator.deleted() && iterator.hasNext()) {
            next = iterator.next();
          }
          if(!includeDeletes && iterator.deleted()) return false;
          ready = true;
          return true;
        } else {
          return false;
        }
      }
      public Hash next() {
        ready = false;
        Hash hash = next;
        if(encryptKey != null) {
          try {
            hash = hash.decrypt(encryptKey);
          } catch(GeneralSecurityException e) {
            // Iterator.next cannot throw checked exceptions, so decryption failures are rethrown
            // unchecked.
            throw new RuntimeException(e);
          }
        }
        return hash;
      }
      public void remove() {
        iterator.remove();
      }
      public void close() throws IOException {
        iterator.close();
      }
      public long size() {
        long len = iterator.size();
        if(encryptKey != null) {
          // The underlying size is the on-disk encrypted length. It is converted to plaintext
          // length with the blockSize set in init.
          len = RandomAccessEncryptedFileReader.getDecryptedDataLength(len, blockSize);
        }
        return len;
      }
      public long date() {
        return iterator.date();
      }
      public boolean deleted() {
        return iterator.deleted();
      }
    };
  }
  
  protected abstract DataIterator iteratorInternal();
  
  /**
   * Returns an output stream which can be written to and which commits data to the data store
   * after the stream is closed. If data with the resulting hash already exists, the new data is discarded.
   * @throws IOException
   */
  public DataStoreOutputStream getOutputStream() throws IOException {  
    return getOutputStream(null);
  }

  /**
   * Returns an output stream which can be written to and which commits data to the data store
   * after the stream is closed. If data with the resulting hash already exists, the new data is discarded.
   * @throws IOException
   */
  public DataStoreOutputStream getOutputStream(Hash expectedHash) throws IOException {  
    return new DataStoreOutputStream(this, expectedHash);
  }
 
  public void close() throws IOException {
  }

 
  /**
   * Returns true if the encryption code generated with the given hint matches the
   * encryption code on file.
   * @param hintBytes
   * @throws FailedLoginException
   * @throws IOException
   */
  protected boolean validateEncryption(byte[] hintBytes) throws FailedLoginException, IOException {
    return EncryptionChallenge.validateKey(encryptKey, hintBytes);
  }
 
  /**
   * Generates a challenge for encryption validation
   * @throws IOException
   */
  protected byte[] generateEncryptionHint() throws IOException {
    return EncryptionChallenge.generateChallenge(encryptKey);
  }
  /**
   * Returns the challenge key.  If not supplied, a new data store must be initialized with a 
   * challenge key
   * @throws IOException
   */
  protected abstract byte[] getEncryptionHint() throws IOException;
  /**
   * Stores the challenge key
   * @param encryptionHint
   * @throws IOException
   */
  protected abstract void storeEncryptionHint(byte[] encryptionHint) throws IOException;
  
  public void sync(boolean upload, boolean download) throws IOException, FailedLoginException, InterruptedException {
    sync(upload, download, null);
  }
  
  /**
   * Synchronizes this data store with another copy of it. The base implementation does nothing.
   * @param upload Push local files to the other data store
   * @param download Download files missing from this data store
   * @param listener Progress listener, may be null
   * @throws IOException if one of the copy processes fails
   * @throws InterruptedException 
   * @throws FailedLoginException 
   */
  public synchronized void sync(boolean upload, boolean download, ProgressListener listener) throws IOException, FailedLoginException, InterruptedException {
  }
  
  /**
   * Applies the same encryption choice as store(); DataStoreOutputStream writes through this.
   */
  protected OutputStream getFileOutputStream(File file) throws IOException {
    OutputStream out = null;
    if(encryptKey != null) {
      out = new RandomAccessOutputStream(new RandomAccessEncryptedFileWriter(file, encryptKey));
    } else {
      out = new FileOutputStream(file);
    }
    return out;
  }
}
