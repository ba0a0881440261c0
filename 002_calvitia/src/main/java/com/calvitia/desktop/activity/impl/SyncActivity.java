/*
 * Synchronizes a local working directory with an archive: it can import the directory, merge
 * diverging versions, run a full sync, and export the chosen root back to the directory.
 * doActivity reads the last exported root hash from a marker file and runs a metadata-only sync.
 * It then merges sibling versions that share the latest root's basis, imports the directory, and
 * picks or merges a root to export. ArchivedVersion expresses a reference and its members as
 * updates and removes keyed by context, measured against a basis version, so that two versions can
 * be merged three-way and stored. The order of calls matters: the metadata sync runs before the
 * latest-root lookup, the import before the merge, and the full sync before the export.
 */
package com.calvitia.desktop.activity.impl;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchiveSearchList;
import com.calvitia.archive.Archived;
import com.calvitia.archive.ArchivedCollection;
import com.calvitia.archive.ArchivedReference;
import com.calvitia.desktop.activity.AbstractActivity;
import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.AnalysisService;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.hash.Hash;
import com.calvitia.io.FileUtil;
import com.calvitia.metadata.Metadata;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.TopHashes;
import com.calvitia.metadata.ValueType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.FailedLoginException;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Sort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncActivity extends AbstractActivity implements ArchiveSchema {


	private static Logger log = LoggerFactory.getLogger(SyncActivity.class);
	
	/**
	 * Marker file in the working directory that holds the raw bytes of the last exported root
	 * hash; it is written after auto-export and read before auto-import.
	 */
	public static String EXPORT_VERSION_FILE_NAME = ".calvitia_export_version";
	
	/**
	 * Stored on a reference as the string form of the hash of the version it was derived from;
	 * used to find sibling versions and as the common basis when merging.
	 */
	public static Property<String> VERSION_BASIS = new Property("exportVersionBasis",ValueType.KEYWORD);
	
	/**
	 * Marks a reference as a candidate export root; getLatestRoot only matches references where
	 * this is true.
	 */
	public static Property<Boolean> EXPORTABLE_VERSION = new Property("exportableVersion",ValueType.BOOLEAN);
	
	ArchiveConfig config;
	
	/**
	 * Ordering on CREATED used by both searches, so the single hit taken in getLatestRoot is
	 * chosen by creation time.
	 */
	private Sort recent = new Sort(ArchiveSchema.CREATED.getSortField(true));
	
	
	public SyncActivity(ArchivePanel panel, ArchiveConfig config) {
		super(panel);
		this.config = config;
	}

	/**
	 * Runs the whole sync and returns null. The finally block records the backup time, schedules
	 * the next backup and starts analysis on every exit. A FailedLoginException is absorbed after
	 * recording an error, while any other exception is recorded and rethrown.
	 */
	@Override
	protected Object doActivity() throws Exception {

		try {
			
			if(log.isDebugEnabled()) log.debug("SyncActivity running");
			
			Archive archive = config.getArchiveManager().getArchive();
			Hash exportRootHash = null;
			// With no configured working directory, the user's home directory is synced.
			URI wd = config.getWorkingDirectory();
			File dir = null;
			if(wd != null) dir = new File(wd);
			else dir = new File(System.getProperty("user.home"));
			
			if(log.isDebugEnabled()) log.debug("Syncing in " + dir);

			// Stays null when auto-import is off or no valid marker exists, so the auto-export
			// check compares against null and never skips for that reason.
			Hash exportVersion = null;
			
			if(config.isAutoImport()) {
				
				File expFile = new File(dir,EXPORT_VERSION_FILE_NAME);
				if(expFile.exists()) {
					byte bytes[] = FileUtil.read(expFile);
					// Only a marker of exactly 32 bytes is accepted as a hash; any other length is
					// treated as if there were no previous export.
					if(bytes.length == 32) {
						exportVersion = new Hash(bytes);
					}
				}
				
				if(log.isDebugEnabled()) log.debug("Export version of sync is " + exportVersion + ", syncing metadata");

				// Do an initial metadata-only sync to fetch all the latest roots and version basis
				config.getArchiveManager().sync(false, true, false, this);
				
				// Now, the merge logic itself.
				
				this.setProgress(-1, "Performing auto-import");
				
				// Looked up only after the metadata sync so that roots fetched by that sync are
				// searchable.
				Hash latestRoot = getLatestRoot();
				
				if(log.isDebugEnabled()) log.debug("Intial meta sync done, latest root is " + latestRoot);
				
				ArchivedReference latestRootArchived = null, latestBasisRef = null;
				
				if(latestRoot != null) {
					latestRootArchived = archive.getArchivedReference(latestRoot);
					if(latestRootArchived != null) {
						String lb = latestRootArchived.getValue(VERSION_BASIS);
						if(lb !=null) {
							Hash latestBasis = new Hash(lb);
							if(log.isDebugEnabled()) log.debug("Latest root basis is " + latestBasis);
							// May be null when the basis is not in the archive; ArchivedVersion
							// then treats every member of each version as an addition.
							latestBasisRef = archive.getArchivedReference(latestBasis);
							ArchivedVersion base = new ArchivedVersion(latestRootArchived, latestBasisRef);
							// Other references with the same basis are concurrent versions derived
							// from one export. Example: roots R1 (latest) and R2 both have basis
							// B, so toMerge is [R2], the changes R2 made to B are folded into
							// those R1 made, and the stored result replaces latestRoot.
							List<Hash> toMerge = getVersionsFromBasis(latestBasis, latestRoot);
							if(log.isDebugEnabled()) log.debug("Got " + toMerge.size() + " other basis versions ");
							if(toMerge.size() > 0) {
								if(log.isDebugEnabled()) log.debug("SYNC Merging " + toMerge.size() + " lingering unresolved basis from remote");
								for(Hash hash : toMerge) {
									ArchivedReference mergeRef = archive.getArchivedReference(hash);
									ArchivedVersion mergeVersion = new ArchivedVersion(mergeRef,latestBasisRef);
									base.merge(mergeVersion);
								}
								latestRootArchived = base.store();
								latestRoot = latestRootArchived.getHash();
								if(log.isDebugEnabled()) log.debug("Resolved root is " + latestRoot);
							}
						} else {
							if(log.isDebugEnabled()) log.debug("Missing version basis " + latestRoot);
						}
					} else {
						if(log.isDebugEnabled()) log.debug("Missing latest archive root " + latestRoot);
					}
				}
				
				if(log.isDebugEnabled()) log.debug("Auto-import starting");
				// Runs blocking so that the import root exists before any merge below uses it.
				ImportFileActivity i = new ImportFileActivity(dir, panel);
				Archived newRoot = ActivityService.instance.doActivityBlocking(i);
				
				if(log.isDebugEnabled()) log.debug("Auto-import complete, import root is " + newRoot);

				// The import records the last export it started from as its basis, unless the
				// import is identical to that export.
				if(exportVersion != null && !exportVersion.equals(newRoot.getHash())) {
					newRoot.addValue(VERSION_BASIS, exportVersion.toString());
					newRoot.store();
				}
				
				// Three cases. With no latest root, the import becomes the first exportable root.
				// If the latest root differs from the last export, it is merged with the import
				// against that export. Otherwise the import either duplicates the latest root or
				// replaces it.
				if(latestRootArchived == null) {
					exportRootHash = newRoot.getHash();
					newRoot.setValue(EXPORTABLE_VERSION, true);
					newRoot.store();
					log.debug("SYNC no latest root, newroot is " + exportRootHash + ", exportable " + newRoot.getValue(EXPORTABLE_VERSION));
				} else if(!latestRoot.equals(exportVersion)) {
					log.debug("SYNC Merging local changes with latest remote version");
					ArchivedReference exportRef = null;
					if(exportVersion != null) exportRef = archive.getArchivedReference(exportVersion);
					// exportRef may be null when there is no marker, so both sides are then diffed
					// against nothing and all their members count as updates.
					ArchivedVersion baseVersion = new ArchivedVersion(latestRootArchived, exportRef);
					ArchivedVersion mergeVersion = new ArchivedVersion((ArchivedReference) newRoot, exportRef);
					baseVersion.merge(mergeVersion);
					ArchivedReference merge = baseVersion.store();
					merge.setValue(EXPORTABLE_VERSION, true);
					merge.store();
					exportRootHash = merge.getHash();
					if(log.isDebugEnabled()) log.debug("Merged export root is " + exportRootHash);
				} else {
					log.debug("SYNC no merging required, latest root is " + latestRoot + " and latest export is " + exportVersion);
					Archived referent = null, latestReferent = null;
					// Referent hashes are compared instead of reference hashes, so an import whose
					// content matches the latest root is recognized even when its own reference
					// hash differs, in which case the latest root is kept and the extra import
					// reference deleted.
					if(newRoot instanceof ArchivedReference && (referent = ((ArchivedReference)newRoot).getReferent()) != null && 
							(latestReferent = latestRootArchived.getReferent()) != null &&
							latestReferent.getHash().equals(referent.getHash())) {
						exportRootHash = latestRoot;
						if(log.isDebugEnabled()) log.debug("SYNC latest import referent matches latest export referent " + referent.getHash() + ", setting export root to" + exportRootHash);
						if(!newRoot.getHash().equals(latestRoot)) {
							if(log.isDebugEnabled()) {
								String ctx = ((ArchivedReference)newRoot).getContext();
								long dt = ((ArchivedReference)newRoot).getDate().getTime();
								String latestCtx = latestRootArchived.getContext();
								long ldt = latestRootArchived.getDate().getTime();
								log.debug("SYNC removing unneded import " + newRoot.getHash() + ", new context was " + ctx + " and date " + dt + ", vs latest " + latestCtx + " " + ldt );
							}
							newRoot.delete();
						}
					} else {
						// The import's content differs, so it becomes the new exportable root; the
						// debug block below lists the members each side has that the other lacks.
						newRoot.setValue(EXPORTABLE_VERSION, true);
						newRoot.store();
						exportRootHash = newRoot.getHash();
						if(log.isDebugEnabled()) {
							log.debug("SYNC new import is different from latest root, setting export root to " + exportRootHash);
							log.debug("OLD root date was " + latestRootArchived.getDate().getTime() + ", new is " + ((ArchivedReference)newRoot).getDate().getTime() );
							ArrayList<Hash> orig = new ArrayList<Hash>();
							orig.addAll((ArchivedCollection)latestReferent);
							orig.removeAll((ArchivedCollection)referent);
							for(Hash hash : orig) {
								ArchivedReference ref = archive.getArchivedReference(hash);
								log.debug("OLD contained " + hash + ", NEW does not, " + ref.getContext() + " ... " + ref.getDate().getTime() +" ... " + ref.getReferentHash());
							}
							orig.clear();
							orig.addAll((ArchivedCollection)referent);
							orig.removeAll((ArchivedCollection)latestReferent);
							for(Hash hash : orig) {
								ArchivedReference ref = archive.getArchivedReference(hash);
								log.debug("NEW contains " + hash + ", OLD did not, " + ref.getContext() + " ... " + ref.getDate().getTime() +" ... " + ref.getReferentHash());
							}
						}
					}
				}

				archive.refresh();
				this.setProgress(-1, "Analyzing auto-imports");
				
				if(log.isDebugEnabled()) log.debug("Doing analysis");
				// Analyses run only on the auto-import path, after the import and any merge have
				// been stored.
				config.getArchiveManager().getArchive().performAnalyses();
				if(log.isDebugEnabled()) log.debug("Analysis complete ");

			} 
			
			if(log.isDebugEnabled()) log.debug("Doing full sync, aggressive restore is " + !config.isLazyRestore());
			// Runs blocking, so the encryption update finishes before the full sync starts.
			if(config.getArchiveManager().needsEncryptionUpdate()) {
				ActivityService.instance.doActivityBlocking(new UpdateEncryptionActivity(config.getArchiveManager(), "Update Encryption", panel));
			}

			
			// The third flag is the inverse of lazy restore, matching the "aggressive restore"
			// wording in the log above.
			config.getArchiveManager().sync(true, true, !config.isLazyRestore(), this);
			
			if(config.isAutoExport()) {
				if(log.isDebugEnabled()) log.debug("Auto exporting " + exportRootHash);
				// With auto-import off, or when no root was chosen, the newest exportable root is
				// exported instead.
				if(exportRootHash == null) {
					exportRootHash = getLatestRoot();
					if(log.isDebugEnabled()) log.debug("Setting export root to latest " + exportRootHash);
				}
				// Export is skipped when the chosen root is already the one recorded in the marker
				// file, so an unchanged directory is not rewritten.
				if(exportRootHash != null && !exportRootHash.equals(exportVersion)) {
					List<Hash> exports = new ArrayList<Hash>();
					ArchivedReference exref = archive.getArchivedReference(exportRootHash);
					exports.add(exportRootHash);
					ExportFileActivity activity = new ExportFileActivity(dir,exports,panel);
					// Deleting and overwriting let the directory be rewritten to match the
					// exported root.
					activity.setDeleting(true);
					activity.setOverwriting(true);
					this.setProgress(-1, "Performing auto-export");
					ActivityService.instance.doActivityBlocking(activity);
					if(log.isDebugEnabled()) log.debug("AUto-export complete, writing export version " + exportRootHash);
					File expFile = new File(dir,EXPORT_VERSION_FILE_NAME);
					// The marker is written only after the blocking export returns, so a failed
					// export leaves the previous marker in place.
					FileUtil.write(exportRootHash.getBytes(), expFile);
					// The directory's modification time is set to the exported reference's date.
					dir.setLastModified(exref.getDate().getTime());
				} else {
					if(log.isDebugEnabled()) log.debug("Skipping auto-export version " + exportRootHash);
				}
			}
			
			
			
			// Reached only on success; the catch blocks store an error message instead.
			this.config.setLastBackupError(null);
			if(log.isDebugEnabled()) log.debug("Sync finished successfully");
		} catch(FailedLoginException fle) {
			log.info("Sync failed login, password may have changed on remote side", fle);
			// A login failure is not rethrown, so the caller sees a normal null result, but the
			// finally block still runs.
			if(this.panel != null) this.panel.close();
			config.setLastBackupError("Password has changed, cannot complete sync");
			return null;
		} catch(Exception ex) {
			log.error("Error performing sync",ex);
			config.setLastBackupError(ex.getMessage());
			throw ex;
		} finally {
			config.setLastBackupTime(System.currentTimeMillis());
			config.scheduleNextBackup(false);
			AnalysisService.analyze(this.panel);

		}
		return null;
	}
	
	/**
	 * Finds references at context "/" with the reference subtype whose EXPORTABLE_VERSION is true,
	 * and takes the single top hit under the CREATED ordering. Returns null when none match, and
	 * at debug level logs how many exportable versions and values exist.
	 */
	private Hash getLatestRoot() throws FailedLoginException, IOException {
		Archive archive = config.getArchiveManager().getArchive();
		BooleanQuery rootQuery=new BooleanQuery();
        rootQuery.add(ArchiveSchema.CONTEXT.getQuery("/"),BooleanClause.Occur.MUST);
        rootQuery.add(ArchiveSchema.CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"),BooleanClause.Occur.MUST);
        rootQuery.add(EXPORTABLE_VERSION.getQuery(true), BooleanClause.Occur.MUST);

        TopHashes th = archive.search(rootQuery, recent, 1);
        if(th.scoreHashes.length == 1) {
            return th.scoreHashes[0].hash;
        }
        if(log.isDebugEnabled()) {
        	TopHashes th1 = archive.search(EXPORTABLE_VERSION.getQuery(true), 1);
        	List<String> vals = archive.getValues(EXPORTABLE_VERSION);
        	log.debug("No latest root found among " + th1.totalHits + " exportable versions, " + vals.size() + " values of exportableVersion");
        	for(String val : vals) log.debug("Known value of exportable version: " + val);
        }
        return null;
	}
	
	/**
	 * Matches reference-typed entries whose VERSION_BASIS equals basis, and excludes the entry
	 * whose hash is exclude, so the root already chosen as the merge base is not merged into
	 * itself.
	 */
	private List<Hash> getVersionsFromBasis(Hash basis, Hash exclude) throws FailedLoginException, IOException {
		Archive archive = config.getArchiveManager().getArchive();
		BooleanQuery basisQuery=new BooleanQuery();
		basisQuery.add(VERSION_BASIS.getQuery(basis.toString()),BooleanClause.Occur.MUST);
		basisQuery.add(Metadata.HASH.getQuery(exclude.toString()),BooleanClause.Occur.MUST_NOT);
		basisQuery.add(ArchiveSchema.CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"),BooleanClause.Occur.MUST);
		return new ArchiveSearchList(archive, basisQuery, recent);
	}
	
	
	/**
	 * A reference viewed as changes against a basis reference. For a collection referent, each
	 * member becomes a child ArchivedVersion. updates maps each context that is new or changed to
	 * its child, and removes lists basis contexts that are no longer present. Children are keyed
	 * by context through equals and hashCode, so the set holds one child per context.
	 */
	public static class ArchivedVersion {
		
		private ArchivedReference versionBasis, reference;
		private ArchivedCollection refCol;
		private Archive archive;
		private boolean collection = false;
		LinkedHashSet<ArchivedVersion> children;
		Map<String,ArchivedVersion> updates = new HashMap<>();
		List<String> removes = new ArrayList<String>();
	
		/**
		 * Builds the diff. Example: basis members {a:h1, b:h2} and current members {a:h1, c:h3}
		 * give children {a, c}, updates {c}, removes {b}. Each child is built against the basis
		 * entry with the same context, so nested collections get their own diffs. When reference
		 * is null, only the archive is taken from the basis and no children exist.
		 */
		public ArchivedVersion(ArchivedReference reference, ArchivedReference versionBasis) throws IOException, GeneralSecurityException {
			this.reference = reference;
			this.versionBasis = versionBasis;
			Archived referent = reference != null ? reference.getReferent() : null;
			archive = reference == null ? versionBasis.getArchive() : reference.getArchive();

			// Map of contexts as of the version basis from which the updates and removes are derived
			Map<String,ArchivedReference> contextBasisMap = new HashMap<>();
			
			if(versionBasis != null) {
				ArchivedCollection basisCol = getArchivedCollection(archive, versionBasis);
				if(basisCol != null) {
					if(log.isDebugEnabled()) log.debug("Adding " + basisCol.size() + " to context basis map");
					for(Hash basis : basisCol) {
						ArchivedReference basisReference = archive.getArchivedReference(basis);
						if(basisReference != null) {
							contextBasisMap.put(basisReference.getContext(), basisReference);
						}
					}
				}
			}

			if(referent !=null && referent instanceof ArchivedCollection) {
				refCol = (ArchivedCollection)referent;
				collection = true;
				children = new LinkedHashSet<ArchivedVersion>();
				if(log.isDebugEnabled()) log.debug("Calculating updates for " + refCol.size() + " new children");
				for(int i=0;i< refCol.size(); i++ ) {
					ArchivedReference ref = archive.getArchivedReference(refCol.get(i));
					if(ref != null) {
						ArchivedReference basisReference = contextBasisMap.get(ref.getContext());
						ArchivedVersion child = new ArchivedVersion(ref, basisReference);
						if(basisReference != null) {
							// Removing matched entries leaves only the contexts that disappeared
							// once the loop ends.
							contextBasisMap.remove(ref.getContext());	
							if(!basisReference.getHash().equals(ref.getHash())) {
								updates.put(ref.getContext(), child);
								if(log.isDebugEnabled()) log.debug("Adding update " + ref.getContext() + " - " + child.getReference().getHash());
							}
						} else  {
							updates.put(ref.getContext(), child);
							if(log.isDebugEnabled()) log.debug("Adding add " + ref.getContext() + " - " + child.getReference().getHash());
						}
						// Unchanged members are still kept as children so that store rebuilds the
						// complete collection.
						children.add(child);	
					}
				}
				for(String context : contextBasisMap.keySet()) {
					removes.add(context);
					if(log.isDebugEnabled()) log.debug("Adding remove " + context);
				}
			}
		}
		
		public ArchivedReference getVersionBasis() {
			return versionBasis;
		}
		
		public ArchivedReference getReference() {
			return reference;
		}
		
		/**
		 * Matches are collected first and removed afterwards, so the set is not modified while it
		 * is being iterated.
		 */
		private void removeChild(String context) { 
			ArrayList<ArchivedVersion> rc = new ArrayList<ArchivedVersion>();
			for(ArchivedVersion av : children) if(av.getReference().getContext().equals(context)) rc.add(av);
			children.removeAll(rc);
		}
		private boolean contains(String context) {
			for(ArchivedVersion av : children) if(av.getReference().getContext().equals(context)) return true;
			return false;
		}
		
		/**
		 * Merges another diff against the same basis into this one, recursing into nested
		 * collections. An update from the other side cancels a local remove. It is taken as-is
		 * when this side left that context alone, and ignored when both sides reached the same
		 * hash. When both sides made different changes and they are not both collections, the
		 * other copy is renamed instead of overwriting this side's version.
		 */
		public void merge(ArchivedVersion toMerge) { 
			if(log.isDebugEnabled()) log.debug("Merging " + toMerge.updates.size() + " updates");

			for(String update : toMerge.updates.keySet()) {
				if(removes.contains(update)) {
					if(log.isDebugEnabled()) log.debug("cancel remove as toMerge contains update to " + update);
					removes.remove(update);
				}
				ArchivedVersion toUpdate = toMerge.updates.get(update);
				ArchivedVersion existing = updates.get(update);
				if(existing == null) {
					updates.put(update,toUpdate);
					// The unchanged child has the same context, so the set would keep it and
					// ignore the add; it must be removed first.
					removeChild(update);
					children.add(toUpdate);
					if(log.isDebugEnabled()) log.debug("merge adding update to " + update);
				} else {
					if(existing.getReference().getHash().equals(toUpdate.getReference().getHash())) {
						if(log.isDebugEnabled()) log.debug("merge skipping matching update to " + update);
					} else {
						if(existing.collection && toUpdate.collection) {
							if(log.isDebugEnabled()) log.debug("deep merging " + update);
							existing.merge(toUpdate);
						} else {
							// Conflicting copies get "-i" inserted before the last dot. Example:
							// with "notes.txt" taken, the copy becomes "notes-1.txt", then
							// "notes-2.txt" if that also exists. A name without a dot, or with
							// only a leading dot, gets "-1" appended.
							String newKey = update;
							int i=1;
							while(contains(newKey)) {
								int p = update.lastIndexOf('.');
								if(p > 0) newKey = update.substring(0,p) + "-" + i + update.substring(p);
								else newKey = update + "-" + i;
								i++;
							}
							updates.put(newKey,toUpdate);
							// The new context is set before the add, so the set sees a distinct
							// element; it is written to the archive when this child is stored.
							toUpdate.getReference().setContext(newKey);
							children.add(toUpdate);
							if(log.isDebugEnabled()) log.debug("conflicting update to " + update + ", merge copy goes into " + newKey);
						}
					}
				}
			}

			// A remove from the other side applies only where this side has no update, so a local
			// change wins over a remote deletion.
			for(String remove : toMerge.removes) {
				if(!updates.containsKey(remove)) {
					removes.add(remove);
					removeChild(remove);
					if(log.isDebugEnabled()) log.debug("Merging remove of " + remove);
				}
			}
		}
		
		
		/**
		 * Writes the merged state depth-first and returns the resulting reference. For
		 * collections, children are stored first; if the sorted hashes match the original
		 * referent, only the reference is re-stored. Otherwise a new collection and a new
		 * reference at the same context are created, with this reference as their basis. For a
		 * single item, a reference that store reports as changed gets its old metadata back and
		 * its context added to the referent.
		 */
		public ArchivedReference store() throws IOException, GeneralSecurityException {
			if(collection) {
				ArchivedCollection col= archive.createArchivedCollection();
				for(ArchivedVersion child : children) {
					col.add(child.store().getHash());
				}
				// Sorted so that the stored collection and the position-by-position comparison in
				// equal do not depend on the order of the children.
				Collections.sort(col);
				if(!equal(col, refCol)) {
					long dt=System.currentTimeMillis();
					// Truncates to whole seconds, e.g. 12345 ms becomes 12000 ms; the same date
					// goes on the collection and its new reference.
					dt -= dt % 1000;
					Date date = new Date(dt);
					col.setValue(DATE, date); 
					col.setValue(SUMMARY,"Automatically merged version");
					copyMetadata(refCol.getHash(), col);
					col.store();
					
					ArchivedReference newRef = archive.createArchivedReference(col);
					newRef.setContext(reference.getContext());
					newRef.setDate(date);
					// Recording the previous reference as the basis lets a later sync find this
					// merge as a sibling of that version.
					newRef.addValue(VERSION_BASIS,reference.getHash().toString());
					newRef.store();
					if(log.isDebugEnabled()) log.debug("Stored merged collection of " + col.size() + " for " + newRef.getContext() + " reference " + newRef.getHash() + "referent " + col.getHash());
					if(!reference.getHash().equals(newRef.getHash())) copyMetadata(reference.getHash(), newRef);
					reference =newRef; 
				} else {
					Hash oldHash = reference.getHash();
					if(reference.store()) copyMetadata(oldHash, reference);
					if(log.isDebugEnabled()) log.debug("Skipping store as merged collection has not changed");
				}
			} else {
				Hash oldHash = reference.getHash();
				if(reference.store()) {
					// reference was changed
					copyMetadata(oldHash, reference);
					Archived referent = reference.getReferent();
					if(!referent.hasValue(ArchiveSchema.CONTEXT,reference.getContext())) {
						if(log.isDebugEnabled()) log.debug("Adding context " + reference.getContext() + " to referent " + referent.getHash());
						referent.addValue(ArchiveSchema.CONTEXT, reference.getContext());
						referent.store();
					}
					
				}
			}
			return reference;
		}
		
		/**
		 * Copies user metadata from the entry at oldHash onto destination. It skips structural and
		 * derived properties such as hashes, dates, content details, summary, extent, member
		 * hashes and the version bookkeeping, and also context when the destination is a
		 * reference. Multi-valued properties and TAG are added value by value, while single values
		 * are set. The destination is stored at the end in every case.
		 */
		private void copyMetadata(Hash oldHash, Archived destination) throws IOException, GeneralSecurityException {
			Map<Property,List> oldMeta = archive.getMetadataValueMap(oldHash);
			boolean isRef = destination instanceof ArchivedReference;
			for(Property prop : oldMeta.keySet()) {
				if(!prop.equals(DATE) && 
						!(prop.equals(CONTEXT) && isRef) && 
						!prop.equals(REFERENT_HASH) && !prop.equals(CREATED) && !prop.equals(MODIFIED) && 
						!prop.equals(VERSION_BASIS) && !prop.equals(EXPORTABLE_VERSION) && 
						!prop.equals(Metadata.HASH) && 
						!prop.equals(CONTENT_LENGTH) && !prop.equals(CONTENT_TYPE) && !prop.equals(CONTENT_SUB_TYPE) &&
						!prop.equals(SUMMARY) && !prop.equals(EXTENT) && !prop.equals(COLLECTION_MEMBER_HASH) ) {
					List vals = oldMeta.get(prop);
					if(vals.size() > 0) {
						if(vals.size() > 1 || prop.equals(TAG)) {
							for(Object val : vals) {
								if(log.isDebugEnabled()) {
									String ref = isRef ? ((ArchivedReference)destination).getContext() : destination.getHash() != null ? destination.getHash().toString() : "new";
									log.debug("Copying metadata for new reference " + ref + ", adding " + prop.getName() + "=" + val);
								}
								destination.addValue(prop, val);
							}
						} else {
							if(log.isDebugEnabled()) {
								String ref = isRef ? ((ArchivedReference)destination).getContext() : destination.getHash() != null ? destination.getHash().toString() : "new";
								log.debug("Copying metadata for new reference " + ref + ", setting " + prop.getName() + "=" + vals.get(0));
							}
							destination.setValue(prop, vals.get(0));
						}
					}
				}
			}
			destination.store();
		}
		
		/**
		 * Hashing and equality both use only the context, so children and the LinkedHashSet treat
		 * two versions at the same path as one element.
		 */
		public int hashCode() { 
			return reference.getContext().hashCode();
		}
		
		public boolean equals(Object o) {
			if(o instanceof String) return o.equals(reference.getContext());
			else if(o instanceof ArchivedVersion) {
				return ((ArchivedVersion)o).getReference().getContext().equals(reference.getContext());
			}
			else return false;
		}
	}

	/**
	 * Returns the reference's referent when it is a collection, otherwise null; the constructor
	 * treats null as an empty basis.
	 */
	public static ArchivedCollection getArchivedCollection(Archive archive, ArchivedReference reference) throws IOException, GeneralSecurityException {
		Archived basisColReferent = reference.getReferent();
		if(basisColReferent != null && basisColReferent instanceof ArchivedCollection) {
			return (ArchivedCollection) basisColReferent;
		}
		return null;
	}
	/**
	 * Resolves a reference hash to its referent, returning null for a null hash or an unknown
	 * reference.
	 */
	public static Archived getArchived(Archive archive, Hash referenceHash) throws IOException, GeneralSecurityException {
		if(referenceHash != null) {
			ArchivedReference ref = archive.getArchivedReference(referenceHash);
			if(ref != null) {
				return ref.getReferent();
			}
		}
		return null;
	}

	@Override
	protected String getDescription() {
		return "Synchronizing " + config.getLabel();
	}
	
	/**
	 * Order-sensitive: true only when both collections have the same size and equal hashes at
	 * every index, which is why store sorts before comparing.
	 */
	private static boolean equal(ArchivedCollection col1, ArchivedCollection col2) {
		boolean equal = col1.size() == col2.size();
		if(equal) {
			for(int i=0; i< col1.size() ; i++) {
				if(!col1.get(i).equals(col2.get(i))) {
					equal=false;
					break;
				}
			}
		}
		return equal;
	}
	
}
