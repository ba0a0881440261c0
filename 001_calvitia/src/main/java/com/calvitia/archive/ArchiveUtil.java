/*
 * Static helpers for archives on disk: a directory holding a "data" subdirectory for the
 * FileDataStore, a "metadata" subdirectory for the Lucene index and, when encrypted, an
 * ".encrypted" marker file. open and create build the same Archive from that layout, passing the
 * key to both stores when one is given. copy and move walk every hash in the source metadata via
 * MatchAllDocsQuery and transfer metadata and content, checking each stored content hash against
 * the expected one.
 */
package com.calvitia.archive;

import com.calvitia.data.DataIntegrityException;
import com.calvitia.data.DataStore;
import com.calvitia.data.FileDataStore;
import com.calvitia.hash.Hash;
import com.calvitia.io.CloseableIterator;
import com.calvitia.metadata.Metadata;
import com.calvitia.metadata.MetadataStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.EncryptedDirectory;
import org.apache.lucene.store.FSDirectory;

public class ArchiveUtil {

	private static String DATA_DIR = "data";
	private static String METADATA_DIR = "metadata";
	private static String ENCRYPTED_FILE = ".encrypted";

	public static boolean exists(File dir) {
		return (dir.exists() && new File(dir, DATA_DIR).exists() && new File(dir, METADATA_DIR)
				.exists());
	}
	
	/**
	 * Only checks the marker file; it says nothing about which key applies.
	 */
	public static boolean isEncrypted(File dir) {
		return new File(dir, ENCRYPTED_FILE).exists(); 
	}

	public static Archive open(File dir) throws Exception {
		return open(dir, null);
	}

	/**
	 * Unlike exists, only the top directory is checked and the marker file is not consulted; the
	 * key argument alone decides whether encrypted stores are used.
	 */
	public static Archive open(File dir, Key encryption) throws Exception {
		if (dir.exists()) {
			File dataDir = new File(dir, DATA_DIR);
			File metaDir = new File(dir, METADATA_DIR);

			DataStore ds = encryption != null ? new FileDataStore(dataDir, encryption)
					: new FileDataStore(dataDir);
			Directory directory = encryption != null ? new EncryptedDirectory(metaDir, encryption)
					: FSDirectory.getDirectory(metaDir);
			return new Archive(ds, new MetadataStore(directory, new StandardAnalyzer()));
		} else {
			throw new FileNotFoundException(dir.getPath());
		}
	}

	public static Archive create(File dir) throws Exception {
		return create(dir, null);
	}

	public static Archive create(File dir, Key encryption) throws Exception {
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new Exception("Could not create directory " + dir);
			}
		}
		
		File dataDir = new File(dir, DATA_DIR);
		if (!dataDir.exists()) {
			if (!dataDir.mkdirs()) {
				throw new Exception("Could not create directory " + dataDir);
			}
		}
		
		File metaDir = new File(dir, METADATA_DIR);
		if (!metaDir.exists()) {
			if (!metaDir.mkdirs()) {
				throw new Exception("Could not create directory " + metaDir);
			}
		}
		
		if (encryption != null) {
			File encryptedFile = new File(dir, ENCRYPTED_FILE);
			// createNewFile returns false when the marker already exists, so creating an encrypted
			// archive where one exists throws, while unencrypted creation can be repeated.
			if (!encryptedFile.createNewFile()) {
				throw new Exception("Could not create file " + encryptedFile);
			}
		}
		
		DataStore ds = encryption != null ? new FileDataStore(dataDir, encryption)
				: new FileDataStore(dataDir);
		Directory directory = encryption != null ? new EncryptedDirectory(metaDir, encryption)
				: FSDirectory.getDirectory(metaDir);
		return new Archive(ds, new MetadataStore(directory, new StandardAnalyzer()));
	}

	public static void copy(Archive from, Archive to) throws IOException, GeneralSecurityException {

		// Metadata is copied for every hash; content only when the target lacks it and the source
		// returns a stream, so metadata may arrive without content.
		CloseableIterator<Hash> hashes = from.metadataStore.iterator(new MatchAllDocsQuery());
		try {
			while (hashes.hasNext()) {
				Hash hash = hashes.next();
				Metadata meta = from.metadataStore.get(hash);

				to.metadataStore.store(meta);

				if (!to.dataStore.contains(hash)) {
					InputStream is = from.dataStore.get(hash);
					if (is != null) {
						Hash found;
						try {
							found = to.dataStore.store(is);
						} finally {
							is.close();
						}

						// store returns the hash of what it wrote; a mismatch throws after that
						// content is already in the target.
						if (!found.equals(hash)) {
							throw new DataIntegrityException(hash, found);
						}
					}
				}
			}
		} finally {
			hashes.close();
		}
	}

	public static void move(Archive from, Archive to) throws IOException, GeneralSecurityException {

		CloseableIterator<Hash> hashes = from.metadataStore.iterator(new MatchAllDocsQuery());
		try {
			while (hashes.hasNext()) {
				Hash hash = hashes.next();
				Metadata meta = from.metadataStore.get(hash);

				to.metadataStore.store(meta);

				if (!to.dataStore.contains(hash)) {
					InputStream is = from.dataStore.get(hash);
					if (is != null) {
						Hash found;
						try {
							found = to.dataStore.store(is);
						} finally {
							is.close();
						}

						if (!found.equals(hash)) {
							throw new DataIntegrityException(hash, found);
						}

						// Source content is removed only after the target copy checks out, or when
						// the target already had it; source metadata is removed last for every
						// hash.
						from.dataStore.remove(hash);
					}
				} else {
					if (from.dataStore.contains(hash)) {
						from.dataStore.remove(hash);
					}
				}
				from.metadataStore.remove(hash);
			}
		} finally {
			hashes.close();
		}
	}

	/**
	 * Deletes all files and subdirectories under dir, then dir itself.
	 * Failures are ignored.
	 */
	public static void delete(File dir) {
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					// File.delete fails on a non-empty directory, so that failure triggers the
					// recursion, which empties it and then deletes it.
					boolean deleted = file.delete();
					if (!deleted && file.isDirectory()) {
						delete(file);
					}
				}
			}
			dir.delete();
		}
	}
}
