/*
 * Storage contract for one remote archive: per-directory data and metadata log stores, with or
 * without an encryption key, a per-directory encryption challenge, and archive-wide id, map and
 * description blobs. Both implementations shown return null from the challenge, map and
 * description getters when nothing is stored.
 */
package com.calvitia.archive.remote;

import com.calvitia.data.RemoteDataStore;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.security.auth.login.FailedLoginException;

public interface RemoteArchive
{
	RemoteDataStore getDataStore(String directory, File destination)
			throws IOException, FailedLoginException;

	RemoteDataStore getDataStore(String directory, File destination, Key key)
			throws IOException, FailedLoginException;

	RemoteDataStore getMetadataLogStore(String directory, File destination)
			throws IOException, FailedLoginException;

	RemoteDataStore getMetadataLogStore(String directory, File destination, Key key)
			throws IOException, FailedLoginException;

	public byte[] getEncryptionChallenge(String directory)
			throws IOException;

	public void setEncryptionChallenge(String directory, byte[] data)
			throws IOException;

	/**
	 * The file implementation writes the id once and refuses to overwrite it; the S3
	 * implementation only uses it to locate its container.
	 */
	public byte[] getId()
			throws IOException;

	public void setId(byte[] id)
			throws IOException;

	public byte[] getArchiveMap()
			throws IOException;

	public void setArchiveMap(byte[] map)
			throws IOException;

	public byte[] getArchiveDescription()
			throws IOException;

	public void setArchiveDescription(byte[] map)
			throws IOException;

	public void deleteDirectory(String directory)
			throws IOException;

	public boolean isWritable()
			throws IOException;

	public void delete() throws IOException;
}
