/*
 * Finds, creates and lists clouds through one S3Session built from the given credentials, storing
 * each cloud as an S3 bucket whose name comes from the cloud ID. Loaded clouds are cached by
 * bucket URI. A lookup reads meta.xml, builds a Cloud and marks it writable only if a zero-byte
 * test put succeeds. getCloud hides clouds whose metadata is flagged as deleting and finishes
 * their deletion on a background thread. Cloud.delete calls back into clearCache so the next
 * lookup reads from storage again.
 */
package com.calvitia.archive.s3;

import com.calvitia.archive.s3.net.S3Session;
import com.calvitia.archive.s3.net.S3Utils;
import com.calvitia.hash.Hash;
import com.calvitia.lookup.Lookup;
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
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class CloudManager
{
	private static Logger log = LoggerFactory.getLogger(CloudManager.class);
	private S3Credentials credentials;
	private S3Session session;
	/**
	 * True only when the constructor received null credentials.
	 */
	private boolean anonymous = true;

	private SoftLookupCache<URI, Cloud> cloudLookup = new SoftLookupCache<URI,Cloud>(new Lookup<URI, Cloud>(){
		public Cloud lookup(URI key) throws Exception
		{
			URI uri = key;
			if(log.isDebugEnabled())
				log.debug("Looking up cloud "+uri);
			// If meta.xml is missing or unreadable the lookup throws, and getCloud reports that as
			// an IOException.
			byte[] metaBytes = session.getBytes(uri.resolve("meta.xml"));
			CloudMetadata metadata = (CloudMetadata) XmlObjectFactory.readObject(new ByteArrayInputStream(
					metaBytes));
			Cloud cloud = new Cloud(CloudManager.this, metadata, session, uri);
			try
			{
				// Any failure of this zero-byte put leaves the cloud read-only, because writable
				// stays false.
				session.put(uri.resolve("writetest"), new ByteArrayEntity(new byte[0]), cloud.getPolicy());
				cloud.setWritable(true);
			}
			catch(Exception e)
			{
				if(log.isDebugEnabled())
					log.debug("Write test failed for cloud "+uri);
			}
			if(log.isDebugEnabled())
			{
				log.debug("Found cloud "+cloud.getMetadata().getId()+" at "+uri);
				log.debug("Cloud meta is "+new String(metaBytes, "UTF-8"));
				// These ACL and requester-pays reads cost extra requests, so they run only when
				// debug logging is on.
				log.debug("Cloud ACL is "+new String(session.getBytes(uri.resolve("?acl"))));
				log.debug("Cloud Meta ACL is "+new String(session.getBytes(uri.resolve("meta.xml?acl"))));
				log.debug("Cloud requester pays is "+new String(session.getBytes(uri.resolve("?requestPayment"))));
			}
			return cloud;
		}
	});
	
	public CloudManager(S3Credentials credentials)
	{
		this.credentials = credentials;
		if (credentials != null)
			anonymous = false;
		session = new S3Session(credentials);
	}

	public boolean isAnonymous()
	{
		return anonymous;
	}

	public Cloud createCloud(CloudMetadata metadata) throws MalformedURLException, IOException,
			SAXException, URISyntaxException
	{
		// Null or blank IDs are rejected because the bucket name is derived from the ID.
		if (metadata.getId() == null || metadata.getId().trim().length() == 0)
			throw new IOException("Cannot create a cloud without an ID");
		String bucket = getBucketName(metadata.getId());
		AccessPolicy policy = metadata.isPublic() ? new PublicAccessPolicy() : null;

		URI bucketUri = session.createBucket(bucket, metadata.getLocation(), policy);

		Cloud cloud = new Cloud(this, metadata, session, bucketUri);
		cloud.storeMetadata();
		return cloud;
	}

	public Cloud getCloud(String id) throws IOException, URISyntaxException
	{
		return getCloud(session.getBucketURI(getBucketName(id)));
	}

	public Cloud getCloud(URI uri) throws IOException
	{
		try
		{
			Cloud cloud = cloudLookup.lookup(uri);
			if(cloud.getMetadata().isDeleting())
			{
				// Schedule the actual deletion, and present it as not found
				new Thread(new Runnable()
				{

					public void run()
					{
						try
						{
							cloud.delete();
						}
						catch (Exception e)
						{
							log.error("Error deleting cloud", e);
						}
					}
				}).start();
				throw new FileNotFoundException(uri.toString());
			}
			return cloud;
			
		}
		catch(IOException e){
			throw e;
		}
		catch (Exception e)
		{
			log.error("Error getting cloud", e);
			// Non-IO failures keep only their message; the original exception appears only in the
			// log.
			throw new IOException(e.getMessage());
		}
	}

	public AccessPolicy getAccessPolicy(URI uri) throws IOException
	{
		URI bucket = uri.resolve("/");
		return getCloud(bucket).getPolicy();
	}
	
	public boolean isWritable(URI uri) throws IOException
	{
		URI bucket = uri.resolve("/");
		return getCloud(bucket).isWritable();
	}

	private String getBucketName(String id)
	{
		// Punctuation and whitespace are stripped and the rest is lowercased before hashing, so
		// "My Cloud!" and "mycloud" share one bucket, named with the hash of mycloud followed by
		// calvitia.
		return Hash.valueOf(id.replaceAll("\\p{Punct}|\\s", "").toLowerCase()) + "calvitia";
	}

	public boolean cloudExists(String id) throws IOException, URISyntaxException
	{
		return session.exists(session.getBucketURI(getBucketName(id)));
	}

	public List<Cloud> listMyClouds() throws IOException, AccessDeniedException, URISyntaxException
	{
		List<Cloud> clouds = new ArrayList<Cloud>();
		List<URI> uris = session.listMyBuckets();
		for (URI uri : uris)
		{
			try
			{
				// A cloud that fails to load, including one being deleted, is still listed as a
				// stub with placeholder metadata, so one bad bucket does not fail the whole
				// listing.
				clouds.add(getCloud(uri));
			}
			catch(Exception e)
			{
				log.error("Error retrieving cloud "+uri, e);
				CloudMetadata meta = new CloudMetadata();
				meta.setId("Unknown ?????");
				Cloud stub = new Cloud(this, meta, session, uri);
				clouds.add(stub);
			}
		}
		return clouds;
	}

	public CloudArchive getCloudArchive(URI uri)
	{
		URI bucketUri = uri.resolve("/");
		Hash id = S3Utils.getHash(uri);
		return new CloudArchive(session, id, bucketUri, this);
	}

	public S3Credentials activate(String activationKey) throws ClientProtocolException, IOException,
			URISyntaxException
	{
		S3Credentials creds = session.activate(activationKey);
		// The stored credentials change only when activation returns some; a null result keeps the
		// old ones.
		if (creds != null)
			credentials = creds;
		return creds;
	}

	public boolean validate() throws ClientProtocolException, IOException, URISyntaxException
	{
		return session.validateCredentials();
	}

	protected void clearCache(URI uri)
	{
		cloudLookup.remove(uri);
	}
}
