/*
 * Runs cloud jobs end to end against local servers started from the stubs directory. The class
 * setup picks free ports, starts an S3 server through a shell script and a licence service as a
 * single-file Java program, and waits until all three ports accept connections. It then points the
 * cloud code at them through the calvitia.s3.host system property. Class teardown kills the
 * processes and restores both system properties. The tests share these servers and the redirected
 * user.home, so they depend on the class rules having run first.
 */
package com.calvitia.archive.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveManager;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.FileArchiver;
import com.calvitia.archive.s3.acl.ACL;
import com.calvitia.archive.s3.acl.Grant;
import com.calvitia.archive.s3.acl.Permission;
import com.calvitia.archive.s3.acl.User;
import com.calvitia.hash.Hash;
import com.calvitia.io.ProgressListener;
import com.calvitia.metadata.TopHashes;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cloud jobs against the stand-ins in stubs/ (started here): s3proxy as S3 and the refusing DevPay licence
 * service, reached through the calvitia.s3.host setting (s3proxy behind its front S3Front, see start.sh).
 * Cloud work begins behind the licence check with s3proxy's identity handed in as credentials.
 */
public class CloudTest {
    /**
     * One folder per class run. It holds the fake home, the S3 store, each server's log file and
     * the archives built by the tests.
     */
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();
    private static List<Process> stubs = new ArrayList<Process>();
    /**
     * The real home directory, kept so stopStandIns can put it back after the tests moved
     * user.home into the temporary folder.
     */
    private static String userHome;

    @BeforeClass
    public static void startStandIns() throws Exception {
        userHome = System.getProperty("user.home");
        // Anything the code under test writes under the home directory lands in the temporary
        // folder rather than the real home.
        System.setProperty("user.home", temp.newFolder("home").getPath());
        // Three ports: s3 for the S3 front, s3proxy for the server behind it, and ls for the
        // licence service. Only s3 and ls reach the code under test; the middle port is passed to
        // start.sh and otherwise only checked for reachability.
        int s3 = freePort(), s3proxy = freePort(), ls = freePort();
        File stubDir = new File("stubs").getAbsoluteFile();
        stubs.add(start(new ProcessBuilder("sh", new File(stubDir, "s3proxy/start.sh").getPath(), "" + s3,
                temp.newFolder("s3store").getPath(), "" + s3proxy)));
        stubs.add(start(new ProcessBuilder("java", new File(stubDir, "licence/LicenceService.java").getPath(), "" + ls)));
        assertTrue("stand-ins did not start", reachable(s3) && reachable(s3proxy) && reachable(ls));
        System.setProperty("calvitia.s3.host", "127.0.0.1:" + s3 + ",127.0.0.1:" + ls);
    }

    @AfterClass
    public static void stopStandIns() {
        for (Process p : stubs) {
            // Descendants are destroyed before the parent. Once the shell has exited, its children
            // are no longer found through it and would keep running.
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        }
        System.clearProperty("calvitia.s3.host");
        System.setProperty("user.home", userHome);
    }

    @Test
    public void licenceServiceRefusesActivationAndSubscription() throws Exception {
        // A manager without credentials. Its refused activation surfaces as an
        // HttpResponseException carrying the 400 status.
        CloudManager manager = new CloudManager(null);
        try {
            manager.activate("ABCD-EFGH-IJKL");
            fail("activation must be refused");
        } catch (HttpResponseException e) {
            assertEquals(400, e.getStatusCode());
        }
        // After the refusal the manager stays anonymous, and validate answers false rather than
        // throwing.
        assertTrue(manager.isAnonymous());
        assertFalse(manager.validate());
        try {
            // With credentials, validate does reach the licence service, and its refusal is thrown
            // with status 403 instead of being reported as false.
            new CloudManager(credentials()).validate();
            fail("subscription check must be refused");
        } catch (HttpResponseException e) {
            assertEquals(403, e.getStatusCode());
        }
    }

    /**
     * A cloud is created, listed, backed up to and joined from, and deleted; sharing with a user is refused by
     * s3proxy (501 NotImplemented for per-user grants), which must surface as an error.
     */
    @Test
    public void cloudJobsBehindTheLicenceCheck() throws Exception {
        CloudManager manager = new CloudManager(credentials());
        CloudMetadata meta = new CloudMetadata();
        meta.setId("Family Photos");
        meta.setCreated(new Date());
        manager.createCloud(meta);
        // The id was set as "Family Photos" but is looked up in lower case, so cloudExists must
        // not compare ids case-sensitively.
        assertTrue(manager.cloudExists("family photos"));

        List<Cloud> clouds = manager.listMyClouds();
        assertEquals(1, clouds.size());
        Cloud cloud = clouds.get(0);
        assertEquals("Family Photos", cloud.getMetadata().getId());
        // The cloud's URI is expected to keep the bucket host name rather than the local address
        // held in calvitia.s3.host.
        assertTrue(cloud.getURI().getHost().endsWith("calvitia.s3.amazonaws.com"));
        assertTrue(cloud.isOwner());
        assertTrue(cloud.isWritable());

        ACL acl = cloud.getACL();
        assertEquals(manager.getCanonicalUserID(), acl.getOwner().getId());
        // Writing the unchanged ACL back must succeed. Only the per-user grant added below makes
        // the server refuse.
        cloud.setACL(acl, false);
        User friend = new User();
        friend.setId("79a59df900b949e55d96a1e698fbacedfd6e09d98eacf8f8d5218e7cd47ef2be");
        Grant read = new Grant();
        read.setGrantee(friend);
        read.setPermission(Permission.READ);
        acl.getGrants().add(read);
        try {
            cloud.setACL(acl, false);
            fail("s3proxy refuses per-user grants; sharing must not pass as done");
        } catch (HttpResponseException e) {
            assertEquals(501, e.getStatusCode());
        }

        // backup and join as ArchiveConfig.getArchiveManager sets them up for a cloud URI
        File file = temp.newFile("holiday.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("sunny".getBytes("UTF-8"));
        }
        File dir = temp.newFolder("archive");
        ArchiveManager original = new ArchiveManager(dir);
        // Every manager in this test gets setKey(null) before getArchive is called on it.
        original.setKey(null);
        new FileArchiver().store(file, "/holiday.txt", original.getArchive(), quiet);
        // The remote archive URI is derived from the local archive's id. It is read before close,
        // while the manager is still open.
        URI remote = cloud.getArchiveURI(new Hash(original.getId()));
        original.close();
        // The same directory is reopened with the cloud archive attached, so the sync below pushes
        // the stored file to the cloud.
        original = new ArchiveManager(dir, manager.getCloudArchive(remote));
        original.setKey(null);
        original.getArchive();
        original.sync(true, true, false, quiet);
        original.close();
        assertEquals(1, cloud.listArchives().size());

        // A fresh, empty folder joined to the same remote archive. Anything it finds must have
        // come through the cloud.
        ArchiveManager joined = new ArchiveManager(temp.newFolder("joined"), manager.getCloudArchive(remote));
        try {
            joined.setKey(null);
            Archive archive = joined.getArchive();
            joined.sync(false, true, true, quiet);
            BooleanQuery query = new BooleanQuery();
            // Both clauses are MUST, so a hit needs the stored path and the extension together.
            query.add(ArchiveSchema.CONTEXT.getQuery("/holiday.txt"), BooleanClause.Occur.MUST);
            query.add(ArchiveSchema.EXTENSION.getQuery("txt"), BooleanClause.Occur.MUST);
            TopHashes hits = archive.search(query, 10);
            assertEquals(1, hits.scoreHashes.length);
            // The joined archive returns the original bytes, which shows the content was fetched
            // and not only the index.
            assertEquals("sunny", new String(archive.getInputStream(hits.scoreHashes[0].hash).readAllBytes(), "UTF-8"));
        } finally {
            joined.close();
        }

        // After deletion the lowercase lookup fails and no clouds remain listed.
        cloud.delete();
        assertFalse(manager.cloudExists("family photos"));
        assertTrue(manager.listMyClouds().isEmpty());
    }

    /**
     * Shared listener that discards every progress report from store and sync.
     */
    private static ProgressListener quiet = new ProgressListener() {
        public void setProgress(float progress, String description) {
        }
    };

    /**
     * Fixed keys and user token matching the identity the started S3 server accepts. The licence
     * service still refuses this subscription.
     */
    private static S3Credentials credentials() {
        S3Credentials credentials = new S3Credentials();
        credentials.setAccessKeyId("calvitia-test");
        credentials.setSecretAccessKey("calvitia-test-secret");
        credentials.setUserToken("{UserToken}calvitia-test");
        return credentials;
    }

    /**
     * Output and errors are merged into a file in the temporary folder. Otherwise an unread pipe
     * could fill and stall the server process.
     */
    private static Process start(ProcessBuilder builder) throws Exception {
        builder.redirectErrorStream(true);
        builder.redirectOutput(temp.newFile());
        return builder.start();
    }

    /**
     * Binding port 0 makes the system choose a free port. The socket closes on return, so the port
     * is free again for the server to take.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Tries to connect up to 600 times, sleeping 500 ms after each failure, so it gives up after
     * about 300 seconds. The first connection that succeeds returns true.
     */
    private static boolean reachable(int port) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                Thread.sleep(500);
            }
        }
        return false;
    }
}
