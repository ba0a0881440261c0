/*
 * Manages an archive root directory holding an ID file, an XML map and a description file, all
 * created lazily by initStructure and initDescription. The map names the current storage
 * subdirectory and the older copy subdirectories. After setKey accepts a key, init builds the data
 * store, log store, Lucene metadata store, metadata log and known-logs set inside the current
 * subdirectory, merging in what copy subdirectories still hold. sync reconciles with an optional
 * remote archive and replays unknown metadata logs in date order. changeEncryption moves the index
 * into a new subdirectory and demotes the old one to a copy, which updateEncryption later merges
 * and deletes.
 */
package com.calvitia.archive;

import com.calvitia.archive.remote.RemoteArchive;
import com.calvitia.btree.BTree;
import com.calvitia.data.DataStore;
import com.calvitia.data.FileDataStore;
import com.calvitia.data.HashSet;
import com.calvitia.data.MergingDataStore;
import com.calvitia.hash.Base32Encoder;
import com.calvitia.hash.Hash;
import com.calvitia.io.CloseableIterator;
import com.calvitia.io.EncryptionChallenge;
import com.calvitia.io.FileUtil;
import com.calvitia.io.PartialProgressListener;
import com.calvitia.io.ProgressListener;
import com.calvitia.io.RandomAccessEncryptedFileWriter;
import com.calvitia.io.RandomAccessFileWriter;
import com.calvitia.io.RandomAccessWriter;
import com.calvitia.io.SoftHashMap;
import com.calvitia.metadata.MetadataStore;
import com.calvitia.metadata.PatternAnalyzer;
import com.calvitia.metadata.Property;
import com.calvitia.xml.object.XmlObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.security.auth.login.FailedLoginException;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.EncryptedDirectory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Holds references to the contents of an archive directory.
 *
 */
public class ArchiveManager implements ArchiveSchema {
    private static Logger logger = LoggerFactory.getLogger(ArchiveManager.class);

    /**
     * Names of files and subdirectories. The ID, map and description files live directly under
     * rootDir, while data, logs, metadata, meta_log, known_logs and the challenge live inside a
     * storage subdirectory.
     */
    private static String DATA_DIR = "data";
    private static String METADATA_DIR = "metadata";
    private static String METADATA_LOG_DIR = "logs";
    private static String METADATA_LOG_FILE = "meta_log";
    private static String KNOWN_LOGS_FILE = "known_logs";
    private static String CHALLENGE_FILE = ".calvitia_challenge";
    private static String ID_FILE = ".calvitia_archive_id";
    private static String MAP_FILE = ".calvitia_archive_map";
    private static String META_FILE = ".calvitia_archive_meta";
    /**
     * Version stamped by initDescription into a description it creates from scratch.
     */
    private static int LAYOUT_VERSION = 1;

    /**
     * Each lock serializes only its own operation: updateEncryption, sync, description loading,
     * and ID and map creation. init and storeDescription use this object's monitor instead.
     */
    private ReentrantLock encryptionLock = new ReentrantLock();
    private ReentrantLock syncLock = new ReentrantLock();
    private ReentrantLock archiveMetaLock = new ReentrantLock();
    private ReentrantLock initLock = new ReentrantLock();

    /**
     * Parsed form of MAP_FILE. It stays null until initStructure reads or creates it, and sync
     * replaces it when the remote map's current directory is newer.
     */
    private ArchiveMap archiveMap;
    private ArchiveDescription archiveMeta;

    /**
     * currentDir is always rootDir joined with the map's current directory name. initStructure,
     * sync and changeEncryption each update it together with archiveMap.
     */
    private File rootDir;
    private File currentDir;

    private RemoteArchive remoteArchive;
    /**
     * Set by the constructor when a remote is given for an existing root, and set again by
     * createDataStore whenever a remote is present.
     */
    boolean isRemote = false;

    /**
     * The archive and the stores below are built by init inside currentDir. close and
     * changeEncryption tear parts of them down, and init rebuilds them once inited is false.
     */
    private Archive archive;
    private DataStore dataStore;
    private DataStore logStore;
    private MetadataStore metadataStore;
    private ArchiveMetadataLog log;
    /**
     * Hashes of metadata logs that this copy either produced itself or has already replayed. sync
     * skips these hashes when replaying.
     */
    private HashSet knownLogs;
    /**
     * Key accepted by setKey. When it is null, every store and index is opened without encryption.
     */
    private Key encryption;

    /**
     * closed is never reset, so close runs only once. inited is cleared by close, by sync after a
     * remote encryption change, and by changeEncryption, so that the next init builds everything
     * again.
     */
    boolean closed = false;
    boolean inited = false;

    /**
     * Volatile because init reads it before taking any lock. sync clears it when the remote has
     * moved to a newer directory, which forces setKey to be called again.
     */
    private volatile boolean authenticated = false;

    /**
     * Raw bytes of ID_FILE. They are used as the suffix of every salt, compared with the remote ID
     * in sync, and used by equals and hashCode.
     */
    private byte[] id;
    private List<ArchiveListener> listeners;

    public ArchiveManager(File dir)
        throws FileNotFoundException
    {
        this(dir, null);
    }        

    /**
     * Only checks that dir exists and is a directory. No archive files are read or written here;
     * the first call that needs them creates them.
     */
    public ArchiveManager(File dir, RemoteArchive remoteArchive)
        throws FileNotFoundException
    {
        rootDir = dir;
        this.remoteArchive = remoteArchive;

        if (rootDir.exists() && rootDir.isDirectory()) {
            if (remoteArchive != null)
                isRemote = true;
        } else {
            throw new FileNotFoundException(rootDir.getAbsolutePath());
        }
    }

    /**
     * Returns the ID of the archive.  
     *
     */
    public byte[] getId() throws IOException {
        // On a new root this writes a fresh ID file, or one copied from the remote ID.
        initStructure();

        return id;
    }

    /**
     * Returns the salt of the current archive directory.
     *
     */
    public byte[] getSalt() throws IOException {
        initStructure();

        return getSalt(archiveMap.getCurrentDirectory());
    }

    public ArchiveDescription getArchiveDescription() throws IOException {
        // Loads or creates only META_FILE. The ID and the map are not touched.
        initDescription();
        return archiveMeta;
    }

    /**
     * Returns the salt of the given archive directory.
     *
     */
    public byte[] getSalt(ArchiveDirectory directory) throws IOException {
        // Salt layout is the Base32-decoded directory name followed by the archive ID. For
        // example, a 5-byte name from newDirectory plus a 32-byte generated ID gives a 37-byte
        // salt, so each storage directory gets its own salt.
        initStructure();

        byte[] cd = Base32Encoder.decode(directory.getDirectory());
        byte[] salt = new byte[cd.length + id.length];
        System.arraycopy(cd, 0, salt, 0, cd.length);
        System.arraycopy(id, 0, salt, cd.length, id.length);
        return salt;
    }

    /**
     * Sets the encryption key, creating the encryption challenge of the
     * current directory if it does not exist.
     *
     */
    public void setKey(Key encryption) throws FailedLoginException, IOException {
        initStructure();

        // An absent or empty challenge means the current directory has never had a key. In that
        // case one is generated from this key and the current salt, then stored read-only.
        // Otherwise the key must validate against the stored challenge, or an IOException is
        // thrown.
        byte[] challenge = getEncryptionChallenge();

        if (challenge == null ||
            challenge.length == 0)
        {
            challenge = EncryptionChallenge.generateChallenge(encryption, getSalt());
            storeEncryptionChallenge(challenge);
        } else {
            if (!EncryptionChallenge.validateKey(encryption, challenge))
                throw new IOException("Malformed encryption challenge");
        }

        // The key is kept and authenticated is set only after validation succeeds. init refuses to
        // build the stores without both.
        this.encryption = encryption;
        authenticated = true;
    }

    /**
     * Validates the given encryption key against the challenge of the
     * current directory.
     *
     */
    public void validateKey(Key encryption) throws FailedLoginException, IOException {
        // Runs the challenge check without storing the key or changing authenticated, so a failed
        // check leaves this manager as it was.
        byte[] challenge = getEncryptionChallenge();
        EncryptionChallenge.validateKey(encryption, challenge);
    }

    /**
     * Returns true if the key has been set using the setKey method.
     *
     */
    public boolean isAuthenticated() {
        return authenticated;
    }
    
    protected byte[] getEncryptionChallenge() throws IOException {
        initStructure();
        return getEncryptionChallenge(archiveMap.currentDirectory);
    }

    /**
     * The local challenge file takes priority. Without one, a non-empty remote challenge is cached
     * locally and made read-only. Returns null when neither exists, which setKey treats as a
     * first-time key.
     */
    protected byte[] getEncryptionChallenge(ArchiveDirectory dir) throws IOException {

        File file = getChallengeFile(dir);

        if (file.exists()) {
            return FileUtil.read(file);
        } else if (isRemote()) {
            byte[] challenge = remoteArchive.getEncryptionChallenge(dir.directory);
            if (challenge != null &&
                challenge.length > 0)
            {
                storeEncryptionChallenge(dir, challenge);
                return challenge;
            }
        } 

        return null;
    }

    /**
     * Always targets the map's current directory, which initStructure has already created.
     */
    private void storeEncryptionChallenge(byte[] challenge) throws IOException {
        File file = getChallengeFile();
        FileUtil.write(challenge, file);
        file.setReadOnly();
    }

    private void storeEncryptionChallenge(ArchiveDirectory dir,
                                          byte[] challenge)
        throws IOException {

        // mkdirs is needed here because a directory known only from the remote map can receive its
        // challenge before any other local file exists in it.
        File cdir = new File(rootDir, dir.directory);

        if (!cdir.exists())
            cdir.mkdirs();

        File file = getChallengeFile(dir);
        FileUtil.write(challenge, file);
        file.setReadOnly();
    }

    private File getChallengeFile() throws IOException {
        initStructure();

        return new File(currentDir, CHALLENGE_FILE);
    }

    private File getChallengeFile(ArchiveDirectory dir)
        throws IOException
    {
        initStructure();
        return new File(new File(rootDir, dir.directory), CHALLENGE_FILE);
    }

    /**
     * Lazily loads the description, then the ID, then the map. The ID and the map are each created
     * under initLock only if the field is still null. Most public entry points call this first, so
     * any of them can be the first call on a new root.
     */
    private void initStructure() throws IOException {
        if (archiveMeta == null)
            initDescription();

        if (id == null) {
            initLock.lock();
        
            try {
                File idFile = new File(rootDir, ID_FILE);
            
                // A new ID takes the remote archive's ID when available, so a fresh local copy
                // matches its remote. Otherwise 32 random bytes are used. The file is made
                // read-only once written.
                if (!idFile.exists()) {
                    byte[] tid = null;
            
                    if (isRemote) {
                        byte[] rid = remoteArchive.getId();
            
                        if (rid != null)
                            tid = rid;
                    }
            
                    if (tid == null)
                        tid = EncryptionChallenge.generateSalt(32);
            
                    id = tid;
            
                    FileUtil.write(id, idFile);
                    idFile.setReadOnly();
                } else {
                    id = FileUtil.read(idFile);
                }
            } finally {
                initLock.unlock();
            }
        }   

        if (archiveMap == null) {
            initLock.lock();
            
            try {
                File mapFile = new File(rootDir, MAP_FILE);
                // With no local map, the remote map is parsed and its raw bytes cached. If there
                // is none, a fresh map gets a newly created random subdirectory. Either way the
                // resulting map is written back to MAP_FILE.
                if (!mapFile.exists()) {
                    if (isRemote) {
                        byte[] rmap = remoteArchive.getArchiveMap();
                        if (rmap != null) {
                            archiveMap = ArchiveMap.read(rmap);
                            FileUtil.write(rmap, new File(rootDir, MAP_FILE));
                        }
                    }

                    if (archiveMap == null) {
                        archiveMap = new ArchiveMap();
                        archiveMap.setCurrentDirectory(newDirectory());
                    }

                    archiveMap.write(mapFile);
                } else {
                    // A map file that exists but cannot be parsed fails the call with an
                    // IOException that carries only the message.
                    try {
                        archiveMap = ArchiveMap.read(mapFile);
                    } catch (Exception e) {
                        throw new IOException(e.getMessage());
                    }
                }

                // The current directory is created here if missing, for example when the map came
                // from the remote and names a directory never present locally.
                currentDir = new File(rootDir, archiveMap.getCurrentDirectory().getDirectory());

                if (!currentDir.exists() && 
                    !currentDir.mkdirs())
                {
                    throw new IOException("Could not create directory " + currentDir);
                }
            } finally {
                initLock.unlock();
            }
        }
    }

    /**
     * Picks 5 random bytes, Base32-encodes them into a directory name, and retries while that name
     * already exists under rootDir, then creates the directory. The returned entry carries only a
     * name and a creation date, with no encrypted key.
     */
    public ArchiveDirectory newDirectory() throws IOException {
        String cname;
        File tryFile;
        
        do {
            byte[] cid = EncryptionChallenge.generateSalt(5);
            cname = Base32Encoder.encode(cid);
            tryFile = new File(rootDir, cname);
        } while (tryFile.exists());

        if (!tryFile.mkdirs()) {
            throw new IOException("Could not create directory " + tryFile);
        }
        
        ArchiveDirectory cur = new ArchiveDirectory();
        cur.setDirectory(cname);
        cur.setCreated(new Date());
        return cur;
    }

    /**
     * Double-checked on inited with this object's monitor. Throws FailedLoginException until
     * setKey has succeeded. It relies on currentDir and archiveMap, which setKey set up through
     * initStructure.
     */
    private void init() throws IOException, FailedLoginException {
        if (!inited) {
            synchronized (this) {
                if (!inited) {
                    if (!rootDir.exists()) {
                        throw new FileNotFoundException(rootDir.getAbsolutePath());
                    }

                    if (!isAuthenticated()) {
                        throw new FailedLoginException();
                    }

                    File metaDir = new File(currentDir, METADATA_DIR);

                    if (!metaDir.exists() &&
                        !metaDir.mkdirs())
                    {
                        throw new IOException("Could not create directory " + metaDir);
                    }

                    // Either store may come back as a MergingDataStore when copy directories still
                    // hold local folders.
                    dataStore = createDataStore(DATA_DIR);

                    logStore = createDataStore(METADATA_LOG_DIR);

                    // The Lucene index under the metadata folder uses the same key as the stores
                    // when one is set.
                    Directory directory = encryption != null ? 
                        new EncryptedDirectory(metaDir, encryption) :
                        FSDirectory.getDirectory(metaDir); 

                    metadataStore = new MetadataStore(directory, new PatternAnalyzer());
                    
                    // Metadata changes are recorded in meta_log. Archived logs go into logStore,
                    // from which sync on another copy replays them.
                    log = new ArchiveMetadataLog(new File(currentDir, METADATA_LOG_FILE),
                                                 encryption,
                                                 logStore);
                    
                    metadataStore.setLog(log);

                    archive = new Archive(dataStore, metadataStore);
                    archive.setListeners(listeners);

                    // Must be opened before copyLeftoverKnownLogs, which pours the known hashes of
                    // copy directories into it.
                    knownLogs = new HashSet(new File(currentDir, KNOWN_LOGS_FILE), encryption);

                    copyLeftoverKnownLogs();

                    inited = true;
                }
            }
        }            
    }

    /**
     * Moves every hash from each copy directory's known_logs into the current set, then deletes
     * the old file. Each old set is opened with that copy's own key, decrypted with the current
     * key. Entries are removed from the old set as they are copied. The current set is stored once
     * at the end, even when there was nothing to copy.
     */
    private void copyLeftoverKnownLogs() throws IOException {
        for (ArchiveDirectory ad: archiveMap.copyDirectories) {
                    
            File kl = new File(new File(rootDir, ad.directory), KNOWN_LOGS_FILE);
                    
            if (kl.exists()) { 
                byte[] ek = ad.encryptedKey;

                HashSet hs;

                // A copy directory without an encrypted key was written unencrypted.
                if (ek == null) {
                    hs = new HashSet(kl, null);
                } else {
                    try {
                        hs = new HashSet(kl, EncryptionChallenge.decryptKey(ek, encryption));
                    } catch (GeneralSecurityException e) {
                        throw new IOException(e.getMessage());
                    }
                }
            
                Iterator<Hash> it = hs.iterator(); 

                while (it.hasNext()) {
                    knownLogs.add(it.next());
                    it.remove();
                }

                hs.closeAndDelete();
            }        
        }        

        knownLogs.store();
    }

    /**
     * Builds the data or log store for currentDir. Without a remote it is a local FileDataStore;
     * with one, it is the remote's store for the current directory name, backed by the local
     * folder. Copy directories that still hold the same folder locally become read sources of a
     * MergingDataStore whose target is this store, so their content stays reachable until
     * updateEncryption fills the target.
     */
    private DataStore createDataStore(String dataOrLog) 
        throws IOException, FailedLoginException
    {
        File dataDir = new File(currentDir, dataOrLog);

        if (!dataDir.exists() &&
            !dataDir.mkdirs())
        {
            throw new IOException("Could not create directory " + dataDir);
        }

        DataStore ds;

        if (remoteArchive == null) {
            ds = encryption != null ? 
                new FileDataStore(dataDir, encryption) : 
                new FileDataStore(dataDir);
        } else {
            isRemote = true;
            // The identity comparison selects the data store when the DATA_DIR constant itself is
            // passed, as init does. Any other argument gets a metadata log store.
            if (dataOrLog == DATA_DIR) {
                ds = encryption != null ? 
                    remoteArchive.getDataStore(archiveMap.currentDirectory.directory, dataDir, encryption) :
                    remoteArchive.getDataStore(archiveMap.currentDirectory.directory, dataDir);
            } else {
                ds =  encryption != null ? 
                    remoteArchive.getMetadataLogStore(archiveMap.currentDirectory.directory, dataDir, encryption) :
                    remoteArchive.getMetadataLogStore(archiveMap.currentDirectory.directory, dataDir);
            }
        }
            
        if (archiveMap.copyDirectories.size() > 0) {
            List<DataStore> sources = new ArrayList<DataStore>();

            for (ArchiveDirectory cp: archiveMap.copyDirectories) {
                File cpDir = new File(new File(rootDir, cp.directory), dataOrLog);
                    
                if (cpDir.exists()) {
                    Key key = null;
                    // Each copy directory keeps its own key encrypted under the current key. A
                    // null entry opens that copy without encryption.
                    if (cp.encryptedKey != null) {
                        try {
                            key = EncryptionChallenge.decryptKey(cp.encryptedKey, encryption);
                        } catch (GeneralSecurityException e) {
                            throw new IOException(e.getMessage());
                        }
                    }

                    DataStore cs;

                    if (remoteArchive == null) {
                        cs = key != null ? 
                            new FileDataStore(cpDir, key) : 
                            new FileDataStore(cpDir);
                    } else {
                        if (dataOrLog == DATA_DIR) {
                            cs = key != null ? 
                                remoteArchive.getDataStore(cp.directory, cpDir, key) :
                                remoteArchive.getDataStore(cp.directory, cpDir);
                        } else {
                            cs = key != null ? 
                                remoteArchive.getMetadataLogStore(cp.directory, cpDir, key) :
                                remoteArchive.getMetadataLogStore(cp.directory, cpDir);
                        }
                    }

                    sources.add(cs);
                }
            }

            // Copies with no local folder contribute no source, and with no sources the plain
            // store is returned.
            if (sources.size() > 0) {
                ds = new MergingDataStore(sources, ds);
            }
        }

        return ds;
    }
    
    /**
     * Examines the directory to see if it contains an archive.
     *  
     */
    public static boolean isArchive(File dir) {
        // Only the presence of the ID file counts. The map and description files are not checked.
        if (dir.exists()) {
            File idFile = new File(dir, ID_FILE);
            
            if (idFile.exists()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * If the directory contains an archive, returns the contents of the ID
     * file.  If the directory does not contain an archive, returns null.
     *  
     */
    public static byte[] getId(File dir) throws IOException {
        if (dir.exists()) {
            File idFile = new File(dir, ID_FILE);
            
            if (idFile.exists()) {
                return FileUtil.read(idFile);
            }
        }
        
        return null;
    }
    
    public Archive getArchive() throws FailedLoginException, IOException {
        // The first call builds every store. Until setKey has succeeded, this throws
        // FailedLoginException.
        init();
        return archive;
    }

    public boolean isClosed() {
        return closed;
    }
  
    /**
     * Closes the archive, then the known-logs set, then the log, clearing each field. Because
     * closed stays true, a second call does nothing.
     */
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            inited = false;
            
            if (archive != null) {
                archive.close();
                archive = null;
            }
                
            if (knownLogs != null) {
                knownLogs.close();
                knownLogs = null;
            }
            
            if (log != null) {
                log.close();
                log = null;
            }
        }
    }
    
    /**
     * Remote deletion needs both a remote and the flag. Local deletion closes this manager first
     * and then removes the whole root, including the ID and map files.
     */
    public void delete(boolean deleteLocal,
                       boolean deleteRemote)
        throws IOException
    {
        if (deleteLocal || deleteRemote) {
            if (isRemote && deleteRemote)
                remoteArchive.delete();
                
            if (deleteLocal) {
                close();
                FileUtil.deleteRecursive(rootDir);        
            }
        }
    }

    /**
     * True while any copy directory left by an earlier encryption change still exists locally.
     * Reads archiveMap directly, so initStructure must already have run.
     */
    public boolean needsEncryptionUpdate() {
        for (ArchiveDirectory dir: archiveMap.getCopyDirectories()) {
            if (new File(rootDir, dir.directory).exists())
                return true;
        }

        return false;
    }

    /**
     * Under encryptionLock, first fills the log and data targets from their merge sources. Then,
     * for each copy directory still present, it imports that directory's Lucene index into the
     * current metadata store and deletes the directory. Returns true if at least one directory was
     * deleted.
     */
    public boolean updateEncryption(ProgressListener listener) throws IOException, GeneralSecurityException, InterruptedException {
        init();

        listener.setProgress(-1, "Updating encryption");

        if (logger.isDebugEnabled())
            logger.debug("Acquiring updateEncryption lock for  " + currentDir);

        encryptionLock.lock();
        
        try {
            // The stores are filled first because the merge sources read from the copy folders
            // that are deleted further down.
            if (logStore instanceof MergingDataStore) {
                if (logger.isDebugEnabled())
                    logger.debug("Merging log store " + currentDir);

                ((MergingDataStore) logStore).fillTarget(listener, true);
            }
            
            if (dataStore instanceof MergingDataStore) {
                if (logger.isDebugEnabled())
                    logger.debug("Merging data store " + currentDir);

                ((MergingDataStore) dataStore).fillTarget(listener, true);
            }

            if (archiveMap.copyDirectories.size() > 0) {
                boolean rval = false;
                    
                for (ArchiveDirectory ad: archiveMap.copyDirectories) {
                    File dir = new File(rootDir, ad.directory);
            
                    if (dir.exists()) {
                        File metaDir = new File(dir, METADATA_DIR);
           
                        if (metaDir.exists()) {
                            if (logger.isDebugEnabled())
                                logger.debug("Importing Lucene directory " + metaDir);

                            // The copy's index is opened with its own key, decrypted with the
                            // current key, or unencrypted if no key was stored.
                            byte[] ek = ad.encryptedKey;
                            Directory luceneDir;
                
                            if (ek == null) {
                                luceneDir = FSDirectory.getDirectory(metaDir);
                            } else {
                                try {
                                    luceneDir = new EncryptedDirectory(metaDir, 
                                                                       EncryptionChallenge.decryptKey(ek, encryption));
                                } catch (GeneralSecurityException e) {
                                    throw new IOException(e.getMessage());
                                }
                            }
            
                            metadataStore.importDirectories(new Directory[] {luceneDir});
            
                            luceneDir.close();
                        }

                        if (logger.isDebugEnabled())
                            logger.debug("Deleting directory " + dir + " imported meta " + metaDir.exists());

                        // Deleting the whole directory also removes that copy's data, logs,
                        // known_logs and challenge, which were already merged or copied in init.
                        FileUtil.deleteRecursive(dir);
                        rval = true;
                    }
                }

                return rval;
            } else {
                return false;
            }        
        } finally {
            encryptionLock.unlock();

            if (logger.isDebugEnabled())
                logger.debug("Releasing updateEncryption lock for  " + currentDir);
        }
    }

    /**
     * Under syncLock, this archives the current log, checks the remote ID and map, syncs the
     * challenge and the log store, and replays every unknown log into the metadata store. It then
     * syncs the data and the description and deletes remote copy directories. Log sync takes the
     * first half of progress and replay the second. init must have run, since the log, knownLogs
     * and the stores are used directly.
     */
    public void sync(boolean upload,
                     boolean downloadMetadata,
                     boolean downloadData,
                     ProgressListener listener)
        throws IOException, GeneralSecurityException, InterruptedException
    {
        syncLock.lock();
        
        try {
            PartialProgressListener partialListener = new PartialProgressListener(listener, 0, 0.5f);
            
            // Without a remote nothing is writable, and the remote-only blocks below are skipped.
            boolean writable = remoteArchive != null ? remoteArchive.isWritable() : false;
            boolean storeLogs = false;
        
            // Rolling the current log gives it a hash. Marking that hash known keeps this copy
            // from replaying its own changes later.
            Hash hash = log.archive(); 
            
            if (hash != null) {
                knownLogs.add(hash);
                storeLogs = true;
                if (logger.isDebugEnabled())
                    logger.debug("Rolled log " + (encryption == null ? hash : hash.encrypt(encryption)));
            }
            
            try {
                if (isRemote) {
                    byte[] remoteId = remoteArchive.getId();
                    
                    // A missing remote ID is claimed with the local one. A different ID means the
                    // remote belongs to another archive, so sync stops before any store is
                    // touched.
                    if (remoteId == null) {
                        if (logger.isDebugEnabled())
                            logger.debug("Setting remote archive ID " + id);

                        remoteArchive.setId(id);
                    } else {
                        if(!Arrays.equals(id, remoteId)) {
                            throw new GeneralSecurityException(
                                "The remote archive ID does not match the local; they are not compatible");
                        }
                    }
                    
                    if (logger.isDebugEnabled())
                        logger.debug("Getting remoteArchiveMap ");

                    byte[] remoteMap = remoteArchive.getArchiveMap();
                    byte[] localMap = FileUtil.read(new File(rootDir, MAP_FILE));
                        
                    // With no remote map, the local one is uploaded when writable. Identical bytes
                    // skip the comparison. With no remote map and no write access, sync fails.
                    if (remoteMap == null && writable) {
                        if (logger.isDebugEnabled())
                            logger.debug("Setting remote archive map ");
                        remoteArchive.setArchiveMap(localMap);
                    } else if (remoteMap != null) {
                        if (!Arrays.equals(localMap, remoteMap)) {
                            ArchiveMap rmap = ArchiveMap.read(remoteMap);
                                
                            // Current directories are ordered by creation date. A positive
                            // difference means the remote went through a later encryption change,
                            // for example one made by another copy after this map was written.
                            int diff = rmap.currentDirectory.compareTo(archiveMap.currentDirectory);

                            if (diff > 0) {
                                // The local key no longer fits the remote's current directory.
                                // Authentication, the key and the built stores are dropped, and
                                // the remote map is adopted and saved. The challenges of the new
                                // current and copy directories are cached so that the next setKey
                                // can validate a key. Sync then ends with FailedLoginException.
                                inited = false;
                                authenticated = false;
                                encryption = null;

                                archiveMap = rmap;
                                archiveMap.write(new File(rootDir, MAP_FILE));
                            
                                currentDir = new File(rootDir, archiveMap.currentDirectory.directory);

                                byte[] challenge =
                                    remoteArchive.getEncryptionChallenge(archiveMap.currentDirectory.directory);

                                storeEncryptionChallenge(archiveMap.currentDirectory, challenge);

                                for (ArchiveDirectory ad: archiveMap.copyDirectories) {
                                    challenge = remoteArchive.getEncryptionChallenge(ad.directory);

                                    if (challenge != null) {
                                        File df = new File(rootDir, ad.directory);

                                        // Copy challenges are fetched only into directories not
                                        // yet present locally.
                                        if (!df.exists()) {
                                            df.mkdirs();
                                            storeEncryptionChallenge(ad, challenge);
                                        }
                                    }
                                }
                            
                                if (logger.isDebugEnabled())
                                    logger.debug("Remote encryption change failing sync ");

                                throw new FailedLoginException();
                            } else if (diff < 0) {
                                // A local map newer than the remote's is uploaded only when
                                // uploading is requested.
                                if (upload && writable) {
                                    if (logger.isDebugEnabled())
                                        logger.debug("Setting remove archive to localMap ");

                                    remoteArchive.setArchiveMap(localMap);
                                }
                            } else {
                                if (logger.isDebugEnabled())
                                    logger.debug("Archive maps are equal time, no change ");
                            }                 
                        }
                    } else {
                        throw new IOException("Backup location not found and not writable");
                    }

                    if (logger.isDebugEnabled())
                        logger.debug("Syncing salt " + archiveMap.currentDirectory);
                
                    // syncSalt throws when the current directory's challenge differs between local
                    // and remote, before any log is fetched.
                    if (writable)
                        syncSalt(archiveMap.currentDirectory);

                    logStore.sync(upload && writable, downloadMetadata, partialListener);
                }
            
                boolean storeMeta = false;

                try {
                    // Iterates every hash in the log store, both local and downloaded. Known
                    // hashes are skipped.
                    CloseableIterator<Hash> logs = logStore.iterator();
                    
                    try {
                        // The ordering B-tree is backed by a temporary file, encrypted with the
                        // archive key when one is set. The finally blocks close its writer and
                        // then delete the file.
                        File temp = File.createTempFile("calvitia", "logreplay");
                        
                        try {
                            RandomAccessWriter writer;
                            
                            if (encryption !=null) {
                                writer = new RandomAccessEncryptedFileWriter(temp, encryption);
                            } else {
                                writer = new RandomAccessFileWriter(temp);
                            }
                            
                            try {
                                BTree btree;
                                int numLogs = 0;
                            
                                try {
                                    btree = new BTree(writer, 8, 32);
                                } catch (Exception e) {
                                    throw new IOException(e.getMessage());
                                }
                                    
                                // Order unknown logs by date, bumping the date until the key is unique
                                while (logs.hasNext()) {
                                    hash = logs.next();
                                        
                                    if (!knownLogs.contains(hash)) {
                                        // Equal dates get unique keys by incrementing. Three
                                        // unknown logs all dated 1000 get keys 1000, 1001 and
                                        // 1002, so none overwrites another, and the B-tree's key
                                        // order keeps them chronological.
                                        long date = log.getDate(hash);
                                            
                                        byte[] longBytes = null;
                                            
                                        while (longBytes == null || btree.contains(longBytes))
                                            longBytes = log.longToBytes(date++);
                                            
                                        btree.put(longBytes, hash.getBytes());
                                            
                                        if (logger.isDebugEnabled())
                                            logger.debug("Preparing to replay log date " + new Date(date) + " hash " + hash);
                                            
                                        numLogs++;
                                    }
                                }
                                    
                                // Replay fills the second half of progress, and each log advances
                                // the floor by one gap. For example, four logs give a gap of
                                // 0.125, so the floors go 0.5, 0.625, 0.75, 0.875.
                                partialListener.setFloor(0.5f);
                                partialListener.setGap(0.5f / numLogs);
                                    
                                int logNum = 0;
                                Iterator<BTree.DataKey> iterator = btree.iterator();
                                DateFormat ldf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

                                // Memory-sensitive cache shared by all replays in this sync, so
                                // metadata already looked up for one log can be reused by later
                                // logs.
                                SoftHashMap<Hash,Map<Property,List>> metaCache =
                                    new SoftHashMap<Hash,Map<Property,List>>();
                          
                                while (iterator.hasNext()) {
                                    logNum++;
                                    BTree.DataKey dk = iterator.next();
                                        
                                    // Null entries are skipped but still count toward logNum in
                                    // the progress text.
                                    if (dk == null) continue;
                                        
                                    byte[] longBytes = dk.key;
                                    long date = log.bytesToLong(longBytes);
                                    Hash h = new Hash(dk.data);
                                        
                                    if (logger.isDebugEnabled())
                                        logger.debug("Replaying log date " + new Date(date) + " hash " + h);
                                        
                                    log.restore(h, metadataStore, partialListener, 
                                                "Restoring log " + logNum + " of " + numLogs + " from " + ldf.format(new Date(date)), 
                                                metaCache);

                                    partialListener.setFloor(partialListener.getFloor() + partialListener.getGap());
                                    // Each restored log is marked known immediately. If a later
                                    // log fails, the ones already restored are still stored as
                                    // known by the outer finally block.
                                    knownLogs.add(h);     
                                    storeLogs = true;
                                    storeMeta = true;
                                }
                                    
                            } catch(Exception e) {
                                // Any replay failure is logged and rethrown as an IOException. The
                                // writer, temp file and iterator are still cleaned up, and
                                // metadata restored so far is committed.
                                logger.error("Error replaying logs", e);
                                throw new IOException(e.getMessage());
                            } finally {
                                writer.close();
                            }
                        } finally {
                            temp.delete();
                        }
                    } finally {
                        logs.close();
                    }      
                } finally {
                    // The index is committed only when at least one log was replayed.
                    if (storeMeta)
                        metadataStore.commit();
                }
            
                if (isRemote) {
                    if (logger.isDebugEnabled())
                        logger.debug("Syncing data store upload " + upload + " download " + downloadData);

                    // Data sync reports to the caller's own listener rather than the half-range
                    // listener.
                    dataStore.sync(upload && writable, downloadData, listener);

                    // Counts every document that is not a reference, collection, query or object
                    // subtype and not derived. The description records this count.
                    BooleanQuery query = new BooleanQuery();
                    query.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
                    query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"), BooleanClause.Occur.MUST_NOT);
                    query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.collection"), BooleanClause.Occur.MUST_NOT);
                    query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.query"), BooleanClause.Occur.MUST_NOT);
                    query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.object"), BooleanClause.Occur.MUST_NOT);
                    query.add(IS_DERIVED.getQuery(Boolean.valueOf(true)), BooleanClause.Occur.MUST_NOT);

                    int count = metadataStore.count(query);

                    if (logger.isDebugEnabled())
                        logger.debug("Getting remoteArchiveDescription ");

                    byte[] remoteDesc = remoteArchive.getArchiveDescription();

                    ArchiveDescription rdesc = remoteDesc == null ? null :
                        ArchiveDescription.read(new ByteArrayInputStream(remoteDesc));

                    // The remote description replaces the local fields when the local has no
                    // modification date, or when the remote's date is strictly later.
                    if (rdesc != null &&
                        (archiveMeta.getModified() == null ||
                         (rdesc.getModified() != null && rdesc.getModified().after(archiveMeta.getModified()))))
                    {
                        archiveMeta.setTitle(rdesc.getTitle());
                        archiveMeta.setDescription(rdesc.getDescription());
                        archiveMeta.setModified(rdesc.getModified());
                        archiveMeta.setCreated(rdesc.getCreated());
                        archiveMeta.setCreator(rdesc.getCreator());
                        archiveMeta.setVersion(rdesc.getVersion());
                        archiveMeta.setCount(rdesc.getCount());

                        if (logger.isDebugEnabled())
                            logger.debug("Updated archive description with remote count " + archiveMeta.getCount());
                    }

                    // The locally computed count overrides whatever was copied from the remote. A
                    // changed count also moves the modified date to now, which makes this
                    // description newer than the remote's.
                    if (count != archiveMeta.getCount()) {
                        archiveMeta.setCount(count);

                        if (logger.isDebugEnabled())
                            logger.debug("Updated archive description with local count " + archiveMeta.getCount());

                        archiveMeta.setModified(new Date());
                    }

                    // The merged description is always saved locally, whether or not it is
                    // uploaded.
                    storeDescription();

                    // Uploading requires both the upload flag and a writable remote.
                    if (writable &&
                        upload &&
                        (remoteDesc == null || !remoteDesc.equals(archiveMeta)))
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        archiveMeta.write(baos);
                        byte[] localDesc = baos.toByteArray();

                        if (logger.isDebugEnabled())
                            logger.debug("Storing archive description to remote, was " + 
                                         (rdesc == null ? "0" : ("" + rdesc.getCount())) + 
                                         ", is now " + archiveMeta.getCount());

                        remoteArchive.setArchiveDescription(localDesc);
                    }
                }
            } finally {
                if (logger.isDebugEnabled())
                    logger.debug("Storing logs " + storeLogs);

                // Runs even when replay failed, so hashes archived or replayed before the failure
                // are kept.
                if (storeLogs)
                    knownLogs.store();
            }
            
            // Copy directories are removed from the remote only after an upload sync completes.
            // Their local folders remain until updateEncryption.
            if (isRemote && 
                upload &&
                writable)
            {
                if (listener != null)
                    listener.setProgress(-1, "Deleting outdated remote files");

                for (ArchiveDirectory dir: archiveMap.getCopyDirectories()) {
                    if (logger.isDebugEnabled())
                        logger.debug("Deleting remote directory " + dir);

                    remoteArchive.deleteDirectory(dir.getDirectory());
                }
            }

            if (logger.isDebugEnabled())
                logger.debug("ArchiveManager sync complete");
        } finally {
            syncLock.unlock();
        }
    }

    /**
     * Compares one directory's challenge on both sides. If only the local one exists, it is
     * uploaded; if the remote one exists, it must equal the local byte for byte or
     * InvalidKeyException is thrown. When both are missing, nothing happens.
     */
    private void syncSalt(ArchiveDirectory directory)
        throws IOException, GeneralSecurityException, InterruptedException
    {
        byte[] remoteSalt = remoteArchive.getEncryptionChallenge(directory.directory);
        byte[] localSalt = getEncryptionChallenge(directory);       

        if (remoteSalt != null || localSalt != null) {
            if (remoteSalt == null) {
                remoteArchive.setEncryptionChallenge(directory.directory, localSalt);
            } else {
                if (!Arrays.equals(localSalt, remoteSalt)) {
                    throw new InvalidKeyException(
                        "The remote archive challenge does not match the local; the local and " +
                        "remote stores are not compatible");
                }
            }
        }
    }

    /**
     * Re-keys by moving to newDirectory, which should come from newDirectory(). The old current
     * directory becomes a copy whose key is stored encrypted under the new key, and the Lucene
     * index is copied and re-encrypted into the new directory. The map is then saved, setKey
     * creates the new challenge, and inited is cleared so the next init opens fresh stores. Data
     * and logs are not copied; they stay readable through the merge until updateEncryption.
     */
    public void changeEncryption(Key newEncryption, ArchiveDirectory newDirectory)
        throws GeneralSecurityException, IOException
    {
        init();

        if (encryption != null) {   
            byte[] oldKey = EncryptionChallenge.encryptKey(encryption, newEncryption);
            archiveMap.getCurrentDirectory().setEncryptedKey(oldKey);
        }

        // Keys of older copies are re-wrapped from the old key to the new one, since afterwards
        // only the new key is available to unwrap them.
        for (ArchiveDirectory dir: archiveMap.copyDirectories) {
            if (dir.encryptedKey != null) {
                Key dirKey = EncryptionChallenge.decryptKey(dir.encryptedKey, encryption);
                dir.setEncryptedKey(EncryptionChallenge.encryptKey(dirKey, newEncryption));
            }
        }

        archiveMap.copyDirectories.add(archiveMap.currentDirectory);

        // Rolling the log before closing keeps its last changes in the log store. Marking its hash
        // known avoids replaying them into the copied index.
        Hash hash = log.archive();


        archive.close();
        archive = null;

        if (hash != null) {
            knownLogs.add(hash);
            knownLogs.store();
        }            

        File newDir = new File(rootDir, newDirectory.getDirectory());
        File oldMetaDir = new File(currentDir, METADATA_DIR);
        File newMetaDir = new File(newDir, METADATA_DIR);

        if (!newMetaDir.exists() && 
            !newMetaDir.mkdirs())
        {
            throw new IOException("Could not create directory " + newMetaDir);            
        }

        Directory newLuceneDir =  
            newEncryption != null ? 
            new EncryptedDirectory(newMetaDir, newEncryption) :
            FSDirectory.getDirectory(newMetaDir); 
        
        Directory oldLuceneDir =  
            encryption != null ? 
            new EncryptedDirectory(oldMetaDir, encryption) :
            FSDirectory.getDirectory(oldMetaDir); 
            
        // Every index file is read through the old key and written through the new one. The source
        // is kept open so it can be closed here before its folder is deleted.
        Directory.copy(oldLuceneDir, newLuceneDir, false);
        newLuceneDir.close();
        oldLuceneDir.close();
      
        FileUtil.deleteRecursive(oldMetaDir);

        knownLogs.close();
        log.close();

        // The key and the map's current directory must both change before setKey. Because the new
        // directory has no challenge yet, setKey generates one from the new key and the new
        // directory's salt.
        encryption = newEncryption;

        archiveMap.setCurrentDirectory(newDirectory);
        archiveMap.write(new File(rootDir, MAP_FILE));
        currentDir = newDir;

        setKey(newEncryption);

        inited = false;
    }

    public boolean isRemote() {
        return isRemote;
    }

    public boolean isRemoteWritable() throws IOException {
        return isRemote && remoteArchive.isWritable();
    }

    /**
     * Managers with the same ID are equal even when their roots differ. The compared field is null
     * until initStructure has run.
     */
    public boolean equals(Object o) {
        if (o instanceof ArchiveManager)
            return Arrays.equals(id, ((ArchiveManager) o).id);
        return false;
    }

    public int hashCode() {
        return Arrays.hashCode(id);
    }

    /**
     * XML-serialized record of the current directory and the copy directories left by earlier
     * encryption changes. read closes the stream whether or not parsing succeeds.
     */
    public static class ArchiveMap {
        private ArchiveDirectory currentDirectory;
        private List<ArchiveDirectory> copyDirectories = new ArrayList<ArchiveDirectory>();

        public static ArchiveMap read(File file) throws IOException {
            return read(new FileInputStream(file));
        }

        public static ArchiveMap read(byte[] bytes) throws IOException {
            return read(new ByteArrayInputStream(bytes));
        }

        public static ArchiveMap read(InputStream stream) throws IOException {
            try {           
                return (ArchiveMap) XmlObjectFactory.readObject(stream);
            } catch (SAXException e) {
                throw new IOException(e.getMessage());
            } finally {
                stream.close();
            }
        }

        /**
         * Replaces the whole file. XML errors are rethrown as an IOException carrying only the
         * message.
         */
        public void write(File file) throws IOException {
            FileOutputStream fos = new FileOutputStream(file);

            try {
                XmlObjectFactory.writeObject(this, fos);
            } catch (SAXException e) {
                throw new IOException(e.getMessage());
            } finally {
                fos.close();
            }
        }

        public void setCurrentDirectory(ArchiveDirectory currentDirectory) {
            this.currentDirectory = currentDirectory;
        }

        public ArchiveDirectory getCurrentDirectory() {
            return currentDirectory;
        }

        public void setCopyDirectories(List<ArchiveDirectory> copyDirectories) {
            this.copyDirectories = copyDirectories;
        }

        public List<ArchiveDirectory> getCopyDirectories() {
            return copyDirectories;
        }
    }

    /**
     * One storage subdirectory: its Base32 name, an optional key encrypted under the key of the
     * directory that replaced it, and its creation date. Equality and hash use only the name.
     * compareTo returns 0 for the same name and otherwise orders by creation date.
     */
    public static class ArchiveDirectory implements Comparable<ArchiveDirectory> {
        private String directory;
        private byte[] encryptedKey;
        private Date created;

        public void setDirectory(String directory) {
            this.directory = directory;
        }

        public String getDirectory() {
            return directory;
        }

        public void setEncryptedKey(byte[] encryptedKey) {
            this.encryptedKey = encryptedKey;
        }

        public byte[] getEncryptedKey() {
            return encryptedKey;
        }

        public void setCreated(Date created) {
            this.created = created;
        }

        public Date getCreated() {
            return created;
        }

        /**
         * sync uses this to decide whether the remote's current directory is newer than the local
         * one.
         */
        public int compareTo(ArchiveDirectory other) {
            if (!other.directory.equals(directory)) {
                return created.compareTo(other.created);
            }

            return 0;
        }

        public boolean equals(Object o) {
            if (o instanceof ArchiveDirectory) {
                return ((ArchiveDirectory) o).directory.equals(directory);
            }
            return false;
        }

        public int hashCode() {
            return directory.hashCode();
        }
    }

    /**
     * Overwrites META_FILE with the in-memory description. It synchronizes on the same monitor
     * that init uses.
     */
    public synchronized void storeDescription() throws IOException {
        File file = new File(rootDir, META_FILE);
            
        FileOutputStream fos = new FileOutputStream(file);
            
        try {
            archiveMeta.write(fos);
        } finally {
            fos.close();
        }
    }

    /**
     * Loads META_FILE, falling back to the remote description, which is then cached locally.
     * Otherwise it writes a fresh description with LAYOUT_VERSION. An unreadable local file is
     * ignored and replaced by a fresh description.
     */
    private void initDescription() throws IOException {
        archiveMetaLock.lock();
        
        try {
            if (archiveMeta == null) {
                File file = new File(rootDir, META_FILE);
                
                if (file.exists()) {
                    InputStream is = new FileInputStream(file);
                
                    try {
                        archiveMeta = ArchiveDescription.read(is);
                    } catch (Exception e) {
                        // no-op
                    } finally {
                        is.close();
                    }
                } else if (isRemote()) {
                    byte[] bytes = remoteArchive.getArchiveDescription();
                
                    if (bytes != null) {
                        archiveMeta = ArchiveDescription.read(new ByteArrayInputStream(bytes));
                        
                        FileUtil.write(bytes, file);
                    }
                }
                
                if (archiveMeta == null) {
                    archiveMeta = new ArchiveDescription();
                    archiveMeta.setVersion(LAYOUT_VERSION);
                    
                    FileOutputStream fos = new FileOutputStream(file);
                
                    try {
                        archiveMeta.write(fos);
                    } finally {
                        fos.close();
                    }                    
                }
            }
        } finally {
            archiveMetaLock.unlock();
        }
    }

    /**
     * Listeners set before init are handed to the archive when init builds it. After init they are
     * passed on at once.
     */
    public void setListeners(List<ArchiveListener> listeners) {
        this.listeners = listeners;
        if (inited && archive != null)
            archive.setListeners(listeners);
    }

    public List<ArchiveListener> getListeners() {
        return listeners;
    }

    /**
     * Creates the list on first use. Adding the same listener twice keeps two entries in this
     * list.
     */
    public void addListener(ArchiveListener listener) {
        if (listeners == null)
            listeners = new ArrayList<ArchiveListener>();
        listeners.add(listener);
        if (inited && archive != null)
            archive.addListener(listener);
    }
}
