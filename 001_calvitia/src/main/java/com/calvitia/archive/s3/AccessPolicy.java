/*
 * Hooks for adjusting PUT requests and for post-processing the ACLs of stored objects.
 */
package com.calvitia.archive.s3;

import com.calvitia.archive.s3.net.S3Session;

import java.net.URI;

import org.apache.http.client.methods.HttpPut;

public interface AccessPolicy
{
	boolean processRequest(HttpPut request);
	void processURI(S3Session session, URI uri);
}
