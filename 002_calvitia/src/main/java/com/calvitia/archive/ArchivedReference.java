/*
 * An archive entry that points at another `Archived` by hash, with an optional date and context
 * string. It is serialized as the signature, the referent hash, an 8-byte date and the context.
 * `store` stores the referent first, so the written hash reflects the referent's latest state.
 * Entries read back hold only the referent hash and resolve the referent lazily through the
 * archive.
 */
package com.calvitia.archive;

import com.calvitia.hash.Hash;
import com.calvitia.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;

public class ArchivedReference
  extends BaseArchived
  implements Archived {

  private static final byte[] sig = "application/vnd.calvitia.archive.reference ".getBytes();
  private static final ThreadLocal<byte[]> localSkipBuffer = new ThreadLocal<byte[]>() {
    protected byte[] initialValue() {
      return new byte[sig.length];
    }
  };
  private String context;
  private Date date;
  /**
   * `referentHash` is set when an entry is read from a stream; `referent` is set when an entry is
   * created in memory or resolved on demand.
   */
  private transient Hash referentHash;
  private transient Archived referent;

  protected ArchivedReference(Archive archive,
                           Archived referent) {
    super(archive);
    this.referent = referent;
    setDirty(true);
  }

  private ArchivedReference(Archive archive) {
    super(archive);
  }

  public boolean store()
    throws IOException, GeneralSecurityException {
    // A referent whose own store changed it forces a rewrite even when this reference is not
    // dirty.
    if((referent != null && referent.store()) ||
       isDirty()) {
      // store reference
      Hash oldhash = getHash();
      archive.storeArchivedReference(this);
      setDirty(false);
      // Returns true only when storing produced a hash different from the one held before the
      // call.
      return !getHash().equals(oldhash);
    }
    return false;
  }

  protected void writeTo(OutputStream out)
    throws IOException {
    Hash hash;
    if(referent != null) {
      hash = referent.getHash();
    } else {
      hash = referentHash;
    }
    if(hash == null) {
      throw new IOException("Cannot write reference with no referent");
    }

    // reference
    out.write(sig);
    hash.write(out);

    // date
    if(date == null) {
      // A missing date is written as 0, and `read` treats any value that is not positive as no
      // date.
      StreamUtil.writeLong(0L, out);
    } else {
      StreamUtil.writeLong(date.getTime(), out);
    }

    // context
    StreamUtil.writeString(context, out);
  }

  protected static ArchivedReference read(Archive archive, InputStream is)
    throws IOException, GeneralSecurityException {

    // reference
    byte[] buf = localSkipBuffer.get();
    StreamUtil.readFully(is, buf);

    // make sure this archive entry actually is a reference
    if(!Arrays.equals(buf, sig)) {
      throw new IOException("Wrong signature " + new String(buf));
    }

    // create entry
    ArchivedReference entry = new ArchivedReference(archive);

    // referent hash
    entry.referentHash = Hash.read(is);

    // date
    long d = StreamUtil.readLong(is);
    if(d > 0) {
      entry.setDate(new Date(d));
    }

    // context
    entry.setContext(StreamUtil.readString(is));

    return entry;
  }

  public Archived getReferent()
    throws IOException, GeneralSecurityException {
    if(referent == null &&
       referentHash != null) {
      // Resolved once through the archive and cached in `referent`.
      referent = archive.getArchived(referentHash);
    }
    return referent;
  }

  public Hash getReferentHash()
    throws IOException, GeneralSecurityException {
    // Prefers the stored hash, which avoids loading the referent from the archive.
    if(referentHash != null) {
      return referentHash;
    } else {
      return getReferent().getHash();
    }
  }

  public void setContext(String context) {
    this.context = context;
    setDirty(true);
  }

  public String getContext() {
    return context;
  }

  public void setDate(Date lastModified) {
    this.date = lastModified;
    setDirty(true);
  }

  public Date getDate() {
    return date;
  }
}
