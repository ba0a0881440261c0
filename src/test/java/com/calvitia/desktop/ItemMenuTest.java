/*
 * Drives the File and Edit menus of the shared test window and checks each result by counting
 * full-text hits in the archive of a tab, polling until the count changes. hits refreshes and
 * counts, awaitHits polls it, pasteClip fills the system clipboard and presses Edit > Paste, and
 * clickOnAll selects every item and presses a menu item in one EDT task. Menu actions work on the
 * selected tab, so each test opens its own new archive with newArchive right before the clicks
 * that should reach it. The URL import reads a page from a JDK HttpServer on a free local port.
 */
package com.calvitia.desktop;

import static com.calvitia.desktop.DesktopFixture.*;
import static org.junit.Assert.*;

import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.desktop.ui.FileChooserDialog;
import com.calvitia.desktop.ui.ImportURLDialog;

import com.sun.net.httpserver.HttpServer;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.lucene.search.MatchAllDocsQuery;
import org.junit.Test;

/**
 * File and Edit menu jobs on items: import a URL, paste (as a drop does), copy and paste between archives, delete,
 * export.
 */
public class ItemMenuTest {

	static int hits(final ArchivePanel panel, String word) throws Exception {
		// The archive is refreshed before every count because callers poll this while background
		// activities are still storing items.
		panel.getArchive().refresh();
		// A null word counts every document through MatchAllDocsQuery; any other word goes through
		// the archive's own full-text query.
		return panel.getArchive().count(word == null ? new MatchAllDocsQuery() : panel.getArchive().getFullTextQuery(word));
	}

	static void awaitHits(final ArchivePanel panel, final String word, final boolean some) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Comparing booleans lets one helper wait for either case: some=true waits for at
				// least one hit, some=false for none; await gives up with an AssertionError after
				// 30 s.
				return (hits(panel, word) > 0) == some;
			}
		});
	}

	/** An archive tab holding one clip, pasted from the clipboard through Edit > Paste. */
	static ArchivePanel archiveWithClip(String name, String text) throws Exception {
		ArchivePanel panel = newArchive(name);
		pasteClip(panel, text);
		return panel;
	}

	/** Pastes a clip into the selected tab (this panel) and waits for it to be stored. */
	static void pasteClip(final ArchivePanel panel, String text) throws Exception {
		// The count is taken before the clipboard changes, so a tab that already holds items still
		// works: with 1 item before, the wait ends at 2 or more.
		final int before = hits(panel, null);
		// A null owner means nothing is told when the clipboard content is later replaced.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(plainText(text), null);
		// Paste acts on the selected tab, which is why callers paste right after newArchive has
		// selected the new one.
		click(frame(), "pasteMenuItem");
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return hits(panel, null) > before;
			}
		});
	}

	/** Text as another application puts it on the clipboard or drops it (text/plain as a String). */
	static Transferable plainText(final String text) throws Exception {
		// The class parameter makes String the representation class of this flavor, as text from
		// another program arrives.
		final DataFlavor plain = new DataFlavor("text/plain;class=java.lang.String");
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { plain };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return plain.equals(flavor);
			}

			// The same text is returned whatever flavor is asked for; only the plain flavor is
			// advertised.
			public Object getTransferData(DataFlavor flavor) {
				return text;
			}
		};
	}

	/** Selects all items of the tab and clicks the menu item in one go, as the refreshes after an import drop selections. */
	static void clickOnAll(final ArchivePanel panel, String menuItem) throws Exception {
		final AbstractButton b = get(frame(), menuItem);
		final AtomicBoolean clicked = new AtomicBoolean();
		// The tab is refreshed once before the polling starts.
		panel.refresh();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Selecting and clicking run in the same Runnable, so no other EDT event can run
				// between selectAll and doClick.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// await queues a new Runnable every 100 ms, and several may already be
						// queued, so the flag keeps the menu item from being pressed twice.
						if (clicked.get()) return;
						panel.selectAll();
						// While the tab is still empty or the item is disabled this run does
						// nothing and the next poll tries again.
						if (panel.hasSelection() && b.isEnabled()) {
							clicked.set(true);
							b.doClick(0);
						}
					}
				});
				return clicked.get();
			}
		});
	}

	@Test
	public void importUrlFromFileMenu() throws Exception {
		// Port 0 takes a free port, read back when the URL is built; backlog 0 leaves the queue
		// length to the system.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same HTML page, whose body holds the word searched for at the end of
		// the test.
		server.createContext("/", exchange -> {
			byte[] body = "<html><head><title>Page</title></head><body>narwhal tusks</body></html>"
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			// The body length is given, so the response is sent with a fixed length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			ArchivePanel panel = newArchive("Web");
			click(frame(), "importURLMenuItem");
			final ImportURLDialog dialog = waitFor(ImportURLDialog.class);
			final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
			edt(new Callable<Void>() {
				public Void call() throws Exception {
					DesktopFixture.<JTextField> get(dialog, "urlField").setText(url);
					return null;
				}
			});
			click(dialog, "okButton");
			// Passes once the imported page can be found by a word from its body.
			awaitHits(panel, "narwhal", true);
		} finally {
			// Stopped without delay even when the import or the wait fails.
			server.stop(0);
		}
	}

	@Test
	public void pasteTextStoresClip() throws Exception {
		// archiveWithClip waits for the hit count to rise, so a paste that stores nothing fails
		// there after 30 s.
		archiveWithClip("Clips", "walrus whiskers");
	}

	@Test
	public void copyAndPasteBetweenArchives() throws Exception {
		// Copy acts on the source tab while it is selected; newArchive then selects the target, so
		// the paste lands there.
		clickOnAll(archiveWithClip("Source", "puffin beaks"), "copyMenuItem");
		ArchivePanel target = newArchive("Target");
		click(frame(), "pasteMenuItem");
		awaitHits(target, null, true);
	}

	@Test
	public void deleteItemsFromEditMenu() throws Exception {
		ArchivePanel panel = archiveWithClip("Deleting", "lemming tails");
		clickOnAll(panel, "deleteItemsMenuItem");
		// Deleting asks for confirmation in a JOptionPane; answer waits for it and chooses yes.
		answer(JOptionPane.YES_OPTION);
		// Passes when no document is left in the tab's archive.
		awaitHits(panel, null, false);
	}

	@Test
	public void exportFromFileMenu() throws Exception {
		ArchivePanel panel = archiveWithClip("Exporting", "otter paws");
		// The export folder is made empty before the chooser opens, so any file in it comes from
		// the export.
		final File dir = Files.createTempDirectory(home.toPath(), "export").toFile();
		clickOnAll(panel, "exportMenuItem");
		final FileChooserDialog chooser = waitFor(FileChooserDialog.class);
		edt(new Callable<Void>() {
			public Void call() {
				chooser.setSelectedFile(dir);
				return null;
			}
		});
		click(chooser, "okButton");
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Export has happened once the chosen folder holds any entry.
				return dir.list().length > 0;
			}
		});
	}
}
