/*
 * Access policy that hands control of stored objects to the bucket owner. Each PUT gets the
 * bucket-owner-full-control canned ACL header. processURI copies the cloud-level grants from
 * CloudManager onto one object.
 */
package com.calvitia.archive.s3;

import com.calvitia.archive.s3.acl.ACL;
import com.calvitia.archive.s3.net.S3Session;

import java.net.URI;

import org.apache.http.client.methods.HttpPut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACLAccessPolicy implements AccessPolicy
{
	private static final Logger log = LoggerFactory.getLogger(ACLAccessPolicy.class);
	S3Session session;
	private CloudManager manager;

	public ACLAccessPolicy(CloudManager manager)
	{
		this.session = session;
		this.manager = manager;
	}

	public boolean processRequest(HttpPut request)
	{
		request.addHeader("x-amz-acl", "bucket-owner-full-control");
		return false;
	}

	public void processURI(S3Session session, URI uri)
	{
		try {
			ACL objectAcl = session.getACL(uri);
			ACL cloudAcl = manager.getCloudACL(uri);
			// Only the grant list is replaced; the rest of the object's ACL, such as its owner, is
			// written back as it was read.
			objectAcl.setGrants(cloudAcl.getGrants());
			session.setACL(uri, objectAcl);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Failures surface unchecked with only the message; the full stack trace goes to the
			// log.
			throw new RuntimeException(e.getMessage());
		}
	}
}
