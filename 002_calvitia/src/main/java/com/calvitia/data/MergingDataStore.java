/*
 * Presents several stores as one. Lookups, reads and removals try the target first and then each
 * source in list order, while writes, temp files and encryption hints go only to the target. The
 * iterator walks the same stores in turn and uses a hash set kept in a temp file to skip hashes it
 * has already returned. fillTarget walks the sources only and submits copy or delete jobs to a
 * four-thread pool. Copies go through doCopy, which keeps one shared FutureTask per hash in
 * copyFutures, so concurrent requests for the same hash share a single copy.
 */
package com.calvitia.data;

import com.calvitia.hash.BufferFactory;
import com.calvitia.hash.Hash;
import com.calvitia.io.ProgressListener;
import com.calvitia.io.RandomAccessReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.login.FailedLoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges one or more source data stores with a target DataStore.  New data
 * is written to the target; reads look in the target and then the sources.
 */
public class MergingDataStore extends DataStore
{
  private static Logger log = LoggerFactory.getLogger(MergingDataStore.class);
  
  /**
   * Holds one pending copy task per hash. doCopy adds the entry and the task removes it when it
   * ends, whether it succeeds or fails, so a later request starts a fresh copy.
   */
  private ConcurrentHashMap<Hash, FutureTask<Hash>> copyFutures
      = new ConcurrentHashMap<Hash, FutureTask<Hash>>();

  private List<DataStore> sources;
  private DataStore target;

  /**
   * @param sources The stores to read data from.
   * @param target The store new data is written to.
   */
  public MergingDataStore(List<DataStore> sources, DataStore target)
  {
    this.sources = sources;
    this.target = target;
  }

  /**
   * Returns true if the hash exists in this store.
   */
  protected boolean containsInternal(Hash hash) throws IOException, GeneralSecurityException
  {
    if(target.contains(hash))
      return true;
    for(DataStore source : sources)
      if(source.contains(hash))
        return true;
    return false;
  }

  /**
   * This is called when the writing is done; the data is handed to the target.
   */
  protected void finishStore(File temp, Hash hash) throws IOException, GeneralSecurityException
  {
    // The hash computed while writing is the plain one; when the target has a key, it is converted
    // with that key before the target files the data.
    if(target.encryptKey != null)
      hash = hash.encrypt(target.encryptKey);
    target.finishStore(temp, hash);
  }

  /**
   * For the MergingDataStore, the only applicable encryption hint is the
   * one from the target.
   */
  protected byte[] getEncryptionHint() throws IOException
  {
    return target.getEncryptionHint();
  }

  /**
   * Run or join the copy task for this hash.
   */
  protected FutureTask<Hash> doCopy(final Hash hash, boolean deleting, AtomicLong progress) throws InterruptedException, ExecutionException
  {
    // A plain get followed by putIfAbsent. If two threads both see no task, only the thread whose
    // putIfAbsent wins runs its task; the other switches to the winner's task and just waits on
    // it.
    FutureTask<Hash> task = copyFutures.get(hash);
    boolean responsible = false;
    if(task == null)
    {
      responsible = true;
      CopyCallable callable = new CopyCallable(hash, deleting, progress);
      task = new FutureTask<Hash>(callable);
      FutureTask<Hash> pre = copyFutures.putIfAbsent(hash, task);
      if(pre != null)
      {
        responsible = false;
        task = pre;
      }
    }
    // Only the creator runs the task, in its own thread. Every caller then blocks in get until the
    // task finishes, and get rethrows any failure from call as an ExecutionException.
    if(responsible)
      task.run();
    task.get();
    return task;
  }

  /**
   * Get an InputStream for this hash, looking in the target first.
   */
  public InputStream get(Hash hash, boolean validate) throws IOException, GeneralSecurityException
  {
    return get(hash, validate, true);
  }

  /**
   * Get an InputStream for this hash, optionally skipping the target.
   */
  public InputStream get(Hash hash, boolean validate, boolean includeTarget) throws IOException, GeneralSecurityException
  {
    InputStream is = null;
    // With includeTarget false only the sources are read, which the copy relies on so it never
    // reads back from the store it is writing to.
    if(includeTarget)
    {
      is = target.get(hash, validate);
      if(is != null)
        return is;
    }
    for(DataStore source : sources)
    {
      is = source.get(hash, validate);
      if(is != null)
        return is;
    }
    return null;
  }

  /**
   * Get a RandomAccessReader for a hash.
   */
  public RandomAccessReader getRandomAccessReader(Hash hash) throws IOException, GeneralSecurityException
  {
    return getRandomAccessReader(hash, true);
  }

  public RandomAccessReader getRandomAccessReader(Hash hash, boolean includeTarget) throws IOException, GeneralSecurityException
  {
    RandomAccessReader reader = null;
    if(includeTarget)
    {
      reader = target.getRandomAccessReader(hash);
      if(reader != null)
        return reader;
    }
    for(DataStore source : sources)
    {
      reader = source.getRandomAccessReader(hash);
      if(reader != null)
        return reader;
    }
    return null;
  }

  @Override
  protected File getFile(Hash hash) throws IOException, GeneralSecurityException
  {
    return null; // we don't need this
  }

  public void close() throws IOException
  {
    super.close();
  }

  protected DataIterator iteratorInternal()
  {
    try
    {
      return iteratorInternal(true);
    }catch(IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  protected DataIterator iteratorInternal(boolean includeTarget) throws IOException
  {
    // The target comes first when included, then the sources in list order. For example, two
    // sources plus the target give an array of three with the target at index 0.
    final DataStore[] stores = new DataStore[sources.size() + (includeTarget ? 1 : 0)];
    int i=0;
    if(includeTarget)
    {
      stores[0] = target;
      i = 1;
    }
    for(DataStore source : sources)
      stores[i++] = source;
    File tempFile = File.createTempFile("calvitia", "mergingiterator");
    // Records every hash handed out so far across all stores. Its add returns false for a hash
    // already seen, which is how a duplicate from a later store gets skipped.
    final HashSet used = new HashSet(tempFile, target.encryptKey);
    return new DataIterator(){

      int currentStore = 0;
      Hash currentHash;
      DataIterator currentIterator = stores[0].iterator();

      // Size, date and deleted all describe the entry the current store's iterator is on, which is
      // the same entry next returns.
      public long size()
      {
        return currentIterator.size();
      }

      public boolean hasNext()
      {
        Hash dh = null;
        // hasNext advances the underlying iterator and next only returns the hash hasNext fixed,
        // so callers must call hasNext before each next.
        while(currentIterator.hasNext())
        {
          dh = currentIterator.next();
          if(used.add(dh))
          {
            currentHash = dh;
            return true;
          }
        }
        // When a store runs out, its iterator is closed and the call recurses into the next store,
        // one recursion level for each store that is empty or holds only duplicates.
        try
        {
          currentIterator.close();
        }catch(IOException e)
        {
          throw new RuntimeException(e);
        }
        currentStore++;
        if(currentStore < stores.length)
        {
          currentIterator = stores[currentStore].iterator();
          return hasNext();
        }
        return false;
      }

      public Hash next()
      {
        return currentHash;
      }

      public void remove()
      {
        try
        {
          // Removes the hash from every store, not just the one the iterator found it in.
          MergingDataStore.this.remove(currentHash);
        }catch(Exception e)
        {
          throw new RuntimeException(e);
        }
      }

      public void close() throws IOException
      {
        // Only the iterator still in use is closed here; earlier ones were closed as hasNext moved
        // past them.
        currentIterator.close();
        used.closeAndDelete();
        tempFile.delete();
      }

      public long date()
      {
        return currentIterator.date();
      }

      public boolean deleted()
      {
        return currentIterator.deleted();
      }};
  }

  /**
   * Remove an entry.  If no DataStore contains this hash it does
   * nothing and returns false. Otherwise returns true
   */
  protected boolean removeInternal(Hash hash) throws IOException, GeneralSecurityException
  {
    return removeInternal(hash, true);
  }

  protected boolean removeInternal(Hash hash, boolean includeTarget) throws IOException, GeneralSecurityException
  {
    boolean rval = false;
    if(includeTarget)
      rval = target.remove(hash) || rval;
    for(DataStore source : sources)
    {
      rval = source.remove(hash) || rval;
    }
    if(log.isDebugEnabled())
      log.debug("MergingDataStore removed " + hash + " and including target " + includeTarget + " result " + rval);
    return rval;
  }

  protected void storeEncryptionHint(byte[] encryptionHint) throws IOException
  {
    target.storeEncryptionHint(encryptionHint);
  }

  /**
   * Syncs the target and then each of the sources.
   */
  public synchronized void sync(boolean upload, boolean download, ProgressListener listener) throws IOException, FailedLoginException, InterruptedException
  {
    target.sync(upload, download, listener);
    for(DataStore source : sources)
    {
      source.sync(upload, download, listener);
    }
  }

  protected OutputStream getFileOutputStream(File file) throws IOException{
    return target.getFileOutputStream(file);
  }

  /**
   * Copy all the data to the target and optionally delete the data from
   * sources that are copied to the target.
   * @param listener The listener to monitor the copying progress.
   *        Or null if you do not care to follow the progress.
   * @param deletesSource If set the data will be removed from the sources.  Set
   *        to false if you simply want to dump the data to the target
   *        without removing anything.
   */
  public void fillTarget(ProgressListener listener, boolean deletesSource)
      throws IOException, GeneralSecurityException, InterruptedException
  {
    if(listener != null)
      listener.setProgress(-1, null);

    ExecutorService threadpool = Executors.newFixedThreadPool(4);
    DataIterator fi = iteratorInternal(false);
    long goal = 0;
    AtomicLong progress = new AtomicLong();

    long time1 = System.currentTimeMillis();
    String message = "...";
    long lastMessage = time1;
    try
    {
      // Walks the sources only and skips entries flagged as deleted. A hash missing from the
      // target adds its byte size to goal; a hash the target already has adds one unit, and only
      // when sources are being cleared.
      while(fi.hasNext())
      {
        if(! fi.deleted())
        {
          Hash hash = fi.next();
          if(! target.contains(hash))
          {
            // Progress mixes units: copies add the bytes they read and deletes add one each. For
            // example, one 1000-byte copy plus two deletes give a goal of 1002.
            goal += fi.size();
            threadpool.submit(new CopyRunnable(hash, deletesSource, progress));
          }else{
            if(deletesSource)
            {
              goal++;
              threadpool.submit(new DeleteRunnable(hash, progress));
            }
          }
        }
      }
    }finally
    {
      fi.close();
    }
    // shutdown lets queued jobs finish but accepts no new ones. The loop then polls every 50 ms
    // and refreshes the rate message at most every 500 ms, until the pool has terminated.
    threadpool.shutdown();
    boolean loop = true;
    while(loop)
    {
      if(listener != null)
      {
        long curTime = System.currentTimeMillis();
        if(curTime - lastMessage > 500)
        {
          lastMessage = curTime;
          message = DataRateFormatter.format(curTime - time1, goal, progress.get());
        }
        listener.setProgress((float)progress.get() / goal, message);
      }
      try
      {
        loop = ! threadpool.awaitTermination(50, TimeUnit.MILLISECONDS);
      }catch(InterruptedException e)
      {
        // Running jobs are interrupted as well; the copy loop checks Thread.interrupted once per
        // buffer and cancels its output when it sees the flag.
        threadpool.shutdownNow();
        throw e;
      }
    }
    if(listener != null)
      listener.setProgress(1, null);
  }

  /** Deleter used by fillTarget. */
  private class DeleteRunnable implements Runnable
  {
    private final Hash hash;
    private final AtomicLong progress;
    public DeleteRunnable(Hash hash, AtomicLong progress)
    {
      this.hash = hash;
      this.progress = progress;
    }
    public void run()
    {
      try
      {
        // Removes the hash from the sources only, so the target keeps its copy.
        removeInternal(hash, false);
        if(log.isDebugEnabled())
          log.debug("Merge fillTarget Deleted " + hash);
      }catch(Exception e)
      {
        log.error("Delete error", e);
      }finally{
        // Counted even when the delete fails, so progress can still reach the goal.
        progress.incrementAndGet();
      }
    }

  }

  /** Copier used by fillTarget. */
  private class CopyRunnable implements Runnable
  {
    private final Hash hash;
    private boolean deleting;
    private final AtomicLong progress;
    public CopyRunnable(Hash hash, boolean deleting, AtomicLong progress)
    {
      this.hash = hash;
      this.deleting = deleting;
      this.progress = progress;
    }
    public void run()
    {
      try
      {
        // Errors are logged here rather than rethrown, so one failed hash does not disturb the
        // pool's other jobs.
        doCopy(hash, deleting, progress);
      }catch(Exception e)
      {
        log.error("Copy error", e);
      }
    }

  }

  private class CopyCallable implements Callable<Hash>
  {
    private Hash hash;
    private boolean deleting;
    private final AtomicLong progress;
    private CopyCallable(Hash hash, boolean deleting, AtomicLong progress)
    {
      this.hash = hash;
      this.deleting = deleting;
      this.progress = progress;
    }
    public Hash call() throws Exception{
      try{
        // Checked again inside the task because the hash may have reached the target since
        // fillTarget checked it.
        if(! target.contains(hash))
        {
          // Reads from the sources only, without validation. A null stream means no source has the
          // hash, and nothing is copied.
          InputStream is = get(hash, false, false);
          if(is != null)
          {
            try{
              // The buffer is per thread, so the pool threads never share one.
              byte[] buffer = BufferFactory.getThreadLocal();
              DataStoreOutputStream out = target.getOutputStream(hash);
              try{
                int c;
                while((c = is.read(buffer)) != -1)
                {
                  if(Thread.interrupted())
                    throw new InterruptedException();
                  out.write(buffer, 0, c);
                  progress.addAndGet(c);
                }
                // Close is inside the try, so a failure while closing also cancels the output.
                out.close();
              }catch(Exception e)
              {
                out.cancel();
                throw e;
              }
            }finally{
              is.close();
            }
            // Sources are cleared only after the target's output has closed without an error.
            if(deleting)
              removeInternal(hash, false);
            if(log.isDebugEnabled())
              log.debug("Merg fillTarget copied " + hash + " and deleted original? " + deleting);
          }
        }
      }finally{
          // Removing the entry in finally releases it even when the copy throws, so the hash is
          // not left tied to a failed task.
          copyFutures.remove(hash);
      }
      return hash;
    }
  }

  /**
   * Uses the temp file created by the target store.
   */
  @Override
  protected File createTempFile() throws IOException
  {
    // Like getFileOutputStream and finishStore, temp files belong to the target, so the whole
    // write path stays within one store.
    return target.createTempFile();
  }

}
