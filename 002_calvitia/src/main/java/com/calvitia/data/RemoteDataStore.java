/*
 * Extends the file-backed store with a remote mirror addressed by Hash, with transport left to
 * subclasses through the abstract methods at the end. A local read of a missing hash downloads it
 * and stores it through the parent's finishStore. Listing merges the local and remote hash
 * sequences into one ascending stream. sync walks both sequences in lockstep and queues uploads,
 * downloads and deletions on a four-thread pool. It then polls that pool until it finishes,
 * reporting progress as it goes.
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

public abstract class RemoteDataStore extends FileDataStore {
	private static Logger log = LoggerFactory.getLogger(RemoteDataStore.class);
	/**
	 * Written as the filesystem version; checkFilesystemVersion replaces any other stored value
	 * with it.
	 */
	private static final String REMOTE_FILESYSTEM_VERSION = "RemoteDataStore";
	/**
	 * Set by close and read only there, so a second close returns at once.
	 */
	private boolean closed;
	
    /**
     * Calls no construct, so the subclass must set up the store itself.
     */
    protected RemoteDataStore() {
    	super();
    }
    
    /**
     * Construct a RemoteDataStore with no encryption key.
     * @param fileRoot
     * @throws IOException
     * @throws FailedLoginException
     */
    public RemoteDataStore(File fileRoot) throws IOException, FailedLoginException {
    	construct(fileRoot, null);
    }
    
    /**
     * Construct a RemoteDataStore.
     * @param fileRoot
     * @param encryptionKey
     * @throws IOException
     * @throws FailedLoginException
     */
    public RemoteDataStore(File fileRoot, Key encryptionKey)
    		throws IOException, FailedLoginException {
    	construct(fileRoot, encryptionKey);
    }

    /**
     * always override this from the super class
     */
    @Override
    protected void checkFilesystemVersion() throws IOException {
        // Any stored value other than the marker, including null (equals on null is false), is
        // overwritten.
        if (!REMOTE_FILESYSTEM_VERSION.equals(getFilesystemVersion())) {
            setFilesystemVersion(REMOTE_FILESYSTEM_VERSION);
        }
    }
    
    /**
     * Reads the hint stored remotely and, when validateEncryption rejects it, stores a newly
     * generated one in its place.
     */
    protected void validateRemoteEncryption() throws IOException, FailedLoginException {
        byte[] encryptionHint = getRemoteEncryptionHint();
        if (!validateEncryption(encryptionHint)) {
        	// not setup || user mismatch
            storeRemoteEncryptionHint(generateEncryptionHint());
	    }
    }
    
    protected void init()
    		throws IOException, FailedLoginException {
    	super.init();
    	// An IOException from the remote check is only logged at debug level and init still
    	// completes. FailedLoginException is not an IOException, so it still propagates.
    	try {
    		validateRemoteEncryption();
    	} catch(IOException e) {
    		if(log.isDebugEnabled()) {
    			log.debug("Swallowing remote IO error during init", e);
    		}
    	}
    }
    
    /**
     * Only flips the flag; nothing is released here.
     */
    public void close() throws IOException {
    	if(closed) {
    		return;
    	}
    	closed = true;
    }
    
    /**
     * Delete remote data.
     */
    public void deleteRemote() throws IOException {
    	deleteRemoteInternal();
    }
    
    protected abstract void deleteRemoteInternal() throws IOException;
    
    @Override
    protected void finishStore(File tempFile, Hash hash)
        throws IOException, GeneralSecurityException {
        super.finishStore(tempFile, hash);
    }
    
    @Override
    protected File getFile(Hash hash)
    		throws IOException, GeneralSecurityException {
        // The fresh counter is discarded, so callers of this overload see no progress.
        return getFile(hash, new AtomicLong());
    }
    
    protected File getFile(Hash hash, AtomicLong progress)
        	throws IOException, GeneralSecurityException {
        // The local path is computed first; a download happens only when nothing exists there.
        // That path is returned even when download gives null and nothing was stored.
        File file = getLocalFile(hash);
        if (!file.exists()) {
            File temp;
        	try {
        		temp = download(hash, progress);
        	} catch(InterruptedException e) {
        		// The signature cannot throw InterruptedException, so it is rethrown as an
        		// IOException carrying only the message.
        		throw new IOException(e.getMessage());
        	}
            if(temp != null) {
            	// Hands the temp file to the parent's finishStore, which stores it under this
            	// hash.
            	super.finishStore(temp, hash);
            }
        }
        return file;
    }

    @Override
    protected boolean removeInternal(Hash hash)
        throws IOException, GeneralSecurityException {
    	return super.removeInternal(hash);
    }
    
    @Override
    protected DataIterator iteratorInternal() {
        // Built first so it can be returned alone if the remote listing throws.
        final DataIterator localIterator = super.iteratorInternal();
        try {
	        final DataIterator remoteIterator = iteratorRemote();
	        // The merge needs both sequences to ascend by compareTo. Each side keeps one
	        // look-ahead hash; hasNext refills the side last consumed and picks the smaller one.
	        // Example: local [a,c] and remote [b,c] yield a (local), b (remote), then c once
	        // (remote), then false.
	        return new DataIterator() {
	            boolean localHasHash;
	            boolean remoteHasHash;
	            boolean localNeedsNext = true;
	            boolean remoteNeedsNext = true;
	            Hash localHash;
	            Hash remoteHash;
	            boolean useLocal = false;
	            // size, date and deleted follow the side chosen by the last hasNext, so they apply
	            // to the hash that next just returned.
	            public long size() {
	                if (useLocal) {
	                    return localIterator.size();
	                } else {
	                    return remoteIterator.size();
	                }
	            }
	            public boolean hasNext() {
	                if (localNeedsNext) {
	                    if (localIterator.hasNext()) {
	                        localHash = localIterator.next();
	                    } else {
	                        localHash = null;
	                    }
	                    localNeedsNext = false;
	                }
	                if (remoteNeedsNext) {
	                    if (remoteIterator.hasNext()) {
	                        remoteHash = remoteIterator.next();
	                    } else {
	                        remoteHash = null;
	                    }
	                    remoteNeedsNext = false;
	                }
	                if (localHash == null && remoteHash == null) {
	                    return false;
	                }
	                // Once one side is exhausted, every remaining hash comes from the other.
	                if (localHash == null) {
	                    useLocal = false;
	                } else if (remoteHash == null) {
	                    useLocal = true;
	                } else {
	                    // A tie gives false, so an equal hash is served from the remote side.
	                    useLocal = localHash.compareTo(remoteHash) < 0;
	                }
	                return true;
	            }
	            public Hash next() {
	                Hash rval;
	                if (useLocal) {
	                    rval = localHash;
	                    localNeedsNext = true;
	                } else {
	                    rval = remoteHash;
	                    remoteNeedsNext = true;
	                    // When the remote hash equals the local look-ahead, the local copy is
	                    // consumed as well so the hash appears only once.
	                    if (remoteHash.equals(localHash)) {
	                        localNeedsNext = true;
	                    }
	                }
	                return rval;
	            }
	            @Override
	            public void remove() {
	                // removeInternal here only delegates to the parent. Checked exceptions are
	                // wrapped because Iterator.remove cannot declare them.
	                try {
	                    if (useLocal) {
	                        removeInternal(localHash);
	                    } else {
	                        removeInternal(remoteHash);
	                    }
	                } catch (Exception e) {
	                    throw new RuntimeException(e);
	                }
	            }
	            @Override
	            public long date() {
	                if (useLocal) {
	                    return localIterator.date();
	                } else {
	                    return remoteIterator.date();
	                }
	            }
	            @Override
	            public boolean deleted() {
	                if (useLocal) {
	                    return localIterator.deleted();
	                } else {
	                    return remoteIterator.deleted();
	                }
	            }
	            public void close() throws IOException {
	            	localIterator.close();
	            	remoteIterator.close();
	            }
	        };
        } catch(Exception e) {
        	// Any failure opening the remote listing falls back to local hashes only.
        	return localIterator;
        }
    }

    /**
     * Reads the local file for the hash and passes it with the counter to the subclass upload.
     * Exceptions are only logged, so one failure does not stop other queued tasks.
     */
    protected class Upload implements Runnable {
        private Hash hash;
        private AtomicLong progress;

        protected Upload(Hash hash, AtomicLong progress) {
            this.hash = hash;
            this.progress = progress;
        }
        
        public void run() {
            try {
                File file = getLocalFile(hash);
                upload(hash, file, progress);
            } catch (Exception e) {
            	log.error("Upload error", e);
            }
        }
    }
    
    /**
     * Goes through getFile, so nothing is fetched if the local copy appeared meanwhile.
     */
    protected class Download implements Runnable {
        private Hash hash;
        private AtomicLong progress;

        protected Download(Hash hash, AtomicLong progress) {
            this.hash = hash;
            this.progress = progress;
        }
        
        public void run() {
            try {
                getFile(hash, progress);
            } catch (Exception e) {
            	log.error("Download error", e);
            }
        }
    }
    

    
    protected class RemoveRemote implements Runnable {
        private Hash hash;
        private AtomicLong progress;

        protected RemoveRemote(Hash hash, AtomicLong progress) {
            this.hash = hash;
            this.progress = progress;
        }
        
        public void run() {
            try {
                removeRemote(hash);
            } catch (Exception e) {
            	log.error("Remove remote error", e);
            } finally {
                // Counts one unit even on failure, matching the 1 that sync adds to totalTransfer
                // for each removal.
                progress.incrementAndGet();
            }
        }
    }
    
    protected class RemoveLocal implements Runnable {
        private Hash hash;
        private AtomicLong progress;

        protected RemoveLocal(Hash hash, AtomicLong progress) {
            this.hash = hash;
            this.progress = progress;
        }
        
        public void run() {
            try {
                // Calls the parent's local removal directly from inside the inner class.
                RemoteDataStore.super.removeInternal(hash);
            } catch (Exception e) {
            	log.error("Remove local error", e);
            } finally {
                progress.incrementAndGet();
            }
        }
    }
    
    
    /**
     * Synchronized, so two syncs on the same store cannot overlap.
     */
    @Override
    synchronized public void sync(boolean upload, boolean download, ProgressListener progressListener)
            throws IOException, FailedLoginException, InterruptedException {
    	if(progressListener != null) {
    		// Reports -1 with an empty message before any work, even when nothing will be done.
    		progressListener.setProgress(-1, "");
    	}
    	if(!upload && !download) {
    		// nothing to do...
    		return;
    	}
        // The hint is checked before listing. A FailedLoginException here aborts sync before any
        // iterator is opened.
        validateRemoteEncryption();
        DataIterator remoteIterator = iteratorRemote();
        DataIterator localIterator = super.iteratorInternal();
        try {
	        // One look-ahead hash per side, as in the merged iterator; both listings must ascend
	        // in the same order.
	        Hash remoteHash = remoteIterator.hasNext() ? remoteIterator.next() : null;
	        Hash localHash = localIterator.hasNext() ? localIterator.next() : null;
	        // The loop only queues work and does not wait for it. Transfers run on four threads
	        // while scanning continues.
	        ExecutorService threadpool = Executors.newFixedThreadPool(4);
	        // Sums the sizes of queued transfers plus 1 per removal. Workers advance progress:
	        // Remove tasks directly, transfers through upload/download.
	        long totalTransfer = 0;
	        AtomicLong progress = new AtomicLong(0);
	        try {
		        while (true) {
		            // Remote smaller, or local exhausted, means remote-only. Local smaller, or
		            // remote exhausted, means local-only. Equal hashes are reconciled.
		            if (remoteHash == null && localHash == null) {
		                // main loop done
		                break;
		            } else if (localHash == null ||
		                    (remoteHash != null &&
		                    remoteHash.compareTo(localHash) < 0)) {
		                // remote item not available locally
		                if(download) {
		                    // size is read before advancing, so it belongs to the hash being
		                    // queued.
		                    totalTransfer += remoteIterator.size();
		                	threadpool.execute(new Download(remoteHash, progress));
		                }
		                remoteHash = remoteIterator.hasNext() ? remoteIterator.next() : null;
		                continue;
		            } else if (remoteHash == null ||
		                    (localHash != null &&
		                    localHash.compareTo(remoteHash) < 0)) {
		                // local item not available remotely
		                if(upload) {
		                    totalTransfer += localIterator.size();
		                	threadpool.execute(new Upload(localHash, progress));
		                }
		                localHash = localIterator.hasNext() ? localIterator.next() : null;
		                continue;
		            } else if (remoteHash.equals(localHash)) {
		                // reconcile deletes
		                boolean ld = localIterator.deleted();
		                // Work is queued for a shared hash only when the deleted flags disagree;
		                // if they agree, both sides simply advance.
		                boolean rd = remoteIterator.deleted();
		                if(ld != rd) {
		                    // the newer side wins
		                    if(localIterator.date() >= remoteIterator.date()) {
		                    	if(upload) {
			                        if(ld) {
			                            totalTransfer += 1;
			                            threadpool.execute(new RemoveRemote(remoteHash, progress));
			                        } else {
			                            totalTransfer += localIterator.size();
			                            threadpool.execute(new Upload(localHash, progress));
			                        }
		                    	}
		                    } else {
		                    	if(download) {
			                        if(rd) {
			                            totalTransfer += 1;
			                            threadpool.execute(new RemoveLocal(localHash, progress));
			                        } else {
			                            totalTransfer += remoteIterator.size();
			                            threadpool.execute(new Download(remoteHash, progress));
			                        }
		                    	}
		                    }
		                }
		                remoteHash = remoteIterator.hasNext() ? remoteIterator.next() : null;
		                localHash = localIterator.hasNext() ? localIterator.next() : null;
		                continue;
		            }
		        }
	        } finally {
		        // Stops new submissions; tasks already queued still run.
		        threadpool.shutdown();
		        boolean loop = true;
		        InterruptedException i = null;
		        long time1 = System.currentTimeMillis();
		        String message = "...";
		        // Waits in 50 ms steps until the pool terminates. The fraction is sent on each
		        // pass, but the rate message is rebuilt at most once per second.
		        for(long lastMessage = time1; loop;) {
		        	if(progressListener != null) {
			        	long curTime = System.currentTimeMillis();
			        	if(curTime - lastMessage > 1000) {
			        		lastMessage = curTime;
			        		long time = curTime - time1;
			        		message = DataRateFormatter.format(time, totalTransfer, progress.get());
			        	}
		        		progressListener.setProgress(
		        				(float)progress.get() / (float)totalTransfer,
		        				message);
		        	}
		        	try {
		        		loop = !threadpool.awaitTermination(50, TimeUnit.MILLISECONDS);
		        	} catch(InterruptedException e) {
		        		// On interrupt the pool is told to stop, but looping continues until it
		        		// terminates. The exception is rethrown only afterwards, so iterators are
		        		// closed after the workers stop.
		        		i = e;
		        		threadpool.shutdownNow();
		        	}
		        }
		        if(i != null) {
		        	throw i;
		        }
	        }
        } finally {
        	// Runs even when the loop or the wait throws.
        	remoteIterator.close();
        	localIterator.close();
        }
    }

    protected abstract void upload(Hash hash, File file, AtomicLong progress) throws IOException, InterruptedException;
    protected abstract File download(Hash hash, AtomicLong progress) throws IOException, InterruptedException;
    protected abstract boolean containsRemote(Hash hash) throws IOException;
    protected abstract void removeRemote(Hash hash) throws IOException;
    protected abstract byte[] getRemoteEncryptionHint() throws IOException;
    protected abstract void storeRemoteEncryptionHint(byte[] data) throws IOException;
    /**
     * Must list hashes in the same ascending order as the local iterator, or neither merge nor
     * sync can pair equal hashes.
     */
    protected abstract DataIterator iteratorRemote();
}
