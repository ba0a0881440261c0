/*
 * Turns the XML body of a list-my-buckets response into bucket URIs. It hands ResponseParser the
 * Name key and converts each Name value with S3Utils.getBucketURI. Names that fail URI conversion
 * are dropped. A fresh list is created on every handleResponse call.
 */
package com.calvitia.archive.s3.net;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.xml.sax.helpers.DefaultHandler;

public class ListMyBucketsHandler extends DefaultHandler implements ResponseHandler<java.util.List<URI>>
{
	private List<URI> entries = null;
	private HttpRequestBase request;
	public ListMyBucketsHandler(HttpRequestBase request)
	{
		this.request = request;
	}
	public List<URI> handleResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
		entries = new ArrayList<URI>();
		ResponseParser.parse(request, response, Arrays.asList("Name"), new ResponseParser.Callback(){
			public void handle(String key, String value)
			{
				try
				{
					entries.add(S3Utils.getBucketURI(value));
				}
				catch (URISyntaxException e)
				{
				}
			}});
		return entries;
	}
}
