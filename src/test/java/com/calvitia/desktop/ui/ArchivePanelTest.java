/*
 * Drives the shared browse panel from Browse through its named members (fetched with
 * DesktopFixture.get), popup menus and the frame's menu items. Each check is a Callable that until
 * re-evaluates until it holds or times out. Setup fetches the panel, which Browse returns at home
 * once idle, so every test starts from the full list of FILES.length items. Helpers find tree rows
 * by label, compute cell bounds, raise a popup with a synthetic right press, and pick popup items
 * by text prefix. Most Swing actions run through DesktopFixture.edt.
 */
package com.calvitia.desktop.ui;

import static com.calvitia.desktop.DesktopFixture.edt;
import static com.calvitia.desktop.DesktopFixture.get;
import static com.calvitia.desktop.ui.Browse.*;
import static org.junit.Assert.*;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.Archived;
import com.calvitia.archive.ArchivedReference;
import com.calvitia.archive.analyzer.image.ImageSchema;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.DesktopFixture;
import com.calvitia.desktop.view.ListView;
import com.calvitia.hash.Hash;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.Before;
import org.junit.Test;

/**
 * The archive panel's browsing jobs, driven through its own controls, menu items and key bindings.
 */
public class ArchivePanelTest {

	/**
	 * The same shared panel in every test; Browse.panel builds it once and resets it to home.
	 */
	private ArchivePanel p;
	private CalviTiaFrame frame;

	@Before
	public void setUp() throws Exception {
		p = Browse.panel();
		frame = DesktopFixture.frame();
	}

	@Test
	public void searchFieldFindsHitAndClearShowsAll() throws Exception {
		final JTextField field = get(p, "searchTextField");
		edt(new Callable<Void>() {
			public Void call() {
				field.setText("walrus");
				// postActionEvent fires the field's action listeners as if Enter were pressed,
				// which starts the search.
				field.postActionEvent();
				return null;
			}
		});
		final Hash page = item("page.html");
		until("search hit", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Besides the single hit, the list view must already show this model, so the
				// result is on screen and not only computed.
				return new ArrayList<Hash>(model().getContent()).equals(Arrays.asList(page)) && p.getListView().getModel() == model();
			}
		});
		click(p, "clearSearchButton");
		until("all items again", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Clearing must restore all items and empty the field.
				return model().getContent().size() == FILES.length && field.getText().equals("");
			}
		});
	}

	@Test
	public void facetsFilterAndMultiSelectThroughTreeMenu() throws Exception {
		final com.calvitia.desktop.ui.model.NavigationTree tree = p.getNavigationTree();
		final int[] rows = edt(new Callable<int[]>() {
			public int[] call() {
				// getRowCount is re-read on each pass, so rows added by expanding a parent are
				// visited and expanded too.
				for (int r = 0; r < tree.getRowCount(); r++) tree.expandRow(r);
				// Row numbers are taken after expanding, because expanding shifts the rows below.
				return new int[] { row(tree, "Image"), row(tree, "PDF") };
			}
		});
		edt(new Callable<Void>() {
			public Void call() {
				tree.setSelectionRow(rows[0]);
				return null;
			}
		});
		until("image facet", contentIs(item("photo.jpg")));
		// The popup is raised over the PDF row, and its "Add to selection" item adds that facet to
		// the already selected Image facet.
		click(menuItem(popup(tree, edt(bounds(tree, rows[1]))), "Add to selection"));
		until("image and PDF facets", contentIs(item("photo.jpg"), item("report.pdf")));
		// A new popup is raised because menuItem hid the previous one.
		click(menuItem(popup(tree, edt(bounds(tree, rows[1]))), "Clear selection"));
		until("no facet", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return model().getContent().size() == FILES.length;
			}
		});
	}

	@Test
	public void showHistoryListsTheVersionsOfAFile() throws Exception {
		final Hash pdf = item("report.pdf");
		final JList list = list();
		int row = model().getContent().indexOf(pdf);
		click(menuItem(popup(list, edt(bounds(list, row))), "Show History of"));
		until("history list", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// One version is expected, since report.pdf was imported once.
				return model().getTitle().startsWith("History of") && model().getContent().size() == 1;
			}
		});
		Archived version = p.getArchive().getArchived(model().getContent().get(0));
		assertTrue(version instanceof ArchivedReference);
		// The history entry is a reference whose referent is the PDF item itself.
		assertEquals(pdf, ((ArchivedReference) version).getReferentHash());
	}

	@Test
	public void sortComboReordersByAddedTime() throws Exception {
		// Snapshot of the home order; "Added First" is expected to be its exact reverse.
		final List<Hash> recent = new ArrayList<Hash>(model().getContent());
		final JComboBox sort = get(p, "sortComboBox");
		edt(new Callable<Void>() {
			public Void call() {
				// Matching by displayed label avoids depending on the combo's item order.
				for (int i = 0; i < sort.getItemCount(); i++)
					if (sort.getItemAt(i).toString().equals("Added First")) sort.setSelectedIndex(i);
				return null;
			}
		});
		Collections.reverse(recent);
		until("oldest first", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new ArrayList<Hash>(model().getContent()).equals(recent)
						&& sort.getSelectedItem().toString().equals("Added First");
			}
		});
	}

	@Test
	public void backForwardAndHomeWalkTheHistory() throws Exception {
		final com.calvitia.desktop.ui.model.NavigationTree tree = p.getNavigationTree();
		edt(new Callable<Void>() {
			public Void call() {
				for (int r = 0; r < tree.getRowCount(); r++) tree.expandRow(r);
				tree.setSelectionRow(row(tree, "Text"));
				return null;
			}
		});
		final Hash text = item("notes.txt");
		until("text facet", contentIs(text));
		// quiet between steps lets each navigation's background work finish before the next button
		// is pressed.
		quiet();
		click(frame, "backMenuItem");
		until("back to all items", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Forward must also become enabled, showing that the step moved back through
				// history.
				return model().getContent().size() == FILES.length && p.isForwardEnabled();
			}
		});
		quiet();
		click(frame, "forwardMenuButton");
		until("forward to text facet", contentIs(text));
		quiet();
		click(p, "homeButton");
		until("home", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return p.isHome() && model().getContent().size() == FILES.length;
			}
		});
	}

	@Test
	public void doubleClickShowsDetailAndEnterReturnsToList() throws Exception {
		final Hash pdf = item("report.pdf");
		final JList list = list();
		final Rectangle cell = edt(bounds(list, model().getContent().indexOf(pdf)));
		edt(new Callable<Void>() {
			public Void call() {
				// A synthetic MOUSE_CLICKED with clickCount 2, 5 pixels inside the cell, stands
				// for a double-click; no press or release is sent.
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
						cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1));
				return null;
			}
		});
		until("detail view", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return detailView() != null && pdf.equals(detailView().getCurrentHash());
			}
		});
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				// The detail view's "list" action is invoked from its action map with a null event
				// instead of a key press.
				detailView().getActionMap().get("list").actionPerformed(null);
				return null;
			}
		});
		until("list view", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JPanel view = get(p, "viewPanel");
				// The first child of viewPanel must be a ListView again, and the panel must be out
				// of detail mode.
				return view.getComponent(0) instanceof ListView && !p.isDetailView();
			}
		});
	}

	@Test
	public void firstPreviousNextLastStepThroughDetails() throws Exception {
		// Starts in detail view on the first file, so the menu items have a current index to move
		// from.
		detail(FILES[0]);
		final int last = FILES.length - 1;
		// With six FILES the walk goes to index 0, then 1, then last = 5, then 4.
		step("firstMenuItem", 0);
		step("nextMenuItem", 1);
		step("lastMenuItem", last);
		step("previousMenuItem", last - 1);
	}

	@Test
	public void slideshowPlaysAndPauses() throws Exception {
		final JToggleButton play = get(p, "playPauseToggleButton");
		edt(new Callable<Void>() {
			public Void call() {
				// doClick(0) presses without the default hold time.
				play.doClick(0);
				return null;
			}
		});
		until("detail view", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Playing opens the detail view at index 0; the next check waits for it to advance
				// to index 1 on its own.
				return p.isDetailView() && model().getIndex() == 0;
			}
		});
		until("next slide", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return model().getIndex() == 1;
			}
		});
		// Pausing goes through the frame's menu item, yet the panel's toggle button must follow
		// it.
		click(frame, "playPauseMenuItem");
		until("paused", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !DesktopFixture.<AtomicBoolean> get(p, "playing").get() && !play.isSelected();
			}
		});
	}

	@Test
	public void rotateRightTurnsTheImageAndReanalysesIt() throws Exception {
		final Hash photo = item("photo.jpg");
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				list().setSelectedIndex(model().getContent().indexOf(photo));
				return null;
			}
		});
		click(frame, "rotateRightMenuItem");
		until("rotated and re-analysed", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Archived a = p.getArchive().getArchived(photo);
				// The source image is 320 by 200, so a width of 200 shows the re-analysis read the
				// turned image.
				return Integer.valueOf(6).equals(a.getValue(ImageSchema.ORIENTATION))
						&& Integer.valueOf(200).equals(a.getValue(ImageSchema.WIDTH));
			}
		});
	}

	@Test
	public void tagIsAddedOfferedAndRemovedThroughTagPanel() throws Exception {
		final Hash notes = item("notes.txt");
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				list().setSelectedIndex(model().getContent().indexOf(notes));
				JTextField tag = get(p, "tagField");
				// Typed with spaces around the slash; TAG_TEXT is expected to hold
				// "animals/zebra", and TAG also gains the parent "animals/".
				tag.setText("animals / zebra");
				tag.postActionEvent();
				return null;
			}
		});
		final JPanel tags = get(p, "tagPanel");
		until("tag stored and shown", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Archived a = p.getArchive().getArchived(notes);
				return a.getValues(ArchiveSchema.TAG).containsAll(Arrays.asList("animals/zebra", "animals/"))
						&& a.getValues(ArchiveSchema.TAG_TEXT).equals(Arrays.asList("animals/zebra"))
						&& tags.getComponentCount() == 1;
			}
		});
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				JTextField tag = get(p, "tagField");
				// Inserting "ani" through the document, rather than with setText, is expected to
				// complete to the stored tag.
				tag.getDocument().insertString(0, "ani", null);
				return null;
			}
		});
		until("tag offered", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JTextField tag = get(p, "tagField");
				return tag.getText().equals("animals/zebra");
			}
		});
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				// The field is emptied, then the single tag's removeButton inside tagPanel is
				// pressed.
				DesktopFixture.<JTextField> get(p, "tagField").setText("");
				DesktopFixture.<JButton> get(tags.getComponent(0), "removeButton").doClick(0);
				return null;
			}
		});
		until("tag removed", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Archived a = p.getArchive().getArchived(notes);
				// Removal must clear both TAG lists, including the derived parent, and leave
				// tagPanel empty.
				return a.getValues(ArchiveSchema.TAG).isEmpty() && a.getValues(ArchiveSchema.TAG_TEXT).isEmpty()
						&& tags.getComponentCount() == 0;
			}
		});
	}

	/**
	 * Clicks a frame menu item, then waits until both the model index and the detail view's
	 * current hash sit at the expected position.
	 */
	private void step(String menuItem, final int index) throws Exception {
		click(frame, menuItem);
		until(menuItem, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return model().getIndex() == index && model().getContent().get(index).equals(detailView().getCurrentHash());
			}
		});
	}

	/**
	 * Ignores order: the size check plus containsAll stops extra items from passing.
	 */
	private static Callable<Boolean> contentIs(final Hash... items) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<Hash> content = model().getContent();
				return content.size() == items.length && content.containsAll(Arrays.asList(items));
			}
		};
	}

	/**
	 * Returns the first visible row whose node label equals the text, so only rows under expanded
	 * parents are found.
	 */
	private static int row(javax.swing.JTree tree, String label) {
		for (int r = 0; r < tree.getRowCount(); r++)
			if (tree.getPathForRow(r).getLastPathComponent().toString().equals(label)) return r;
		throw new AssertionError("no facet " + label);
	}

	private static Callable<Rectangle> bounds(final JComponent c, final int row) {
		return new Callable<Rectangle>() {
			public Rectangle call() {
				// Handles a JList cell or a JTree row; any other component fails the cast.
				return c instanceof JList ? ((JList) c).getCellBounds(row, row) : ((javax.swing.JTree) c).getRowBounds(row);
			}
		};
	}

	/** Right-clicks the component at the rectangle and returns the popup menu it shows. */
	static JPopupMenu popup(final Component c, final Rectangle at) throws Exception {
		return edt(new Callable<JPopupMenu>() {
			public JPopupMenu call() {
				// BUTTON3_DOWN_MASK with popupTrigger true on a press lets the component's popup
				// handling treat it as a right-click. The shown popup is then found by searching
				// every window's component tree, because Swing may place it in the layered pane or
				// in a window of its own.
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
						InputEvent.BUTTON3_DOWN_MASK, at.x + 5, at.y + 5, 1, true, MouseEvent.BUTTON3));
				for (Window w : Window.getWindows()) {
					JPopupMenu m = showing(w);
					if (m != null) return m;
				}
				throw new AssertionError("no popup menu");
			}
		});
	}

	private static JPopupMenu showing(Component c) {
		// Depth-first search that returns the first showing JPopupMenu.
		if (c instanceof JPopupMenu && c.isShowing()) return (JPopupMenu) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				JPopupMenu m = showing(k);
				if (m != null) return m;
			}
		return null;
	}

	private static JMenuItem menuItem(final JPopupMenu menu, final String prefix) throws Exception {
		return edt(new Callable<JMenuItem>() {
			public JMenuItem call() {
				// Hidden before the item is returned, so the next popup search does not find this
				// menu again.
				menu.setVisible(false);
				for (Component k : menu.getComponents())
					if (k instanceof JMenuItem && ((JMenuItem) k).getText().startsWith(prefix)) return (JMenuItem) k;
				throw new AssertionError("no menu item " + prefix);
			}
		});
	}

	/** Presses the button or menu item held in the named field. */
	static void click(Object owner, String button) throws Exception {
		click(DesktopFixture.<AbstractButton> get(owner, button));
	}

	/** Presses the button once it is enabled. */
	static void click(final AbstractButton button) throws Exception {
		// A disabled button ignores doClick, so this waits, within until's 30 seconds, for it to
		// become enabled.
		until(button.getText() + " enabled", new Callable<Boolean>() {
			public Boolean call() {
				return button.isEnabled();
			}
		});
		edt(new Callable<Void>() {
			public Void call() {
				button.doClick(0);
				return null;
			}
		});
	}
}
