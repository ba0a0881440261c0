/*
 * Runs a Lookup off the caller's thread. Each lookup call submits a task to one fixed-size pool
 * shared by all instances, and that task delivers the result or any Throwable to the given
 * Callback on a pool thread.
 */
package com.calvitia.lookup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsyncLookup<I, O> {
	
	/**
	 * Eight threads per processor; the threads are daemons, so queued lookups do not keep the JVM
	 * running.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 8, 
		new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				final Thread thread = new Thread(r);
				thread.setDaemon(true);
				thread.setName("Async Lookup " + thread.getName());
				return thread;
			}
		}
	);
	
	private Lookup<I, O> lookup;
	
	public AsyncLookup(Lookup<I, O> lookup) {
		this.lookup = lookup;
	}
	
	public void lookup(I input, Callback<O> callback) {
		executor.submit(new AsyncRunnable(input, callback));
	}
	
	private class AsyncRunnable implements Runnable {
		
		final I input;
		final Callback<O> callback;
		
		public AsyncRunnable(I input, Callback<O> callback) {
			this.input = input;
			this.callback = callback;			
		}
		
		@Override
		public void run() {
			try {
				callback.callback(lookup.lookup(input));
			} catch(Throwable t) {
				callback.error(t);
			}
		}	
	}	
}
