/*
 * Imports a plain text file into an archive. Inside a trigger awaited for
 * UpdateEncryptionActivity, it derives a key from a new passphrase and a new directory's salt,
 * moves manager and config to that key, stores the config and reopens the panel. Afterwards it
 * checks four things: no file under the archive's local directory still holds the plain bytes, a
 * wrong passphrase is refused, the manager no longer reports a pending encryption update, and the
 * item still reads back. The byte search is a recursive walk in the private contains helper.
 */
package com.calvitia.desktop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitia.archive.ArchiveManager;
import com.calvitia.archive.ArchivedReference;
import com.calvitia.desktop.DesktopFixture;
import com.calvitia.desktop.activity.impl.ImportFileActivity;
import com.calvitia.desktop.activity.impl.UpdateEncryptionActivity;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.desktop.util.PasswordUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.util.concurrent.Callable;

import javax.security.auth.login.FailedLoginException;

import org.junit.Test;

/**
 * Jobs 48, 49: a new archive passphrase as ArchivePreferencesDialog.doClose sets it (newDirectory,
 * changeEncryption, setEncryption, store, reopen); the reopened panel re-encrypts by UpdateEncryptionActivity.
 */
public class EncryptionTest {

    @Test
    public void newPassphraseReencryptsTheArchive() throws Exception {
        final ArchivePanel panel = ActivityFixture.openArchive("secret", null);
        // Read before the passphrase change; the byte scan at the end searches this directory.
        final File local = new File(panel.getArchiveConfig().getLocalDirectory());
        File file = new File(ActivityFixture.folder("plain"), "diary.txt");
        Files.write(file.toPath(), "my plain diary".getBytes(StandardCharsets.UTF_8));
        ArchivedReference ref = (ArchivedReference) ActivityService.instance.submit(
                new ImportFileActivity(file, panel)).get();
        final ArchiveConfig config = panel.getArchiveConfig();
        final ArchiveManager manager = config.getArchiveManager();

        // The Boolean asserted below is what awaitActivity returns, not the trigger's own null
        // result.
        Boolean updated = (Boolean) ActivityFixture.awaitActivity(UpdateEncryptionActivity.class, new Callable<Object>() {
            public Object call() throws Exception {
                return DesktopFixture.edt(new Callable<Object>() {
                    public Object call() throws Exception {
                        ArchiveManager.ArchiveDirectory directory = manager.newDirectory();
                        // The key must be salted with the new directory's salt, so newDirectory
                        // has to come first.
                        Key key = PasswordUtil.getKey("new secret".toCharArray(), manager.getSalt(directory));
                        manager.changeEncryption(key, directory);
                        config.setEncryption(key);
                        config.store();
                        // Reopen is the last step, after the config has been stored with the new
                        // key.
                        panel.reopen();
                        return null;
                    }
                });
            }
        });
        assertTrue(updated);
        DesktopFixture.edt(new Callable<Object>() {
            public Object call() {
                return null; // the re-initialization queued by the activity's reopen has run
            }
        });

        // Fetched again after the reopen instead of reusing the manager captured earlier.
        ArchiveManager current = config.getArchiveManager();
        assertFalse(current.needsEncryptionUpdate());
        // A raw byte search proves the plain text no longer sits unencrypted in any stored file.
        assertFalse(contains(local, "my plain diary".getBytes(StandardCharsets.UTF_8)));
        try {
            // validateKey must throw FailedLoginException for a key from another passphrase;
            // returning normally fails the test.
            current.validateKey(PasswordUtil.getKey("wrong".toCharArray(), current.getSalt()));
            fail("a wrong passphrase fits the new encryption");
        } catch (FailedLoginException expected) {
        }
        assertEquals("my plain diary", ImportTest.read(current.getArchive(), ref.getReferentHash()));
        ActivityFixture.close(panel);
    }

    /**
     * Recurses into subfolders and returns true on the first file containing the text. ISO-8859-1
     * maps every byte to exactly one char, so a substring match is a byte-sequence match whatever
     * the file holds. For example, the 14 bytes of "my plain diary" match only where those 14
     * bytes occur in order.
     */
    private static boolean contains(File dir, byte[] text) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.isDirectory() ? contains(f, text) : new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1)
                    .contains(new String(text, StandardCharsets.ISO_8859_1))) {
                return true;
            }
        }
        return false;
    }
}
