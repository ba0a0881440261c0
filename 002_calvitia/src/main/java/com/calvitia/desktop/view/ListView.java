/*
 * Shows the model's list of archived items as a scrolling list of thumbnail cells and turns user
 * actions on it into events. Pressing Enter or double-clicking stores the chosen row in the shared
 * Model and publishes a ViewEvent that carries the ArchivePanel given through setArchivePanel. A
 * right-click offers one history query per context stored for that item. When the model's content
 * comes from a search, the cell renderer highlights the query's matches. The selection methods
 * translate between Hash values, row positions and the model's current index, so the list and the
 * Model stay in step.
 */
package com.calvitia.desktop.view;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchiveSearchList;
import com.calvitia.archive.analyzer.image.ImageAnalyzer;
import com.calvitia.desktop.Model;
import com.calvitia.desktop.event.ViewEvent;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.desktop.ui.model.ArchivedCollectionListModel;
import com.calvitia.desktop.ui.model.ListArchivedCellRenderer;
import com.calvitia.desktop.ui.model.NavigationTree;
import com.calvitia.hash.Hash;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.FailedLoginException;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicListUI;

import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListView extends JPanel {
	private static Logger log = LoggerFactory.getLogger(ListView.class);
	private JScrollPane pane;
	private JList addTo;
	private ArchivedCollectionListModel listModel = new ArchivedCollectionListModel();
	private Model model;
	private ListSelectionListener selectionListener;
	private ArchivePanel archivePanel;

	
	/**
	 * Builds the list before reading the model's content, because the renderer's highlight query
	 * depends on how that content was produced.
	 */
	public ListView(final Model model) {
		this.model = model;
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		addTo = new JList(listModel);
		// With no transfer handler the list offers no built-in drag or clipboard transfer, so
		// drops only arrive through the target installed by setDropTarget.
		addTo.setTransferHandler(null);
		addTo.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "details");
		// Does nothing when no row is selected (index -1), so the Model's index is never set from
		// an empty selection.
		addTo.getActionMap().put("details", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				int i = addTo.getSelectedIndex();
				if (i >= 0) {
					model.setIndex(i);
					EventBus.publish(new ViewEvent(model, null, getArchivePanel()));
				}
			}
		});
		addTo.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				JList list = (JList)evt.getSource();
				if (evt.getClickCount() == 2) {
					int index = list.locationToIndex(evt.getPoint());
					model.setIndex(index);
					EventBus.publish(new ViewEvent(model, null, getArchivePanel()));
				}
			}

			// Checked on both press and release because isPopupTrigger is true on press on some
			// platforms and on release on others.
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					int row = addTo.locationToIndex(e.getPoint());
					if (row != -1) {
						Hash hash = (Hash)listModel.getElementAt(row);
						try {
							// Each stored context becomes one menu item, so an item with two
							// contexts gets two "Show History of" entries; any failure while
							// reading the metadata is logged and no popup appears.
							List<String> contexts = model.getArchive().getMetadataValues(hash, ArchiveSchema.CONTEXT);
							JPopupMenu popup = new JPopupMenu();
							for (final String context : contexts) {
								JMenuItem history = new JMenuItem("Show History of ".concat(context));
								history.addActionListener(new ActionListener() {
									public void actionPerformed(ActionEvent event) {
										try {
											NavigationTree.doHistoryQuery(context, getArchivePanel());
										} catch (FailedLoginException e) {
											log.error(e.getMessage(), e);
										} catch (IOException e) {
											log.error(e.getMessage(), e);
										}
									}
								});
								popup.add(history);
							}
							popup.show(e.getComponent(), e.getX(), e.getY());
						} catch (Exception e1) {
							log.error(e1.getMessage(), e1);
						}
					}
				}
			}
		});
		addTo.setMinimumSize(new Dimension(200, 200));
		// Each cell is 8 pixels taller than a thumbnail, which leaves a margin around the image.
		addTo.setFixedCellHeight(ImageAnalyzer.thumbHeight+8);
		addTo.setFixedCellWidth(300);
		ListArchivedCellRenderer cellRenderer = new ListArchivedCellRenderer(model.getArchiveConfig(), addTo);
		List<Hash> content = model.getContent();
		// Highlighting applies only to search results; a match-all query, or a FilteredQuery that
		// wraps one, would match everything, so it gets no highlight. Only one layer of
		// FilteredQuery is unwrapped.
		if (content instanceof ArchiveSearchList) {
			Query query = ((ArchiveSearchList)content).getQuery();
			boolean highlight = !(query instanceof MatchAllDocsQuery);
			if (highlight && query instanceof FilteredQuery) {
				query = ((FilteredQuery)query).getQuery();
				highlight = !(query instanceof MatchAllDocsQuery);
			}
			if (highlight) cellRenderer.setHighlightQuery(query);
		}
		addTo.setCellRenderer(cellRenderer);
		
		// These shortcuts are bound to an action key that has no entry in the action map, so the
		// menu-shortcut copy, cut and paste keys do nothing on this list.
		addTo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "none");
		addTo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "none");
		addTo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "none");

		//remove the key listeners installed by the list UI
		KeyListener[] keyListeners = addTo.getKeyListeners();
		for (KeyListener keyListener: keyListeners) {
			// The test matches only classes declared directly inside BasicListUI, so key listeners
			// added from elsewhere stay on the list.
			if (BasicListUI.class.equals(keyListener.getClass().getEnclosingClass()))
				addTo.removeKeyListener(keyListener);
		}
		pane = new JScrollPane(addTo, 
				 JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pane.setMinimumSize(new Dimension(200, 200));
		add(pane);
		// Filled after the renderer is set, so the first paint already uses the highlight query.
		listModel.setList(model.getContent());
		
		// Scans this object for EventBus subscriber annotations and registers them.
		AnnotationProcessor.process(this);
	}
	
	private ArchivePanel getArchivePanel() {
		return archivePanel;
	}
	
	public void setArchivePanel(ArchivePanel panel) {
		this.archivePanel = panel;
	}
	
	/**
	 * Keeps the list in step with the Model's index. It scrolls only when the row lies outside the
	 * visible range. It selects only a row that is not already selected, so no extra selection
	 * event reaches the listener.
	 */
	public void autoScroll() {
		int index = this.getModel().getIndex();
		if (index >= 0) {
			if (addTo.getFirstVisibleIndex() > index
					|| addTo.getLastVisibleIndex() < index) {
				addTo.ensureIndexIsVisible(index);
			}
			if (!addTo.isSelectedIndex(index)) {
				addTo.setSelectedIndex(index);
			}
		}
	}
	
	@Override
	public void setDropTarget(DropTarget dropTarget) {
		// Ignores null and re-installs of the current target; the same target also goes on the
		// scroll pane and the list, so a drop anywhere over the view reaches it.
		if (dropTarget != null && dropTarget != this.getDropTarget()) {
			super.setDropTarget(dropTarget);
			pane.setDropTarget(dropTarget);
			addTo.setDropTarget(dropTarget);
		}
	}

	/**
	 * Returns the selected rows as Hash values in row order; an empty selection gives an empty
	 * list.
	 */
	public List<Hash> getSelected() {
		Object[] selectedHashes = addTo.getSelectedValues();
		ArrayList<Hash> rlist = new ArrayList<Hash>(selectedHashes.length);
		for (Object o: selectedHashes) 
			rlist.add((Hash) o);
		return rlist;
	}

	/**
	 * Looks up each hash's position in the model's content and skips hashes not found. It scrolls
	 * to the topmost match, then selects all the matches; with hashes at positions 7 and 3, it
	 * scrolls to 3 and selects {7, 3}. With no match, the selection is cleared.
	 */
	public void setSelected(List<Hash> hashes) {
		int len = hashes.size(), pos;
		List<Integer> positions = new ArrayList<Integer>(hashes.size());
		int min = -1;
		for (int i=0; i<len; i++) {
			pos = model.getContent().indexOf(hashes.get(i));
			if (pos != -1) {
				positions.add(pos);
				if (min == -1 || pos < min) min = pos;
			}
		}
		if (min != -1) addTo.ensureIndexIsVisible(min);
		int[] sel = new int[positions.size()];
		for (int i=0; i<sel.length; i++)
			sel[i] = positions.get(i);
		addTo.setSelectedIndices(sel);
	}
	
	public int[] getSelectedIndices() {
		return addTo.getSelectedIndices();
	}
	
	/**
	 * Scrolls to the first given index, not the smallest, before selecting.
	 */
	public void setSelectedIndices(int[] indices) {
		if (indices.length > 0) addTo.ensureIndexIsVisible(indices[0]);
		addTo.setSelectedIndices(indices);
	}
	
	public void selectAll() {
		addTo.setSelectionInterval(0, model.getContent().size()-1);
	}
	
	/**
	 * Resets the Model's index to -1 as well, so no item counts as current.
	 */
	public void selectNone() {
		model.setIndex(-1);
		addTo.clearSelection();
	}
	
	/**
	 * Keeps at most one listener from this method: the previous one is removed before the new one
	 * is added, and passing the same listener again does nothing.
	 */
	public void setSelectionListener(ListSelectionListener listener) {
		if (listener != selectionListener) {
			if (selectionListener != null) {
				addTo.removeListSelectionListener(selectionListener);
			}
			selectionListener = listener;
			addTo.addListSelectionListener(selectionListener);
		}
	}
	
	public int getAnchorSelectionIndex() {
		return addTo.getAnchorSelectionIndex();
	}
	
	public Model getModel() {
		return model;
	}
	
	public void getFocus() {
		addTo.requestFocusInWindow();
	}

}
