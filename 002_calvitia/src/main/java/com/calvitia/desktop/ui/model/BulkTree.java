package com.calvitia.desktop.ui.model;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTree;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class BulkTree extends JTree {
	/**
	 * Depth of nested bulk expansions; while above zero, repaint and expansion events are held
	 * back.
	 */
	final AtomicInteger bulkOpCount = new AtomicInteger(0);

	public void expandPaths(Collection<TreePath> paths) {
		bulkOpCount.incrementAndGet();
		try {
			for (TreePath path : paths) {
				// Each call would normally fire will-expand and expanded events per path; the
				// counter suppresses them here.
				super.setExpandedState(path, true);
			}
		} finally {
			bulkOpCount.decrementAndGet();
		}
		// This will do the actual expansion in the UI
		fireTreeExpanded(new TreePath( new Object[]{getModel().getRoot()}));
		super.repaint();
	}

	/**
	 * overridden so we can control firing repaint()
	 */
	public void repaint() {
		// The null check is needed because JTree's constructor can call this before subclass
		// fields are initialised.
		if (bulkOpCount == null || bulkOpCount.get() == 0) {
			super.repaint();
		}
	}

	/**
	 * overridden so we can control firing fireTreeExpanded
	 */
	public void fireTreeExpanded(TreePath path) {
		if (bulkOpCount == null || bulkOpCount.get() == 0) {
			super.fireTreeExpanded(path);
		}
	}

	/**
	 * overridden so we can control fireTreeWillExpand
	 */
	public void fireTreeWillExpand(TreePath path) throws ExpandVetoException {
		if (bulkOpCount == null || bulkOpCount.get() == 0) {
			super.fireTreeWillExpand(path);
		}
	}
}
