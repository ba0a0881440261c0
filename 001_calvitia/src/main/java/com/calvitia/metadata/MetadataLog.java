package com.calvitia.metadata;

import com.calvitia.metadata.log.LogEntry;

import java.io.IOException;

/**
 * Log of metadata changes, kept by commit or discarded by rollback.
 */
public interface MetadataLog {
  public void log(LogEntry logEntry)
      throws IOException;

  public void commit()
      throws IOException;

  public void rollback()
      throws IOException;

  public void close()
      throws IOException;

}
