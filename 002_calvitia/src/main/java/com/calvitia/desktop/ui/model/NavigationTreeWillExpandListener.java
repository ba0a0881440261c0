/*
 * Fills context nodes with children just before Swing expands them, using the tree's current
 * filter. Other node types expand with no work here, and collapsing is never vetoed.
 */
package com.calvitia.desktop.ui.model;

import java.io.IOException;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationTreeWillExpandListener implements TreeWillExpandListener {

    private static Logger log = LoggerFactory.getLogger(NavigationTreeWillExpandListener.class);
    private NavigationTree tree;

    public NavigationTreeWillExpandListener(NavigationTree tree) {
        this.tree = tree;
    }

    public void treeWillCollapse(TreeExpansionEvent arg0) throws ExpandVetoException {

    }

    /**
     * An IOException is only logged and not turned into an ExpandVetoException, so the node still
     * expands with whatever children it already had.
     */
    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {

        Object node = event.getPath().getLastPathComponent();

        if (node instanceof ContextFacetNode) {
            try {
                ((ContextFacetNode) node).expand(tree.getCurrentFilter());
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
