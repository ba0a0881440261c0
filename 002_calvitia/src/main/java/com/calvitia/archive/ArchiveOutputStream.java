/*
 * Counts every byte passed to the DataStore output stream. On the first close it takes the stored
 * content's hash and wraps it in `ArchivedData` with `CONTENT_LENGTH` set to that count. Unless
 * `close(false)` is used, it also stores that metadata. Later calls to close do nothing, and
 * `getArchivedData` is only available after close.
 */
package com.calvitia.archive;

import com.calvitia.data.DataStoreOutputStream;
import com.calvitia.hash.Hash;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class ArchiveOutputStream
  extends FilterOutputStream
  implements ArchiveSchema {

  private Archive archive;
  private long length;
  private boolean closed = false;
  private ArchivedData archivedData;

  protected ArchiveOutputStream(Archive archive,
                                DataStoreOutputStream out) {
    super(out);
    this.archive = archive;
  }

  public void close()
    throws IOException {
    close(true);
  }

  public void close(boolean store)
    throws IOException {
    if(!closed) {
      super.close();
      // The hash is read only after `super.close()` has flushed and closed the underlying stream.
      Hash hash = ((DataStoreOutputStream)out).getHash();
      archivedData = new ArchivedData(hash, archive);
      archivedData.setValue(CONTENT_LENGTH, length);
      if(store) {
        try {
          archivedData.store();
        } catch(GeneralSecurityException e) {
          // Only the message of the security exception is carried over into the `IOException`.
          throw new IOException(e.getMessage());
        }
      }
      closed = true;
    }
  }

  public long getLength() {
    return length;
  }

  public void cancel()
    throws IOException {
    ((DataStoreOutputStream)out).cancel();
  }

  public void write(int b)
    throws IOException {
    out.write(b);
    length++;
  }

  public void write(byte[] bytes)
    throws IOException {
    out.write(bytes);
    length += bytes.length;
  }

  /**
   * Overridden so the whole array slice goes to the stream in one call while still adding `len` to
   * the count.
   */
  public void write(byte[] bytes, int off, int len)
    throws IOException {
    out.write(bytes, off, len);
    length += len;
  }

  public ArchivedData getArchivedData() {
    if(archivedData == null) {
      throw new RuntimeException("You must close an ArchiveOutputStream before attempting to access the ArchivedData");
    }
    return archivedData;
  }
}
