/*
 * Renders each archived Hash in a JList by filling one reused ListArchivedPanel2 with a model from
 * ListArchivedModelFactory, then setting colours and a border for the selection and focus state.
 * The callback given to the factory queues that cell's bounds and posts at most one pending
 * repaint to the event thread, which paints the union of the queued regions that are still
 * visible. The current highlight query is passed with every model request. ArchiveHashQuery groups
 * an archive config, a hash and a query and compares them by value.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.ListArchivedPanel2;
import com.calvitia.hash.Hash;
import com.calvitia.lookup.Callback;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListArchivedCellRenderer implements ListCellRenderer {
	private static Logger log = LoggerFactory.getLogger(ListArchivedCellRenderer.class);

	protected static Color selectedBorderColor = new Color(255, 195, 135);
	protected static Color selectedBackgroundColor = new Color(255, 215, 175);
	protected static Color focusBorderColor = new Color(255, 135, 15);
	protected static Color defaultTopBorderColor = new Color(229, 229, 229);
	protected static Color defaultBottomBorderColor = new Color(217, 217, 217);

	protected static Border noFocusBorder = new CompoundBorder(new CompoundBorder(new EmptyBorder(0, 1, 0, 1), BorderFactory.createMatteBorder(0, 0, 1, 0, defaultBottomBorderColor)),
			BorderFactory.createMatteBorder(1, 0, 0, 0, defaultTopBorderColor));

	private static final Border SAFE_NO_FOCUS_BORDER = noFocusBorder;

	/**
	 * With a security manager present, the final constant is returned, ignoring any later
	 * reassignment of the protected static field.
	 */
	private static Border getNoFocusBorder() {
		if (System.getSecurityManager() != null) {
			return SAFE_NO_FOCUS_BORDER;
		} else {
			return noFocusBorder;
		}
	}

	protected static Border focusBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, focusBorderColor);
	private static final Border SAFE_FOCUS_BORDER = BorderFactory.createMatteBorder(1, 1, 1, 1, focusBorderColor);

	private static Border getFocusBorder() {
		if (System.getSecurityManager() != null) {
			return SAFE_FOCUS_BORDER;
		} else {
			return focusBorder;
		}
	}

	protected static Border selectedBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, selectedBorderColor);

	/**
	 * pendingPaint stays true from when a repaint is posted until it starts running, so a burst of
	 * callbacks posts a single runnable.
	 */
	private AtomicBoolean pendingPaint = new AtomicBoolean(false);
	private ConcurrentLinkedQueue<Rectangle> dirtyRegions = new ConcurrentLinkedQueue<Rectangle>();

	// Repaints the visible union of all queued dirty regions in one pass
	private Runnable paintRunnable = new Runnable() {
		public void run() {
			// It is cleared before the queue is drained, so a callback arriving during the drain
			// schedules a fresh pass instead of being lost.
			pendingPaint.set(false);
			Rectangle visible = list.getVisibleRect();
			Rectangle union = null;
			Rectangle r;
			while ((r = dirtyRegions.poll()) != null) {
				// Regions outside the visible area are dropped. For example, queued regions at
				// y=20 and y=60, each 20 high, merge into one strip from y=20 to y=80.
				if (visible.intersects(r)) {
					if (union == null) {
						union = r;
					} else {
						union = union.union(r);
					}
				}
			}
			if (union != null) {
				list.paintImmediately(union);
			}
		}
	};

	private void schedulePaint() {
		if (pendingPaint.compareAndSet(false, true)) {
			SwingUtilities.invokeLater(paintRunnable);
		}
	}

	private ListArchivedPanel2 panel = new ListArchivedPanel2();
	private JList list;
	private ArchiveConfig config;
	private Query highlightQuery;

	public ListArchivedCellRenderer(ArchiveConfig config, JList list) {
		this.config = config;
		this.list = list;
	}

	public Component getListCellRendererComponent(final JList list, Object value, final int index, boolean isSelected,
			boolean cellHasFocus) {
		ListArchivedModel model;
		try {
			model = ListArchivedModelFactory.getListArchivedModel(config, (Hash) value, highlightQuery, new Callback() {
				public void callback(Object object) {
					// Only the leftmost 135 pixels of the cell are marked dirty, not the full row
					// width.
					Rectangle bounds = list.getCellBounds(index, index);
					bounds.width = 135;
					dirtyRegions.add(bounds);
					schedulePaint();
				}

				public void error(Throwable e) {
					log.error(e.getMessage(), e);
				}
			});
		} catch (Exception e) {
			// If the factory throws, an empty model is used so the cell still renders.
			model = new ListArchivedModel();
		}
		panel.setModel(model);
		panel.setComponentOrientation(list.getComponentOrientation());

		if (isSelected) {
			panel.setBackground(selectedBackgroundColor);
			panel.setForeground(list.getSelectionForeground());
		} else {
			panel.setBackground(Color.white);
			panel.setForeground(Color.black);
		}
		
		panel.setEnabled(list.isEnabled());
		panel.setFont(list.getFont());

		Border border = null;
		// Focus takes precedence over selection for the border, while the background still follows
		// selection.
		if (cellHasFocus) {
			border = getFocusBorder();
		} else if (isSelected) {
			border = selectedBorder;
		} else {
			border = getNoFocusBorder();
		}
		
		panel.setBorder(border);

		return panel;
	}

	public void setHighlightQuery(Query highlightQuery) {
		this.highlightQuery = highlightQuery;
	}

	public Query getHighlightQuery() {
		return highlightQuery;
	}

	public static class ArchiveHashQuery {
		private ArchiveConfig archive;
		private Query query;
		private Hash hash;

		public ArchiveHashQuery(ArchiveConfig archive, Hash hash, Query query) {
			this.archive = archive;
			this.hash = hash;
			this.query = query;
		}

		@Override
		public int hashCode() {
			// Hashing and equality cover all three fields; a null query equals only another null
			// query.
			return hash.hashCode() + archive.hashCode() + (query != null ? query.hashCode() : 0);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ArchiveHashQuery) {
				ArchiveHashQuery adq = (ArchiveHashQuery) o;
				return archive.equals(adq.archive) && hash.equals(adq.hash)
						&& (query == null ? adq.query == null : query.equals(adq.query));
			}
			return false;
		}
	}
}
