/*
 * Keeps a stack of 32-byte hash entries in a random-access file, where the writer's current
 * position marks the top. Push writes at that position, peek reads the last entry back, and pop
 * steps back one entry and truncates the file there.
 */
package com.calvitia.data;

import com.calvitia.hash.Hash;
import com.calvitia.io.RandomAccessInputStream;
import com.calvitia.io.RandomAccessOutputStream;
import com.calvitia.io.RandomAccessWriter;

import java.io.IOException;

/**
 * Pop, peek and push Hash objects to what is expected to be a RandomAccessFile.
 * Each entry takes 32 bytes.
 */
public class HashStack
{
  private RandomAccessWriter writer;
  private RandomAccessInputStream in;
  private RandomAccessOutputStream out;

  public HashStack(RandomAccessWriter writer) throws IOException
  {
    this.writer = writer;
    // Starting at the end keeps the entries already in the file, so an existing file reopens as a
    // non-empty stack.
    writer.seek(writer.length());
    in = new RandomAccessInputStream(writer);
    out = new RandomAccessOutputStream(writer);
  }

  public synchronized Hash peek() throws IOException
  {
    long len = writer.getPosition();
    if(len == 0)
      return null;
    writer.seek(len - 32);
    return Hash.read(in);
  }

  public synchronized void push(Hash hash) throws IOException
  {
    hash.write(out);
  }

  public synchronized Hash pop() throws IOException
  {
    Hash hash = peek();
    // Peek's read leaves the position at the old top, so stepping back 32 bytes and truncating
    // drops exactly that one entry.
    writer.seek(writer.getPosition() - 32);
    out.truncate();
    return hash;
  }

  public synchronized boolean empty() throws IOException
  {
    return writer.getPosition() == 0;
  }

  public synchronized void sync() throws IOException
  {
    writer.sync();
  }

  public void close() throws IOException
  {
    writer.close();
  }

}
