/*
 * Stores content-addressed data in a remote directory on the local file system, serving the remote
 * hooks that RemoteDataStore calls. Each blob sits at the path getFile derives from remoteRoot and
 * its hash. Uploads and downloads both stream through copyFile, and an encryption hint is kept as
 * a separate file in the remote root. Both constructors set remoteRoot before calling construct,
 * because init, which inspects that directory, runs later.
 */
package com.calvitia.data;

import com.calvitia.hash.Hash;
import com.calvitia.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.login.FailedLoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteFileDataStore extends RemoteDataStore {
    private static Logger log = LoggerFactory.getLogger(RemoteFileDataStore.class);

    /**
     * Directory holding the remote blobs and the encryption hint file; it is assigned before
     * construct in both constructors.
     */
    File remoteRoot;

    public RemoteFileDataStore(File localRoot, File remoteRoot) throws IOException,
            FailedLoginException {
        this.remoteRoot = remoteRoot;
        construct(localRoot, null);
    }

    public RemoteFileDataStore(File localRoot, File remoteRoot, Key encryption)
            throws IOException, FailedLoginException {
        this.remoteRoot = remoteRoot;
        construct(localRoot, encryption);
    }

    @Override
    protected void init() throws IOException, FailedLoginException {
        // A missing remote root is tolerated so the store can be built before the directory
        // exists; only an existing plain file is rejected.
        if (!remoteRoot.exists()) {
            log.debug("Remote root does not exist at init time, ignoring for now");
        } else if (remoteRoot.isFile()) {
            throw new IOException("RemoteFileDataStore must be created with a directory, not a file");
        }
        super.init();
    }

    @Override
    protected boolean containsRemote(final Hash hash) throws IOException {
        File file = getFile(remoteRoot, hash);

        // A zero-length file counts as present only for the empty-content hash; for any other hash
        // an empty file is treated as absent.
        return file.exists() && (EMPTY_FILE_HASH.equals(hash) || file.length() > 0);
    }

    @Override
    protected File download(final Hash hash, final AtomicLong progress) throws IOException,
            InterruptedException {
        File from = getFile(remoteRoot, hash);
        // An absent blob yields null rather than an exception.
        if (!from.exists()) { return null; }

        // The data is copied to a fresh temporary file, so the caller gets its own file and not
        // the one under remoteRoot.
        File nfile = createTempFile();
        copyFile(from, nfile, progress);

        return nfile;
    }

    @Override
    protected DataIterator iteratorRemote() {
        final Iterator<File> files = listFiles(remoteRoot);
        return new FileDataStore.FileHashIterator(files);
    }

    @Override
    protected void removeRemote(final Hash hash) throws IOException {
        File file = getFile(remoteRoot, hash);
        // Empty files are skipped here, so a zero-length file for a hash stays in place.
        if (file.exists() && file.length() > 0) {
            removeReadOnlyFile(file);
        }
    }

    @Override
    protected void upload(final Hash hash, final File file, final AtomicLong progress)
            throws IOException, InterruptedException {
        File rfile = getFile(remoteRoot, hash);
        // The target's directories are made first, since FileOutputStream cannot create missing
        // parent directories.
        mkdirs(rfile);
        copyFile(file, rfile, progress);
    }

    /**
     * Copies in 4096-byte chunks and adds each chunk's size to progress, so a 10000-byte file adds
     * 4096, 4096 and then 1808. On an IOException or an interruption the partial destination is
     * deleted before the exception is rethrown, so a failed copy leaves no truncated file.
     */
    protected void copyFile(File source, File dest, AtomicLong progress) throws IOException,
            InterruptedException {
        try {
            FileInputStream in = new FileInputStream(source);
            try {
                FileOutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buf = new byte[4096];

                    int c;
                    while ((c = in.read(buf)) != -1) {
                        // Thread.interrupted clears the flag as it checks it, which lets a long
                        // transfer be cancelled between chunks.
                        if (Thread.interrupted()) { throw new InterruptedException(); }
                        out.write(buf, 0, c);
                        progress.addAndGet(c);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            dest.delete();
            throw e;
        } catch (InterruptedException e) {
            dest.delete();
            throw (e);
        }
    }

    private File getRemoteEncryptionFile() {
        return new File(remoteRoot, ".calvitia_encryption_hint");
    }

    @Override
    protected byte[] getRemoteEncryptionHint() throws IOException {
        File encFile = getRemoteEncryptionFile();
        return FileUtil.read(encFile);
    }

    @Override
    protected void storeRemoteEncryptionHint(byte[] encryptionHint) throws IOException {
        File encFile = getRemoteEncryptionFile();
        FileUtil.write(encryptionHint, encFile);
        // The hint file is made read-only once written.
        encFile.setReadOnly();
    }

    @Override
    protected void deleteRemoteInternal() throws IOException {
        // Removes the whole remote root, blobs and hint file alike.
        FileUtil.deleteRecursive(remoteRoot);
    }

}
