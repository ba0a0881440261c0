package com.calvitia.data;

import com.calvitia.hash.Hash;
import com.calvitia.hash.MessageDigestFactory;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;

/**
 * An output stream which can be written to and which commits its data to the data store
 * when the stream is closed. If data with the resulting hash already exists, the new data is discarded.
 */
  public class DataStoreOutputStream extends FilterOutputStream {
    private Hash hash;
    private File file;
    private DataStore store;
    private boolean closed = false;
    private Hash expectedHash = null;
    private boolean preExisting = false; // if true the file already existed
    
    protected DataStoreOutputStream(DataStore store, Hash expectedHash) throws IOException {
      // FilterOutputStream needs a target at construction. The out field is assigned once the temp
      // file exists.
      super(null);
      this.store = store;
      file = store.createTempFile();
      out = store.getFileOutputStream(file);
      // The digest wraps the possibly encrypting stream, so it sees plaintext bytes. This is a
      // separate digest instance, not the per-thread one used by store().
      out = new DigestOutputStream(out, MessageDigestFactory.newMessageDigest());
      this.expectedHash = expectedHash;
    }
    
    public void close() throws IOException {
      if(!closed) {
        // The digest is read before super.close.
        hash = new Hash(((DigestOutputStream)out).getMessageDigest().digest());
        super.close();
        // On a mismatch the temp file is deleted and closed stays false.
        if(expectedHash != null && ! expectedHash.equals(hash)) {
          file.delete();
          throw new DataIntegrityException(expectedHash, hash);
        }
        try {
          Hash storeHash = hash;
          if(store.encryptKey != null) {
            storeHash = storeHash.encrypt(store.encryptKey);
          }
          preExisting = ! store.finishStore(file, storeHash);
        } catch (GeneralSecurityException e) {
          throw new IOException(e.getMessage());
        }
        // Set only after finishStore succeeds, so isPreExisting reports a result only after a
        // successful close.
        closed = true;
      }
    }
    // note: only works after close() is called
    public boolean isPreExisting() {
      return closed && preExisting;
    }
    public Hash getHash() throws IOException {
      if(hash == null) {
        throw new IOException("StoreOutputStream must be closed before hash is computed");
      }
      return hash;
    }
    public void cancel() throws IOException {
      super.close();
      file.delete();
    }
    /**
     * These forward straight to out. FilterOutputStream's default write(byte[], int, int) would
     * write one byte at a time.
     */
    public void write(int b) throws IOException {
      out.write(b);
    }
    public void write(byte[] bytes) throws IOException {
      out.write(bytes);
    }
    public void write(byte[] bytes, int off, int len) throws IOException {
      out.write(bytes, off, len);
    }
  }
