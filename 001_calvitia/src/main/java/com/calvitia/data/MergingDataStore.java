/*
 * Combines several source stores and one target store into a single read view, and can copy the
 * sources' contents into the target. Lookups, reads and removals consult the target first and then
 * each source in list order, while writes, temp files and encryption hints go only to the target.
 * fillTarget walks the deduplicated source contents, queues a copy or a source-side delete for
 * each hash on a four-thread pool, and polls the pool to report progress. Concurrent copies of one
 * hash are collapsed through copyFutures, so only one thread streams a given hash at a time.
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

public class MergingDataStore extends DataStore
{
	private static Logger log = LoggerFactory.getLogger(MergingDataStore.class);
	/**
	 * Holds at most one in-flight copy per hash; CopyCallable removes its entry when it ends, so a
	 * later doCopy for the same hash starts a new copy rather than reusing a finished one.
	 */
	private ConcurrentHashMap<Hash,FutureTask<Hash>> copyFutures = new ConcurrentHashMap<Hash,FutureTask<Hash>>();
	private List<DataStore> sources;
	private DataStore target;
	public MergingDataStore(List<DataStore> sources, DataStore target)
	{
		this.sources = sources;
		this.target = target;
	}
	/**
	 * Returns on the first store that has the hash; with an empty source list only the target is
	 * asked.
	 */
	protected boolean containsInternal(Hash hash) throws IOException, GeneralSecurityException
	{
		if(target.contains(hash))
		{
			return true;
		}
		for(DataStore source:sources)
		{
			if(source.contains(hash))
			{
				return true;
			}
		}
		return false;
	}
	protected boolean finishStore(File temp, Hash hash) throws IOException, GeneralSecurityException
	{
		// With a target key, the target gets the encrypted form of the hash; with a null key the
		// hash passes through unchanged.
		if(target.encryptKey!=null)
		{
			hash = hash.encrypt(target.encryptKey);
		}
		return target.finishStore(temp, hash);
	}
	protected byte[] getEncryptionHint() throws IOException
	{
		return target.getEncryptionHint();
	}
	/**
	 * The thread whose task wins the putIfAbsent runs the copy on its own thread; every other
	 * caller for that hash blocks in get() on the same task, so the bytes are streamed once.
	 */
	protected FutureTask<Hash> doCopy(Hash hash, boolean deleting, AtomicLong progress) throws InterruptedException, ExecutionException
	{
		FutureTask<Hash> task = copyFutures.get(hash);
		boolean responsible = false;
		if(task==null)
		{
			responsible = true;
			CopyCallable callable = new CopyCallable(hash, deleting, progress);
			task = new FutureTask<Hash>(callable);
			// Two threads can both see null at the get above; putIfAbsent settles which task is
			// kept, and the loser drops its own unrun task.
			FutureTask<Hash> pre = copyFutures.putIfAbsent(hash, task);
			if(pre!=null)
			{
				responsible = false;
				task = pre;
			}
		}
		if(responsible)
		{
			task.run();
		}
		// Blocks until the copy ends; a failure inside CopyCallable surfaces here as an
		// ExecutionException.
		task.get();
		return task;
	}
	public InputStream get(Hash hash, boolean validate) throws IOException, GeneralSecurityException
	{
		return get(hash,validate,true);
	}
	/**
	 * The target is tried first unless includeTarget is false, then the sources in order; null
	 * means no store had the hash.
	 */
	public InputStream get(Hash hash, boolean validate, boolean includeTarget) throws IOException, GeneralSecurityException
	{
		InputStream is = null;
		if(includeTarget)
		{
			is = target.get(hash, validate);
			if(is!=null)
			{
				return is;
			}
		}
		for(DataStore source:sources)
		{
			is = source.get(hash, validate);
			if(is!=null)
			{
				return is;
			}
		}
		return null;
	}
	public RandomAccessReader getRandomAccessReader(Hash hash) throws IOException, GeneralSecurityException
	{
		return getRandomAccessReader(hash,true);
	}
	/**
	 * Same lookup order as get: target first when included, then sources, null if none has a
	 * reader.
	 */
	public RandomAccessReader getRandomAccessReader(Hash hash, boolean includeTarget) throws IOException, GeneralSecurityException
	{
		RandomAccessReader reader = null;
		if(includeTarget)
		{
			reader = target.getRandomAccessReader(hash);
			if(reader!=null)
			{
				return reader;
			}
		}
		for(DataStore source:sources)
		{
			reader = source.getRandomAccessReader(hash);
			if(reader!=null)
			{
				return reader;
			}
		}
		return null;
	}
	protected File getFile(Hash hash) throws IOException, GeneralSecurityException
	{
		return null;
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
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	/**
	 * Store order is target (when included) then sources, so a hash found in several stores is
	 * reported with the first store's date, size and deleted flag. The returned iterator owns the
	 * temp file and deletes it in close.
	 */
	protected DataIterator iteratorInternal(boolean includeTarget) throws IOException
	{
		DataStore[] stores = new DataStore[sources.size()+(includeTarget?1:0)];
		int i=0;
		if(includeTarget)
		{
			stores[0] = target;
			++i;
		}
		for(DataStore source:sources)
		{
			stores[i++] = source;
		}
		// hashes already returned are tracked in a temp-file backed set so duplicates across stores are skipped
		final File tempFile = File.createTempFile("calvitia","mergingiterator");
		final HashSet used = new HashSet(tempFile,target.encryptKey);
		return new DataIterator()
		{
			int currentStore = 0;
			Hash currentHash;
			// The first store's iterator is opened when the iterator is created, not on the first
			// hasNext.
			DataIterator currentIterator = stores[0].iterator();
			// size, date and deleted describe the current entry of whichever store is being
			// walked.
			public long size()
			{ 
				return currentIterator.size();
			}
			// hasNext does the advancing and stores the hash; next only returns it, so next must
			// follow a hasNext that returned true.
			public boolean hasNext()
			{
				Hash dh = null;
				while(currentIterator.hasNext())
				{
					dh = currentIterator.next();
					// add returning true is taken as the first sighting of this hash; later copies
					// in other stores are passed over.
					if(used.add(dh))
					{
						currentHash = dh;
						return true;
					}
				}
				try
				{
					currentIterator.close();
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
				// The exhausted iterator is closed before the next store's is opened, and the
				// recursive call skips stores that turn out to be empty.
				++currentStore;
				if(currentStore<stores.length)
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
			// Removal goes through the merged store, so it is not limited to the store the hash
			// came from.
			public void remove()
			{
				try
				{
					MergingDataStore.this.remove(currentHash);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
			public void close() throws IOException
			{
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
			}
		};
	}
	protected boolean removeInternal(Hash hash) throws IOException, GeneralSecurityException
	{
		return removeInternal(hash,true);
	}
	/**
	 * Each remove call sits left of the ||, so it runs for every store even after an earlier one
	 * returned true; the result is true if any store removed the hash.
	 */
	protected boolean removeInternal(Hash hash, boolean includeTarget) throws IOException, GeneralSecurityException
	{
		boolean rval = false;
		if(includeTarget)
		{
			rval = target.remove(hash) || rval;
		}
		for(DataStore source:sources)
		{
			rval = source.remove(hash) || rval;
		}
		if(log.isDebugEnabled())
		{
			log.debug("MergingDataStore removed "+hash+" and including target "+includeTarget+" result "+rval);
		}
		return rval;
	}
	protected void storeEncryptionHint(byte[] encryptionHint) throws IOException
	{
		target.storeEncryptionHint(encryptionHint);
	}
	/**
	 * Synchronizes the target first, then each source in list order, all reporting to the same
	 * listener.
	 */
	public synchronized void sync(boolean upload, boolean download, ProgressListener listener) throws IOException,
			FailedLoginException, InterruptedException
	{
		target.sync(upload, download, listener);
		for(DataStore source:sources)
		{
			source.sync(upload, download, listener);
		}
	}
	protected OutputStream getFileOutputStream(File file) throws IOException
	{
		return target.getFileOutputStream(file);
	}
	protected File createTempFile() throws IOException
	{
		return target.createTempFile();
	}
	/**
	 * Moves every source hash into the target, and with deletesSource also removes it from the
	 * sources. Returns only after all queued tasks end; copy and delete errors are logged by the
	 * tasks rather than thrown here.
	 */
	public void fillTarget(ProgressListener listener, boolean deletesSource) throws IOException, GeneralSecurityException, InterruptedException
	{
		if(listener!=null)
		{
			listener.setProgress(-1, null);
		}
		ExecutorService threadpool = Executors.newFixedThreadPool(4);
		// Sources only, deduplicated across them; the target is checked per hash below.
		DataIterator fi = iteratorInternal(false);
		long goal = 0;
		AtomicLong progress = new AtomicLong();

		long time1 = System.currentTimeMillis();
		String message = "...";
		long lastMessage = time1;
		long curTime;
		try
		{
			while(fi.hasNext())
			{
				// Skipping a deleted entry needs no next call, because hasNext already fetched and
				// stored the hash.
				if(fi.deleted())
				{
					continue;
				}
				Hash hash = fi.next();
				if(target.contains(hash))
				{
					if(deletesSource)
					{
						// goal mixes units: one per delete and the byte size per copy. For
						// example, one 1000-byte copy plus two deletes gives a goal of 1002, which
						// the byte and increment counts in progress add up to.
						++goal;	
						threadpool.submit(new DeleteRunnable(hash,progress));
					}
				}
				else
				{
					goal += fi.size();
					threadpool.submit(new CopyRunnable(hash,deletesSource,progress));
				}
			}
		}
		finally
		{
			fi.close();
		}
		
		// shutdown accepts no new tasks but lets the queued ones finish; the loop below polls for
		// that every 50 ms.
		threadpool.shutdown();
		boolean loop = true;
		DataRateFormatter formatter = new DataRateFormatter();
		while (loop)
		{
			if(listener!=null)
			{
				curTime = System.currentTimeMillis();
				// The rate text is rebuilt at most every 500 ms, while the fraction is pushed on
				// every 50 ms poll.
				if (curTime - lastMessage > 500)
				{
					lastMessage = curTime;
					message = formatter.format(curTime-time1, goal, progress.get());
				}
				listener.setProgress((float) progress.get() / goal, message);
			}
			try
			{
				loop = !threadpool.awaitTermination(50, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				// shutdownNow interrupts running copies, which CopyCallable notices between buffer
				// reads.
				threadpool.shutdownNow();
				throw e;
			}
		}
		if(listener!=null)
		{
			listener.setProgress(1, null);
		}
	}
	/**
	 * Deletes from the sources only. progress is incremented in finally so a failed delete still
	 * counts its one unit toward goal.
	 */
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
				removeInternal(hash, false);
				if (log.isDebugEnabled())
				{
					log.debug("Merge fillTarget Deleted "+hash);
				}
			}
			catch (Exception e)
			{
				log.error("Delete error", e);
			}
			finally
			{
				progress.incrementAndGet();
			}
		}
	}
	/**
	 * Errors are logged and swallowed, so one failed copy does not stop the pool; byte progress is
	 * added inside CopyCallable.
	 */
	private class CopyRunnable implements Runnable
	{
		private final Hash hash;
		private boolean deleting;
		private final AtomicLong progress;
		public CopyRunnable(Hash hash,boolean deleting, AtomicLong progress)
		{
			this.hash = hash;
			this.deleting = deleting;
			this.progress = progress;
		}
		public void run()
		{
			try
			{
				doCopy(hash, deleting, progress);
			}
			catch (Exception e)
			{
				log.error("Copy error",e);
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
		/**
		 * If no source returns a stream, nothing is copied and the hash is still returned
		 * normally.
		 */
		public Hash call() throws Exception
		{
			try
			{
				if(target.contains(hash))
				{
					return hash;
				}
				// includeTarget is false because the target was just found not to hold the hash.
				InputStream is = get(hash,false,false);
				if(is!=null)
				{
					try
					{
						byte[] buffer = BufferFactory.getThreadLocal();
						int c;
						DataStoreOutputStream out = target.getOutputStream(hash);
						try
						{
							while ((c = is.read(buffer)) != -1)
							{
								// Thread.interrupted clears the flag; throwing here lets
								// shutdownNow stop a copy between buffer reads.
								if (Thread.interrupted())
								{
									throw new InterruptedException();
								}
								out.write(buffer, 0, c);
								progress.addAndGet(c);
							}
							out.close();
						}
						catch (Exception e)
						{
							// cancel is called on any failure, including interruption, before the
							// exception is rethrown.
							out.cancel();
							throw e;
						}
					}
					finally
					{
						is.close();
					}
					// Reached only after the stream was fully written and closed, so sources are
					// never cleared after a failed copy.
					if (deleting)
					{
						removeInternal(hash, false);
					}
					if (log.isDebugEnabled())
					{
						log.debug("Merg fillTarget copied " + hash+" and deleted original? "+deleting);
					}
				}
				return hash;
			}
			finally
			{
				// The map entry is dropped even when the copy fails.
				copyFutures.remove(hash);
			}
		}
	}
}
