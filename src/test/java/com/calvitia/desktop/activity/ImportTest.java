/*
 * Opens a fresh archive tab before each test and closes it after. Content is imported three ways:
 * a folder through ImportFileActivity with a filter spec set, a page from a local HTTP server
 * through ImportURLActivity, and a text Transferable handed to the root pane's transfer handler
 * while ImportStreamActivity is awaited. Results are checked by reading the stored bytes back with
 * read, which other tests in the package also call.
 */
package com.calvitia.desktop.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchivedCollection;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.ArchivedReference;
import com.calvitia.desktop.DesktopFixture;
import com.calvitia.desktop.activity.impl.ImportFileActivity;
import com.calvitia.desktop.activity.impl.ImportStreamActivity;
import com.calvitia.desktop.activity.impl.ImportURLActivity;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.hash.Hash;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 14-16: File>Import Files, File>Import URLs and a dropped text clip, each through ActivityService as the window
 * submits them, into a new archive tab.
 */
public class ImportTest {

    private ArchivePanel panel;

    @Before
    public void open() throws Exception {
        panel = ActivityFixture.openArchive("imports", null);
    }

    @After
    public void close() throws Exception {
        ActivityFixture.close(panel);
    }

    @Test
    public void importsAFolderLeavingOutHiddenAndFilteredFiles() throws Exception {
        File folder = ActivityFixture.folder("docs");
        Files.write(new File(folder, "notes.txt").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, ".hidden").toPath(), "hidden".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "scratch.tmp").toPath(), "filtered".getBytes(StandardCharsets.UTF_8));
        // The glob "*.tmp" matches scratch.tmp, and the assertions below expect it to be left out,
        // together with .hidden.
        panel.getArchiveConfig().setFilterSpec("*.tmp");

        ArchivedReference root = (ArchivedReference) ActivityService.instance.submit(
                new ImportFileActivity(folder, panel)).get();

        Archive archive = panel.getArchive();
        ArchivedCollection files = (ArchivedCollection) root.getReferent();
        // Three files were written but only notes.txt is expected: .hidden is skipped as hidden
        // and scratch.tmp by the filter.
        assertEquals(1, files.size());
        ArchivedReference notes = (ArchivedReference) archive.getArchived(files.get(0));
        // Contexts are paths, so a suffix match avoids depending on where the temp folder lives.
        assertTrue(notes.getContext().endsWith("/notes.txt"));
        assertEquals("kept", read(archive, notes.getReferentHash()));
    }

    @Test
    public void importsAPageFromAWebServer() throws Exception {
        // Port 0 lets the system pick a free port, the loopback address keeps the server local,
        // and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/page.txt", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "served text".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                // Sending the exact length before writing gives a fixed-length body rather than
                // chunked encoding.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            // Uses the port actually bound, read back from the server.
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page.txt");
            ArchivedReference page = (ArchivedReference) ActivityService.instance.submit(
                    new ImportURLActivity(panel, url)).get();
            assertEquals("served text", read(panel.getArchive(), page.getReferentHash()));
        } finally {
            // Stopped in finally with no delay, so a failed import does not leave the server
            // running.
            server.stop(0);
        }
    }

    @Test
    public void storesADroppedTextAsAClip() throws Exception {
        final JComponent root = DesktopFixture.frame().getRootPane();
        final Transferable drop = droppedText("a dropped clip");
        // The awaited result is an ArchivedData whose own hash is read back, unlike the file
        // imports, which read a reference's referent.
        ArchivedData clip = (ArchivedData) ActivityFixture.awaitActivity(ImportStreamActivity.class, new Callable<Object>() {
            public Object call() throws Exception {
                return DesktopFixture.edt(new Callable<Boolean>() {
                    public Boolean call() {
                        // Unlike the paste in CopyTest, the root pane itself is passed as the
                        // target component.
                        return root.getTransferHandler().importData(root, drop);
                    }
                });
            }
        });
        assertEquals("a dropped clip", read(panel.getArchive(), clip.getHash()));
    }

    /** Text as a drop from another program offers it. */
    private static Transferable droppedText(final String text) throws Exception {
        // class=java.lang.String makes the flavor's representation class match the String that
        // getTransferData returns.
        final DataFlavor flavor = new DataFlavor("text/plain; charset=UTF-8; class=java.lang.String");
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { flavor };
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return flavor.equals(f);
            }

            // Returns the text whatever flavor is asked for.
            public Object getTransferData(DataFlavor f) {
                return text;
            }
        };
    }

    /**
     * Package-private so other activity tests can read stored content. Copies the stream in
     * 4096-byte chunks until read returns -1, then decodes everything at once as UTF-8. Decoding
     * once means a multi-byte character split across two chunks still decodes correctly.
     */
    static String read(Archive archive, Hash hash) throws Exception {
        InputStream in = archive.getInputStream(hash);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Closed in finally, so a failed read still releases the archive stream.
            in.close();
        }
    }
}
