/*
 * Contract for an archived item: addressed by a Hash, carries readable and writable metadata, can
 * be stored or deleted in its owning Archive, reports unsaved changes, and can be ordered.
 */
package com.calvitia.archive;

import com.calvitia.hash.Hash;
import com.calvitia.metadata.HasMetadata;
import com.calvitia.metadata.TakesMetadata;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface Archived
  extends TakesMetadata, HasMetadata, Comparable<Archived> {

  public Hash getHash();

  public boolean store()
    throws IOException, GeneralSecurityException;

  public void delete()
    throws IOException, GeneralSecurityException;

  public boolean isDirty();

  public Archive getArchive();
}
