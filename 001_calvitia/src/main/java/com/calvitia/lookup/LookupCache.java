/*
 * A Lookup that also lets callers read, store and drop cached results.
 */
package com.calvitia.lookup;

public interface LookupCache<I, O> extends Lookup<I, O> {
  public abstract O remove(I i);

  public abstract O put(I i, O o);

  public abstract O getIfCached(I i);
}
