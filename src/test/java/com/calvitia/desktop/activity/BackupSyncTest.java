/*
 * Checks backup and sync across two archive tabs that share one backup folder. A file is imported
 * into the first archive, the panel's backup is run and its status checked; then a second archive
 * is configured with the same folder as remote directory, opened in a tab and synced by
 * SyncActivity. The item found by the original hash must read back with the same text.
 * ActivityFixture.awaitActivity subscribes before running each action, so no end event can be
 * missed, and @After closes both tabs in reverse order.
 */
package com.calvitia.desktop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvitia.archive.ArchivedReference;
import com.calvitia.desktop.DesktopFixture;
import com.calvitia.desktop.activity.impl.BackupActivity;
import com.calvitia.desktop.activity.impl.ImportFileActivity;
import com.calvitia.desktop.activity.impl.SyncActivity;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.ArchivePanel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 42, 44, 47: an archive with a folder backup is backed up by the panel's Backup button
 * (BackupActivity); a second archive joins that backup as RestoreArchiveDialog does and gets the items by SyncActivity.
 */
public class BackupSyncTest {

    private ArchivePanel original;
    private ArchivePanel joined;

    @After
    public void close() throws Exception {
        ActivityFixture.close(joined);
        ActivityFixture.close(original);
    }

    @Test
    public void backupThenJoinAndSyncBringsTheItems() throws Exception {
        File backup = ActivityFixture.folder("backup");
        original = ActivityFixture.openArchive("original", backup);
        File file = new File(ActivityFixture.folder("sync"), "plan.txt");
        Files.write(file.toPath(), "backed up plan".getBytes(StandardCharsets.UTF_8));
        // get() blocks until the import finishes and gives the stored reference, whose hash is
        // used to find the item after the sync.
        final ArchivedReference ref = (ArchivedReference) ActivityService.instance.submit(
                new ImportFileActivity(file, original)).get();

        // The backup is started on the EDT inside the action, after the event subscription exists.
        ActivityFixture.awaitActivity(BackupActivity.class, new Callable<Object>() {
            public Object call() throws Exception {
                return DesktopFixture.edt(new Callable<Object>() {
                    public Object call() {
                        original.backup();
                        return null;
                    }
                });
            }
        });
        // A finished backup must leave COMPLETE status and no recorded error.
        assertEquals(ArchiveConfig.BackupStatus.BACKUP_COMPLETE, original.getArchiveConfig().getBackupStatus());
        assertNull(original.getArchiveConfig().getLastBackupError());

        final ArchiveConfig config = new ArchiveConfig(DesktopFixture.frame().getHomeArchiveManager());
        config.setLocalDirectory(ActivityFixture.folder("joined").toURI());
        config.setRemoteDirectory(backup.toURI());
        config.store();
        ActivityFixture.awaitActivity(SyncActivity.class, new Callable<Object>() {
            public Object call() throws Exception {
                return DesktopFixture.edt(new Callable<Object>() {
                    public Object call() throws Exception {
                        // Tab, init and sync are done in one EDT task; the returned future is
                        // ignored, as the wait ends on the SyncActivity end event.
                        joined = DesktopFixture.frame().addTab(config, true);
                        joined.init();
                        return ActivityService.instance.submit(new SyncActivity(joined, config));
                    }
                });
            }
        });
        assertNull(config.getLastBackupError());
        // Looking the item up by the hash from the first archive shows that the sync brought over
        // that same item.
        ArchivedReference synced = (ArchivedReference) joined.getArchive().getArchived(ref.getHash());
        // The referent content read from the joined archive must equal the text written to the
        // imported file.
        assertEquals("backed up plan", ImportTest.read(joined.getArchive(), synced.getReferentHash()));
    }
}
