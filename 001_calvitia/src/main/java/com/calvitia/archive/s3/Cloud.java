/*
 * Represents one cloud bucket by its URI, together with its metadata, stored as meta.xml at the
 * bucket root, and the archives kept under a/<id>/. Permission checks read the bucket ACL through
 * CloudManager and compare its grants with the session owner. Writes go through the S3Session with
 * the access policy the manager gives this bucket. CloudArchive instances handed out share this
 * session and manager.
 */
package com.calvitia.archive.s3;

import com.calvitia.archive.ArchiveDescription;
import com.calvitia.archive.remote.RemoteArchive;
import com.calvitia.archive.s3.acl.ACL;
import com.calvitia.archive.s3.acl.Grant;
import com.calvitia.archive.s3.acl.Permission;
import com.calvitia.archive.s3.acl.Principal;
import com.calvitia.archive.s3.acl.User;
import com.calvitia.archive.s3.net.ListResponse;
import com.calvitia.archive.s3.net.S3Iterator;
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

public class Cloud {
	/**
	 * Bucket base URI; it must end with a slash, since resolve("a/") and resolve("meta.xml") would
	 * otherwise replace its last segment.
	 */
	private URI uri;
	private CloudMetadata metadata;
	private S3Session session;
	CloudManager cloudManager;

	public Cloud(CloudManager cloudManager, CloudMetadata metadata, S3Session session, URI uri) {
		this.metadata = metadata;
		this.session = session;
		this.uri = uri;
		this.cloudManager = cloudManager;
	}

	public CloudMetadata getMetadata()
	{
		return metadata;
	}

	public void storeMetadata() throws IOException, SAXException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XmlObjectFactory.writeObject(metadata, baos);
		// The metadata is serialized to XML in memory, then uploaded with the bucket's access
		// policy.
		session.put(uri.resolve("meta.xml"), new ByteArrayEntity(baos.toByteArray()), getPolicy());
	}

	public boolean isWritable() {
		// True only if some grant names the session owner as a user with FULL_CONTROL or WRITE;
		// group grants do not count, and any failure reading the ACL yields false.
		boolean writable = false;
		try {
			ACL acl = getACL();
			for (Grant grant: acl.getGrants()) {
				Principal grantee = grant.getGrantee();
				if (grantee instanceof User) {
					if (((User) grantee).getId().equals(session.getOwnerID())) {
						if (grant.getPermission() == Permission.FULL_CONTROL || grant.getPermission() == Permission.WRITE) {
							writable = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return writable;
	}

	public boolean isShareable() {
		// Same scan as isWritable, but only FULL_CONTROL counts, so write access alone is not
		// enough.
		boolean shareable = false;
		try {
			ACL acl = getACL();
			for (Grant grant: acl.getGrants()) {
				Principal grantee = grant.getGrantee();
				if (grantee instanceof User) {
					if (((User) grantee).getId().equals(session.getOwnerID())) {
						if (grant.getPermission() == Permission.FULL_CONTROL) {
							shareable = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return shareable;
	}

	public void delete() throws ClientProtocolException, IOException, URISyntaxException, SAXException
	{
		// The deleting flag is stored before anything is removed, so an interrupted delete leaves
		// meta.xml marked as deleting. Archives under a/ go first, then the rest of the bucket,
		// and the manager's cache for this URI is cleared last.
		metadata.setDeleting(true);
		storeMetadata();
		session.deleteRecursive(uri.resolve("a/"));
		session.deleteRecursive(uri);
		cloudManager.clearCache(uri);
	}

	public S3Iterator iterator()
	{
		return session.iterator(uri);
	}

	public S3Session getSession()
	{
		return session;
	}

	public List<Hash> listArchives() throws ClientProtocolException, URISyntaxException, IOException {
		List<Hash> list = new ArrayList<Hash>();
		ListResponse response = null;
		// Pages through the listing: the first request has no marker, each later one passes the
		// previous next marker, until a response is not truncated. With delimiter "/", each
		// archive folder a/<hash>/ comes back as one container, which S3Utils turns into its hash.
		while (response == null || response.isTruncated()) {
			response = session.list(uri.resolve("a/"), "/", response == null ? null : response.getNextMarker());
			for (URI uri: response.getContainers()) {
				list.add(S3Utils.getHash(uri));
			}
		}
		return list;
	}

	public CloudArchive getCloudArchive(Hash id) {
		return new CloudArchive(session, id, uri, cloudManager);
	}

	public ArchiveDescription getArchiveDescription(Hash id) throws IOException, SAXException {
		RemoteArchive archive = getCloudArchive(id);
		byte[] desc = archive.getArchiveDescription();
		if (desc != null) {
			// A null description means the archive has none stored, since CloudArchive returns
			// null for a missing object.
			return (ArchiveDescription) XmlObjectFactory.readObject(new ByteArrayInputStream(desc));
		} else {
			return null;
		}
	}

	public URI getArchiveURI(Hash id) {
		// E.g. a bucket URI ending in "/" and id h give "<bucket>/a/h/", the same container
		// CloudArchive uses.
		return uri.resolve("a/" + id.toString() + "/");
	}

	public AccessPolicy getPolicy() {
		return cloudManager.getAccessPolicy(uri);
	}

	public ACL getACL() throws Exception {
		return cloudManager.getCloudACL(uri).copy();
	}

	public URI getURI() {
		return uri;
	}
	
	public void setACL(ACL acl, boolean recursive) throws ClientProtocolException, IOException, URISyntaxException {
		// The manager's ACL for this URI is cleared before the new one is written.
		cloudManager.clearACL(uri);
		if (recursive) {
			session.setACLRecursive(uri, acl);
		} else {
			session.setACL(uri, acl);
		}
	}
	
	public void setRequesterPays(boolean requesterPays) throws IllegalStateException, IOException {
		session.setRequestPayers(uri, requesterPays);
	}
	
	public boolean isRequesterPays() throws IllegalStateException, IOException {
		return session.isRequesterPays(uri);
	}

	public boolean isOwner() throws ClientProtocolException, URISyntaxException, IOException, Exception {
		// True when the session owner's id equals the owner recorded in the bucket ACL.
		return session.getOwnerID().equals(getACL().getOwner().getId());
	}

	@Override
	public String toString() {
		// Shows "id - title" only when a title is set and differs from the id; otherwise just the
		// id.
		if (metadata.getTitle() != null && !metadata.getTitle().equals(metadata.getId())) {
			return metadata.getId() + " - " + metadata.getTitle();
		} else {
			return metadata.getId();
		}
	}
}
