/*
 * On the first call to panel, writes the sample files to a temp folder: a JPEG drawn in memory, a
 * one-page PDF made with PDFBox, a short video from an ffmpeg test source, 600 seeded random bytes
 * and two text files. It imports each file into a new archive, then waits until a full-text query
 * finds three distinctive words. The panel and the name-to-hash map are static, so every browse
 * test shares one archive and later calls only reset it to home. until and quiet supply the
 * polling, and the accessors reach the panel's members by name.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchiveSearchList;
import com.calvitia.desktop.DesktopFixture;
import com.calvitia.desktop.Model;
import com.calvitia.desktop.ModelView;
import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.AnalysisService;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.impl.ImportFileActivity;
import com.calvitia.desktop.view.DetailView;
import com.calvitia.hash.Hash;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.JPanel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * One archive tab of the fixture's window holding six imported files (text, JPEG, PDF, HTML page, video, unknown
 * binary), made once per JVM for the browse tests; waits for the window's background work.
 */
class Browse {

	/**
	 * Order and count matter: tests use FILES.length as the home list size and FILES[0] as the
	 * first detail.
	 */
	static final String[] FILES = { "notes.txt", "photo.jpg", "report.pdf", "page.html", "clip.mp4", "data.bin" };
	static File dir;
	private static ArchivePanel panel;
	/**
	 * Filled once by item from the home list, then reused.
	 */
	private static Map<String, Hash> items = new HashMap<String, Hash>();

	/**
	 * synchronized so two callers cannot both see null and build the archive twice.
	 */
	static synchronized ArchivePanel panel() throws Exception {
		if (panel == null) {
			dir = Files.createTempDirectory("browse-files").toFile();
			// The text file, the PDF and the HTML page each carry one distinctive word that the
			// readiness query below counts on.
			write("notes.txt", "The quick brown zebra jumps over the lazy dog. flibbertigibbet".getBytes());
			write("page.html", ("<html><head><title>Walrus Page</title></head>"
					+ "<body><h1>Walrus</h1><p>The walrus is a large marine mammal.</p></body></html>").getBytes());
			// 320 by 200, so a quarter turn swaps the sides, which the rotate test checks as width
			// 200.
			BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
			image.getGraphics().fillRect(20, 20, 100, 50);
			ImageIO.write(image, "jpg", new File(dir, "photo.jpg"));
			PDDocument pdf = new PDDocument();
			PDPage page = new PDPage();
			pdf.addPage(page);
			PDPageContentStream text = new PDPageContentStream(pdf, page);
			text.beginText();
			text.setFont(PDType1Font.HELVETICA, 18);
			text.moveTextPositionByAmount(72, 700);
			text.drawString("pelican report");
			text.endText();
			text.close();
			pdf.save(new File(dir, "report.pdf"));
			pdf.close();
			// ffmpeg must be on the PATH, or start throws IOException; waitFor blocks until the
			// one-second 160x120 clip is written.
			new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=5",
					new File(dir, "clip.mp4").getPath()).inheritIO().start().waitFor();
			byte[] bin = new byte[600];
			// Fixed seed 7 gives the same 600 bytes on every run.
			new Random(7).nextBytes(bin);
			write("data.bin", bin);

			final ArchivePanel p = DesktopFixture.newArchive("browse");
			// Imports start only once the new tab reports it is authenticated.
			until("archive opened", new Callable<Boolean>() {
				public Boolean call() {
					return p.isAuthenticated();
				}
			});
			for (String name : FILES) {
				// doActivityBlocking finishes each import before the next one starts.
				ActivityService.instance.doActivityBlocking(new ImportFileActivity(new File(dir, name), p));
			}
			// Assigned before the wait, because home, model and item read this static field, not
			// p.
			panel = p;
			until("files analysed", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// Three hits, one per distinctive word, mean text has been extracted from the
					// text file, the PDF and the HTML page.
					return new ArchiveSearchList(p.getArchive(), p.getArchive().getFullTextQuery(
							"flibbertigibbet OR pelican OR walrus")).size() == 3;
				}
			});
			home();
			// Fills the items map while the home list shows every file.
			item(FILES[0]);
		}
		// Later calls only reset the shared panel, so each test starts from the same state.
		home();
		return panel;
	}

	/** Back to the home list (all items, no selection), as the Home button does, once the window is idle. */
	static void home() throws Exception {
		quiet();
		DesktopFixture.edt(new Callable<Void>() {
			public Void call() {
				panel.home();
				return null;
			}
		});
		until("home list", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !panel.isDetailView() && panel.isHome() && model().getContent().size() == FILES.length;
			}
		});
		quiet();
	}

	/** Waits until analysis and the panel's background UI tasks have stopped. */
	static void quiet() throws Exception {
		ThreadPoolExecutor ui = DesktopFixture.get(staticField(UIService.class, "instance"), "executor");
		long end = System.currentTimeMillis() + 60000;
		// Ends after five idle checks in a row, 100 ms apart; any busy check resets the count, so
		// idle, idle, busy needs five more. Gives up after 60 seconds.
		for (int calm = 0; calm < 5; Thread.sleep(100)) {
			// Read again on every pass, since the static future may be replaced by later analysis.
			Future analysis = (Future) staticField(AnalysisService.class, "future");
			boolean idle = (analysis == null || analysis.isDone()) && ui.getActiveCount() == 0 && ui.getQueue().isEmpty();
			calm = idle ? calm + 1 : 0;
			if (System.currentTimeMillis() > end) throw new AssertionError("window never idle");
		}
	}

	static void until(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// The condition is evaluated through DesktopFixture.edt every 100 ms for up to 30 seconds,
		// and the timeout message names what was awaited.
		while (!DesktopFixture.edt(done)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for: " + what);
			Thread.sleep(100);
		}
	}

	/** The model the panel shows. */
	static Model model() throws Exception {
		// Reads the panel's currentModelView member, so it follows whichever view the panel shows
		// now.
		return DesktopFixture.<ModelView> get(panel, "currentModelView").getModel();
	}

	/** The archived item imported from the named file. */
	static Hash item(String file) throws Exception {
		if (items.isEmpty()) {
			for (Hash h : model().getContent()) {
				String context = panel.getArchive().getArchived(h).getValue(ArchiveSchema.CONTEXT);
				// The key is the text after the last slash of CONTEXT; two items with the same
				// name would share one key, and the later one wins.
				items.put(context.substring(context.lastIndexOf('/') + 1), h);
			}
		}
		// Returns null for a name not among the imported files.
		return items.get(file);
	}

	/** The list of the list view. */
	static JList list() throws Exception {
		return DesktopFixture.get(panel.getListView(), "addTo");
	}

	/** Opens the named file's item in the detail view, as Enter on the selected list row does. */
	static DetailView detail(final String file) throws Exception {
		final Hash h = item(file);
		DesktopFixture.edt(new Callable<Void>() {
			public Void call() throws Exception {
				list().setSelectedIndex(model().getContent().indexOf(h));
				// Invokes the list's "details" action directly with a null event.
				list().getActionMap().get("details").actionPerformed(null);
				return null;
			}
		});
		until("detail view of " + file, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return panel.isDetailView() && h.equals(detailView().getCurrentHash())
						&& DesktopFixture.<DetailTitlePanel> get(detailView(), "topComponent").getArchivedData() != null;
			}
		});
		return detailView();
	}

	static DetailView detailView() throws Exception {
		JPanel view = DesktopFixture.get(panel, "viewPanel");
		// Returns null when viewPanel is empty or shows something else, such as the list view.
		return view.getComponentCount() > 0 && view.getComponent(0) instanceof DetailView ? (DetailView) view
				.getComponent(0) : null;
	}

	static List<Hash> selected() throws Exception {
		return panel.getSelected();
	}

	private static Object staticField(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		// Needed because the fields read here are not public; the null receiver works only for
		// static fields.
		f.setAccessible(true);
		return f.get(null);
	}

	private static void write(String name, byte[] content) throws Exception {
		Files.write(new File(dir, name).toPath(), content);
	}
}
