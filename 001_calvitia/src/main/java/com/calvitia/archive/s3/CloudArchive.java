/*
 * Implements the remote archive on S3 under the container <bucket>/a/<id>/. The description and
 * map live at the container root. Each named directory holds data/ and logs/ prefixes, served by
 * RemoteS3DataStore, plus a challenge object. Reads turn a missing object into null, and writes
 * use the bucket's access policy from CloudManager. Unlike the file implementation nothing here is
 * write-once, and setId only moves the container without storing the id remotely.
 */
package com.calvitia.archive.s3;

import com.calvitia.archive.remote.RemoteArchive;
import com.calvitia.archive.s3.net.S3Session;
import com.calvitia.data.RemoteDataStore;
import com.calvitia.hash.Hash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;

import javax.security.auth.login.FailedLoginException;

import org.apache.http.entity.ByteArrayEntity;

public class CloudArchive
	implements RemoteArchive
{
	private static String DATA_DIR = "data";
	private static String METADATA_LOG_DIR = "logs";
	private static String CHALLENGE = ".calvitia_challenge";
	private static String MAP_FILE = ".calvitia_archive_map";
	private static String META_FILE = ".calvitia_archive_meta";
	private Hash id;
	private S3Session session;
	private URI bucket;
	/**
	 * Null until an id is known from the constructor or from setId; the methods that resolve paths
	 * need it set.
	 */
	private URI container;
	private CloudManager cloudManager;

	public CloudArchive(S3Session session, Hash id, URI bucket, CloudManager cloudManager) {
		this.session = session;
		this.bucket = bucket;
		this.id = id;
		this.cloudManager = cloudManager;
		// A null id leaves the container unset, for an archive whose id is assigned later through
		// setId.
		if (id != null) {
			container = bucket.resolve("a/" + id.toString() + "/");
		}
	}

	@Override
	public byte[] getArchiveDescription() throws IOException
	{
		try {
			return session.getBytes(container.resolve(META_FILE));
		} catch (FileNotFoundException e) {
			// A FileNotFoundException from the session means no description has been stored.
			return null;
		}
	}

	@Override
	public byte[] getArchiveMap() throws IOException
	{
		try {
			return session.getBytes(container.resolve(MAP_FILE));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public RemoteDataStore getDataStore(String directory, File localCache)
			throws IOException, FailedLoginException
	{
		// Passes a null key to the three-argument variant.
		return getDataStore(directory, localCache, null);
	}

	@Override
	public RemoteDataStore getDataStore(String directory, File localCache, Key encryption)
			throws IOException, FailedLoginException
	{
		// E.g. directory "d" resolves to <container>d/data/; directory must be a relative path for
		// the result to stay inside the container.
		URI dirURI = container.resolve(directory + "/" + DATA_DIR + "/");
		return new RemoteS3DataStore(session, dirURI, cloudManager, localCache, encryption);
	}

	@Override
	public byte[] getEncryptionChallenge(String directory) throws IOException
	{
		try {
			return session.getBytes(container.resolve(directory.concat("/").concat(CHALLENGE)));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public byte[] getId() throws IOException
	{
		// Returns the bytes of the id given at construction or through setId; nothing is read from
		// the bucket.
		return id.getBytes();
	}

	@Override
	public RemoteDataStore getMetadataLogStore(String directory, File localCache)
			throws IOException, FailedLoginException
	{
		return getMetadataLogStore(directory, localCache, null);
	}

	@Override
	public RemoteDataStore getMetadataLogStore(String directory, File localCache, Key encryption)
			throws IOException, FailedLoginException
	{
		URI dirURI = container.resolve(directory + "/" + METADATA_LOG_DIR + "/");
		return new RemoteS3DataStore(session, dirURI, cloudManager, localCache, encryption);
	}

	@Override
	public void setArchiveDescription(byte[] description) throws IOException
	{
		// Uses the bucket-level policy, so the object gets the same request and ACL handling as
		// the bucket's metadata.
		session.put(container.resolve(META_FILE), new ByteArrayEntity(description), cloudManager.getAccessPolicy(bucket));
	}

	@Override
	public void setArchiveMap(byte[] map) throws IOException
	{
		session.put(container.resolve(MAP_FILE), new ByteArrayEntity(map), cloudManager.getAccessPolicy(bucket));
	}

	@Override
	public void setEncryptionChallenge(String directory, byte[] challenge) throws IOException
	{
		// No existence check is made, so a second call replaces the stored challenge.
		session.put(container.resolve(directory.concat("/").concat(CHALLENGE)), new ByteArrayEntity(challenge), cloudManager.getAccessPolicy(bucket));
	}

	@Override
	public void setId(byte[] id) throws IOException
	{
		// Moves the container to the new id's prefix; nothing is written remotely, and earlier
		// objects stay at the old prefix.
		this.id = new Hash(id);
		container = bucket.resolve("a/" + this.id.toString() + "/");
	}

	@Override
	public void deleteDirectory(String directory) throws IOException
	{
		URI dirURI = container.resolve(directory + "/");
		try {
			session.deleteRecursive(dirURI);
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public void delete() throws IOException
	{
		try {
			session.deleteRecursive(container);
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public boolean isWritable() throws IOException
	{
		// CloudManager decides writability for the container; this object does not check it
		// itself.
		return cloudManager.isWritable(container);
	}
}
