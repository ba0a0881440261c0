/*
 * Draws each navigation node's label followed by a superscript count of documents in both the
 * tree's current filter and the node's facet. The count is recomputed from the archive's bit sets
 * on every call.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.archive.Archive;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.apache.lucene.util.OpenBitSet;

@SuppressWarnings("serial")
public class NavigationTreeNodeRenderer extends DefaultTreeCellRenderer {

    private JLabel invisible;
    private Archive archive;

    public NavigationTreeNodeRenderer(Archive archive) {
        this.archive = archive;

        invisible = new JLabel();
        this.invisible.setVisible(false);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        JLabel component = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        FacetNode node = (FacetNode) value;

        try {
            OpenBitSet current = ((NavigationTree) tree).getCurrentFilter();

            OpenBitSet facetBits = null;
            if (node.getUserObject() != null) {
                facetBits = archive.getBitSet((NavigationTreeNodeFactory.QueryFacet) node.getUserObject());
            }

            long count;

            if (facetBits != null) {
                // Counts the shared bits without building a new set. A node without a facet shows
                // the size of the whole current filter instead.
                count = OpenBitSet.intersectionCount(current, facetBits);
            } else {
                count = current.cardinality();
            }

            // The superclass has already set the node's text, which is wrapped together with the
            // count into an HTML label.
            component.setText("<html>" + component.getText() + " <super>" + count + "</super></html>");

            return component;

        } catch (Exception e) {
            // This Swing callback cannot declare checked exceptions, so index errors are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

}
