package com.calvitia.archive.s3.net;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a listing: the entries and containers found, whether more follows, and the marker to
 * resume from, which S3Iterator uses to page.
 */
public class ListResponse {
  private boolean truncated;
  private String nextMarker;
  private List<DataEntry> dataEntries= new ArrayList<DataEntry>();
  private List<URI> containers= new ArrayList<URI>();
  
  public void setTruncated(boolean truncated) {
    this.truncated= truncated;
  }

  public boolean isTruncated() {
    return truncated;
  }

  public void setNextMarker(String nextMarker) {
    this.nextMarker= nextMarker;
  }
  
  public String getNextMarker() {
    return nextMarker;
  }
  
  public void addDataEntry(DataEntry entry) {
    dataEntries.add(entry);
  }
  
  /**
   * Returns the backing list, not a copy, so changes made by a caller show here.
   */
  public List<DataEntry> getDataEntries() {
    return dataEntries;
  }
  
  public void addContainer(URI container) {
    containers.add(container);
  }
  
  public List<URI> getContainers() {
    return containers;
  }
}
