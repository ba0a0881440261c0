/*
 * Keeps an append-only metadata log in a file, encrypted when a key is given, and rotates it into
 * a DataStore on demand. `archive()` closes the current log, renames the file to a ".OLD" sibling
 * and opens a fresh log at the original path. It then stores the old bytes as the signature, an
 * 8-byte big-endian millisecond timestamp and the gzip-compressed log, and returns the stored
 * hash. `restore` and `getDate` read that layout back. `log`, `commit`, `rollback`, `close` and
 * `archive` synchronize on the instance because `archive` swaps the underlying writer and log.
 */
package com.calvitia.archive;

import com.calvitia.data.DataStore;
import com.calvitia.data.DataStoreOutputStream;
import com.calvitia.hash.BufferFactory;
import com.calvitia.hash.Hash;
import com.calvitia.io.RandomAccessEncryptedFileReader;
import com.calvitia.io.RandomAccessEncryptedFileWriter;
import com.calvitia.io.RandomAccessFileReader;
import com.calvitia.io.RandomAccessFileWriter;
import com.calvitia.io.RandomAccessInputStream;
import com.calvitia.io.RandomAccessOutputStream;
import com.calvitia.io.RandomAccessReader;
import com.calvitia.io.RandomAccessWriter;
import com.calvitia.metadata.MetadataLog;
import com.calvitia.metadata.MetadataStore;
import com.calvitia.metadata.RandomAccessMetadataLog;
import com.calvitia.metadata.log.LogEntry;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ArchiveMetadataLog
  implements MetadataLog {

  /**
   * Header written first in every stored archive; readers skip exactly its length, trailing space
   * included, without comparing the bytes.
   */
  private static final byte[] sig = "application/vnd.calvitia.archive.metadatalog ".getBytes();
  /**
   * Per-thread scratch buffer sized to the signature, so `restore` can skip the header without
   * allocating.
   */
  private static final ThreadLocal<byte[]> localSkipBuffer = new ThreadLocal<byte[]>() {
    protected byte[] initialValue() {
      return new byte[sig.length];
    }
  };
  private File mainFile;
  private File oldFile;
  private Key encryption;
  private DataStore logStore;
  private RandomAccessWriter writer;
  private RandomAccessOutputStream stream;
  private RandomAccessMetadataLog log;

  public ArchiveMetadataLog(File file, Key encryptionKey, DataStore logStore)
    throws IOException {
    mainFile = file;
    encryption = encryptionKey;
    this.logStore = logStore;
    oldFile = new File(file.getAbsolutePath()+".OLD");
    // A leftover ".OLD" file from an interrupted rotation is stored before a new log is opened;
    // `storeOld` deletes it once the copy succeeds.
    if(oldFile.exists()) {
      storeOld();
    }
    init();
  }

  private void init()
    throws IOException {
    if(encryption == null) {
      writer = new RandomAccessFileWriter(mainFile);
    } else {
      writer = new RandomAccessEncryptedFileWriter(mainFile, encryption);
    }
    // An existing file is appended to: the writer seeks to its end so earlier entries are kept.
    if(mainFile.exists()) {
      writer.seek(writer.length());
    }
    stream = new RandomAccessOutputStream(writer);
    log = new RandomAccessMetadataLog(stream);
  }

  public synchronized void close()
    throws IOException {
    log.close();
    // Closing also closes the shared DataStore, so `restore` and `getDate` cannot be used
    // afterwards.
    logStore.close();
  }

  public synchronized void commit()
    throws IOException {
    log.commit();
  }

  public synchronized void log(LogEntry entry)
    throws IOException {
    log.log(entry);
  }

  public synchronized void rollback()
    throws IOException {
    log.rollback();
  }

  public synchronized Hash archive()
    throws IOException {
    // archive current file
    if(mainFile.length() > 0) {
      log.close();
      int retries = 0;
      // A failed rename is retried after deleting any existing ".OLD" and sleeping 50 ms, giving
      // up after 20 retries, which is about one second.
      while(!mainFile.renameTo(oldFile)) {
        if(++retries > 20) {
          throw new IOException("Unable to rotate metadata log");
        }
        oldFile.delete();
        try {
          Thread.sleep(50);
        } catch(InterruptedException e) {
          throw new IOException("Unable to rotate metadata log");
        }
      }
      // The rename moved the file away, so the new writer starts an empty log at the original
      // path.
      init();
      return storeOld();
    } else {
      return null;
    }
  }

  /**
   * Returns the timestamp recorded when the log was stored, not a time taken from the log entries;
   * a stream shorter than the header throws `EOFException`.
   */
  public long restore(Hash hash,
                      MetadataStore metadataStore)
    throws IOException, GeneralSecurityException {
    InputStream is = logStore.get(hash);
    try {
      // skip signature
      BaseArchived.readFully(is, localSkipBuffer.get());
      // read timestamp
      byte[] db = new byte[8];
      BaseArchived.readFully(is, db);
      long date = bytesToLong(db);
      // uncompress data
      GZIPInputStream decompressor = new GZIPInputStream(is);
      DataInputStream dis = new DataInputStream(decompressor);
      metadataStore.restore(dis);
      return date;
    } finally {
      is.close();
    }
  }

  /**
   * Seeks straight past the signature, so the date is read without decompressing anything.
   */
  public long getDate(Hash hash)
    throws IOException, GeneralSecurityException {
    RandomAccessReader reader = logStore.getRandomAccessReader(hash);
    try {
      // skip signature
      reader.seek(sig.length);
      // read date
      byte[] bytes = new byte[8];
      reader.readFully(bytes);
      return bytesToLong(bytes);
    } finally {
      reader.close();
    }
  }

  public byte[] longToBytes(long v) {
    byte[] bytes = new byte[8];
    bytes[0] = (byte)(v>>>56);
    bytes[1] = (byte)(v>>>48);
    bytes[2] = (byte)(v>>>40);
    bytes[3] = (byte)(v>>>32);
    bytes[4] = (byte)(v>>>24);
    bytes[5] = (byte)(v>>>16);
    bytes[6] = (byte)(v>>> 8);
    bytes[7] = (byte)(v>>> 0);
    return bytes;
  }

  /**
   * Inverse of `longToBytes`. Only `bytes[0]` keeps its sign; the other bytes are masked with 255.
   * For example, {0,0,0,0,0,0,1,0} gives 256.
   */
  public long bytesToLong(byte[] bytes) {
    return (((long)bytes[0] << 56) +
            ((long)(bytes[1] & 255) << 48) +
            ((long)(bytes[2] & 255) << 40) +
            ((long)(bytes[3] & 255) << 32) +
            ((long)(bytes[4] & 255) << 24) +
            ((bytes[5] & 255) << 16) +
            ((bytes[6] & 255) <<  8) +
            ((bytes[7] & 255) <<  0));
  }

  private Hash storeOld()
    throws IOException {
    DataStoreOutputStream out = logStore.getOutputStream();
    try {
      out.write(sig);
      out.write(longToBytes(System.currentTimeMillis()));
      RandomAccessReader reader;
      if(encryption != null) {
        reader = new RandomAccessEncryptedFileReader(oldFile, encryption);
      } else {
        reader = new RandomAccessFileReader(oldFile);
      }
      InputStream in = new RandomAccessInputStream(reader);
      boolean stored = false;
      try {
        // compress data
        GZIPOutputStream compressor = new GZIPOutputStream(out);
        byte[] buf = BufferFactory.getThreadLocal();
        int c = 0;
        while((c = in.read(buf)) != -1) {
          compressor.write(buf, 0, c);
        }
        compressor.close();
        Hash finished = out.getHash();
        stored = true;
        return finished;
      } finally {
        in.close();
        // The old file is deleted only after a complete store, so a failed copy leaves it for the
        // next constructor to retry.
        if(stored) {
          oldFile.delete();
        }
      }
    } catch(IOException e) {
      // Any I/O failure cancels the partial DataStore output before rethrowing.
      out.cancel();
      throw e;
    }
  }
}
