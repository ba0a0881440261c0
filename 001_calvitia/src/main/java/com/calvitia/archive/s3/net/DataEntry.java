/*
 * One listed object: its URI, size and date, held as plain public fields.
 */
package com.calvitia.archive.s3.net;

import java.net.URI;

public class DataEntry {
  public URI uri;
  public long size;
  public long date;
}
