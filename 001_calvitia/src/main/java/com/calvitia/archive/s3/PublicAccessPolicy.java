/*
 * Makes every PUT publicly readable by adding the "x-amz-acl: public-read" header, and does
 * nothing per URI.
 */
package com.calvitia.archive.s3;

import com.calvitia.archive.s3.net.S3Session;

import java.net.URI;

import org.apache.http.client.methods.HttpPut;

public class PublicAccessPolicy implements AccessPolicy{

	@Override
	public boolean processRequest(HttpPut request) {
		request.addHeader("x-amz-acl", "public-read");
		return true;
	}

	@Override
	public void processURI(S3Session session, URI uri) {
	}
	
}
