/*
 * Runs whole archive workflows against temporary folders: each test makes source files, an
 * in-process HTTP server or byte streams, stores them with FileArchiver, URLArchiver or
 * StreamArchiver, then checks search hits and byte-for-byte content. setUp points user.home at the
 * temporary root, and tearDown closes every manager made through open before restoring it. The
 * helpers and and single build Lucene conjunctions and demand exactly one hit, while collect and
 * dataFiles walk the archive folder on disk to inspect what was written.
 */
package com.calvitia.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitia.archive.remote.RemoteArchiveFileImpl;
import com.calvitia.hash.Hash;
import com.calvitia.io.ProgressListener;
import com.calvitia.metadata.TopHashes;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.FailedLoginException;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Creates, fills, searches, encrypts and backs up archives the way the desktop does through ArchiveConfig:
 * an ArchiveManager on a folder (with a RemoteArchiveFileImpl when it has a backup folder), getSalt, setKey
 * with a key made from a password and the salt, getArchive, and sync.
 */
public class ArchiveManagerTest implements ArchiveSchema {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String userHome;
    /**
     * open records each manager here, before setting its key, so tearDown can close it even when a
     * test fails midway.
     */
    private List<ArchiveManager> managers = new ArrayList<ArchiveManager>();
    /**
     * Progress reports are discarded; archivers only need some listener to call.
     */
    private ProgressListener quiet = new ProgressListener() {
        public void setProgress(float progress, String description) {
        }
    };

    @Before
    public void setUp() {
        // The rule has already made the temporary root when this runs, so the real home can be
        // saved and swapped out for the test.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", temp.getRoot().getPath());
    }

    @After
    public void tearDown() throws IOException {
        // Managers are closed before user.home is restored, while the property still names the
        // temporary root.
        for (ArchiveManager manager : managers) {
            manager.close();
        }
        System.setProperty("user.home", userHome);
    }

    @Test
    public void folderIsArchivedFoundAndExportedByteForByte() throws Exception {
        // The tree mixes a text file, a 70000-byte binary that takes several 8192-byte reads to
        // copy back, and a nested folder.
        File folder = temp.newFolder("papers");
        write(new File(folder, "quarterly-report.txt"), "Sales went up.\n".getBytes(StandardCharsets.UTF_8));
        byte[] binary = randomBytes(70000);
        write(new File(folder, "scan.bin"), binary);
        File sub = new File(folder, "notes");
        sub.mkdir();
        byte[] note = "remember the milk".getBytes(StandardCharsets.UTF_8);
        write(new File(sub, "todo.txt"), note);

        Archive archive = open(newArchiveFolder(), null, null).getArchive();
        // The folder is stored under the context "/papers/", and the reference's referent is
        // expected to be a collection for it.
        ArchivedReference root = new FileArchiver().store(folder, "/papers/", archive, quiet);
        assertTrue(archive.getArchived(root.getReferentHash()) instanceof ArchivedCollection);

        BooleanQuery byName = new BooleanQuery();
        byName.add(archive.getFullTextQuery("todo", Collections.singleton(NAME)), BooleanClause.Occur.MUST);
        byName.add(IO_TYPE.getQuery(IO_TYPE_FILE), BooleanClause.Occur.MUST);
        ArchivedReference ref = archive.getArchivedReference(single(archive, byName));
        assertEquals("/papers/notes/todo.txt", ref.getContext());
        assertArrayEquals(note, read(archive.getInputStream(ref.getReferentHash())));

        Hash scan = single(archive, EXTENSION.getQuery("bin"));
        assertArrayEquals(binary, read(archive.getInputStream(scan)));
    }

    @Test
    public void pageServedOverHttpIsArchived() throws Exception {
        final byte[] page = "<html><head><title>Hello</title></head><body>Hi there</body></html>".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/site/hello.html", exchange -> {
            // Any request with If-Modified-Since gets a bodiless 304, so the second store below
            // sees "not modified" while the first gets the full page.
            if (exchange.getRequestHeaders().containsKey("If-Modified-Since")) {
                // A length of -1 tells HttpServer no body follows.
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.getResponseHeaders().add("Last-Modified", "Fri, 01 Jan 2010 00:00:00 GMT");
            // The declared length must equal the bytes written, or the client would see a
            // truncated or hanging response.
            exchange.sendResponseHeaders(200, page.length);
            OutputStream out = exchange.getResponseBody();
            out.write(page);
            out.close();
        });
        server.start();
        try {
            Archive archive = open(newArchiveFolder(), null, null).getArchive();
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/site/hello.html");
            ArchivedReference ref = new URLArchiver().store(url, archive, quiet);

            // The stored name is expected to be the last segment of the URL path.
            assertEquals("hello.html", ref.getValue(NAME));
            assertArrayEquals(page, read(archive.getInputStream(ref.getReferentHash())));
            // The page content is expected to be the one item whose ANCESTOR field is "url:"
            // followed by the host.
            assertEquals(ref.getReferentHash(), single(archive, ANCESTOR.getQuery("url:127.0.0.1")));

            // fetched again: the server answers "not modified" and the stored page is kept
            assertEquals(ref.getHash(), new URLArchiver().store(url, archive, quiet).getHash());
            // Exactly one URL reference exists for this address, so the repeat fetch added no
            // second one.
            assertEquals(ref.getHash(), single(archive, CONTEXT.getQuery(url.toString()), IO_TYPE.getQuery(IO_TYPE_URL)));
        } finally {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void streamIsArchivedAsClip() throws Exception {
        Archive archive = open(newArchiveFolder(), null, null).getArchive();
        byte[] clip = randomBytes(5000);
        // Bytes from a bare stream are expected to land under the ANCESTOR value "clip:".
        ArchivedData data = new StreamArchiver().store(new ByteArrayInputStream(clip), archive, quiet);

        assertEquals(data.getHash(), single(archive, ANCESTOR.getQuery("clip:")));
        assertArrayEquals(clip, read(archive.getInputStream(data.getHash())));
    }

    @Test
    public void keyedArchiveReopensOnlyWithItsKeyAndKeepsItsIndexUnreadable() throws Exception {
        File dir = newArchiveFolder();
        File file = new File(temp.newFolder("in"), "zebrafinch-diary.txt");
        byte[] content = "The zebrafinch sang today.".getBytes(StandardCharsets.UTF_8);
        write(file, content);

        // The file's name is full-text indexed, which lets the later scan look for "zebrafinch" in
        // the raw index files.
        ArchiveManager first = open(dir, "secret", null);
        new FileArchiver().store(file, "/zebrafinch-diary.txt", first.getArchive(), quiet);
        // The salt is read from the keyed manager so a wrong key can be built on the same salt,
        // leaving the password as the only difference.
        byte[] salt = first.getSalt();
        first.close();

        try {
            // This manager is made directly, not through open, because only setKey's refusal with
            // FailedLoginException matters here.
            new ArchiveManager(dir).setKey(key("guess", salt));
            fail("a wrong key opened the archive");
        } catch (FailedLoginException e) {
            // refused
        }

        // open derives the key again from the salt the folder reports, so "secret" gives the same
        // key as before.
        ArchiveManager second = open(dir, "secret", null);
        Archive archive = second.getArchive();
        Hash hash = single(archive, archive.getFullTextQuery("zebrafinch", Collections.singleton(NAME)), IO_TYPE.getQuery(IO_TYPE_FILE));
        assertArrayEquals(content, read(archive.getInputStream(archive.getArchivedReference(hash).getReferentHash())));
        second.close();

        List<File> indexFiles = new ArrayList<File>();
        // Every file at any depth beneath a "metadata" folder is scanned for the ASCII bytes of
        // the indexed word.
        collect(dir, "metadata", indexFiles);
        // Without this check an empty file list would let the plain-text scan pass with nothing
        // examined.
        assertFalse(indexFiles.isEmpty());
        byte[] word = "zebrafinch".getBytes(StandardCharsets.US_ASCII);
        for (File f : indexFiles) {
            assertFalse(f + " holds plain text", indexOf(Files.readAllBytes(f.toPath()), word) >= 0);
        }
    }

    @Test
    public void backupJoinedFromAnotherFolderHoldsTheSameItems() throws Exception {
        File backup = temp.newFolder("backup");
        File folder = temp.newFolder("photos");
        byte[] one = randomBytes(9000);
        byte[] two = randomBytes(12000);
        write(new File(folder, "one.jpg"), one);
        write(new File(folder, "two.jpg"), two);

        // The backup folder is wrapped in RemoteArchiveFileImpl, and both managers share it and
        // the passphrase.
        ArchiveManager original = open(newArchiveFolder(), "pass phrase", backup);
        original.getArchiveDescription().setTitle("Holiday");
        original.storeDescription();
        new FileArchiver().store(folder, "/photos/", original.getArchive(), quiet);
        // The two sync calls use different flags; the test expects the first to push items and
        // description to the backup and the second to pull them into an empty folder.
        original.sync(true, true, false, quiet);
        original.close();

        ArchiveManager joined = open(newArchiveFolder(), "pass phrase", backup);
        // The joining manager is expected to take the original's id from the backup as soon as it
        // is opened and keyed, before any sync.
        assertArrayEquals(original.getId(), joined.getId());
        Archive archive = joined.getArchive();
        joined.sync(false, true, true, quiet);

        assertEquals("Holiday", joined.getArchiveDescription().getTitle());
        // The description's title and its count of 2 are expected to come over from the backup
        // along with the items.
        assertEquals(2, joined.getArchiveDescription().getCount());
        assertArrayEquals(one, read(archive.getInputStream(single(archive, CONTEXT.getQuery("/photos/one.jpg"), EXTENSION.getQuery("jpg")))));
        assertArrayEquals(two, read(archive.getInputStream(single(archive, CONTEXT.getQuery("/photos/two.jpg"), EXTENSION.getQuery("jpg")))));
    }

    @Test
    public void sameFileImportedTwiceKeepsOneCopyAndRecordsTheVersion() throws Exception {
        File dir = newArchiveFolder();
        File file = new File(temp.newFolder("docs"), "letter.txt");
        write(file, "Dear Sir".getBytes(StandardCharsets.UTF_8));
        // The second timestamp set below is 86400000 ms later, enough to change the file's
        // modification time without touching its bytes.
        file.setLastModified(1262304000000L);
        Archive archive = open(dir, null, null).getArchive();

        ArchivedReference first = new FileArchiver().store(file, "/letter.txt", archive, quiet);
        // Snapshot of content files on disk, taken after the first import.
        Set<String> stored = dataFiles(dir);
        assertFalse(stored.isEmpty());
        // Same bytes and same modification time give back the same reference hash, so no new
        // reference is made.
        assertEquals(first.getHash(), new FileArchiver().store(file, "/letter.txt", archive, quiet).getHash());

        file.setLastModified(1262390400000L);
        // A new modification time makes a new reference, but the unchanged bytes keep the same
        // referent hash.
        ArchivedReference second = new FileArchiver().store(file, "/letter.txt", archive, quiet);
        assertNotEquals(first.getHash(), second.getHash());
        assertEquals(first.getReferentHash(), second.getReferentHash());
        // The set of data files is unchanged, showing the content was not written a second time.
        assertEquals(stored, dataFiles(dir));
        // Both versions now sit under the same context and file type, hence a count of 2.
        assertEquals(2, archive.count(and(CONTEXT.getQuery("/letter.txt"), IO_TYPE.getQuery(IO_TYPE_FILE))));
    }

    @Test
    public void collectionChangedThroughItsIteratorIsStoredAgain() throws Exception {
        Archive archive = open(newArchiveFolder(), null, null).getArchive();
        ArchivedCollection collection = archive.createArchivedCollection();
        // Two clips of 100 and 200 bytes differ, so the collection holds two distinct hashes.
        collection.add(new StreamArchiver().store(new ByteArrayInputStream(randomBytes(100)), archive, quiet).getHash());
        collection.add(new StreamArchiver().store(new ByteArrayInputStream(randomBytes(200)), archive, quiet).getHash());
        collection.store();

        Iterator<Hash> members = collection.iterator();
        members.next();
        // Removing through the iterator must mark the collection as changed, so store reports true
        // and a reload under the new hash holds one member.
        members.remove();
        assertTrue(collection.store());
        assertEquals(1, archive.getArchivedCollection(collection.getHash()).size());
    }

    @Test
    public void descriptionDeclaringAnotherNamespaceIsRead() throws Exception {
        ArchiveDescription description = new ArchiveDescription();
        description.setTitle("Holiday");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        description.write(out);
        // An extra xsi namespace declaration is slipped in just before the first " xmlns"
        // attribute of the written XML, and reading must still find the title.
        String xml = out.toString("UTF-8").replaceFirst(" xmlns", " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns");
        assertEquals("Holiday", ArchiveDescription.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getTitle());
    }

    private ArchiveManager open(File dir, String password, File backup) throws Exception {
        // Without a backup folder the manager is local only; with one, it gets a
        // RemoteArchiveFileImpl on that folder.
        ArchiveManager manager = backup == null ? new ArchiveManager(dir) : new ArchiveManager(dir, new RemoteArchiveFileImpl(backup));
        managers.add(manager);
        // The salt is read before setKey, since the key must be derived from it; a null password
        // passes a null key for an unencrypted archive.
        manager.setKey(password == null ? null : key(password, manager.getSalt()));
        return manager;
    }

    private static Key key(String password, byte[] salt) throws Exception {
        // PBKDF2 with HMAC-SHA1 at 1000 iterations, giving 16 bytes for an AES key; the same
        // password and salt always give the same key, which is what lets a keyed folder be
        // reopened.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 128);
        return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "AES");
    }

    private File newArchiveFolder() throws IOException {
        return temp.newFolder();
    }

    private static Query and(Query... queries) {
        // Every clause is MUST, so a hit has to match all given queries.
        BooleanQuery query = new BooleanQuery();
        for (Query q : queries) {
            query.add(q, BooleanClause.Occur.MUST);
        }
        return query;
    }

    private static Hash single(Archive archive, Query... queries) throws IOException {
        // Up to 10 hits are asked for so that a second match is seen and fails the assertion
        // rather than being hidden.
        TopHashes hits = archive.search(and(queries), 10);
        assertEquals(1, hits.scoreHashes.length);
        return hits.scoreHashes[0].hash;
    }

    /**
     * Content files are those under any "data" folder whose names don't start with "."; comparing
     * two such sets shows whether new content was written.
     */
    private Set<String> dataFiles(File root) {
        List<File> dirs = new ArrayList<File>();
        collect(root, "data", dirs);
        Set<String> names = new HashSet<String>();
        for (File f : dirs) {
            if (!f.getName().startsWith(".")) {
                names.add(f.getPath());
            }
        }
        return names;
    }

    /**
     * Walks the whole tree and keeps files whose path has the given folder name as a full path
     * segment, at any depth below it; an unlistable folder is skipped.
     */
    private static void collect(File dir, String under, List<File> files) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory()) {
                    collect(f, under, files);
                } else if (f.getPath().contains(File.separator + under + File.separator)) {
                    files.add(f);
                }
            }
        }
    }

    /**
     * Plain sliding comparison returning the first offset of word in data, or -1 when it never
     * occurs.
     */
    private static int indexOf(byte[] data, byte[] word) {
        for (int i = 0; i + word.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + word.length), word)) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        // Seeding with the length makes the bytes repeatable per size; calls with different sizes
        // give different content.
        new Random(n).nextBytes(b);
        return b;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    /**
     * Reads until end of stream and closes the stream even if a read fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int c;
            while ((c = in.read(buf)) != -1) {
                out.write(buf, 0, c);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
