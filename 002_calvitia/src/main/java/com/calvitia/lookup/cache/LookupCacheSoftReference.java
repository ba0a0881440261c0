/*
 * Soft reference that carries its cache key, so a queued, cleared reference can be traced back to
 * its map entry.
 */
package com.calvitia.lookup.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public class LookupCacheSoftReference<I, O> extends SoftReference<O> {

	final I key;
	
	public LookupCacheSoftReference(I key, O referent, ReferenceQueue<O> q) {
		super(referent, q);
		this.key = key;
	}
	
	public I getKey() {
		return key;
	}
}
