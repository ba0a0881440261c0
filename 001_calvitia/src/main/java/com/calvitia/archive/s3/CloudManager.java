/*
 * Manages archive clouds, each kept as one S3 bucket, through a single S3Session built from the
 * given credentials. A cloud's bucket name comes from its ID, so createCloud, getCloud(String) and
 * cloudExists all reach the same bucket for the same ID. Clouds are loaded from the bucket's
 * meta.xml and held in a soft cache keyed by URI. Bucket ACLs sit in a separate expiring cache
 * keyed by the bucket root. Callers invalidate both caches through clearCache and clearACL.
 */
package com.calvitia.archive.s3;

import com.calvitia.archive.s3.acl.ACL;
import com.calvitia.archive.s3.net.S3Session;
import com.calvitia.archive.s3.net.S3Utils;
import com.calvitia.hash.Hash;
import com.calvitia.io.BandwidthManager;
import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.ExpiringLookupCache;
import com.calvitia.lookup.cache.SoftLookupCache;
import com.calvitia.xml.object.XmlObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class CloudManager {
	private static Logger log = LoggerFactory.getLogger(CloudManager.class);
	private S3Credentials credentials;
	private S3Session session;
	/**
	 * Set to false only in the constructor, when credentials are non-null.
	 */
	private boolean anonymous = true;
	/**
	 * Keyed by bucket root URI, so every object in one bucket shares a single cached ACL.
	 */
	ExpiringLookupCache<URI, ACL> aclLookup;
	private ACLAccessPolicy sharedPolicy;

	public String getCanonicalUserID() throws ClientProtocolException, URISyntaxException, IOException {
		return this.session.getOwnerID();
	}

	public CloudManager(S3Credentials credentials) {
		this.credentials = credentials;
		if (credentials != null) {
			this.anonymous = false;
		}
		// A session is built even for null credentials, giving anonymous access.
		this.session = new S3Session(credentials);

		this.aclLookup = new ExpiringLookupCache<URI, ACL>();
		this.aclLookup.setExpireTime(60000);
		this.aclLookup.setLookup(new Lookup<URI, ACL>() {
			@Override
			public ACL lookup(URI x) throws Exception {
				return session.getACL(x);
			}
		});
		// One policy instance, bound to this manager, is handed out for every URI by
		// getAccessPolicy.
		this.sharedPolicy = new ACLAccessPolicy(this);

	}

	public boolean isAnonymous() {
		return this.anonymous;
	}

	public Cloud createCloud(CloudMetadata meta) throws MalformedURLException, IOException, SAXException,
			URISyntaxException {
		// A null or blank ID is rejected here, because getBucketName would otherwise call
		// replaceAll on null.
		if (meta.getId() == null || meta.getId().trim().length() == 0) {
			throw new IOException("Cannot create a cloud without an ID");
		}
		String bucket = getBucketName(meta.getId());
		URI bucketUri = this.session.createBucket(bucket, meta.getLocation(), null);
		Cloud ret = new Cloud(this, meta, session, bucketUri);
		// Metadata is written after the bucket exists, so a later getCloud can read meta.xml back
		// from it.
		ret.storeMetadata();
		return ret;
	}

	public Cloud getCloud(String id) throws IOException, URISyntaxException {
		return getCloud(session.getBucketURI(getBucketName(id)));
	}

	/**
	 * The lookup reads the session field when it runs, not when the cache is built, so it sees the
	 * session the constructor assigned.
	 */
	private SoftLookupCache<URI, Cloud> cloudLookup = new SoftLookupCache<URI, Cloud>(new Lookup<URI, Cloud>() {
		@Override
		public Cloud lookup(URI uri) throws Exception {
			if (log.isDebugEnabled()) {
				log.debug("Looking up cloud " + uri);
			}
			// Resolved against the cloud URI, so a root URI ending in "/" yields its meta.xml
			// object.
			byte[] xml = session.getBytes(uri.resolve("meta.xml"));
			CloudMetadata meta = (CloudMetadata) XmlObjectFactory.readObject(new ByteArrayInputStream(xml));
			Cloud ret = new Cloud(CloudManager.this, meta, session, uri);
			if (log.isDebugEnabled()) {
				log.debug("Found cloud " + ret.getMetadata().getId() + " at " + uri);
				// These extra ACL and requestPayment fetches happen only when debug logging is on.
				log.debug("Cloud meta is " + new String(xml, "UTF-8"));
				log.debug("Cloud ACL is " + new String(session.getBytes(uri.resolve("?acl"))));
				log.debug("Cloud Meta ACL is " + new String(session.getBytes(uri.resolve("meta.xml?acl"))));
				log.debug("Cloud requester pays is " + new String(session.getBytes(uri.resolve("?requestPayment"))));
			}
			return ret;
		}
	});

	public Cloud getCloud(URI uri) throws IOException {
		try {
			final Cloud cloud = cloudLookup.lookup(uri);
			// A cloud flagged as deleting is never returned: its deletion starts on a background
			// thread and the caller gets FileNotFoundException.
			if (cloud.getMetadata().isDeleting()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							cloud.delete();
						} catch (Exception e) {
							log.error("Error deleting cloud", e);
						}
					}
				}).start();
				throw new FileNotFoundException(uri.toString());
			}
			return cloud;
		} catch (IOException e) {
			// IOExceptions, including the FileNotFoundException above, pass through unchanged; any
			// other failure is rewrapped with its message only.
			throw e;
		} catch (Exception e) {
			log.error("Error getting cloud", e);
			throw new IOException(e.getMessage());
		}
	}

	public AccessPolicy getAccessPolicy(URI uri) {
		return sharedPolicy;
	}

	public boolean isWritable(URI uri) throws IOException {
		// Resolving "/" maps any object URI to its bucket root, for example ".../d/abc" to ".../".
		URI cloudUri = uri.resolve("/");
		return getCloud(cloudUri).isWritable();
	}

	private String getBucketName(String id) {
		// Punctuation and whitespace are stripped and the result lowercased before hashing, so "My
		// Cloud!" and "mycloud" map to the same bucket.
		return Hash.valueOf(id.replaceAll("\\p{Punct}|\\s", "").toLowerCase()).toString() + "calvitia";
		
	}

	protected ACL getCloudACL(URI uri) throws Exception {
		return aclLookup.lookup(uri.resolve("/"));
	}

	protected void clearACL(URI uri) {
		aclLookup.remove(uri.resolve("/"));
	}

	public boolean cloudExists(String id) throws IOException, URISyntaxException {
		return session.exists(session.getBucketURI(getBucketName(id)));
	}

	public List<Cloud> listMyClouds() throws IOException, AccessDeniedException, URISyntaxException {
		List<Cloud> ret = new ArrayList<Cloud>();
		List<URI> uris = session.listMyBuckets();
		for (URI uri : uris) {
			try {
				ret.add(getCloud(uri));
			} catch (Exception e) {
				log.error("Error retrieving cloud " + uri, e);
				// A failing bucket still appears in the list as a placeholder cloud, so one bad
				// bucket does not abort the listing.
				CloudMetadata meta = new CloudMetadata();
				meta.setId("Unknown ?????");
				Cloud cloud = new Cloud(this, meta, session, uri);
				ret.add(cloud);
			}
		}
		return ret;
	}

	public CloudArchive getCloudArchive(URI uri) {
		URI cloudUri = uri.resolve("/");
		// The archive ID is the hash taken from the full URI, while the archive itself is rooted
		// at the bucket.
		Hash id = S3Utils.getHash(uri);
		return new CloudArchive(session, id, cloudUri, this);
	}

	public S3Credentials activate(String activationKey) throws ClientProtocolException, IOException, URISyntaxException {
		S3Credentials ret = this.session.activate(activationKey);
		// A null result leaves the earlier credentials in place.
		if (ret != null) {
			this.credentials = ret;
		}
		return ret;
	}

	public boolean validate() throws ClientProtocolException, IOException, URISyntaxException {
		return this.session.validateCredentials();
	}

	protected void clearCache(URI uri) {
		this.cloudLookup.remove(uri);
	}

	public void setBandwidthManager(BandwidthManager bandwidthManager) {
		session.setBandwidthManager(bandwidthManager);
	}

	public BandwidthManager getBandwidthManager() {
		return session.getBandwidthManager();
	}
}
