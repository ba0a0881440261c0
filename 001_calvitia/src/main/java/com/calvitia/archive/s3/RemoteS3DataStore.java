/*
 * Stores hash-addressed data blobs as S3 objects under the container's "d/" folder, with an
 * encryption hint object at the container root. RemoteDataStore drives it through the remote hooks
 * for upload, download, existence checks and removal. Removal overwrites an object with zero bytes
 * instead of deleting it. The iterator pages through the S3 listing by marker and reports such
 * empty objects as deleted.
 */
package com.calvitia.archive.s3;

import com.calvitia.archive.s3.net.DataEntry;
import com.calvitia.archive.s3.net.ListResponse;
import com.calvitia.archive.s3.net.S3Session;
import com.calvitia.archive.s3.net.S3Utils;
import com.calvitia.data.DataIterator;
import com.calvitia.data.DataStore;
import com.calvitia.data.RemoteDataStore;
import com.calvitia.hash.Hash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.login.FailedLoginException;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteS3DataStore extends RemoteDataStore {
	private static Logger log = LoggerFactory.getLogger(RemoteS3DataStore.class);
	private URI container;
	private URI dataContainer;

	private S3Session session;
	private CloudManager cloudManager;

	/**
	 * Fields are assigned before construct runs, so any overridden method reached from construct
	 * sees the session and URIs already set.
	 */
	public RemoteS3DataStore(S3Session session, URI container, CloudManager cloudManager, File localCache, Key encryption)
			throws FailedLoginException, IOException {
		this.container = container;
		// Trailing / so that hashes resolve inside the data folder
		this.dataContainer = container.resolve("d/");
		this.session = session;
		this.cloudManager = cloudManager;
		construct(localCache, encryption);

	}

	@Override
	protected boolean containsRemote(Hash hash) throws IOException {
		// This only checks that the object exists, and the zero-byte object that removeRemote
		// leaves is still an object.
		return session.exists(getURI(hash));
	}

	@Override
	protected void deleteRemoteInternal() throws IOException {
		try {
			// Deletes the whole container, which covers both the data folder and the encryption
			// hint.
			session.deleteRecursive(container);
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	protected File download(Hash hash, AtomicLong progress) throws IOException, InterruptedException {
		File nfile = createTempFile();
		try {
			session.getFile(getURI(hash), nfile, progress);
		} catch (Exception e) {
			nfile.delete();
			return null;
		}
		return nfile;
	}

	@Override
	protected byte[] getRemoteEncryptionHint() throws IOException {
		try {
			return session.getBytes(getRemoteEncryptionURI());
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	private URI getRemoteEncryptionURI() {
		return container.resolve(".calvitia_encryption_hint");
	}

	@Override
	protected DataIterator iteratorRemote() {
		return new S3Iterator();
	}

	@Override
	protected void removeRemote(Hash hash) throws IOException {
		// Writing an empty body leaves a tombstone that still carries a date, and the iterator
		// reports it as deleted.
		session.put(getURI(hash), new ByteArrayEntity(new byte[0]), cloudManager.getAccessPolicy(container));
	}

	@Override
	protected void storeRemoteEncryptionHint(byte[] encryptionChk) throws IOException {
		session.put(getRemoteEncryptionURI(), new ByteArrayEntity(encryptionChk), cloudManager.getAccessPolicy(container));
	}
	

	private URI getURI(Hash hash) {
		// dataContainer ends in "/", so a hash string such as "abc" resolves to container plus
		// "d/abc" instead of replacing the last path segment.
		return dataContainer.resolve(hash.toString());
	}

	@Override
	protected void upload(Hash hash, File file, AtomicLong progress) throws IOException, InterruptedException {
		session.put(getURI(hash), new FileEntity(file, ""), cloudManager.getAccessPolicy(container), progress);

	}

	/**
	 * hasNext does the advancing and caches the current entry and its hash; next only returns that
	 * hash, so hasNext must be called before each next.
	 */
	private class S3Iterator implements DataIterator {
		private ListResponse response;
		private DataEntry current;
		private int pointer = 0;
		private Hash hash;

		@Override
		public long size() {
			return current.size;
		}

		@Override
		public boolean hasNext() {
			try {
				// A new page is fetched on the first call, or when the current page is used up and
				// S3 marked the listing as truncated.
				if (response == null || (pointer == response.getDataEntries().size() && response.isTruncated())) {
					if (log.isDebugEnabled()) {
						log.debug("Listing from S3 as last response was "
								+ (response == null ? null : response.getDataEntries().size() + " : "
										+ response.getNextMarker() + " : " + response.isTruncated()));
					}

					// The first request passes a null marker; later ones continue from the
					// previous page's next marker.
					response = session.list(dataContainer, null, response == null ? null : response.getNextMarker());
					if (log.isDebugEnabled()) {
						log.debug("Listed from S3  " + response.getDataEntries().size() + " : "
								+ response.getNextMarker() + " : " + response.isTruncated());
					}
					pointer = 0;
				}
				// With a two-entry page that is not truncated, the pointer goes 0, 1, 2, and on
				// the third call it equals the size and no refetch happens, so iteration ends.
				if (pointer == response.getDataEntries().size()) {
					return false;
				}
				current = response.getDataEntries().get(pointer++);
				hash = S3Utils.getHash(current.uri);
				return true;
			} catch (Exception e) {
				// Iterator.hasNext cannot throw checked exceptions, so listing failures are
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}

		@Override
		public Hash next() {
			return hash;
		}

		@Override
		public void remove() {
			try {
				// Unlike removeRemote, this deletes the object itself rather than leaving a
				// zero-byte tombstone.
				session.delete(current.uri);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void close() throws IOException {

		}

		@Override
		public long date() {
			return current.date;
		}

		@Override
		public boolean deleted() {
			// A zero-size entry counts as deleted unless its hash is the empty-file hash, since a
			// genuinely empty blob is also stored with size 0.
			return current.size == 0 && !DataStore.EMPTY_FILE_HASH.equals(hash);
		}
	}

}
