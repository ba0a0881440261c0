/*
 * Checks that an item copied from one archive tab lands in another. A file is imported into a
 * source archive, and the resulting item's hash is put on the system clipboard as
 * ArchivedTransferData. The root pane's transfer handler is then asked to import the clipboard
 * contents while CopyArchivedActivity is awaited. Finally the item's bytes and name are read back
 * from the target archive. Both panels are fields so the @After method can close them after any
 * assertion failure.
 */
package com.calvitia.desktop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedReference;
import com.calvitia.desktop.ArchivedTransferData;
import com.calvitia.desktop.DesktopFixture;
import com.calvitia.desktop.activity.impl.CopyArchivedActivity;
import com.calvitia.desktop.activity.impl.ImportFileActivity;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.hash.Hash;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JComponent;

import org.junit.After;
import org.junit.Test;

/**
 * Job 21: Edit>Copy in one archive tab puts ArchivedTransferData on the clipboard; Edit>Paste in another tab hands
 * the clipboard to the window's transfer handler, whose CopyArchivedActivity copies the items.
 */
public class CopyTest {

    private ArchivePanel source;
    private ArchivePanel target;

    @After
    public void close() throws Exception {
        // Closes in reverse order of opening.
        ActivityFixture.close(target);
        ActivityFixture.close(source);
    }

    @Test
    public void pastesCopiedItemsIntoTheActiveArchive() throws Exception {
        source = ActivityFixture.openArchive("source", null);
        File file = new File(ActivityFixture.folder("copy"), "letter.txt");
        Files.write(file.toPath(), "dear archive".getBytes(StandardCharsets.UTF_8));
        final ArchivedReference ref = (ArchivedReference) ActivityService.instance.submit(
                new ImportFileActivity(file, source)).get();
        Hash item = ref.getReferentHash(); // what the list shows and Edit>Copy takes
        target = ActivityFixture.openArchive("target", null);
        // Guards against a false pass: the item must be absent from the target before the paste.
        assertNull(target.getArchive().getArchived(item));

        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The clipboard is filled directly here, and the null owner means no ownership-lost
        // callback is registered.
        clipboard.setContents(new ArchivedTransferData(Arrays.asList(item), source.getArchive()), null);
        final JComponent root = DesktopFixture.frame().getRootPane();
        ActivityFixture.awaitActivity(CopyArchivedActivity.class, new Callable<Object>() {
            public Object call() throws Exception {
                return DesktopFixture.edt(new Callable<Boolean>() {
                    public Boolean call() {
                        // The handler gets a null component and works only from the Transferable
                        // read back off the clipboard. The call runs inside the trigger, so the
                        // copy it starts is the activity being awaited.
                        return root.getTransferHandler().importData(null, clipboard.getContents(null));
                    }
                });
            }
        });

        assertEquals("dear archive", ImportTest.read(target.getArchive(), item));
        // The NAME value shows the copy carries the item's metadata as well as its bytes.
        assertEquals("letter.txt", target.getArchive().getArchived(item).getValue(ArchiveSchema.NAME));
    }
}
