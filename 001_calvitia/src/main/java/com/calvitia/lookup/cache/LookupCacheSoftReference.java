/*
 * A soft reference to a cached value that also keeps its key, so a cleared reference polled from
 * the queue can find its map entry.
 */
package com.calvitia.lookup.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public class LookupCacheSoftReference<I, O> extends SoftReference<O> {
  public LookupCacheSoftReference(I i, O o, ReferenceQueue<Object> referenceQueue) {
    super(o, referenceQueue);
    this.key = i;
  }


 public I getKey() {
    return key;
  }

  final I key;


}
