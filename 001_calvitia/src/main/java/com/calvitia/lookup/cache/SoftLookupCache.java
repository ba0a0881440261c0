/*
 * Caches lookup results per key, wrapping each value in a reference registered with a queue.
 * Concurrent misses on one key share a single FutureTask, so the lookup runs once per miss. Null
 * results are stored as a sentinel so they are cached too. A static daemon timer runs a purge task
 * every five seconds that drops entries whose references the queue reports. destroy cancels that
 * task and makes lookup refuse further use.
 */
package com.calvitia.lookup.cache;

import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.LookupCache;

import java.lang.ref.ReferenceQueue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

public class SoftLookupCache<I, O> implements LookupCache<I, O> {

  public SoftLookupCache(Lookup<I, O> lookup) {
    this();
    this.lookup = lookup;
  }

  public SoftLookupCache() {
    try {
      // The shared timer throws IllegalStateException if it has been cancelled; that is swallowed,
      // and this cache then runs without purging.
      timer.schedule(timerTask, 5000, 5000);
    } catch (java.lang.IllegalStateException e) {
    }
  }

  public O lookup(I i) throws Exception {
    if (cache == null)
      throw new java.lang.Exception(
          "LookupCache has been destroyed and cannot be used");
    Object o;
    LookupCacheSoftReference<I,Object> ref = cache.get(i);
    if (ref != null) {
      o = ref.get();
      if (o != null) {
        if (o == NULL_OBJECT)
          return null;
        return (O) o;
      }
      // A reference whose value has been cleared counts as a miss, and the key is loaded again
      // below.
      cache.remove(i);
    }

    // Only the thread whose task enters the futures map runs it and stores the result. For
    // example, if two threads miss key k together, putIfAbsent keeps the first task and the second
    // thread blocks on it in get().
    boolean responsible = false;
    FutureTask<O> ftask = futures.get(i);
    if (ftask == null) {
      ftask = getFutureTask(i);
      FutureTask<O> ftask2 = futures.putIfAbsent(i, ftask);
      if (ftask2 != null)
        ftask = ftask2;
      else {
        responsible = true;
        ftask.run();
      }
    }

    try {
      // If the load throws, get throws ExecutionException and nothing is cached. The finally still
      // removes the future, so a later lookup retries.
      o = ftask.get();
      if (responsible) {
        if (o == null)
          this.cache.put(i, new LookupCacheSoftReference<I, Object>(i, NULL_OBJECT, referenceQueue));
        else
          cache.put(i, new LookupCacheSoftReference<I, Object>(i, o, referenceQueue));
      }

    } finally {
      if (responsible)
        futures.remove(i);
    }
    return (O) o;
  }

  /**
   * Returns null for an absent key, for a cached null and for a reference already cleared.
   */
  public O remove(I i) {
    Object o = null;
    LookupCacheSoftReference<I, Object> ref = cache.remove(i);
    if (ref != null) {
      o = ref.get();
      if (o == NULL_OBJECT)
        return null;
    }

    return (O) o;
  }

  public O getIfCached(I i) {
    LookupCacheSoftReference<I, Object> ref = cache.get(i);
    if (ref != null) {

      Object o = ref.get();
      if (o == NULL_OBJECT)
        return null;
      return (O) o;
    }
    return null;
  }

  public O put(I i, O o) {
    Object oldO = null;
    LookupCacheSoftReference<I, Object> ref = cache.get(i);
    if (ref != null) {
      oldO = ref.get();
    }
    // Storing the very same object again keeps the existing reference.
    if (o == oldO) {
      return o;
    }

    cache.put(i, new LookupCacheSoftReference<I, Object>(i, o == null ? NULL_OBJECT
        : o, referenceQueue));
    if (ref != null) {
      // The old reference is cleared only after the new one is mapped. The purge task removes a
      // key only while it still maps to the polled reference.
      ref.clear();
    }
    return oldO == NULL_OBJECT ? null : (O) oldO;
  }

  public void clear() {
    cache.clear();
  }

  protected FutureTask<O> getFutureTask(final I i) {
    return new FutureTask(new Callable<O>() {
      public O call() throws Exception {
        return lookup.lookup(i);
      }

    });
  }

  public void setLookup(Lookup<I, O> lookup) {
    this.lookup = lookup;
  }

  public Lookup<I, O> getLookup() {
    return lookup;
  }

  public void destroy() {
    if (timerTask != null) {
      timerTask.cancel();
      timerTask = null;
    }
    cache = null;
  }

  protected void finalize() {
    destroy();
  }

  private static Timer timer = new Timer("LookupCache", true);
  /**
   * Sentinel for a cached null, which keeps it apart from an absent or cleared entry.
   */
  private static Object NULL_OBJECT = new Object();
  protected Lookup<I, O> lookup;

  protected ConcurrentHashMap<I, LookupCacheSoftReference<I, Object>> cache = new ConcurrentHashMap<I, LookupCacheSoftReference<I, Object>>();

  private ConcurrentHashMap<I, FutureTask<O>> futures = new ConcurrentHashMap<I, FutureTask<O>>();

  private ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();

  /**
   * Uses the cache and referenceQueue fields initialized above, so this declaration must stay
   * below them.
   */
  private TimerTask timerTask = new PurgeTask<I>(cache, referenceQueue);

  // Holds the map and queue, not the cache, so that a cache dropped without destroy() is finalized
  private static class PurgeTask<I> extends TimerTask {
    private final ConcurrentHashMap<I, LookupCacheSoftReference<I, Object>> cache;
    private final ReferenceQueue<Object> referenceQueue;

    PurgeTask(ConcurrentHashMap<I, LookupCacheSoftReference<I, Object>> cache, ReferenceQueue<Object> referenceQueue) {
      this.cache = cache;
      this.referenceQueue = referenceQueue;
    }

    public void run() {
      try {
        LookupCacheSoftReference<I, Object> ref;
        while ((ref = (LookupCacheSoftReference<I, Object>) referenceQueue.poll()) != null) {
          I i = ref.getKey();
          cache.remove(i, ref);
        }
      } catch (Exception e) {
        // Allow tasks to run if this errors.
      }
    }
  }
}
