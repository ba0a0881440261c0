/*
 * Presents two stores as one. Reads try the target store first, and when only the source holds a
 * hash, it is copied across on demand and then read from the target. Concurrent requests for the
 * same hash share one FutureTask in copyFutures, so a copy runs once while it is in flight, and
 * its entry is dropped when it ends. copyAll pushes every missing hash through a thread pool and
 * reports byte progress. With deleting set, the source entry is removed after a successful write.
 */
package com.calvitia.data;

import com.calvitia.hash.BufferFactory;
import com.calvitia.hash.Hash;
import com.calvitia.io.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyingDataStore extends DataStore {
  private static Logger log= LoggerFactory.getLogger(CopyingDataStore.class);
  private ConcurrentHashMap<Hash, FutureTask<Hash>> copyFutures= new ConcurrentHashMap<Hash, FutureTask<Hash>>();
  private DataStore from;
  private DataStore to;
  private boolean deleting;
  private AtomicLong progress= new AtomicLong(0);
  
  public CopyingDataStore(DataStore from, DataStore to, boolean deleting) {
    this.from= from;
    this.to= to;
    this.deleting= deleting;
  }
  
  protected boolean containsInternal(Hash hash)
  throws IOException, GeneralSecurityException {
    return to.contains(hash) || from.contains(hash);
  }

  /**
   * Finished temp files go to the target only; because createTempFile also delegates there, the
   * temp file is made where it is consumed.
   */
  protected boolean finishStore(File temp, Hash hash)
  throws IOException, GeneralSecurityException {
    return to.finishStore(temp, hash);
  }

  protected byte[] getEncryptionHint()
  throws IOException {
    return null;
  }
  
  /**
   * The caller that wins putIfAbsent runs the copy on its own thread. Any other caller blocks in
   * get until that run ends and sees the same result or ExecutionException. Because the callable
   * removes its map entry when done, a later call builds a fresh task, which re-checks the target
   * before copying.
   */
  protected FutureTask<Hash> doCopy(Hash hash)
  throws InterruptedException, ExecutionException {
    FutureTask<Hash> task= copyFutures.get(hash);
    boolean responsible= false;
    if (task == null) {
      responsible= true;
      Callable<Hash> callable= new CopyCallable(hash);
      task= new FutureTask<Hash>(callable);
      FutureTask<Hash> pre= copyFutures.putIfAbsent(hash, task);
      if (pre != null) {
        responsible= false;
        task= pre;
      }
    }
    if (responsible)
      task.run();
    task.get();
    return task;
  }

  public InputStream get(Hash hash, boolean validate)
  throws IOException, GeneralSecurityException {
    // Copies from the source only on a target miss, then reads the target again; returns null when
    // neither store has the hash.
    InputStream is= to.get(hash, validate);
    if (is != null)
      return is;
    else if (from.contains(hash)) {
      try {
        doCopy(hash);
      } catch (InterruptedException ie) {
        throw new InterruptedIOException();
      } catch (ExecutionException ee) {
        if (ee.getCause() instanceof IOException)
          throw (IOException) ee.getCause();
        else if (ee.getCause() instanceof GeneralSecurityException)
          throw (GeneralSecurityException) ee.getCause();
        throw new IOException(ee.getMessage());
      }
      return to.get(hash, validate);
    }
    return null;
  }

  protected File getFile(Hash hash)
  throws IOException, GeneralSecurityException {
    return null;
  }
  
  public void close()
  throws IOException {
    super.close();
  }

  /**
   * Merges the two iterators by keeping one look-ahead hash from each and emitting the smaller,
   * which yields ascending order when both sources do. hasNext chooses the side and next consumes
   * it, so hasNext must be called before each next. size, date and deleted delegate to whichever
   * side hasNext chose.
   */
  protected DataIterator iteratorInternal() {
    final DataIterator fromIterator= from.iterator();
    final DataIterator toIterator= to.iterator();
    return new DataIterator() {
      Hash fromHash= fromIterator.hasNext() ? fromIterator.next() : null;
      Hash toHash= toIterator.hasNext() ? toIterator.next() : null;
      boolean fromCurrent= false;
      Hash lastHash= null;

      public long size() {
        if (fromCurrent) {
          return fromIterator.size();
        } else {
          return toIterator.size();
        }
      }

      public boolean hasNext() {
        if (fromHash == null && toHash == null)
          return false;
        else if (fromHash == null)
          fromCurrent= false;
        else if (toHash == null)
          fromCurrent= true;
        else
          fromCurrent= (fromHash.compareTo(toHash) < 0);
        return true;
      }

      public Hash next() {
        Hash result;
        if (fromCurrent) {
          result= fromHash;
          fromHash= fromIterator.hasNext() ? fromIterator.next() : null;
        } else {
          result= toHash;
          toHash= toIterator.hasNext() ? toIterator.next() : null;
        }
        lastHash= result;
        return result;
      }

      public void remove() {
        try {
          CopyingDataStore.this.remove(lastHash);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      public long date() {
        if (fromCurrent)
          return fromIterator.date();
        else
          return toIterator.date();
      }

      public boolean deleted() {
        if (fromCurrent)
          return fromIterator.deleted();
        else
          return toIterator.deleted();
        }

      public void close()
      throws IOException {
        fromIterator.close();
        toIterator.close();
      }
    };
  }

  /**
   * Both removals run, unlike with a short-circuiting or, so the hash is taken from both stores;
   * the result is true if either held it.
   */
  protected boolean removeInternal(Hash hash)
  throws IOException, GeneralSecurityException {
    boolean r1= from.removeInternal(hash);
    boolean r2= to.removeInternal(hash);
    return r1 || r2;
  }

  protected void storeEncryptionHint(byte[] encryptionHint)
  throws IOException {
  }
  
  /**
   * Queues a copy for every source hash the target lacks, summing their sizes as the progress
   * goal, then polls every 30 ms until the pool drains. Progress is reported as -1 while queuing,
   * then as copied bytes over goal, and finally as 1. Interrupting the waiting thread calls
   * shutdownNow, which interrupts the workers, and the copy loop notices this.
   */
  public void copyAll(ProgressListener listener)
  throws IOException, GeneralSecurityException, InterruptedException {
    if (listener != null) {
      listener.setProgress(-1f, null);
    }
    // The pool is twice the processor count, e.g. 16 threads on 8 processors.
    ExecutorService threadpool= Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors());
    DataIterator fi= from.iterator();
    long goal= 0;
    try {
      while (fi.hasNext()) {
        Hash hash= fi.next();
        if (!to.contains(hash)) {
          goal+= fi.size();
          threadpool.execute(new CopyRunnable(hash));
        }
      }
    } finally {
      fi.close();
    }
    threadpool.shutdown();
    boolean loop= true;
    while (loop) {
      if (listener != null) {
        listener.setProgress((float) progress.get() / goal, String.valueOf(progress));
      }
      try {
        loop= !threadpool.awaitTermination(30, TimeUnit.MILLISECONDS);
      } catch (InterruptedException ie) {
        threadpool.shutdownNow();
        throw ie;
      }
    }
    if (listener != null) {
      listener.setProgress(1f, null);
    }
  }
  
  private class CopyRunnable
  implements Runnable {
    private final Hash hash;
    
    public CopyRunnable(Hash hash) {
      this.hash= hash;
    }
    
    /**
     * Errors are only logged, so one failed hash does not stop the rest of copyAll.
     */
    public void run() {
      try {
        doCopy(hash);
      } catch (Exception e) {
        log.error("Copy error", e);
      }
    }
  }
  
  private class CopyCallable
  implements Callable<Hash> {
    private Hash hash;
    
    private CopyCallable(Hash hash) {
      this.hash= hash;
    }
    
    /**
     * Re-checks the target, since another path may already have copied the hash. Data streams
     * through a per-thread buffer, and an interrupt is checked before each write. Any failure
     * calls cancel on the output instead of close. The source entry is removed only after the
     * output closed without error.
     */
    public Hash call() 
    throws Exception {
      try {
        if (!to.contains(hash)) {
          InputStream is= from.get(hash);
          if (is != null) {
            try {
              byte[] buffer= BufferFactory.getThreadLocal();
              DataStoreOutputStream out= to.getOutputStream(hash);
              int c;
              try {
                while ((c= is.read(buffer)) != -1) {
                  if (Thread.interrupted()) {
                    throw new InterruptedException();
                  }
                  out.write(buffer, 0, c);
                  progress.addAndGet(c);
                }
                out.close();
              } catch (Exception e) {
                out.cancel();
                throw e;
              }
            } finally {
              is.close();
            }
            if (deleting) {
              from.remove(hash);
            }
          }
        }
      } finally {
        // Always drops the in-flight entry, even on failure, so a later request can retry.
        copyFutures.remove(hash);
      }
      return hash;
    }
  }

  @Override
  protected File createTempFile() throws IOException {
    return to.createTempFile();
  }
}
