/*
 * Keeps data in a local file store and mirrors it to a remote side that subclasses supply through
 * the abstract upload, download, contains, remove, hint and iterator methods. A missing local file
 * is fetched from the remote on demand by getFile. iteratorInternal and sync both walk the local
 * and remote hash lists together in ascending order, so each hash is met once on each side. sync
 * queues uploads, downloads and deletions on a four-thread pool and reports progress until they
 * finish.
 */
package com.calvitia.data;

import com.calvitia.hash.Hash;
import com.calvitia.io.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.login.FailedLoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RemoteDataStore extends FileDataStore
{
	private static Logger log = LoggerFactory.getLogger(RemoteDataStore.class);
	/**
	 * Marker written as the filesystem version whenever a different version is read.
	 */
	private static final String REMOTE_FILESYSTEM_VERSION = "RemoteDataStore";
	private boolean closed;
	protected RemoteDataStore()
	{
	}

	public RemoteDataStore(File fileRoot) throws IOException, FailedLoginException
	{
		construct(fileRoot, null);
	}

	public RemoteDataStore(File fileRoot, Key encryptionKey) throws IOException, FailedLoginException
	{
		construct(fileRoot, encryptionKey);
	}

	/**
	 * A mismatch is not an error: the stored version is overwritten with the marker.
	 */
	protected void checkFilesystemVersion() throws IOException
	{
		if (!REMOTE_FILESYSTEM_VERSION.equals(getFilesystemVersion()))
		{
			setFilesystemVersion(REMOTE_FILESYSTEM_VERSION);
		}

	}

	/**
	 * If the remote hint does not validate against the current key, a newly generated hint
	 * replaces the remote one.
	 */
	protected void validateRemoteEncryption() throws IOException, FailedLoginException
	{
		byte[] encryptionHint = getRemoteEncryptionHint();
		if (!validateEncryption(encryptionHint))
		{
			encryptionHint = generateEncryptionHint();
			storeRemoteEncryptionHint(encryptionHint);
		}
	}

	/**
	 * An IOException from the remote check is logged at debug and dropped, so init still succeeds
	 * without the remote; a FailedLoginException still propagates.
	 */
	protected void init() throws IOException, FailedLoginException
	{
		super.init();
		try
		{
			validateRemoteEncryption();
		} 
		catch (IOException e)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Swallowing remote IO error during init", e);
			}
		}
	}

	public void close() throws IOException
	{
		if (!closed)
		{
			closed = true;
		}

	}
	public void deleteRemote() throws IOException
	{
		deleteRemoteInternal();
	}
	protected abstract void deleteRemoteInternal() throws IOException;
	protected boolean finishStore(File file, Hash hash) throws IOException, GeneralSecurityException
	{
		return super.finishStore(file, hash);
	}
	protected File getFile(Hash hash) throws IOException, GeneralSecurityException
	{
		return getFile(hash,new AtomicLong());
	}
	/**
	 * Always returns the local path. When the file is absent it is downloaded to a temp file and
	 * stored locally through the parent class, so later calls find it on disk.
	 */
	protected File getFile(Hash hash,AtomicLong progress) throws IOException, GeneralSecurityException
	{
		File file = getLocalFile(hash);
		if (!file.exists())
		{
			File temp;
			try
			{
				temp = download(hash,progress);
			}
			catch (InterruptedException e)
			{
				// Only the message of the InterruptedException is carried into the IOException.
				throw new IOException(e.getMessage());
			}
			// When download returns null nothing is stored, and the returned file may not exist.
			if (temp != null)
			{
				super.finishStore(temp, hash);
			}
		}
		return file;
	}
	protected boolean removeInternal(Hash hash) throws IOException, GeneralSecurityException
	{
		return super.removeInternal(hash);
	}
	/**
	 * If the remote iterator cannot be created, the local iterator alone is returned.
	 */
	protected DataIterator iteratorInternal()
	{
		DataIterator i1 = super.iteratorInternal();
		DataIterator i2;
		try
		{
			i2 = iteratorRemote();
		}
		catch (Exception e)
		{
			return i1;
		}
		// merges the sorted local and remote iterators, returning a hash present in both only once
		DataIterator di = new DataIterator()
		{
			// n1 and n2 mean the next hash must be pulled from i1 (local) or i2 (remote); d1 and
			// d2 hold the pending hashes, and is1 records which side the current entry comes from.
			boolean h1,h2;
			boolean n1=true,n2=true;
			Hash d1,d2;
			boolean is1;
			public boolean hasNext()
			{
				if(n1)
				{
					if(i1.hasNext())
					{
						d1 = i1.next();
					}
					else
					{
						d1 = null;
					}
					n1 = false;
				}
				if(n2)
				{
					if(i2.hasNext())
					{
						d2 = i2.next();
					}
					else
					{
						d2 = null;
					}
					n2 = false;
				}
				if(d1==null&&d2==null)
				{
					return false;
				}
				
				if(d1==null)
				{
					is1=false;
				}
				else if(d2==null)
				{
					is1=true;
				}
				else
				{
					// On a tie is1 is false, so the remote side's date, size and deleted flag are
					// reported. For example, local [a, c] and remote [b, c] yield a from local, b
					// from remote, then c from remote.
					is1 = d1.compareTo(d2)<0;
				}
				return true;
			}
			public void close() throws IOException
			{
				i1.close();
				i2.close();
			}
			// Taking a hash equal to the other side's pending one also marks that side to advance,
			// so the shared hash is returned only once.
			public Hash next()
			{
				Hash rval;
				if(is1)
				{
					rval = d1;
					n1 = true;
					if(rval!=null&&rval.equals(d2))
					{
						n2 = true;
					}
				}
				else
				{
					rval = d2;
					n2 = true;
					if(rval!=null&&rval.equals(d1))
					{
						n1 = true;
					}
				}
				return rval;
			}
			// Removes the current hash through this store's removeInternal, whichever side it came
			// from.
			public void remove()
			{
				try
				{
					if(is1)
					{
						RemoteDataStore.this.removeInternal(d1);
					}
					else
					{
						RemoteDataStore.this.removeInternal(d2);
					}
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
			// These delegate to the side chosen by the last hasNext.
			public long date()
			{
				if(is1)
				{
					return i1.date();
				}
				return i2.date();
			}
			public boolean deleted()
			{
				if(is1)
				{
					return i1.deleted();
				}
				return i2.deleted();
			}
			public long size()
			{
				if(is1)
				{
					return i1.size();
				}
				return i2.size();
			}
		};
		return di;
	}
	/**
	 * Walks both sorted lists in step, like iteratorInternal, queueing uploads of local-only
	 * hashes and downloads of remote-only ones as the direction flags allow. For a hash on both
	 * sides only a differing deleted flag triggers work.
	 */
	public synchronized void sync(boolean upload, boolean download, ProgressListener listener) throws IOException, FailedLoginException, InterruptedException
	{
		if(listener!=null)
		{
			listener.setProgress(-1, "");
		}
		// With neither direction requested, the method returns before the remote is contacted.
		if(upload||download)
		{
			validateRemoteEncryption();
		}
		else
		{
			return;
		}
		DataIterator remoteIterator = iteratorRemote();
		DataIterator localIterator = super.iteratorInternal();
		try
		{
			// Both cursors are primed here; a null cursor means that side is exhausted.
			Hash remoteHash = remoteIterator.hasNext() ? remoteIterator.next() : null, localHash = localIterator.hasNext() ? localIterator.next() : null;
			ExecutorService threadpool = Executors.newFixedThreadPool(4);
			long totalTransfer=0;
			AtomicLong progress = new AtomicLong(0);
			try
			{
				while (remoteHash != null || localHash != null)
				{
					// True when the local hash is not greater than the remote one, or the remote
					// side is done.
					if (localHash != null && (remoteHash == null || remoteHash.compareTo(localHash) >= 0))
					{
						// Together with the outer condition this means the two hashes compare
						// equal.
						if (remoteHash != null && localHash.compareTo(remoteHash) >= 0)
						{
							if (remoteHash.equals(localHash))
							{
								// present on both sides: the newer deletion state wins
								boolean ld = localIterator.deleted(), rd = remoteIterator.deleted();
								if (ld != rd)
								{
									// A date tie favors the local side. For example, a local
									// deletion dated after a remote live copy, with upload set,
									// queues RemoveRemote.
									if (localIterator.date() >= remoteIterator.date())
									{
										if (upload)
										{
											if (ld)
											{
												++totalTransfer;
												threadpool.execute(new RemoveRemote(remoteHash,progress));
											}
											else
											{
												totalTransfer+=localIterator.size();
												threadpool.execute(new Upload(localHash,progress));
											}
										}
									}
									else
									{
										if (download)
										{
											if (rd)
											{
												++totalTransfer;
												threadpool.execute(new RemoveLocal(localHash,progress));
											}
											else
											{
												totalTransfer+=remoteIterator.size();
												threadpool.execute(new Download(remoteHash,progress));
											}
										}
									}
								}
								// Both cursors advance past a shared hash, whether or not any work
								// was queued.
								remoteHash = remoteIterator.hasNext() ? remoteIterator.next() : null;
								localHash = localIterator.hasNext() ? localIterator.next() : null;
							}
							continue;
						}
						// Local hash is smaller or the remote side is done, so the hash exists
						// only locally.
						if (upload)
						{
							totalTransfer+=localIterator.size();
							threadpool.execute(new Upload(localHash,progress));
						}
						localHash = localIterator.hasNext() ? localIterator.next() : null;
						continue;
					}
					// Remote hash is smaller or the local side is done, so the hash exists only
					// remotely.
					if (download)
					{
						totalTransfer+=remoteIterator.size();
						threadpool.execute(new Download(remoteHash,progress));
					}
					remoteHash = remoteIterator.hasNext() ? remoteIterator.next() : null;
				}
			} 
			finally
			{
				// Runs even if the walk throws, so queued tasks always finish before the iterators
				// are closed.
				threadpool.shutdown();
				boolean loop = true;
				InterruptedException e = null;
				long time1=System.currentTimeMillis();
				String message = "...";
				long lastMessage = time1;
				DataRateFormatter formatter = new DataRateFormatter();
				while (loop)
				{
					if(listener!=null)
					{
						long curTime = System.currentTimeMillis();
						if (curTime - lastMessage > 1000)
						{
							lastMessage = curTime;
							message = formatter.format(curTime-time1, totalTransfer, progress.get());
						}
						// totalTransfer counts bytes for each transfer and one unit for each
						// removal, matching what the tasks add to progress.
						listener.setProgress((float) progress.get() / totalTransfer, message);
					}
					try
					{
						loop = !threadpool.awaitTermination(50, TimeUnit.MILLISECONDS);
					}
					catch (InterruptedException e1)
					{
						// The interrupt is held and the loop keeps waiting until the interrupted
						// tasks end; it is rethrown afterwards.
						e = e1;
						threadpool.shutdownNow();
					}
				}
				if (e != null)
				{
					throw e;
				}
			}
		} 
		finally
		{
			remoteIterator.close();
			localIterator.close();
		}
	}
	/**
	 * The progress counter handed to upload and download is the one sync measures against
	 * totalTransfer.
	 */
	protected abstract void upload(Hash hash, File file, AtomicLong progress) throws IOException, InterruptedException;
	protected abstract File download(Hash hash, AtomicLong progress) throws IOException, InterruptedException;
	protected abstract boolean containsRemote(Hash hash) throws IOException;
	protected abstract void removeRemote(Hash hash) throws IOException;
	protected abstract byte[] getRemoteEncryptionHint() throws IOException;
	protected abstract void storeRemoteEncryptionHint(byte[] encryptionHint) throws IOException;
	protected abstract DataIterator iteratorRemote();
	/**
	 * Counts one unit of progress in finally, even when the removal fails.
	 */
	protected class RemoveRemote implements Runnable
	{
		private Hash hash;
		private AtomicLong progress;
		protected RemoveRemote(Hash hash,AtomicLong progress)
		{
			this.hash = hash;
			this.progress = progress;
		}
		public void run()
		{
			try
			{
				removeRemote(hash);
			}
			catch(Exception e)
			{
				log.error("Remove remote error",e);
			}
			finally
			{
				progress.incrementAndGet();
			}
		}
	}
	/**
	 * Downloads by way of getFile, which stores the result locally; byte progress is left to
	 * download.
	 */
	protected class Download implements Runnable
	{
		private Hash hash;
		private AtomicLong progress;
		protected Download(Hash hash,AtomicLong progress)
		{
			this.hash = hash;
			this.progress = progress;
		}
		public void run()
		{
			try
			{
				getFile(hash,progress);
			}
			catch(Exception e)
			{
				log.error("Download error",e);
			}
		}
	}
	/**
	 * Sends the current local file for the hash; errors are logged and not rethrown.
	 */
	protected class Upload implements Runnable
	{
		private Hash hash;
		private AtomicLong progress;
		protected Upload(Hash hash,AtomicLong progress)
		{
			this.hash = hash;
			this.progress = progress;
		}
		public void run()
		{
			try
			{
				File file = getLocalFile(hash);
				upload(hash, file, progress);
			}
			catch(Exception e)
			{
				log.error("Upload error",e);
			}
		}
	}
	/**
	 * Calls the parent's removeInternal directly, which removes only the local copy and bypasses
	 * any override in this class or its subclasses.
	 */
	protected class RemoveLocal implements Runnable
	{
		private Hash hash;
		private AtomicLong progress;
		protected RemoveLocal(Hash hash,AtomicLong progress)
		{
			this.hash = hash;
			this.progress = progress;
		}
		public void run()
		{
			try
			{
				RemoteDataStore.super.removeInternal(hash);
			}
			catch(Exception e)
			{
				log.error("Remove local error",e);
			}
			finally
			{
				progress.incrementAndGet();
			}
		}
	}
}
