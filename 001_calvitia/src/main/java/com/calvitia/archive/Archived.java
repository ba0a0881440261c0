/*
 * An item held in an Archive and identified by its Hash, which takes and exposes metadata, orders
 * against other items, and can be stored, deleted, checked for being dirty, locked and unlocked.
 */
package com.calvitia.archive;

import com.calvitia.hash.Hash;
import com.calvitia.metadata.HasMetadata;
import com.calvitia.metadata.TakesMetadata;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface Archived extends TakesMetadata, HasMetadata, Comparable<Archived> {

	public abstract Hash getHash();

	public abstract boolean store() throws IOException, GeneralSecurityException;

	public abstract void delete() throws IOException, GeneralSecurityException;

	public abstract boolean isDirty();
	
	public abstract Archive getArchive();

	public void lock();

	public void unlock();
}
