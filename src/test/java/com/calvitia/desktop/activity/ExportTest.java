/*
 * Before each test, sets up an archive holding an imported docs folder with one notes.txt, plus a
 * target folder that already has docs/notes.txt and docs/stale.txt with local content. Each test
 * builds an ExportFileActivity, checks that it reports conflicts, chooses the deleting and
 * overwriting flags, runs it through ActivityService and inspects the files on disk. The write and
 * read helpers use UTF-8 and create parent folders as needed.
 */
package com.calvitia.desktop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvitia.archive.ArchivedCollection;
import com.calvitia.archive.ArchivedReference;
import com.calvitia.desktop.activity.impl.ExportFileActivity;
import com.calvitia.desktop.activity.impl.ImportFileActivity;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.hash.Hash;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 19: File>Export of archived items into a folder that already holds other versions, in the two modes the
 * window's prompt offers: rename the exports, or replace (which also deletes what the export does not hold).
 */
public class ExportTest {

    private ArchivePanel panel;
    private ArchivedReference folderRef;
    private File target;

    @Before
    public void importFolder() throws Exception {
        panel = ActivityFixture.openArchive("exports", null);
        File docs = ActivityFixture.folder("docs");
        write(new File(docs, "notes.txt"), "archived notes");
        // The reference stands for the whole folder; its referent is a collection of the folder's
        // items.
        folderRef = (ArchivedReference) ActivityService.instance.submit(new ImportFileActivity(docs, panel)).get();
        target = ActivityFixture.folder("target");
        // These pre-seeded files under target/docs create the conflicts the replace test relies
        // on.
        write(new File(target, docs.getName() + "/notes.txt"), "local");
        write(new File(target, docs.getName() + "/stale.txt"), "stale");
    }

    @After
    public void close() throws Exception {
        ActivityFixture.close(panel);
    }

    @Test
    public void renameModeKeepsTheExistingFile() throws Exception {
        // A loose notes.txt directly in target clashes with exporting the single file there.
        write(new File(target, "notes.txt"), "local");
        // Index 0 is the only child, since the folder held just notes.txt.
        Hash notes = ((ArchivedCollection) folderRef.getReferent()).get(0);
        ExportFileActivity export = new ExportFileActivity(target, Arrays.asList(notes), panel);
        assertTrue(export.hasConflicts());
        export.setDeleting(false);
        export.setOverwriting(false);
        ActivityService.instance.submit(export).get();

        assertEquals("local", read(new File(target, "notes.txt")));
        // With overwriting off, the export takes a numbered name: notes.txt becomes notes-1.txt.
        assertEquals("archived notes", read(new File(target, "notes-1.txt")));
    }

    @Test
    public void replaceModeOverwritesAndDeletesWhatIsNotExported() throws Exception {
        ExportFileActivity export = new ExportFileActivity(target, Arrays.asList(folderRef.getHash()), panel);
        assertTrue(export.hasConflicts());
        export.setDeleting(true);
        export.setOverwriting(true);
        ActivityService.instance.submit(export).get();

        // The regex keeps the last segment of a context ending in a slash, so a context
        // ".../docs/" gives "docs".
        File dir = new File(target, folderRef.getContext().replaceAll(".*/(.+)/$", "$1"));
        assertEquals("archived notes", read(new File(dir, "notes.txt")));
        assertFalse(new File(dir, "stale.txt").exists());
        // Only notes.txt remains, so deleting removed every file the export did not write.
        assertEquals(1, dir.list().length);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
