/*
 * Archives a file or a whole directory tree into an Archive and returns an ArchivedReference for
 * the top item. The public store methods first total the tree's byte count for progress, then run
 * the recursive storeInternal, then either commit the archive or only refresh it, depending on the
 * committing flag. storeInternal skips any file whose logical path, rounded modification time and
 * length already match a stored reference. Otherwise it streams the bytes in and fills in
 * metadata; for a directory it stores each child first and gathers the children's reference hashes
 * into a sorted collection. Every stored item gets a reference that carries its logical path and
 * all of its ancestor paths.
 */
package com.calvitia.archive;

import com.calvitia.hash.BufferFactory;
import com.calvitia.hash.Hash;
import com.calvitia.io.ProgressListener;
import com.calvitia.metadata.TopHashes;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;

public class FileArchiver implements Archiver<File, ArchivedReference>, ArchiveSchema {
    /**
     * The default filter rejects entries named exactly ".DS_Store" or ".svn". It is applied both
     * when totalling sizes and when recursing, so the progress goal counts the same files that get
     * stored. Replacing it through setFileFilter only affects later store calls.
     */
    private FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !".DS_Store".equals(file.getName()) && !".svn".equals(file.getName());
        }
    };
    
    /**
     * Looked up when the archiver is constructed, so a missing bundle fails at creation. It
     * supplies the FOLDER_SUMMARY format string for directory summaries.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");

    /**
     * When set, every file that is stored or found unchanged gets IS_DERIVED_FROM pointing at this
     * hash. When null, data that is found again has its IS_DERIVED flag removed.
     */
    private Hash deriveFrom = null;
    
    /**
     * Chooses between archive.commit() and archive.refresh() after each top-level store, including
     * a store that threw.
     */
    private boolean committing = true;

    public Class<File> getType() {
        return File.class;
    }

    public ArchivedReference store(File file, Archive archive, ProgressListener listener)
            throws IOException, GeneralSecurityException, InterruptedException {
        // The file's URI string becomes the logical root. Child paths are this URI plus their
        // names, with a trailing "/" for directories.
        String logicalRoot = file.toURI().toString();
        return store(file, logicalRoot, archive, listener);
    }

    public ArchivedReference store(File file, String logicalPath, Archive archive, ProgressListener listener)
            throws IOException, GeneralSecurityException, InterruptedException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        
        if (listener != null) {
            listener.setProgress(-1f, file.getName());
        }

        // On platforms whose separator is a backslash, backslashes become forward slashes, because
        // getParent and the ancestor lists split only on '/'.
        if (File.separatorChar == '\\') {
            logicalPath = logicalPath.replaceAll("\\\\", "/");
        }
        
        // Total bytes of all accepted files under the root. Each progress update divides the
        // shared running byte count by this goal, e.g. 250 of 1000 bytes reports 0.25.
        double goal = getTotalSize(file);
        ArchivedReference ref;
        try {
            ref = storeInternal(file, logicalPath, archive, listener, goal, new AtomicLong(), null);
        } finally {
        	// Runs even if storing failed part way, so whatever was written before the exception
        	// is still committed or refreshed.
        	if (committing) {
        		archive.commit();
        	} else {
        		archive.refresh();
        	}
        }
        
        if (listener != null) {
            listener.setProgress(1f, file.getName());
        }
        return ref;
    }

    /**
     * Recursive sum of file lengths through the same filter. A directory whose listFiles returns
     * null contributes 0.
     */
    private long getTotalSize(File file) {
        long size = 0;
        if (file.isDirectory()) {
            File[] files = file.listFiles(fileFilter);
            if (files != null) {
                for (File f: files) {
                    size += getTotalSize(f);
                }
            }
        } else {
            size = file.length();
        }
        return size;
    }

    /**
     * progress is shared by the whole recursion. folderStats holds the calling directory's
     * counters and is null for the root call. Returns null only for a directory that cannot be
     * listed.
     */
    private ArchivedReference storeInternal(File file, String logicalPath, Archive archive, ProgressListener listener, double goal, AtomicLong progress, FolderStats folderStats) throws IOException, GeneralSecurityException, InterruptedException {
        // Checked once per entry, so a cancelled thread stops between files as well as between
        // read chunks below.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
     
        long extent = -1;
        long time = file.lastModified();
        // Rounds down to whole seconds, e.g. 1234567 ms becomes 1234000 ms. The reference stored
        // below gets this same rounded date, so the DATE clause matches an earlier store of an
        // unchanged file.
        time = time - (time % 1000);
        Date date = new Date(time);

        // Check to see if we can avoid storing because we've got the data already.
        if (file.isFile()) {
            extent = file.length();
            // A match needs the same logical path, rounded date, byte length and the reference
            // content subtype. Only the first hit is used.
            BooleanQuery referenceQuery = new BooleanQuery();
            referenceQuery.add(CONTEXT.getQuery(logicalPath), BooleanClause.Occur.MUST);
            referenceQuery.add(DATE.getQuery(date), BooleanClause.Occur.MUST);
            referenceQuery.add(REFERENT_CONTENT_LENGTH.getQuery(extent), BooleanClause.Occur.MUST);
            referenceQuery.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"), BooleanClause.Occur.MUST);
            TopHashes results = archive.search(referenceQuery, 1);
            if (results.scoreHashes.length == 1) {
                ArchivedReference ref = archive.getArchivedReference(results.scoreHashes[0].hash);
                if (ref != null) {
                    // A skipped file still adds its full length to the folder statistics and the
                    // shared progress, so totals come out as if it had been read.
                    if (folderStats != null) {
                        folderStats.fileCount.incrementAndGet();
                        folderStats.bytes.addAndGet(extent);
                    }
                	progress.addAndGet(extent);
                    if (listener != null) {
                        listener.setProgress((float) (progress.get() / goal), file.getName());
                    }
                    
                    // A reference found for a file points to data, so its referent is cast to
                    // ArchivedData. The lock is held only while the derivation fields are
                    // rewritten and stored.
                    ArchivedData data = (ArchivedData) ref.getReferent();
                    data.lock();
                    try {
                        if (deriveFrom != null) {
                            data.addValue(IS_DERIVED_FROM, deriveFrom.toString());
                        } else {
                        	data.remove(IS_DERIVED);
                        }
                       
                        data.store();
                        archive.refresh();
                    } finally {
                        data.unlock();
                    }
                    
                    return ref;
                }
            }
        }

        Archived referent = null;
        Hash contextHash = Hash.valueOf(logicalPath);
        // Tags attached to the hash of the logical path are copied onto the newly stored data or
        // collection below.
        List<String> contextTags = archive.getMetadataValues(contextHash, TAG);
        
        if (file.isFile()) {
            if (folderStats != null) {
                // Here only the file is counted; its bytes are added chunk by chunk as they are
                // read.
                folderStats.fileCount.incrementAndGet();
            }
        	
            if (listener != null) {
                listener.setProgress((float) (progress.get() / goal), file.getName());
            }

            // Store the data itself.
	        ArchiveOutputStream aos = archive.getOutputStream();
	        try {
	            String extension = archive.getExtension(file.getName());
	            byte[] buffer = BufferFactory.getThreadLocal();
	            int c;
	            FileInputStream fis = new FileInputStream(file);
	            try {
	                // Each chunk is written to the archive stream, added to the shared progress
	                // and to this folder's byte count, and then reported. Interruption is checked
	                // before each write.
	                while((c = fis.read(buffer)) != -1) {
	                    if (Thread.interrupted()) {
	                        throw new InterruptedException();
	                    }
	                
	                    aos.write(buffer, 0, c);
	                    progress.addAndGet(c);
                        if (folderStats != null) {
                            folderStats.bytes.addAndGet(c);
                        }
	                    if (listener != null) {
	                        listener.setProgress((float) (progress.get() / goal), file.getName());
	                    }
	                }
	            } finally {
	            	fis.close();
	            }
	            aos.close(false, true);
	            ArchivedData ad = aos.getArchivedData();
	
				try {
					// Now fill in fields.
					if (!ad.hasValue(EXTENSION) && extension != null) {
					    ad.setValue(EXTENSION, extension);
					}
					if (!ad.hasValue(NAME)) {
					    ad.setValue(NAME, file.getName());
					}
					if (!ad.hasValue(TITLE)) {
					    ad.setValue(TITLE, file.getName());
					}
					if (!ad.hasValue(DATE)) {
					    ad.setValue(DATE, date);
					}
					// With a derivation source, the source is recorded, and IS_DERIVED is set only
					// when aos reports the content was not already in the archive. Without a
					// source, content that already existed loses its IS_DERIVED flag.
					if (deriveFrom != null) {
						ad.addValue(IS_DERIVED_FROM, deriveFrom.toString());
						if (!aos.isPreExisting()) {
							ad.setValue(IS_DERIVED, true);
						}
					} else {
						if (aos.isPreExisting()) {
							ad.remove(IS_DERIVED);
						}
					}
	                // The context and each ancestor are added. For example, "file:/a/b/c.txt" gets
	                // the ancestors "file:/a/b/", "file:/a/" and "file:/".
	                ad.addValue(CONTEXT, logicalPath);
	                for (String ancestor = getParent(logicalPath); ancestor != null; ancestor = getParent(ancestor)) {
	                	ad.addValue(ANCESTOR, ancestor);
	                }
	                if (contextTags != null) {
	                	for (String tag: contextTags) {
	                		ad.addValue(TAG, tag);
	                	}
	                }
					ad.store();
					archive.refresh();
				} finally {
					// ad is unlocked whether or not filling in the fields succeeded.
					ad.unlock();
				}
			} catch (Exception e) {
	            // Any failure while copying or filling in fields cancels the output stream before
	            // the exception propagates.
	            aos.cancel();
	            throw e;
	        }
            referent = aos.getArchivedData();
        } else {
	        if (folderStats != null) {
	            // A directory counts as a folder in its parent's statistics, not in its own.
	            folderStats.folderCount.incrementAndGet();
	        }
	    
	        File[] files = file.listFiles(fileFilter);
	        // An unlistable directory yields null, and the caller leaves it out of its collection.
	        if (files == null) {
	            return null;
	        }
	
	        // Counters for this directory's subtree only. They feed its summary and are then added
	        // into the parent's counters.
	        FolderStats myStats = new FolderStats();
	        // Store all its children and create an archived collection
	        ArchivedCollection collection = archive.createArchivedCollection();
	        for (File f: files) {
	            String name = f.getName();
	            if (f.isDirectory()) {
	                // Directory names get a trailing "/" so that their children's paths, and
	                // getParent, treat them as folders.
	                name = name.concat("/");
	            }
	            ArchivedReference ref = storeInternal(f, logicalPath.concat(name), archive, listener, goal, progress, myStats);
	            if (ref != null) {
	                collection.add(ref.getHash());
	            }
	        }
         
            // Example: a folder holding files of 10 and 20 bytes plus a subfolder with one 5-byte
            // file ends with 3 files, 1 folder and 35 bytes in myStats. All three counts are then
            // added to the parent.
            if (folderStats != null) {
                folderStats.bytes.addAndGet(myStats.bytes.get());
                folderStats.fileCount.addAndGet(myStats.fileCount.get());
                folderStats.folderCount.addAndGet(myStats.folderCount.get());
            }

            // Sorting makes the collection independent of the order in which listFiles returned
            // its entries, which is unspecified.
            Collections.sort(collection);
            // Stored once with its members before the metadata is filled in, then stored again at
            // the end.
            collection.store();

			if (!collection.hasValue(NAME)) {
				collection.setValue(NAME, file.getName());
			}
			if (!collection.hasValue(TITLE)) {
				collection.setValue(TITLE, file.getName());
			}
			if (!collection.hasValue(DATE)) {
				collection.setValue(DATE, date);
			}
			if (!collection.hasValue(SUMMARY)) {
				// The format arguments are, in order: file count, folder count, byte total of the
				// subtree, and the current time.
				String format = bundle.getString("FOLDER_SUMMARY");
				String summary = String.format(format,
						myStats.fileCount.get(), myStats.folderCount.get(),
						myStats.bytes.get(), Calendar.getInstance());
				collection.setValue(SUMMARY, summary);
			}

			collection.addValue(CONTEXT, logicalPath);
			for (String ancestor = getParent(logicalPath); ancestor != null; ancestor = getParent(ancestor)) {
				collection.addValue(ANCESTOR, ancestor);
			}
			if (contextTags != null) {
				for (String tag: contextTags) {
            		collection.addValue(TAG, tag);
            	}
			}
         
			collection.store();
	        referent = collection;
        }
        
        // Every stored file or folder gets its own reference carrying the rounded date, logical
        // path and name. This is the entry the unchanged-file lookup searches for.
        ArchivedReference ref = archive.createArchivedReference(referent);
        ref.setDate(date);
        ref.setContext(logicalPath);
        ref.setValue(NAME, file.getName());
        // extent stays -1 for directories, so only files get REFERENT_CONTENT_LENGTH.
        if (extent != -1) {
            ref.setValue(REFERENT_CONTENT_LENGTH, extent);
        }
        String parent = getParent(logicalPath);
        if (parent != null) {
            ref.setValue(IO_PARENT, parent);
        }

        ref.setValue(IO_TYPE, (file.isDirectory() ? "directory" : "file"));
        ref.store();

        return ref;
    }

    /**
     * Returns the prefix up to and including the last '/' before the final character, so a
     * trailing slash is ignored. For example, "file:/a/b/" gives "file:/a/", and "file:/" gives
     * null because no '/' precedes its last character. "/" and strings of two characters or fewer
     * also give null.
     */
    private String getParent(String path) {
        if (path.equals("/")) {
            return null;
        }
        if (path.length() > 2) {
            int i = path.lastIndexOf("/", path.length() - 2);
            if (i >= 0) {
                return path.substring(0, i + 1);
            }
        }

        return null;
    }

    public void setFileFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }

    /**
     * Each directory level creates its own instance. The atomic counters are updated by a
     * recursion that runs on the calling thread.
     */
    private class FolderStats {
        AtomicInteger fileCount = new AtomicInteger();
        AtomicInteger folderCount = new AtomicInteger();
        AtomicLong bytes = new AtomicLong();
    }

    public void setDerivesFrom(Hash derivesFrom) {
        this.deriveFrom = derivesFrom;
    }

    public Hash getDerivesFrom() {
        return deriveFrom;
    }

	public void setCommitting(boolean committing) {
		this.committing = committing;
	}

	public boolean isCommitting() {
		return committing;
	}
}
