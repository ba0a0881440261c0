/*
 * Memoizes a wrapped Lookup in a concurrent map, storing a shared sentinel for null results so
 * that null answers are cached too. Concurrent misses on one key share a single FutureTask. The
 * thread that installs the task runs it, caches the result and then drops the task from the
 * in-flight map, while other threads block on get.
 */
package com.calvitia.lookup.cache;

import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.LookupCache;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

public class BasicLookupCache<I, O> implements LookupCache<I, O> {
  public BasicLookupCache(Lookup<I, O> lookup) {
    this.lookup = lookup;
  }

  public O lookup(I i) throws Exception {
    if (cache == null)
      throw new java.lang.Exception(
          "LookupCache has been destroyed and cannot be used");
    Object o = cache.get(i);
    if (o != null) {
      if (o == NULL_OBJECT)
        return null;
      return (O) o;
    }

    boolean responsible = false;
    FutureTask<O> ftask = futures.get(i);
    if (ftask == null) {
      ftask = getFutureTask(i);
      // putIfAbsent picks the single runner: a thread that loses the race waits on the winner's
      // task instead of computing the value a second time.
      FutureTask<O> ftask2 = futures.putIfAbsent(i, ftask);
      if (ftask2 != null)
        ftask = ftask2;
      else {
        responsible = true;
        ftask.run();
      }
    }

    try {
      o = ftask.get();
      if (responsible) {
        if (o == null)
          this.cache.put(i, NULL_OBJECT);
        else
          cache.put(i, o);
      }

    } finally {
      // Removal happens in finally, so a throwing lookup still clears the in-flight entry and the
      // next call computes afresh instead of reusing the failed task.
      if (responsible)
        futures.remove(i);
    }
    return (O) o;
  }

  public O remove(I i) {
    Object o = cache.remove(i);
    if (o == null || o == NULL_OBJECT)
      return null;
    return (O) o;
  }

  public O getIfCached(I i) {
    Object o = cache.get(i);
    if (o == null || o == NULL_OBJECT)
      return null;

    return (O) o;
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

  public O put(I i, O o) {
    Object old;
    if (o == null)
      old = this.cache.put(i, NULL_OBJECT);
    else
      old = this.cache.put(i, o);
    // A previous sentinel and an absent key both come back as null, so callers cannot tell a
    // cached null from no entry.
    if (old == NULL_OBJECT || old == null)
      return null;
    else
      return (O) old;
  }

  /**
   * Sentinel that stands for a cached null; ConcurrentHashMap does not accept null values.
   */
  private static Object NULL_OBJECT = new Object();

  protected Lookup<I, O> lookup;

  protected ConcurrentHashMap cache = new ConcurrentHashMap();



  private ConcurrentHashMap<I, FutureTask<O>> futures = new ConcurrentHashMap<I, FutureTask<O>>();

}
