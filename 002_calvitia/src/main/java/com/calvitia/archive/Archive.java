/*
 * Stores content-addressed byte data in a DataStore and the matching searchable properties in a
 * MetadataStore, keeping both keyed by the same Hash. Writes go through an ArchiveOutputStream or
 * ArchiveInputStream into the data store, which yields the Hash. The pending metadata log is then
 * replayed onto a fresh ArchivedData, and the metadata is stored with CREATED/MODIFIED stamps and
 * committed according to autoCommit. References, queries, Java objects and collections are
 * serialized like any data and told apart only by CONTENT_SUB_TYPE, which getArchived, remove and
 * importArchived branch on. Removal and import follow REFERENT_HASH and IS_DERIVED_FROM links, and
 * performAnalyses runs each configured DataAnalyzer over its query-restricted set of plain
 * entries.
 */
package com.calvitia.archive;

import com.calvitia.data.DataStore;
import com.calvitia.hash.Hash;
import com.calvitia.io.CloseableIterator;
import com.calvitia.io.RandomAccessReader;
import com.calvitia.metadata.Facet;
import com.calvitia.metadata.Metadata;
import com.calvitia.metadata.MetadataStore;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.TopHashes;
import com.calvitia.metadata.ValueFrequency;
import com.calvitia.metadata.log.LogEntry;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.util.OpenBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main CalviTia Archive.
 */
public class Archive implements ArchiveSchema
{
    private static Logger log = LoggerFactory.getLogger(Archive.class);
    /**
     * An optional greedy prefix ending at the last dot, then word characters to the end, so
     * matches() on "report.final.PDF" yields group "PDF", "README" yields "README" (the prefix is
     * optional), and "a.tar-gz" fails because '-' is not a word character.
     */
    private static Pattern extensionPattern = Pattern.compile("(?:.*\\.)?(\\w+)");

    /**
     * Lets close run its commit-and-close sequence once; later calls do nothing.
     */
    private boolean closed = false;

    protected DataStore dataStore;
    protected MetadataStore metadataStore;

    /**
     * Maps each analyzer to the restricted query it runs over; the LinkedHashMap keeps list order,
     * so analyzers run in the order they were configured. It stays null until setDataAnalyzers,
     * and performAnalyses treats null as nothing to do.
     */
    private volatile Map<DataAnalyzer, Query> dataAnalyzers;

    /**
     * While true, remove, importArchived and storeArchivedData commit after each write; when
     * false, the caller batches writes and calls commit itself.
     */
    private boolean autoCommit = true;
    /**
     * Set only while commit is inside metadataStore.commit, so overlapping callers do not start a
     * second commit at the same time.
     */
    private AtomicBoolean pendingCommit = new AtomicBoolean(false);

    /**
     * Kept so that cancelAnalyses, called from another thread, can reach the pass that
     * performAnalyses is running.
     */
    private AnalysisRunnableNew currentAnalysis = null;

    private AtomicInteger asyncCommitCount = new AtomicInteger(0);

    private ScheduledExecutorService asyncCommitExecutor =
        Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
        {
            // Names each thread with a recognizable prefix and gives it minimum priority, so tasks
            // scheduled on this executor yield to foreground threads.
            public Thread newThread(Runnable r)
            {
                Thread thread = new Thread(r);
                thread.setName("Archive async commit thread " + thread.getName());
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });

    private ScheduledFuture asyncCommitFuture = null;

    /**
     * Returns the stored Metadata for the hash; importArchived relies on a null result to mean the
     * target has no entry yet.
     */
    protected Metadata getMetadata(Hash hash) throws IOException
    {
        return metadataStore.get(hash);
    }

    public InputStream getInputStream(Hash hash) throws IOException, GeneralSecurityException
    {
        return dataStore.get(hash);
    }

    protected RandomAccessReader getRandomAccessReader(Hash hash) throws IOException, GeneralSecurityException
    {
        return dataStore.getRandomAccessReader(hash);
    }

    /**
     * Removes the entry at the specified Hash. Removing a reference also removes its referent when no other
     * reference points to it; removing any other entry also removes all references to it. Derived data
     * that is derived only from the removed data is removed as well.
     */
    public void remove(Hash hash) throws IOException, GeneralSecurityException {
        // if this is a Reference, resolve to referent first
        Hash deleteHash = hash;

        // The sub-type must be read before anything is deleted, because it decides whether hash is
        // treated as a reference or as a referent.
        String subType = getMetadataValue(hash, CONTENT_SUB_TYPE);

        if ("vnd.calvitia.archive.reference".equals(subType))
        {
            // For a reference, the candidate for deletion becomes its referent, and every
            // reference to that referent is looked up.
            deleteHash = new Hash(getMetadataValue(hash, REFERENT_HASH));
            Query referenceQuery = REFERENT_HASH.getQuery(deleteHash.toString());

            // The referent is deleted only if this reference is the sole one. Example: R1 and R2
            // both point at D. remove(R1) sees R2, so only R1 goes. A later remove(R2) sees only
            // itself, so D and its derived data go too.
            boolean deleteData = true;
            CloseableIterator<Hash> iterator = iterator(referenceQuery);
            try
            {
                while (iterator.hasNext())
                {
                    if (!hash.equals(iterator.next()))
                    {
                        deleteData = false;
                        break;
                    }
                }
            }
            finally
            {
                iterator.close();
            }

            // A null deleteHash skips all referent and derived-data removal below; only the
            // reference entry itself is removed.
            if (!deleteData)
                deleteHash = null;
        }
        else
        {
            // For ordinary data, every reference pointing at it is removed first through the
            // reference branch. Each recursive call commits on its own when autoCommit is on.
            Query referenceQuery = REFERENT_HASH.getQuery(hash.toString());
            CloseableIterator<Hash> iterator = iterator(referenceQuery);
            try
            {
                while (iterator.hasNext())
                {
                    remove(iterator.next());
                }
            }
            finally
            {
                iterator.close();
            }
        }

        // Derived entries are those flagged IS_DERIVED whose IS_DERIVED_FROM list contains the
        // hash being deleted.
        if (deleteHash != null)
        {
            // also remove derived data, if possible
            BooleanQuery derivedQuery = new BooleanQuery();
            derivedQuery.add(IS_DERIVED.getQuery(true), BooleanClause.Occur.MUST);
            derivedQuery.add(IS_DERIVED_FROM.getQuery(deleteHash.toString()), BooleanClause.Occur.MUST);

            CloseableIterator<Hash> iterator = iterator(derivedQuery);
            try
            {
                while (iterator.hasNext())
                {
                    Hash derived = iterator.next();

                    Metadata derivedMeta = metadataStore.get(derived);
                    if (derivedMeta != null)
                    {
                        // Only this source is dropped from a multi-source derived entry. Example:
                        // a thumbnail derived from A and B survives the removal of A with B as its
                        // single source, and is deleted outright when B is later removed.
                        derivedMeta.remove(IS_DERIVED_FROM, deleteHash.toString());
                        if (derivedMeta.hasValue(IS_DERIVED_FROM))
                        {
                            metadataStore.store(derivedMeta);
                        }
                        else
                        {
                            dataStore.remove(derived);
                            metadataStore.remove(derived);
                        }
                    }
                }
            }
            finally
            {
                iterator.close();
            }

            // When a reference's referent is deleted, its data and metadata go here; the entry at
            // hash itself is removed just below in every branch.
            if (!deleteHash.equals(hash))
            {
                dataStore.remove(deleteHash);
                metadataStore.remove(deleteHash);
            }
        }

        dataStore.remove(hash);
        metadataStore.remove(hash);

        // A single commit covers the whole removal when autoCommit is on.
        if (autoCommit)
            commit();
    }

    public void close() throws IOException
    {
        // Pending metadata is committed before anything is closed. The nested finally blocks still
        // attempt both closes if the commit or the metadata close throws, and the first exception
        // propagates.
        if (!closed)
        {
            closed = true;
            try
            {
                metadataStore.commit();
            }
            finally
            {
                try
                {
                    metadataStore.close();
                }
                finally
                {
                    dataStore.close();
                }
            }
        }
    }

    /**
     * Writes the metadata only when it is dirty. CREATED is set once, on first store. MODIFIED is
     * reset on every store from the same Date, so a first store leaves CREATED equal to MODIFIED.
     */
    protected void storeMetadata(ArchivedData data, boolean commit) throws IOException
    {
        Metadata metadata = data.getMetadata();
        if (metadata.isDirty())
        {
            Date date = new Date();
            if (metadata.getValue(CREATED) == null)
                metadata.setValue(CREATED, date);

            String subtype = metadata.getValue(CONTENT_SUB_TYPE);

            metadata.setValue(MODIFIED, date);

            try
            {
                metadataStore.store(metadata);
                if (commit)
                    commit();
            }
            catch (IOException e)
            {
                // Rollback happens only when this call owns the commit. With commit false the
                // write belongs to a caller's uncommitted batch, and the exception is simply
                // rethrown.
                if (commit)
                    rollback();
                throw e;
            }
        }
    }

    /**
     * The wrapping stream counts bytes as the data store consumes them. The length is therefore
     * read only after store returns, and it becomes CONTENT_LENGTH on an ArchivedData bound to the
     * returned hash.
     */
    protected ArchivedData storeStreamGetArchivedData(InputStream in)
        throws IOException, GeneralSecurityException
    {
        ArchiveInputStream archiveInput = new ArchiveInputStream(in);
        Hash hash = dataStore.store(archiveInput);
        ArchivedData archivedData = new ArchivedData(hash, this);
        archivedData.setValue(CONTENT_LENGTH, archiveInput.getLength());
        return archivedData;
    }

    /**
     * Returns the lower-cased last word after a dot, or the whole name if it is one word; returns
     * null when the tail contains non-word characters (see extensionPattern).
     */
    protected String getExtension(String name)
    {
        Matcher matcher = extensionPattern.matcher(name);
        if (matcher.matches())
            return matcher.group(1).toLowerCase();

        return null;
    }

    /**
     * Create a new ArchivedData instance from the specified InputStream.
     * @param inputStream An InputStream used to populate the ArchivedData instance.
     * @return An ArchivedData instance.
     */
    public ArchivedData createArchivedData(InputStream inputStream)
    {
        return new ArchivedData(inputStream, this);
    }

    /**
     * Retrieve an Archived object using the specified Hash
     * @param hash The Hash to retrieve.
     * @return The (unlinked) ArchivedData.
     */
    public ArchivedData createArchivedData(Hash hash)
    {
        return new ArchivedData(hash, this);
    }

    /**
     * Create an ArchivedReference.
     * @param referent An Archived object.
     * @return An ArchivedReference.
     */
    public ArchivedReference createArchivedReference(Archived referent)
    {
        return new ArchivedReference(this, referent);
    }

    /**
     * Create an ArchivedQuery.
     * @param query A Query object.
     * @return An ArchivedQuery.
     */
    public ArchivedQuery createArchivedQuery(Query query)
    {
        ArchivedQuery aq = new ArchivedQuery(this);
        aq.setQuery(query);
        return aq;
    }

    /**
     * Create an ArchivedObject from Java object.
     * @param object A Java object to store.
     * @return An ArchivedObject.
     */
    public ArchivedObject createArchivedObject(Object object)
    {
        ArchivedObject ao = new ArchivedObject(this);
        ao.setObject(object);
        return ao;
    }

    /**
     * Serializes the reference into the data store, then takes the ArchivedData for the written
     * bytes. It replays the reference's own metadata log onto it and adds the reference
     * properties. The vnd.calvitia.archive.reference sub-type set here is what remove,
     * importArchived and getArchived test for.
     */
    protected void storeArchivedReference(ArchivedReference reference)
        throws IOException, GeneralSecurityException
    {
        ArchiveOutputStream aos = getOutputStream();
        try
        {
            reference.writeTo(aos);
            aos.close(false);

            ArchivedData data = aos.getArchivedData();

            // set metadata on this unlinked ArchiveData instance
            if (reference.metadata != null && reference.metadata.getLog() != null)
            {
                for (LogEntry entry : reference.metadata.getLog())
                {
                    entry.applyTo(data);
                }
            }

            if (reference.getDate() != null)
                data.setValue(DATE, reference.getDate());

            data.setValue(CONTEXT, reference.getContext().toString());
            data.setValue(REFERENT_HASH, reference.getReferent().getHash().toString());

            data.setValue(CONTENT_TYPE, "application");
            data.setValue(CONTENT_SUB_TYPE, "vnd.calvitia.archive.reference");

            // After storing, the in-memory reference adopts the stored metadata and hash, so later
            // edits apply to the persisted entry.
            data.store();

            reference.metadata = data.metadata;
            reference.setHash(data.getHash());
        }
        catch (IOException e)
        {
            // On an IOException the output stream is cancelled before rethrowing.
            aos.cancel();
            throw e;
        }
    }

    /**
     * Follows the same write, replay, stamp and adopt sequence as storeArchivedReference, marking
     * the entry with the query sub-type that getArchived uses to read it back as an ArchivedQuery.
     */
    protected void storeArchivedQuery(ArchivedQuery query)
        throws IOException, GeneralSecurityException
    {
        ArchiveOutputStream aos = getOutputStream();
        try
        {
            query.writeTo(aos);
            aos.close(false);

            ArchivedData data = aos.getArchivedData();

            // set metadata on this unlinked ArchiveData instance
            if (query.metadata != null && query.metadata.getLog() != null)
            {
                for (LogEntry entry : query.metadata.getLog())
                {
                    entry.applyTo(data);
                }
            }

            data.setValue(CONTENT_TYPE, "application");
            data.setValue(CONTENT_SUB_TYPE, "vnd.calvitia.archive.query");

            data.store();

            query.metadata = data.metadata;
            query.setHash(data.getHash());
        }
        catch (IOException e)
        {
            aos.cancel();
            throw e;
        }
    }

    /**
     * Follows the same write, replay, stamp and adopt sequence as storeArchivedReference, marking
     * the entry with the object sub-type that getArchived uses to read it back as an
     * ArchivedObject.
     */
    protected void storeArchivedObject(ArchivedObject object)
        throws IOException, GeneralSecurityException
    {
        ArchiveOutputStream aos = getOutputStream();
        try
        {
            object.writeTo(aos);
            aos.close(false);

            ArchivedData data = aos.getArchivedData();

            // set metadata on this unlinked ArchiveData instance
            if (object.metadata != null && object.metadata.getLog() != null)
            {
                for (LogEntry entry : object.metadata.getLog())
                {
                    entry.applyTo(data);
                }
            }

            data.setValue(CONTENT_TYPE, "application");
            data.setValue(CONTENT_SUB_TYPE, "vnd.calvitia.archive.object");

            data.store();

            object.metadata = data.metadata;
            object.setHash(data.getHash());
        }
        catch (IOException e)
        {
            aos.cancel();
            throw e;
        }
    }

    public ArchivedCollection createArchivedCollection()
    {
        return new ArchivedCollection(this);
    }

    /**
     * Only the top-level call follows autoCommit; the recursive imports it triggers never commit
     * on their own.
     */
    public List<Hash> importArchived(Archive archive, Hash hash)
        throws IOException, GeneralSecurityException
    {
        return importArchived(archive, hash, autoCommit);
    }

    /**
     * Copies one entry from another archive, then recursively copies its referent (for a
     * reference) or the entries derived from it. Recursive calls pass commit=false, so at most one
     * commit closes the whole import. The returned list holds only this hash, and it is empty when
     * archive is this archive.
     */
    private List<Hash> importArchived(Archive archive, Hash hash, boolean commit)
        throws IOException, GeneralSecurityException
    {
        if (log.isDebugEnabled())
            log.debug("Importing " + hash);

        List<Hash> imported = new ArrayList<Hash>();

        if (!archive.equals(this))
        {
            Metadata targetMeta = getMetadata(hash);
            Metadata sourceMeta = archive.getMetadata(hash);

            if (targetMeta == null)
            {
                targetMeta = new Metadata(hash);
            }

            // Merge rules: CREATED and MODIFIED already on the target are kept, TAG values from
            // the source are appended, and every other property is replaced. Example: target
            // {CREATED c1, TAG x}, source {CREATED c2, TAG y, TITLE t} gives {CREATED c1, TAG x,y,
            // TITLE t}.
            for (Property property : sourceMeta.getProperties())
            {
                // keep originals of 'created' and 'modified' values, if already present
                // existing 'tag' values are kept and the source's are added
                if (!((CREATED.equals(property) || MODIFIED.equals(property)) && targetMeta.hasValue(property)))
                {
                    if (!TAG.equals(property))
                        targetMeta.remove(property);

                    for (Object val : sourceMeta.getValues(property))
                    {
                        targetMeta.addValue(property, val);
                    }
                }
            }
            // Metadata is stored before the bytes are copied. The bytes are written under the
            // source's hash, and only when the target data store lacks them.
            metadataStore.store(targetMeta);

            if (!dataStore.contains(hash))
                dataStore.store(archive.getInputStream(hash), hash);

            // For a reference, the referent is imported too. For other entries, everything the
            // source archive lists as derived from this hash is imported.
            if ("vnd.calvitia.archive.reference".equals(targetMeta.getValue(CONTENT_SUB_TYPE)))
            {
                Hash referent = new Hash(targetMeta.getValue(REFERENT_HASH));
                importArchived(archive, referent, false);
            }
            else
            {
                BooleanQuery derivedQuery = new BooleanQuery();
                derivedQuery.add(IS_DERIVED.getQuery(true), BooleanClause.Occur.MUST);
                derivedQuery.add(IS_DERIVED_FROM.getQuery(hash.toString()), BooleanClause.Occur.MUST);

                CloseableIterator<Hash> iterator = archive.iterator(derivedQuery);
                try
                {
                    while (iterator.hasNext())
                    {
                        Hash derived = iterator.next();
                        importArchived(archive, derived, false);
                    }
                }
                finally
                {
                    iterator.close();
                }
            }

            if (commit)
                commit();

            imported.add(hash);
        }

        return imported;
    }

    /**
     * Serializes the collection and stores it with EXTENT set to its size. The
     * COLLECTION_MEMBER_HASH values are rewritten only when the member list differs.
     */
    protected void storeArchivedCollection(ArchivedCollection collection)
        throws IOException, GeneralSecurityException
    {
        ArchiveOutputStream aos = getOutputStream();
        try
        {
            collection.writeTo(aos);
            aos.close(false);

            ArchivedData newData = aos.getArchivedData();

            // set metadata on this unlinked ArchiveData instance
            if (collection.metadata != null && collection.metadata.getLog() != null)
            {
                for (LogEntry entry : collection.metadata.getLog())
                {
                    entry.applyTo(newData);
                }
            }

            newData.setValue(EXTENT, String.valueOf(collection.size()));
            newData.setValue(CONTENT_TYPE, "application");
            newData.setValue(CONTENT_SUB_TYPE, "vnd.calvitia.archive.collection");

            // Compares the existing and new members as multisets by removing each new member from
            // the existing list, back to front. Example: existing [a,b,b] and new [b,a,b] empty
            // each other out, so they are the same. Existing [a,a] and new [a,b] fail at b, so
            // they differ.
            List<String> existingMembers = newData.getValues(COLLECTION_MEMBER_HASH);
            boolean same = existingMembers != null && existingMembers.size() == collection.size();
            if (same)
            {
                List<Hash> newMembers = new ArrayList<Hash>(collection);

                for (int i = newMembers.size() - 1; i >= 0; i--)
                {
                    Hash hash = newMembers.get(i);
                    String hs = hash.toString();
                    if (!existingMembers.remove(hs))
                    {
                        same = false;
                        break;
                    }

                    newMembers.remove(i);
                }

                if (same)
                    same = newMembers.isEmpty() && existingMembers.isEmpty();
            }

            // On a difference, all member values are replaced in the collection's iteration order.
            if (!same)
            {
                if (log.isDebugEnabled())
                    log.debug("Updating collection members for " + newData.getHash());

                // remove all member hashes
                newData.remove(COLLECTION_MEMBER_HASH);

                // now add the resolved member hashes back in
                for (Hash hash : collection)
                {
                    newData.addValue(COLLECTION_MEMBER_HASH, hash.toString());
                }
            }
            else
            {
                if (log.isDebugEnabled())
                    log.debug("Collection members unchanged for " + newData.getHash());
            }

            newData.store();

            collection.metadata = newData.metadata;
            collection.setHash(newData.getHash());
        }
        catch (IOException e)
        {
            aos.cancel();
            throw e;
        }
    }

    protected void storeArchivedData(ArchivedData data)
        throws IOException, GeneralSecurityException {
        storeArchivedData(data, autoCommit);
    }

    /**
     * A pending input stream is stored first and then set to null, so a repeated store does not
     * read it again. Its metadata log is applied to the new entry's metadata, and the data adopts
     * that entry's metadata and hash. Without a stream, only the metadata is written.
     */
    protected void storeArchivedData(ArchivedData data, boolean commit)
        throws IOException, GeneralSecurityException
    {
        if (data.inputStream != null)
        {
            ArchivedData newData = storeStreamGetArchivedData(data.inputStream);
            data.inputStream = null;
            Metadata newMetadata = newData.getMetadata();

            // apply any metadata value actions (append value, etc.) in the configured/identified metadata store
            if (data.metadata != null && data.metadata.getLog() != null)
            {
                newMetadata.apply(data.metadata.getLog());
            }

            data.metadata = newData.metadata;
            data.setHash(newData.getHash());
        }

        storeMetadata(data, commit);
    }

    /**
     * Retrieve an ArchiveEntry object using the specified Hash
     * @param hash The Hash to retrieve.
     * @return The ArchivedReference stored in the Archive.
     */
    public ArchivedReference getArchivedReference(Hash hash)
        throws IOException, GeneralSecurityException
    {
        // Returns null when the data store has no stream for the hash. Otherwise it deserializes
        // the reference, stamps it with the hash it was read from and always closes the stream.
        InputStream in = getInputStream(hash);
        if (in != null)
        {
            try
            {
                ArchivedReference entry = ArchivedReference.read(this, in);
                entry.setHash(hash);
                return entry;
            }
            finally
            {
                in.close();
            }
        }
        return null;
    }

    /**
     * Retrieve an ArchiveEntry object using the specified Hash
     * @param hash The Hash to retrieve.
     * @return The ArchivedQuery stored in the Archive.
     */
    public ArchivedQuery getArchivedQuery(Hash hash)
        throws IOException, GeneralSecurityException
    {
        InputStream in = getInputStream(hash);
        if (in != null)
        {
            try
            {
                ArchivedQuery entry = ArchivedQuery.read(this, in);
                entry.setHash(hash);
                return entry;
            }
            finally
            {
                in.close();
            }
        }
        return null;
    }

    /**
     * Retrieve an ArchiveEntry object using the specified Hash
     * @param hash The Hash to retrieve.
     * @return The ArchivedObject stored in the Archive.
     */
    public ArchivedObject getArchivedObject(Hash hash)
        throws IOException, GeneralSecurityException
    {
        InputStream in = getInputStream(hash);
        if (in != null)
        {
            try
            {
                ArchivedObject entry = ArchivedObject.read(this, in);
                entry.setHash(hash);
                return entry;
            }
            finally
            {
                in.close();
            }
        }
        return null;
    }

    /**
     * Retrieve an ArchivedData object using the specified Hash
     * @param hash The Hash to retrieve.
     * @return The ArchivedData stored in the Archive.
     */
    public ArchivedData getArchivedData(Hash hash)
        throws IOException, GeneralSecurityException
    {
        // Existence is judged by the metadata store only, and the returned ArchivedData is bound
        // to the hash without reading its bytes.
        if (contains(hash))
            return new ArchivedData(hash, this);

        return null;
    }

    public ArchivedCollection getArchivedCollection(Hash hash)
        throws IOException, GeneralSecurityException
    {
        InputStream in = getInputStream(hash);
        if (in != null)
        {
            try
            {
                ArchivedCollection collection = ArchivedCollection.read(in, this);
                collection.setHash(hash);
                return collection;
            }
            finally
            {
                in.close();
            }
        }
        return null;
    }

    /**
     * @param hash The Hash of the Archived object to retrieve.
     * @return The Archived object from the Archive, as referenced by hash, or null if it does not exist.
     */
    public Archived getArchived(Hash hash)
        throws IOException, GeneralSecurityException
    {
        // Dispatches on CONTENT_SUB_TYPE. A missing or unrecognized sub-type falls through to
        // getArchivedData, which returns null when no metadata exists.
        String subType = getMetadataValue(hash, CONTENT_SUB_TYPE);
        if ("vnd.calvitia.archive.collection".equals(subType))
            return getArchivedCollection(hash);
        else if ("vnd.calvitia.archive.reference".equals(subType))
            return getArchivedReference(hash);
        else if ("vnd.calvitia.archive.query".equals(subType))
            return getArchivedQuery(hash);
        else if ("vnd.calvitia.archive.object".equals(subType))
            return getArchivedObject(hash);
        else
            return getArchivedData(hash);
    }

    /**
     * @return An ArchiveOutputStream that can be closed to retrieve the ArchiveData stored in the Archive
     * as a result of the output of bytes to that stream.
     * @see com.calvitia.archive.ArchiveOutputStream
     */
    public ArchiveOutputStream getOutputStream() throws IOException, GeneralSecurityException {
        // Bytes written to the returned stream go straight into the data store; the archive wraps
        // the stream so it can produce the resulting ArchivedData.
        return new ArchiveOutputStream(this, dataStore.getOutputStream());
    }

    /**
     * Test the Archive for the existence of the specified Hash.
     * @param hash The Hash to look for.
     * @return true if the Archive contains the Hash, otherwise false.
     */
    public boolean contains(Hash hash) throws IOException {
        // Presence in the metadata index defines membership, whether or not the data store holds
        // bytes.
        return metadataStore.contains(hash);
    }

    /**
     * Constructs a new Archive.
     */
    public Archive(DataStore dataStore, MetadataStore metadataStore)
    {
        this.dataStore = dataStore;
        this.metadataStore = metadataStore;
    }

    /**
     * Replaces the whole analyzer set and binds each analyzer to this archive. An analyzer whose
     * getAnalysisQuery is null is bound but not registered, so it never runs and is not returned
     * by getDataAnalyzers. Registered queries exclude the four archive sub-types and anything
     * flagged IS_DERIVED.
     */
    public void setDataAnalyzers(List<DataAnalyzer> dataAnalyzers)
    {
        this.dataAnalyzers = new LinkedHashMap<DataAnalyzer, Query>();
        for (DataAnalyzer analyzer : dataAnalyzers)
        {
            analyzer.setArchive(this);

            // restrict analysis to plain, non-derived data
            BooleanQuery bq = new BooleanQuery();
            Query dataQuery = analyzer.getAnalysisQuery();
            if (dataQuery != null)
            {
                bq.add(dataQuery, BooleanClause.Occur.MUST);
                bq.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"), BooleanClause.Occur.MUST_NOT);
                bq.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.collection"), BooleanClause.Occur.MUST_NOT);
                bq.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.query"), BooleanClause.Occur.MUST_NOT);
                bq.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.object"), BooleanClause.Occur.MUST_NOT);
                bq.add(IS_DERIVED.getQuery(true), BooleanClause.Occur.MUST_NOT);
                this.dataAnalyzers.put(analyzer, bq);
            }
        }
    }

    public List<DataAnalyzer> getDataAnalyzers()
    {
        return new ArrayList<DataAnalyzer>(dataAnalyzers.keySet());
    }

    public CloseableIterator<Hash> iterator() throws IOException
    {
        return iterator(new MatchAllDocsQuery());
    }

    /**
     *
     * @return A CloseableIterator over the Hashes matching the query, or over all Hashes if query is null.
     * @throws IOException
     */
    public CloseableIterator<Hash> iterator(Query query) throws IOException
    {
        // A null query means every entry.
        if (query == null)
            return iterator();

        return metadataStore.iterator(query);
    }

    public int count(Query query) throws IOException
    {
        return metadataStore.count(query);
    }

    public Query getFullTextQuery(String query) throws ParseException
    {
        return metadataStore.getFullTextQuery(query);
    }

    public Query getFullTextQuery(String query, Collection<Property<String>> properties)
        throws ParseException
    {
        return metadataStore.getFullTextQuery(query, properties);
    }

    public List<String> getValues(Property property, String prefix, boolean onlyRoots)
        throws IOException
    {
        return metadataStore.getValues(property, prefix, onlyRoots);
    }

    public long[] getMinMaxLong(Property<Long> property) throws IOException
    {
        return metadataStore.getMinMaxLong(property);
    }

    public OpenBitSet getBitSet(Facet facet) throws IOException
    {
        return metadataStore.getBitSet(facet);
    }

    public Collection<ValueFrequency> getValueFrequencies(Collection<String> fieldNames,
        Collection<String> ignoreValues, int maxValues) throws IOException
    {
        return metadataStore.getValueFrequencies(fieldNames, ignoreValues, maxValues);
    }

    public TopHashes search(Query query, int maxResults) throws IOException
    {
        return metadataStore.search(query, maxResults);
    }

    public TopHashes search(Query query, int maxResults, int offset) throws IOException
    {
        return metadataStore.search(query, maxResults, offset);
    }

    public TopHashes search(Query query, Sort sort, int maxResults) throws IOException
    {
        return metadataStore.search(query, sort, maxResults);
    }

    public TopHashes search(Query query, Sort sort, int maxResults, int offset) throws IOException
    {
        return metadataStore.search(query, sort, maxResults, offset);
    }

    public String[] getHighlights(Hash hash, Property property, Query query,
        int fragSize, int maxFrags) throws IOException
    {
        return metadataStore.getHighlights(hash, property, query, fragSize, maxFrags);
    }

    public <T> T getMetadataValue(Hash hash, Property<T> property) throws IOException
    {
        return metadataStore.getValue(hash, property);
    }

    public <T> List<T> getMetadataValues(Hash hash, Property<T> property) throws IOException
    {
        return metadataStore.getValues(hash, property);
    }

    public Collection<Property> getMetadataProperties(Hash hash) throws IOException
    {
        Metadata meta = metadataStore.get(hash);
        return meta.getProperties();
    }

    public Map<Property, List> getMetadataValueMap(Hash hash, Collection<Property> fieldNames)
        throws IOException
    {
        return metadataStore.getValueMap(hash, fieldNames);
    }

    public Map<Property, List> getMetadataValueMap(Hash hash) throws IOException
    {
        return metadataStore.getValueMap(hash);
    }

    public void refresh() throws IOException
    {
        metadataStore.refresh();
    }

    /**
     * Only raises the flag on the pass in progress. That pass stops before its next item and still
     * commits what it already stored, but it reports unfinished. Nothing happens if no pass has
     * started.
     */
    public void cancelAnalyses()
    {
        if (currentAnalysis != null)
            currentAnalysis.reset = true;
    }

    /**
     * Synchronized, so at most one pass runs at a time; the pass runs on the calling thread. It
     * returns true when no analyzers are set or every analyzer finished, and false after a cancel,
     * an interrupt or an exception that ended the pass.
     */
    public synchronized boolean performAnalyses() throws IOException
    {
        if (dataAnalyzers != null)
        {
            currentAnalysis = new AnalysisRunnableNew();
            currentAnalysis.run();
            return currentAnalysis.finished;
        }
        return true;
    }

    /**
     * Analyzes a single entry, stores it without committing and logs any failure instead of
     * throwing.
     */
    private class AnalysisRunnable implements Runnable
    {
        private ArchivedData archivedData;
        private DataAnalyzer dataAnalyzer;

        private AnalysisRunnable(ArchivedData archivedData, DataAnalyzer dataAnalyzer)
        {
            this.archivedData = archivedData;
            this.dataAnalyzer = dataAnalyzer;
        }

        public void run()
        {
            try
            {
                dataAnalyzer.analyze(archivedData);
                archivedData.store(false);
            }
            catch (Exception e)
            {
                log.error("Error during archive analysis", e);
            }
        }
    }

    private class AnalysisRunnableNew implements Runnable
    {
        private volatile boolean reset = false, finished = false;

        /**
         * For each analyzer in order, walks the hashes matching its restricted query, analyzes
         * each entry and stores it without committing. The metadata store is refreshed before the
         * next analyzer runs.
         */
        public void run()
        {
            try
            {
                for (DataAnalyzer dataAnalyzer : dataAnalyzers.keySet())
                {
                    int count = 0;
                    long startTime = System.currentTimeMillis();
                    CloseableIterator<Hash> hashes = iterator(dataAnalyzers.get(dataAnalyzer));
                    try
                    {
                        while (hashes.hasNext())
                        {
                            // The yield and the flag check run before every item, so a cancel or
                            // interrupt takes effect between items. The return still passes
                            // through both finally blocks, which close the iterator and commit.
                            Thread.yield();
                            // a cancelled or interrupted analysis stops entirely, without finishing
                            if (reset || Thread.currentThread().isInterrupted())
                                return;

                            Hash hash = hashes.next();
                            ArchivedData archivedData = new ArchivedData(hash, Archive.this);

                            try
                            {
                                dataAnalyzer.analyze(archivedData);
                            }
                            catch (Exception e)
                            {
                                // An analyzer failure on one item is only logged; the item is
                                // still stored and the loop continues. Failures in iteration or
                                // storing escape to the outer catch and end the pass unfinished.
                                log.error("Error during archive analysis", e);
                            }

                            archivedData.store(false);

                            count++;
                        }
                    }
                    finally
                    {
                        hashes.close();
                    }

                    metadataStore.refresh();
                }
                finished = true;
            }
            catch (Exception e)
            {
                log.error("Error during archive analysis", e);
            }
            finally
            {
                try
                {
                    // The commit runs on every exit, whether finished, cancelled or failed, so
                    // analysis results stored so far are kept.
                    metadataStore.commit();
                }
                catch (IOException e)
                {
                    log.error("Error during commit", e);
                }
            }
        }
    }

    /**
     * Adapts a Hash iterator to Archived objects by resolving each hash through getArchived.
     * Checked exceptions are wrapped in RuntimeException because the Iterator methods cannot throw
     * them.
     */
    private class ArchivedIterator implements CloseableIterator<Archived>
    {
        private final CloseableIterator<Hash> iterator;
        Hash current;

        private ArchivedIterator(CloseableIterator<Hash> iterator)
        {
            this.iterator = iterator;
        }

        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        public Archived next()
        {
            current = iterator.next();
            try
            {
                return getArchived(current);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        /**
         * Performs a full archive removal of the last returned entry, including the reference and
         * derived-data cleanup that remove does.
         */
        public void remove()
        {
            try
            {
                Archive.this.remove(current);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        public void close() throws IOException
        {
            iterator.close();
        }
    }

    /**
     * Configures whether the Archive instance automatically commits after a write operation.
     * @param autoCommit true to commit, false otherwise.
     */
    public void setAutoCommit(boolean autoCommit)
    {
        this.autoCommit = autoCommit;
    }

    /**
     * @return true or false depending on whether the Archive instance automatically commits after a write operation.
     */
    public boolean isAutoCommit()
    {
        return autoCommit;
    }

    /**
     * Commits any pending changes to the metadata store. Does nothing if a commit is already in progress.
     */
    public void commit() throws IOException
    {
        // A caller that finds a commit already in progress returns at once, without waiting for
        // it. The flag is cleared in finally, so a failed commit does not block later ones.
        if (pendingCommit.compareAndSet(false, true))
        {
            try
            {
                metadataStore.commit();
            }
            finally
            {
                pendingCommit.set(false);
            }
        }
    }

    /**
     * Goes straight to the metadata store, with no guard against a concurrent commit.
     */
    public void rollback() throws IOException
    {
        metadataStore.rollback();
    }

}
