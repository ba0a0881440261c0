/*
 * Represents one cloud as an S3 bucket that keeps meta.xml at its root and its archives under the
 * a/ prefix. Metadata is written through the shared session with the cloud's access policy.
 * Archives are listed page by page and opened as CloudArchive objects bound to this bucket.
 * Deletion marks the metadata first so that CloudManager can resume a delete that stopped partway.
 * The owning CloudManager sets the writable flag and evicts the cached instance once a delete
 * finishes.
 */
package com.calvitia.archive.s3;

import com.calvitia.archive.ArchiveDescription;
import com.calvitia.archive.remote.RemoteArchive;
import com.calvitia.archive.s3.net.ListResponse;
import com.calvitia.archive.s3.net.S3Session;
import com.calvitia.archive.s3.net.S3Utils;
import com.calvitia.hash.Hash;
import com.calvitia.xml.object.XmlObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.ByteArrayEntity;
import org.xml.sax.SAXException;

public class Cloud
{
	private URI uri;
	private boolean writable;
	private CloudMetadata metadata;
	private S3Session session;
	/**
	 * Stays null unless the metadata is public, and is passed to session.put as it is.
	 */
	private AccessPolicy policy;
	CloudManager cloudManager;

	public Cloud(CloudManager cloudManager, CloudMetadata metadata, S3Session session, URI uri)
	{
		this.metadata = metadata;
		this.session = session;
		this.uri = uri;
		this.cloudManager = cloudManager;
		if (metadata.isPublic())
			policy = new PublicAccessPolicy();
	}

	public CloudMetadata getMetadata()
	{
		return metadata;
	}

	public void storeMetadata() throws IOException, SAXException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XmlObjectFactory.writeObject(metadata, baos);
		session.put(uri.resolve("meta.xml"), new ByteArrayEntity(baos.toByteArray()), policy);
	}

	public boolean isWritable()
	{
		return writable;
	}

	protected void setWritable(boolean writable)
	{
		this.writable = writable;
	}

	public void delete() throws ClientProtocolException, IOException, URISyntaxException, SAXException
	{
		// Mark delete first
		metadata.setDeleting(true);
		// Storing the deleting flag before any objects are removed lets CloudManager.getCloud see
		// it and restart the delete if this run stops partway.
		storeMetadata();

		// Delete all archives.
		session.deleteRecursive(uri.resolve("a/"));
		// Delete all
		session.deleteRecursive(uri);
		// Clear cache
		cloudManager.clearCache(uri);
	}

	public List<Hash> listArchives() throws ClientProtocolException, URISyntaxException, IOException
	{
		ArrayList<Hash> list = new ArrayList<Hash>();
		ListResponse response = null;
		while (response == null || response.isTruncated()) {
			// The first page passes a null marker. Later pages continue from the previous
			// response's next marker until a page comes back not truncated.
			response = session.list(uri.resolve("a/"), "/", response == null ? null : response.getNextMarker());
			for (URI uri : response.getContainers()) {
				list.add(S3Utils.getHash(uri));
			}
		}
		return list;
	}

	public CloudArchive getCloudArchive(Hash id)
	{
		return new CloudArchive(session, id, uri, cloudManager);
	}

	public ArchiveDescription getArchiveDescription(Hash id) throws IOException, SAXException
	{
		RemoteArchive archive = getCloudArchive(id);
		byte[] desc = archive.getArchiveDescription();
		if (desc != null)
			return (ArchiveDescription) XmlObjectFactory.readObject(new ByteArrayInputStream(desc));
		else
			return null;
	}

	public URI getArchiveURI(Hash id)
	{
		// For id X this resolves to <uri>a/X/ when uri ends in a slash, which matches the a/
		// prefix that listArchives scans.
		return uri.resolve("a/" + id.toString() + "/");
	}

	public AccessPolicy getPolicy()
	{
		return policy;
	}

	public String toString()
	{
		// Shows the ID alone unless a title exists and differs from it, e.g. id foo with title Foo
		// gives "foo - Foo".
		if (metadata.getTitle() != null && !metadata.getTitle().equals(metadata.getId()))
			return metadata.getId() + " - " + metadata.getTitle();
		else
			return metadata.getId();
	}
}
