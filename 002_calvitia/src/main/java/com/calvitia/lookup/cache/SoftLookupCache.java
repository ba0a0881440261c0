/*
 * Caches lookup results behind soft references so the garbage collector may reclaim them. On a
 * miss, concurrent callers for a key share one FutureTask, run by the first thread to register it,
 * and only that thread stores the result. A daemon-timer purge drains the reference queue every 5
 * seconds, and destroy stops it and disables lookup.
 */
package com.calvitia.lookup.cache;

import com.calvitia.lookup.Lookup;

import java.lang.ref.ReferenceQueue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

public class SoftLookupCache<I, O> implements Lookup<I, O> {

	private static Timer timer = new Timer("LookupCache", true);
	
	protected Lookup<I, O> lookup;
	
	protected ConcurrentHashMap<I, LookupCacheSoftReference<I, O>> cache = new ConcurrentHashMap<I, LookupCacheSoftReference<I, O>>();
	
	private ConcurrentHashMap<I, FutureTask<O>> futures = new ConcurrentHashMap<I, FutureTask<O>>();
	
	private ReferenceQueue<O> referenceQueue = new ReferenceQueue<O>();	
	
	private TimerTask timerTask = new PurgeTask<I, O>(cache, referenceQueue);
	
	// Holds the map and queue, not the cache, so that a cache dropped without destroy() is finalized
	private static class PurgeTask<I, O> extends TimerTask {
		private final ConcurrentHashMap<I, LookupCacheSoftReference<I, O>> cache;
		private final ReferenceQueue<O> referenceQueue;
		
		PurgeTask(ConcurrentHashMap<I, LookupCacheSoftReference<I, O>> cache, ReferenceQueue<O> referenceQueue) {
			this.cache = cache;
			this.referenceQueue = referenceQueue;
		}
		
		public void run() {	  
			LookupCacheSoftReference<I, O> ref;
			while((ref = (LookupCacheSoftReference<I, O>) referenceQueue.poll()) != null) {
				I key = ref.getKey();
				// The two-argument remove deletes only if the key still maps to this cleared
				// reference, so a newer value put meanwhile survives.
				cache.remove(key, ref);
			}
		}		
	}
	
	public SoftLookupCache() {
		timer.schedule(timerTask, 5000, 5000);
	}
	
	public SoftLookupCache(Lookup<I, O> lookup) {
		this();		
		this.lookup = lookup;		
	}
	
	public O lookup(I i) throws Exception {		
		if(cache == null)
			throw new Exception("LookupCache has been destroyed and cannot be used");
		
		LookupCacheSoftReference<I, O> ref = cache.get(i);
		if(ref != null) {			
			final O o;
			if((o = ref.get()) != null)
				return o;
			// The value was reclaimed, so drop the stale entry and load again.
			cache.remove(i);
		}
		
		boolean responsible = false;
		
		FutureTask<O> f = futures.get(i);
		if(f == null) {
	        f = getFutureTask(i);			        
	        // putIfAbsent picks exactly one thread to run the load; a thread that loses uses the
	        // winner's task and blocks in get.
	        final FutureTask<O> p = futures.putIfAbsent(i, f);			    
	        if(p != null) {
	        	f = p;
	        } else {
	        	responsible = true;
	        	// Runs on the caller's thread; an exception from lookup is kept in the future and
	        	// rethrown by get as ExecutionException.
	        	f.run();
	        }
	    }
				
		try {
		    final O o;
		    // Null results are never cached, so a lookup that yields null is repeated on each
		    // call.
		    if((o = f.get()) != null) {
		    	if(responsible)
		    		cache.put(i, new LookupCacheSoftReference<I, O>(i, o, referenceQueue));
		    	return o;
		    }
		    return null;
		} finally {
			// Removed after the put, so a later caller finds either the cached value or no future
			// and starts a fresh load, including after a failure.
			if(responsible)
				futures.remove(i);
		}
	}
	
	public O remove(I i) {
		O o = null;
		LookupCacheSoftReference<I, O> ref = cache.remove(i);
		if(ref != null)
			o = ref.get();
		return o;
	}
	
	public O getIfCached(I i) {		
		final LookupCacheSoftReference<I, O> ref = cache.get(i);
		if(ref != null)
			return ref.get();
		return null;
	}
	
	public O put(I i, O o) {		
		O oldO = null;
		LookupCacheSoftReference<I, O> ref = cache.get(i);
		if(ref != null)
			oldO = ref.get();
		ref = new LookupCacheSoftReference<I, O>(i, o, referenceQueue);
		cache.put(i, ref);
		return oldO;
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
	
	public void destroy() {
		if(timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		cache = null;
	}
	
	@Override
	protected void finalize() {
		destroy();
	}
}
