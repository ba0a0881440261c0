/*
 * Drives the detail view on a live frame: each test opens an archived item with Browse.detail,
 * reads the view's inner components by name with DesktopFixture.get, clicks named buttons and menu
 * items, and polls with until until the expected state shows. Direct changes to components run on
 * the event dispatch thread through edt. Menu toggles are clicked twice, on then off, so each test
 * leaves the frame as it found it.
 */
package com.calvitia.desktop.ui;

import static com.calvitia.desktop.DesktopFixture.edt;
import static com.calvitia.desktop.DesktopFixture.get;
import static com.calvitia.desktop.ui.ArchivePanelTest.click;
import static com.calvitia.desktop.ui.Browse.*;
import static org.junit.Assert.*;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.DesktopFixture;
import com.calvitia.desktop.view.DetailView;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/**
 * The detail view's jobs: the content viewers, Open File, the metadata panel, title and description editing, full
 * screen and hidden controls.
 */
public class DetailViewTest {

	private ArchivePanel p;
	private CalviTiaFrame frame;

	@Before
	public void setUp() throws Exception {
		p = Browse.panel();
		frame = DesktopFixture.frame();
	}

	@Test
	public void eachTypeOpensInItsViewer() throws Exception {
		// These names are matched to Browse.FILES by index, so FILES must list one file per
		// viewer, in this order, with no more than six entries.
		String[] viewers = { "Text", "Image", "PDF", "HTML", "Video", "Default" };
		for (int i = 0; i < FILES.length; i++) {
			final DetailView view = detail(FILES[i]);
			final String viewer = viewers[i];
			until(viewer + " viewer for " + FILES[i], new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return get(view, "centerComponent").getClass().getSimpleName().equals(viewer);
				}
			});
			Browse.home();
		}
	}

	@Test
	public void openFileExportsTheItemForTheSystemApplication() throws Exception {
		final DetailView view = detail("data.bin");
		// The test waits for the tools component because the Open File button lives there, and
		// clicking any earlier would find nothing.
		until("default viewer", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return get(view, "toolsComponent") != null;
			}
		});
		DesktopFixture.click(get(view, "toolsComponent"), "openFileButton");
		until("exported", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return get(get(view, "centerComponent"), "tempFile") != null;
			}
		});
		// The exported copy keeps the item's file name and must match, byte for byte, the source
		// file in Browse's dir.
		File temp = get(get(view, "centerComponent"), "tempFile");
		assertEquals("data.bin", temp.getName());
		assertTrue(Arrays.equals(Files.readAllBytes(new File(dir, "data.bin").toPath()), Files.readAllBytes(temp.toPath())));
		Thread.sleep(500); // without a system application here, an error box may follow
		// Each dialog still showing after the pause is disposed on the event thread, so it does
		// not stay over the frame during later tests.
		for (final Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) edt(new Callable<Void>() {
				public Void call() {
					w.dispose();
					return null;
				}
			});
	}

	@Test
	public void infoButtonTogglesTheMetadataPanel() throws Exception {
		final DetailView view = detail("notes.txt");
		final DetailTitlePanel title = get(view, "topComponent");
		final DetailInfoPanel info = get(view, "rightComponent");
		// The first pass clicks to show the panel and the second to hide it; each pass needs the
		// info panel's parent and the frame's static metadata flag to agree.
		for (final boolean showing : new boolean[] { true, false }) {
			click(title, "infoToggleButton");
			until("metadata " + showing, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return (info.getParent() == view) == showing && CalviTiaFrame.isMetadataShowing() == showing;
				}
			});
		}
	}

	@Test
	public void editedTitleIsStored() throws Exception {
		final DetailView view = detail("report.pdf");
		final DetailTitlePanel title = get(view, "topComponent");
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				// This runs the titleToggle action with no event to open the title field.
				// postActionEvent then fires the field's action listeners as Enter would, which
				// submits the new title.
				view.getActionMap().get("titleToggle").actionPerformed(null);
				JTextField field = get(title, "titleField");
				field.setText("Pelican Report");
				field.postActionEvent();
				return null;
			}
		});
		until("title stored", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "Pelican Report".equals(p.getArchive().getArchived(item("report.pdf")).getValue(ArchiveSchema.TITLE));
			}
		});
	}

	@Test
	public void editedDescriptionIsStored() throws Exception {
		final DetailView view = detail("page.html");
		// The metadata panel is shown through the menu here, and the same item is clicked again at
		// the end to hide it.
		click(frame, "showMetadataMenuItem");
		final DetailInfoPanel info = get(view, "rightComponent");
		until("metadata shown", new Callable<Boolean>() {
			public Boolean call() {
				return info.getParent() == view;
			}
		});
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				info.editDescription();
				DesktopFixture.<JTextArea> get(info, "descriptionEditorPane").setText("tusks\nand whiskers");
				return null;
			}
		});
		click(info, "saveDescriptionButton");
		until("description stored", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A typed line break comes back as <br/>, so "tusks\nand whiskers" is stored as
				// "tusks<br/>and whiskers".
				return "tusks<br/>and whiskers".equals(p.getArchive().getArchived(item("page.html")).getValue(
						ArchiveSchema.DESCRIPTION));
			}
		});
		click(frame, "showMetadataMenuItem");
	}

	@Test
	public void fullScreenFillsTheScreenAndReturns() throws Exception {
		for (final boolean full : new boolean[] { true, false }) {
			click(frame, "fullScreenMenuItem");
			until("full screen " + full, new Callable<Boolean>() {
				public Boolean call() {
					// Entering full screen must make this frame the default screen device's
					// full-screen window and remove its decorations. Leaving must undo both, and
					// the frame must still be showing after each switch.
					Window w = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow();
					return (w == frame) == full && frame.isUndecorated() == full && frame.isShowing();
				}
			});
		}
	}

	@Test
	public void hideControlsShowsOnlyTheView() throws Exception {
		detail("photo.jpg");
		final JComponent view = p.getViewPanel();
		for (final boolean hidden : new boolean[] { true, false }) {
			click(frame, "hideControlsMenuItem");
			until("controls hidden " + hidden, new Callable<Boolean>() {
				public Boolean call() {
					// Hidden controls mean the glass pane is visible and holds the view panel; the
					// second click must hide the pane and take the panel out of it.
					Container glass = (Container) frame.getGlassPane();
					return glass.isVisible() == hidden && (view.getParent() == glass) == hidden;
				}
			});
		}
	}
}
