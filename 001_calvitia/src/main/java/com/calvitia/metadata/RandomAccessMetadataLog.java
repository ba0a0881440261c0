/*
 * Writes log entries to a random-access stream and remembers where the last commit ended. commit
 * flushes, syncs and records that position; rollback cuts the stream back to it, discarding the
 * entries logged since.
 */
package com.calvitia.metadata;

import com.calvitia.io.RandomAccessOutputStream;
import com.calvitia.metadata.log.LogEntry;

import java.io.DataOutputStream;
import java.io.IOException;

public class RandomAccessMetadataLog implements MetadataLog {
  public void close() throws IOException {
    dos.close();
  }

  public void commit() throws IOException {
    dos.flush();
    writer.sync();
    lastCommitPoint = writer.getPosition();
  }

  public RandomAccessMetadataLog(RandomAccessOutputStream writer) {
    this.writer = writer;
    dos = new DataOutputStream(writer);
  }

  public void log(LogEntry logEntry) throws IOException {
    logEntry.write(dos);
  }

  public void rollback() throws IOException {
    // Pushes pending bytes to the writer before it seeks, so nothing lands after the truncation.
    dos.flush();
    writer.seek(lastCommitPoint);
    writer.truncate();
    writer.sync();
  }

  private RandomAccessOutputStream writer;
  private DataOutputStream dos;
  /**
   * Starts at 0, so a rollback before any commit seeks to the start of the stream.
   */
  private long lastCommitPoint = 0;
}
