/*
 * Walks every object URI in a container, fetching listing pages from the session lazily. While a
 * response says it is truncated, the next page is requested with that page's marker.
 */
package com.calvitia.archive.s3.net;

import java.net.URI;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class S3Iterator implements Iterator<URI> {
  private S3Session session;
  private URI container;
  private ListResponse response;
  private DataEntry current;
  private DataEntry pending;
  private int pointer= 0;
  
  public S3Iterator(S3Session session, URI container) {
    this.session= session;
    this.container= container;
  }

  
  /**
   * One entry is buffered in pending, so repeated hasNext calls do not skip entries. Checked
   * exceptions from listing are rethrown unchecked because Iterator cannot declare them.
   */
  public boolean hasNext() {
    if (pending != null)
      return true;
    try {
      if (response == null || (pointer == response.getDataEntries().size() && response.isTruncated())) {
        response= session.list(container, null, response == null ? null : response.getNextMarker());
        pointer= 0;
      }
      if (pointer == response.getDataEntries().size())
        return false;
      pending= response.getDataEntries().get(pointer++);
      return true;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public URI next() {
    if (!hasNext())
      throw new NoSuchElementException();
    current= pending;
    pending= null;
    return current.uri;
  }

  /**
   * Deletes the object last returned by next through the session.
   */
  public void remove() {
    try {
      session.delete(current.uri);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
