/*
 * Memoizing wrapper around another Lookup that caches non-null results in a map. Concurrent
 * callers for the same key share one in-flight load. The caller that registers the FutureTask runs
 * it on its own thread, while the others block on get. Only that caller caches the result and
 * removes the future.
 */
package com.calvitia.lookup.cache;

import com.calvitia.lookup.Lookup;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

public class LookupCache<I, O> implements Lookup<I, O> {
	
	protected Lookup<I, O> lookup;
	
	protected ConcurrentHashMap<I, O> cache = new ConcurrentHashMap<I, O>();
	
	private ConcurrentHashMap<I, FutureTask<O>> futures = new ConcurrentHashMap<I, FutureTask<O>>();
	
	public LookupCache(Lookup<I, O> lookup) {
		this.lookup = lookup;
	}
	
	public O lookup(I i) throws Exception {		
		if(cache == null)
			throw new Exception("LookupCache has been destroyed and cannot be used");
		
		O o = cache.get(i);
		if(o != null)
			return o;
		
		boolean responsible = false;
		
		FutureTask<O> f = futures.get(i);
		if(f == null) {
	        f = getFutureTask(i);			        
	        // putIfAbsent settles a race between callers: the loser drops its own task and waits
	        // on the winner's.
	        final FutureTask<O> p = futures.putIfAbsent(i, f);			    
	        if(p != null) {
	        	f = p;
	        } else {
	        	responsible = true;
	        	// The load runs synchronously on the responsible caller's thread.
	        	f.run();
	        }
	    }
		
		try {
		    o = f.get();
		    if(responsible && o != null)
		    	cache.put(i, o);
		} finally {
			// Removed in finally so a failed load is not reused; the next caller starts a fresh
			// attempt.
			if(responsible)
				futures.remove(i);
		}
		
		return o;
	}
	
	public O remove(I i) {
		return cache.remove(i);
	}
	
	public O getIfCached(I i) {
		return cache.get(i);
	}
	
	protected FutureTask<O> getFutureTask(final I i) {
		return new FutureTask<O>(new Callable<O>() {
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

}
