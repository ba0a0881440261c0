/*
 * Refreshes one archive against a working directory in three steps, in order: an optional
 * auto-import, a full archive sync, and an optional auto-export. The auto-import reads the version
 * last exported to the directory from a marker file and imports the directory as a new root
 * reference. It then merges that root with the newest exportable root in the archive through
 * ArchivedVersion, which tracks a tree of per-context changes against a common basis. The
 * auto-export writes the chosen root back to the directory and records its hash in the marker
 * file. That marker and the exportable and basis properties are the state that one run leaves for
 * the next.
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

/**
 * Runs as a desktop activity bound to one ArchivePanel and one ArchiveConfig; the config supplies
 * the archive manager, the working directory and the auto-import, auto-export and lazy-restore
 * switches.
 */
public class RefreshActivity extends AbstractActivity implements ArchiveSchema {
    private static Logger log = LoggerFactory.getLogger(SyncActivity.class);
    /**
     * Name of the marker file in the working directory that holds the raw hash bytes of the root
     * last exported there; it is read before import and rewritten after each export.
     */
    public static String EXPORT_VERSION_FILE_NAME = ".calvitia_export_version";
    // Property used to store the version that was synced locally as a basis for a new local version, for use in
    // three-way merge
    public static Property<String> VERSION_BASIS;
    static {
        VERSION_BASIS = new Property<String>("exportVersionBasis", ValueType.KEYWORD);
    }
    // Flag marking a root reference as a version that may be exported
    public static Property<Boolean> EXPORTABLE_VERSION;
    static {
        // Searched as true by getLatestRoot, so only roots carrying this flag can become the
        // latest root; it is set on the root chosen for export in each import branch.
        EXPORTABLE_VERSION = new Property<Boolean>("exportableVersion", ValueType.BOOLEAN);
    }
    /**
     * Source of the archive, the working directory and the sync switches; every archive lookup
     * goes through its archive manager.
     */
    ArchiveConfig config;
    /**
     * Sort on the creation field used both to pick a single latest root and to order versions that
     * share a basis.
     */
    private Sort recent = new Sort(ArchiveSchema.CREATED.getSortField(true));

    public RefreshActivity(ArchivePanel panel, ArchiveConfig config) {
        super(panel);
        this.config = config;
    }

    @Override
    protected Object doActivity() throws Exception {
        try {
            log.debug("SyncActivity running");
            Archive archive = config.getArchiveManager().getArchive();

            Hash exportRootHash = null;
            URI wd = config.getWorkingDirectory();
            File dir = null;
            // Falls back to the user's home directory when no working directory is configured, so
            // import and export always have a target.
            if (wd != null) dir = new File(wd);
            else dir = new File(System.getProperty("user.home"));
            if (log.isDebugEnabled()) log.debug("Syncing in " + dir);

            Hash exportVersion = null;
            // Everything up to the commit below decides exportRootHash; if auto-import is off,
            // exportRootHash stays null and the export step falls back to the latest root.
            if (config.isAutoImport()) {
                File expFile = new File(dir, EXPORT_VERSION_FILE_NAME);
                if (expFile.exists()) {
                    byte[] bytes = FileUtil.read(expFile);
                    // The marker content is accepted only when it is exactly 32 bytes; a missing,
                    // shorter or longer file leaves exportVersion null, which later counts as
                    // never exported.
                    if (bytes.length == 32) exportVersion = new Hash(bytes);
                }

                if (log.isDebugEnabled()) log.debug("Export version of sync is " + exportVersion + ", syncing metadata");
                // Syncs before searching so that roots created elsewhere are visible to
                // getLatestRoot; the third flag sits where the full sync below passes the
                // aggressive-restore switch, and here it is false.
                config.getArchiveManager().sync(false, true, false, this);
                setProgress(-1, "Performing auto-import");

                // Null when the archive holds no root that is a reference in context "/" marked
                // exportable.
                Hash latestRoot = getLatestRoot();
                if (log.isDebugEnabled()) log.debug("Intial meta sync done, latest root is "  + latestRoot);
                ArchivedReference latestRootArchived = null;
                ArchivedReference latestBasisRef = null;
                // Before merging local changes, folds in every other root built on the same basis
                // as the latest root; for example, two machines that both branched from basis B
                // each left a root, and both are merged into one new root over B.
                if (latestRoot != null) {
                    latestRootArchived = archive.getArchivedReference(latestRoot);
                    if (latestRootArchived != null) {
                        String lb = latestRootArchived.getValue(VERSION_BASIS);
                        if (lb != null) {
                            Hash latestBasis = new Hash(lb);
                            if (log.isDebugEnabled()) log.debug("Latest root basis is " + latestBasis);

                            latestBasisRef = archive.getArchivedReference(latestBasis);
                            ArchivedVersion base = new ArchivedVersion(latestRootArchived, latestBasisRef);
                            // Lists references whose basis is latestBasis, leaving out latestRoot
                            // itself.
                            List<Hash> toMerge = getVersionsFromBasis(latestBasis, latestRoot);
                            if (log.isDebugEnabled()) log.debug("Got " + toMerge.size() + " other basis versions ");
                            if (toMerge.size() > 0) {

                                if (log.isDebugEnabled()) log.debug("SYNC Merging " + toMerge.size() + " lingering unresolved basis from remote");
                                for (Hash hash : toMerge) {
                                    ArchivedReference mergeRef = archive.getArchivedReference(hash);
                                    ArchivedVersion mergeVersion = new ArchivedVersion(mergeRef, latestBasisRef);
                                    base.merge(mergeVersion);
                                }
                                // store returns the reference for the merged tree, so latestRoot
                                // now names that merged root rather than the one found by the
                                // search.
                                latestRootArchived = base.store();
                                latestRoot = latestRootArchived.getHash();
                                if (log.isDebugEnabled()) log.debug("Resolved root is " + latestRoot);
                            }
                        } else {
                            if (log.isDebugEnabled()) log.debug("Missing version basis " + latestRoot);
                        }
                    } else {
                        if (log.isDebugEnabled()) log.debug("Missing latest archive root " + latestRoot);
                    }
                }
                if (log.isDebugEnabled()) log.debug("Auto-import starting");

                ImportFileActivity i = new ImportFileActivity(dir, panel);
                // Blocks until the import of the whole directory finishes; newRoot is the root
                // produced by that import.
                Archived newRoot = ActivityService.instance.doActivityBlocking(i);


                if (log.isDebugEnabled()) log.debug("Auto-import complete, import root is " + newRoot);

                // The import root created from import is basis for next sync
                if (exportVersion != null && !exportVersion.equals(newRoot.getHash())) {
                    newRoot.addValue(VERSION_BASIS, exportVersion.toString());
                    newRoot.store();
                }


                // Three cases follow. With no latest root, the import becomes the exportable root.
                // When the latest root is not what this directory last exported, the remote and
                // local changes are merged three-way over that export. Otherwise only local
                // changes can exist.
                if (latestRootArchived == null) {
                    exportRootHash = newRoot.getHash();
                    newRoot.setValue(EXPORTABLE_VERSION, true);
                    newRoot.store();
                    log.debug("SYNC no latest root, newroot is " + exportRootHash + ", exportable " + newRoot.getValue(EXPORTABLE_VERSION));
                } else if (!latestRoot.equals(exportVersion)){
                    // TODO: Confirm latest root is the versionBasis for the export version

                    log.debug("SYNC Merging local changes with latest remote version");
                    // The last export is the common basis for both sides; when it is null, both
                    // versions see every entry as an add and nothing as a remove.
                    ArchivedReference exportRef = exportVersion == null ? null : archive.getArchivedReference(exportVersion);
                    ArchivedVersion baseVersion = new ArchivedVersion(latestRootArchived, exportRef);
                    // The cast assumes the import result is a reference; the merge result gets its
                    // own new reference from store when its children differ from the latest
                    // root's.
                    ArchivedVersion mergeVersion = new ArchivedVersion((ArchivedReference) newRoot, exportRef);
                    baseVersion.merge(mergeVersion);
                    ArchivedReference merge = baseVersion.store();
                    merge.setValue(EXPORTABLE_VERSION, true);
                    merge.store();
                    exportRootHash = merge.getHash();
                    if (log.isDebugEnabled()) log.debug("Merged export root is " + exportRootHash);
                } else {
                    log.debug("SYNC no merging required, latest root is " + latestRoot + " and latest export is " + exportVersion);
                    Archived referent = null;
                    Archived latestReferent = null;
                    // The assignments inside the condition run only as far as the short-circuit
                    // reaches, so referent and latestReferent may still be null in the else
                    // branch.
                    if ((newRoot instanceof ArchivedReference)
                            && (referent = ((ArchivedReference)newRoot).getReferent())!= null
                            && (latestReferent = latestRootArchived.getReferent()) != null
                            && latestReferent.getHash().equals(referent.getHash())) {
                        // Same referent hash means the directory content is unchanged since the
                        // last export, so the existing latest root is reused for export.
                        exportRootHash = latestRoot;
                        if (log.isDebugEnabled()) log.debug("SYNC latest import referent matches latest export referent " + referent.getHash() + ", setting export root to" + exportRootHash);

                        // A new import reference with a different hash but the same referent is a
                        // duplicate of the latest root and is deleted instead of being kept.
                        if (!newRoot.getHash().equals(latestRoot))  {
                            if (log.isDebugEnabled()) {
                                // TODO: Cleanup, opportunity to increment ref count of latest root context
                                String ctx = ((ArchivedReference)newRoot).getContext();
                                long dt = ((ArchivedReference)newRoot).getDate().getTime();
                                String latestCtx = latestRootArchived.getContext();
                                long ldt = latestRootArchived.getDate().getTime();

                                log.debug("SYNC removing unneded import " + newRoot.getHash() + ", new context was " + ctx + " and date " + dt + ", vs latest " + latestCtx + " " + ldt);
                            }
                            // Remove unneeded import
                            newRoot.delete();
                        }
                    } else {
                        // The referents differ, so the directory was changed locally since the
                        // last export and the fresh import becomes the exportable root as it is.
                        newRoot.setValue(EXPORTABLE_VERSION, true);
                        newRoot.store();
                        exportRootHash = newRoot.getHash();
                        if (log.isDebugEnabled()) {
                            log.debug("SYNC new import is different from latest root, setting export root to " + exportRootHash);
                            log.debug("OLD root date was " + latestRootArchived.getDate().getTime() + ", new is " + ((ArchivedReference)newRoot).getDate().getTime());
                            // Debug only: lists the member hashes present in one root collection
                            // and not in the other, first old minus new and then new minus old.
                            ArrayList<Hash> orig = new ArrayList<Hash>();
                            orig.addAll((ArchivedCollection) latestReferent);
                            orig.removeAll((ArchivedCollection) referent);
                            for (Hash hash : orig) {
                                ArchivedReference ref = archive.getArchivedReference(hash);
                                log.debug("OLD contained " + hash + ", NEW does not, " + ref.getContext() + " ... " + ref.getDate().getTime() + " ... " + ref.getReferentHash());
                            }

                            orig.clear();
                            orig.addAll((ArchivedCollection) referent);
                            orig.removeAll((ArchivedCollection) latestReferent);
                            for (Hash hash : orig) {
                                ArchivedReference ref = archive.getArchivedReference(hash);
                                log.debug("NEW contains " + hash + ", OLD did not, " + ref.getContext() + " ... " + ref.getDate().getTime() + " ... " + ref.getReferentHash());
                            }
                        }
                    }

                }
                // Commits the import and merge results before the full sync below so that the sync
                // carries them.
                archive.commit();

            }

            if (log.isDebugEnabled()) {
                log.debug("Doing full sync, aggressive restore is " + !config.isLazyRestore());
            }

            // Full sync; the third argument is true when lazy restore is off, as the log above
            // reports.
            config.getArchiveManager().sync(false, true, !config.isLazyRestore(), this);

            if (config.isAutoExport()) {
                if (log.isDebugEnabled()) log.debug("Auto exporting " + exportRootHash);

                // Reached when auto-import is off or chose no root; the newest exportable root
                // from the sync is used instead.
                if (exportRootHash == null) {
                    exportRootHash = getLatestRoot();
                    if (log.isDebugEnabled()) log.debug("Setting export root to latest " + exportRootHash);
                }

                // Skips the export when the chosen root is already the one recorded in the marker
                // file, so an unchanged directory is not rewritten.
                if (exportRootHash != null && !exportRootHash.equals(exportVersion)) {
                    List<Hash> exports = new ArrayList<Hash>();
                    ArchivedReference exref = archive.getArchivedReference(exportRootHash);
                    exports.add(exportRootHash);
                    ExportFileActivity activity = new ExportFileActivity(dir, exports, panel);
                    // Deleting and overwriting let the directory be replaced by the contents of
                    // the exported root.
                    activity.setDeleting(true);
                    activity.setOverwriting(true);
                    setProgress(-1, "Performing auto-export");

                    ActivityService.instance.doActivityBlocking(activity);

                    if (log.isDebugEnabled()) log.debug("AUto-export complete, writing export version " + exportRootHash);

                    File expFile = new File(dir, EXPORT_VERSION_FILE_NAME);
                    // Recorded only after the export activity returns, so the next run treats this
                    // root as the directory's current version.
                    FileUtil.write(exportRootHash.getBytes(), expFile);
                    // Gives the directory the date of the exported root reference.
                    dir.setLastModified(exref.getDate().getTime());
                } else {
                    if (log.isDebugEnabled()) log.debug("Skipping auto-export version " + exportRootHash);
                }
            }
            if (log.isDebugEnabled()) log.debug("Sync finished successfully");
        } catch (FailedLoginException e) {
            // A failed login ends the run without rethrowing and closes the panel when there is
            // one.
            log.info("Sync failed login, password may have changed on remote side", e);
            if (panel != null) panel.close();
        } finally {
            // Runs whether the refresh succeeded, failed login or threw.
            AnalysisService.analyze(panel);
        }
        return null;
    }


    /**
     * Finds the newest exportable root: a reference in context "/" with the reference sub type and
     * the exportable flag, limited to one hit in the recent sort. Returns null when nothing
     * matches, after logging the exportable values it knows in debug mode.
     */
    private Hash getLatestRoot() throws FailedLoginException, IOException{
        Archive archive = config.getArchiveManager().getArchive();
        BooleanQuery rootQuery = new BooleanQuery();
        rootQuery.add(ArchiveSchema.CONTEXT.getQuery("/"), BooleanClause.Occur.MUST);
        rootQuery.add(ArchiveSchema.CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"), BooleanClause.Occur.MUST);
        rootQuery.add(EXPORTABLE_VERSION.getQuery(true), BooleanClause.Occur.MUST);
        TopHashes th = archive.search(rootQuery, recent, 1);
        // Exactly one hit is required; zero hits fall through to null.
        if (th.scoreHashes.length == 1) {
            return th.scoreHashes[0].hash;
        }
        if (log.isDebugEnabled()) {
            TopHashes th2 = archive.search(EXPORTABLE_VERSION.getQuery(true), 1);
            List<String> vals = archive.getValues(EXPORTABLE_VERSION);
            log.debug("No latest root found among " + th2.totalHits + " exportable versions, " + vals.size() + " values of exportableVersion");
            for (String val : vals) {
                log.debug("Known value of exportable version: " + val);
            }
        }


        return null;
    }

    /**
     * Returns the references that list basis as their version basis, leaving out the hash in
     * exclude, ordered by the recent sort; an empty list means no sibling versions exist.
     */
    private List<Hash> getVersionsFromBasis(Hash basis, Hash exclude) throws FailedLoginException, IOException {
        Archive archive = config.getArchiveManager().getArchive();
        BooleanQuery basisQuery = new BooleanQuery();
        basisQuery.add(VERSION_BASIS.getQuery(basis.toString()), BooleanClause.Occur.MUST);
        basisQuery.add(Metadata.HASH.getQuery(exclude.toString()), BooleanClause.Occur.MUST_NOT);
        basisQuery.add(ArchiveSchema.CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"), BooleanClause.Occur.MUST);

        return new ArchiveSearchList(archive, basisQuery, recent);
    }

    /**
     * One reference compared with a basis reference. For collection referents it records, per
     * child context, the children added or changed (updates) and the contexts present in the basis
     * but gone (removes). Children are themselves ArchivedVersions built against the basis entry
     * with the same context, so a folder tree turns into a tree of versions that merge and store
     * can walk.
     */
    public static class ArchivedVersion {
        private ArchivedReference versionBasis;
        private ArchivedReference reference;
        private ArchivedCollection refCol;
        private Archive archive;
        private boolean collection = false;
        /**
         * Null unless the referent is a collection; it is keyed in effect by context, because
         * equals and hashCode use only the reference's context.
         */
        LinkedHashSet<ArchivedVersion> children;
        /**
         * Context to child version for each child that is new or whose reference hash differs from
         * the basis entry with that context.
         */
        Map<String, ArchivedVersion> updates = new HashMap<String, ArchivedVersion>();
        /**
         * Contexts that exist in the basis collection but have no child in this reference's
         * collection.
         */
        List<String> removes = new ArrayList<String>();

        public ArchivedVersion(ArchivedReference reference, ArchivedReference versionBasis)
                throws IOException, GeneralSecurityException {
            this.reference = reference;
            this.versionBasis = versionBasis;

            Archived referent = reference != null ? reference.getReferent() : null;
            // The archive comes from the reference, or from the basis when the reference is null.
            archive = reference == null ? versionBasis.getArchive() : reference.getArchive();

            // Maps each basis child context to its reference; entries are removed as matching
            // children are found, so what remains at the end are the removes.
            Map<String, ArchivedReference> contextBasisMap = new HashMap<String, ArchivedReference>();
            if (versionBasis != null) {
                ArchivedCollection basisCol = getArchivedCollection(archive, versionBasis);
                if (basisCol != null) {
                    if (log.isDebugEnabled()) log.debug("Adding " + basisCol.size() + " to context basis map");
                    for (Hash basis : basisCol) {
                        try {
                            ArchivedReference basisReference = archive.getArchivedReference(basis);
                            if (basisReference != null) {
                                // If two basis entries share a context, the later one replaces the
                                // earlier in the map.
                                contextBasisMap.put(basisReference.getContext(), basisReference);
                            }
                        } catch (IOException e) {
                            log.error("Error adding entry to context basis map", e);
                        }

                    }
                }
            }


            // Non-collection referents get no children, updates or removes; they are compared only
            // by reference hash in their parent.
            if (referent!= null && referent instanceof ArchivedCollection) {
                refCol = (ArchivedCollection) referent;
                collection = true;
                children = new LinkedHashSet<ArchivedVersion>();
                if (log.isDebugEnabled()) log.debug("Calculating updates for " + refCol.size() + " new children");
                // Example: basis holds a.txt as h1 and b.txt as h2, while this reference holds
                // a.txt as h1 and c.txt as h3. Then a.txt is an unchanged child, c.txt is an
                // update, and b.txt is left in the map and becomes a remove.
                for (int i = 0; i < refCol.size(); i++) {
                    ArchivedReference ref = archive.getArchivedReference(refCol.get(i));
                    if (ref != null) {
                        ArchivedReference basisReference = contextBasisMap.get(ref.getContext());
                        // Each child is built recursively against the basis entry of the same
                        // context, so nested folders get their own updates and removes.
                        ArchivedVersion child = new ArchivedVersion(ref, basisReference);
                        if (basisReference != null) {
                            contextBasisMap.remove(ref.getContext());
                            if (!basisReference.getHash().equals(ref.getHash())) {
                                updates.put(ref.getContext(), child);
                                if (log.isDebugEnabled()) log.debug("Adding update " + ref.getContext() + " - " + child.getReference().getHash());
                            }
                        } else {
                            updates.put(ref.getContext(), child);
                            if (log.isDebugEnabled()) log.debug("Adding add " + ref.getContext() + " - " + child.getReference().getHash());
                        }
                        children.add(child);
                    }
                }

                // Whatever is still in the map had no child with its context, so it was removed in
                // this version.
                for (String context : contextBasisMap.keySet()) {
                    removes.add(context);
                    if (log.isDebugEnabled()) log.debug("Adding remove " + context);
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
         * Collects matches first and removes them afterwards, because removing while iterating the
         * LinkedHashSet would break the iteration.
         */
        private void removeChild(String context) {
            ArrayList<ArchivedVersion> rc = new ArrayList<ArchivedVersion>();
            for (ArchivedVersion av : children) {
                if (av.getReference().getContext().equals(context)) {
                    rc.add(av);
                }
            }
            children.removeAll(rc);
        }

        /**
         * Linear scan of the children by context; used to find a free name for a conflict copy.
         */
        private boolean contains(String context) {
            for (ArchivedVersion av : children) {
                if (av.getReference().getContext().equals(context)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Folds another version that has the same basis into this one. Its updates win over local
         * removes; identical updates are skipped; differing collection updates merge recursively;
         * other differing updates are kept as renamed copies. Its removes apply only where this
         * version has no update.
         */
        public void merge(ArchivedVersion toMerge) {
            if (log.isDebugEnabled()) log.debug("Merging " + toMerge.updates.size() + " updates");
            for (String update : toMerge.updates.keySet()) {
                if (removes.contains(update)) {
                    if (log.isDebugEnabled()) log.debug("cancel remove as toMerge contains update to " + update);
                    // A change on the other side beats a delete on this side, so the context is no
                    // longer removed.
                    removes.remove(update);
                }
                ArchivedVersion toUpdate = toMerge.updates.get(update);
                ArchivedVersion existing = updates.get(update);
                if (existing == null) {
                    updates.put(update, toUpdate);
                    // The old child with this context must go first, because add on a set keyed by
                    // context would keep the existing child and drop the update.
                    removeChild(update);
                    children.add(toUpdate);
                    if (log.isDebugEnabled()) log.debug("merge adding update to " + update);
                } else if (!existing.getReference().getHash().equals(toUpdate.getReference().getHash())){
                    if (existing.collection && toUpdate.collection) {
                        if (log.isDebugEnabled()) log.debug("deep merging " + update);
                        // Both sides changed the same folder, so their children are merged inside
                        // it instead of making a copy of the whole folder.
                        existing.merge(toUpdate);
                    } else {
                        //TODO: Better naming, esp when file has no extension!
                        String newKey = update;
                        int i = 1;
                        // Finds a free context by adding a counter before the last dot. For
                        // example, "notes.txt" becomes "notes-1.txt", then "notes-2.txt"; "README"
                        // becomes "README-1"; ".bashrc" has its dot at index 0 and becomes
                        // ".bashrc-1".
                        while (contains(newKey)) {
                            int p = update.lastIndexOf('.');
                            if (p > 0) {
                                newKey = update.substring(0, p) + "-" + i + update.substring(p);
                            } else {
                                newKey = update + "-" + i;
                            }
                            i++;
                        }
                        updates.put(newKey, toUpdate);
                        // The context is renamed before the add, so the copy hashes to the new
                        // context and can sit beside the local child with the old one.
                        toUpdate.getReference().setContext(newKey);
                        children.add(toUpdate);
                        if (log.isDebugEnabled()) log.debug("conflicting update to " + update + ", merge copy goes into " + newKey);
                    }
                } else {
                    if (log.isDebugEnabled()) log.debug("merge skipping matching update to " + update);
                }
            }
            for (String remove : toMerge.removes) {
                // A local update to the same context overrides the other side's remove.
                if (!updates.containsKey(remove)) {
                    removes.add(remove);
                    removeChild(remove);
                    if (log.isDebugEnabled()) log.debug("Merging remove of " + remove);
                }
            }
        }


        /**
         * Writes this version and returns the reference to use in its parent. A collection is
         * rebuilt from its children, stored bottom-up, and gets a new reference only when its
         * member list changed. A leaf reference is stored as it is.
         */
        public ArchivedReference store()
                throws IOException, GeneralSecurityException {

            if (collection) {
                ArchivedCollection col = archive.createArchivedCollection();
                for (ArchivedVersion child : children) {
                    // Children are stored first so the new collection lists their final hashes,
                    // including those of rebuilt sub-collections.
                    col.add(child.store().getHash());
                }
                // equal compares position by position, so the new list is sorted before it is
                // compared with the original referent.
                Collections.sort(col);
                // An unchanged member list keeps the original reference, so a merge with no effect
                // creates no new objects.
                if (!equal(col, refCol)) {
                    long dt = System.currentTimeMillis();
                    // round down to whole seconds
                    dt = dt - (dt % 1000);
                    Date date = new Date(dt);
                    col.setValue(ArchiveSchema.DATE, date);
                    col.setValue(ArchiveSchema.SUMMARY, "Automatically merged version");

                    // Carries user metadata from the old collection to the new one; copyMetadata
                    // skips the date, summary and derived fields set here.
                    copyMetadata(refCol.getHash(), col);
                    col.store();
                    ArchivedReference newRef = archive.createArchivedReference(col);
                    newRef.setContext(reference.getContext());
                    newRef.setDate(date);
                    // The new reference names the reference it replaces as its basis, which is
                    // what getVersionsFromBasis later searches for.
                    newRef.addValue(VERSION_BASIS, reference.getHash().toString());
                    newRef.store();
                    if (log.isDebugEnabled()) log.debug("Stored merged collection of " + col.size() + " for " + newRef.getContext() + " reference " + newRef.getHash() + "referent " + col.getHash());
                    if (!reference.getHash().equals(newRef.getHash())) copyMetadata(reference.getHash(), newRef);

                    // Later calls to getReference and any repeated store see the new reference.
                    reference = newRef;
                } else {
                    if (log.isDebugEnabled()) log.debug("Skipping store as merged collection has not changed");
                }
            } else {

                Hash oldHash = reference.getHash();
                // oldHash is taken before the store so that metadata can be copied from the
                // earlier object when store returns true.
                if (reference.store()) {
                    copyMetadata(oldHash, reference);
                    // Make sure the referent carries this reference's context
                    Archived referent = reference.getReferent();
                    if (!referent.hasValue(ArchiveSchema.CONTEXT, reference.getContext())) {
                        if (log.isDebugEnabled()) log.debug("Adding context " + reference.getContext() +" to referent " + referent.getHash());
                        referent.addValue(ArchiveSchema.CONTEXT, reference.getContext());
                        referent.store();
                    }
                }


            }
            return reference;
        }

        /**
         * Copies every property of the old hash onto destination, except identity, date, version,
         * derived and membership properties, then stores destination. Context is copied only when
         * destination is not a reference, since a reference keeps its own context. Multi-valued
         * properties and tags are added value by value; single values are set.
         */
        private void copyMetadata(Hash oldHash, Archived destination) throws IOException, GeneralSecurityException {
            Map<Property, List> oldMeta = archive.getMetadataValueMap(oldHash);
            boolean isRef = destination instanceof ArchivedReference;
            for (Property prop : oldMeta.keySet()) {
                if (      !prop.equals(ArchiveSchema.DATE)
                        && (!prop.equals(ArchiveSchema.CONTEXT) || !isRef)
                        && !prop.equals(ArchiveSchema.REFERENT_HASH)
                        && !prop.equals(ArchiveSchema.CREATED)
                        && !prop.equals(ArchiveSchema.MODIFIED)
                        && !prop.equals(VERSION_BASIS)
                        && !prop.equals(EXPORTABLE_VERSION)
                        && !prop.equals(Metadata.HASH)

                        // Exclude derived properties
                        && !prop.equals(ArchiveSchema.CONTENT_LENGTH)
                        && !prop.equals(ArchiveSchema.CONTENT_TYPE)
                        && !prop.equals(ArchiveSchema.CONTENT_SUB_TYPE)
                        && !prop.equals(ArchiveSchema.SUMMARY)

                        && !prop.equals(ArchiveSchema.EXTENT)
                        && !prop.equals(ArchiveSchema.COLLECTION_MEMBER_HASH)
                        ) {
                    // TODO: Copy max range values such as max length

                    List vals = oldMeta.get(prop);
                    // An empty value list copies nothing for that property.
                    if (vals.size() > 0) {
                        // Tags always go through addValue, even with one value, so they add to any
                        // tags destination already holds.
                        if (vals.size() > 1 || prop.equals(ArchiveSchema.TAG)) {
                            for (Object val : vals) {
                                if (log.isDebugEnabled()) {
                                    String ref = isRef ? ((ArchivedReference)destination).getContext()
                                            : (destination.getHash() != null ? destination.getHash().toString() : "new");
                                    log.debug("Copying metadata for new reference " + ref + ", adding " + prop.getName() + "=" + val);
                                }
                                destination.addValue(prop, val);
                            }
                        } else {
                            if (log.isDebugEnabled()) {
                                String ref = isRef ? ((ArchivedReference)destination).getContext()
                                        : (destination.getHash() != null ? destination.getHash().toString() : "new");
                                log.debug("Copying metadata for new reference " + ref + ", setting " + prop.getName() + "=" + vals.get(0));
                            }
                            destination.setValue(prop, vals.get(0));
                        }
                    }
                }
            }
            // Stores even when no property was copied.
            destination.store();
        }

        @Override
        public int hashCode() {
            // Hashes by context only, matching equals, so the children set holds at most one
            // version per context.
            return reference.getContext().hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // A String argument is compared with the context directly.
            if (o instanceof String) return o.equals(reference.getContext());
            if (o instanceof ArchivedVersion){
                return ((ArchivedVersion) o).getReference().getContext().equals(reference.getContext());
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the referent of reference when it is a collection, or null for a missing or
     * non-collection referent.
     */
    public static ArchivedCollection getArchivedCollection(Archive archive, ArchivedReference reference)
            throws IOException, GeneralSecurityException {
        Archived basisColReferent = reference.getReferent();
        if (basisColReferent != null && (basisColReferent instanceof ArchivedCollection)) {
            return (ArchivedCollection) basisColReferent;
        }
        return null;
    }

    /**
     * Resolves a reference hash to its referent; a null hash or an unknown reference gives null.
     */
    public static Archived getArchived(Archive archive, Hash referenceHash) throws IOException, GeneralSecurityException {
        if (referenceHash != null) {
            ArchivedReference ref = archive.getArchivedReference(referenceHash);
            if (ref != null) return ref.getReferent();
        }
        return null;
    }

    @Override
    protected String getDescription() {
        // Label shown for this activity, built from the configured archive label.
        return "Refreshing " + config.getLabel();
    }

    /**
     * True only when both lists have the same size and the same hash at every position, so the
     * same members in a different order count as different.
     */
    private static boolean equal(ArchivedCollection col1, ArchivedCollection col2) {
        boolean equal = col1.size() == col2.size();
        if (equal) {
            for (int i = 0; i < col1.size(); i++) {
                if (!col1.get(i).equals(col2.get(i))) {
                    equal = false;
                    break;
                }
            }
        }
        return equal;
    }

}
