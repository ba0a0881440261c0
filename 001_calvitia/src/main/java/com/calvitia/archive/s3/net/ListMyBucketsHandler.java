/*
 * Turns a bucket-listing HTTP response into the owner ID and a list of bucket URIs by parsing the
 * XML body through ResponseParser. The request is kept only so the parser can abort it on failure.
 * An error status makes parse throw instead of returning.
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

public class ListMyBucketsHandler extends DefaultHandler implements
    ResponseHandler<ListMyBucketsHandler.MyBuckets> {
  private HttpRequestBase request;

  public ListMyBucketsHandler(HttpRequestBase request) {
    this.request= request;
  }

  public MyBuckets handleResponse(HttpResponse response)
      throws ClientProtocolException, IOException {
    final MyBuckets myBuckets= new MyBuckets();
    myBuckets.buckets= new ArrayList<URI>();
    ResponseParser.parse(request, response, Arrays.asList("ID", "Name"),
        new ResponseParser.Callback() {
          public void handle(String key, String value) {
            // Only ID and Name are requested, so any key that is not ID is a bucket name. A name
            // that S3Utils cannot turn into a URI is dropped silently and is missing from the
            // list.
            try {
              if ("ID".equals(key))
                myBuckets.ownerID= value;
              else
                myBuckets.buckets.add(S3Utils.getBucketURI(value));
            } catch (URISyntaxException use) {
            }
          }
        });
    return myBuckets;
  }

  public static class MyBuckets {
    private String ownerID;
    private List<URI> buckets;

    public List<URI> getBuckets() {
      return buckets;
    }

    public String getOwnerID() {
      return ownerID;
    }
  }

}
