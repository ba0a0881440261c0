/*
 * Represents a block of raw data known either by an input stream to be archived or by an existing
 * hash. Writing and reading are delegated to the archive: both store methods pass this object to
 * it, and the readers fetch content by the current hash.
 */
package com.calvitia.archive;

import com.calvitia.hash.Hash;
import com.calvitia.io.RandomAccessReader;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public class ArchivedData extends BaseArchived implements Archived {

	protected InputStream inputStream;

	/**
	 * Keeps the stream for the archive to consume; the dirty flag stays false here, so the
	 * no-argument store() skips writing until something marks the object dirty.
	 */
	protected ArchivedData(InputStream inputStream, Archive archive) {
		super(archive);
		this.inputStream = inputStream;
	}

	protected ArchivedData(Hash hash, Archive archive) {
		super(archive);
		setHash(hash);
	}

	@Override
	public boolean store() throws IOException, GeneralSecurityException {
		if (isDirty()) {
			Hash oldhash = getHash();
			archive.storeArchivedData(this);
			setDirty(false);
			return !getHash().equals(oldhash);
		}
		return false;
	}	

	/**
	 * Unlike store(), writes regardless of the dirty flag and passes the commit choice on to the
	 * archive.
	 */
	protected void store(boolean commit) throws IOException, GeneralSecurityException {
		archive.storeArchivedData(this, commit);
		setDirty(false);
	}	

	public InputStream getInputStream() throws IOException, GeneralSecurityException {
		// Reads by hash through the archive, not from the constructor's stream, so a hash must
		// already be set.
		return archive.getInputStream(hash);
	}

	public RandomAccessReader getRandomAccessReader() throws IOException, GeneralSecurityException {
		return archive.getRandomAccessReader(hash);
	}

}
