/*
 * Tree node for one tag in a "/"-separated hierarchy, whose facet matches documents with that tag.
 * Child tags are fetched from the archive on the first getChildCount call and kept only when they
 * have results under the tree's current filter. Tags ending in "/" act as branches, and all others
 * as leaves.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.util.OpenBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagFacetNode extends FacetNode implements ArchiveSchema {

    private static Logger log = LoggerFactory.getLogger(ContextFacetNode.class);

    String tag;
    Archive archive;
    boolean expanded = false;

    /**
     * Returns the last path segment with its trailing "/" kept. The search starts at length - 2 to
     * step over that slash, so "a/b/" gives "b/", "a/b" gives "b", and "a/" or "/" is returned
     * unchanged.
     */
    public static String getLabel(String tag) {

        int length = tag.length();
        // is not the root.
        if (length > 1) {
            int index = tag.lastIndexOf("/", length - 2);
            if (index > -1) {
                return tag.substring(index + 1);
            }
        }

        return tag;
    }

    public TagFacetNode(NavigationTree tree, Archive archive, String tag) {
        super(tree, new NavigationTreeNodeFactory.QueryWrapperFacet(getLabel(tag), TAG.getQuery(tag)), false);
        this.tag = tag;
        this.archive = archive;
    }

    public int getChildCount() {

        if (!expanded) {
            // The flag is set before loading, so children are added at most once and a failed load
            // is not retried.
            expanded = true;
            try {
                List<String> tags = archive.getValues(TAG, tag, "/");
                OpenBitSet filter = tree.getCurrentFilter();

                for (String childTag : tags) {
                    TagFacetNode tfn = new TagFacetNode(tree, archive, childTag);
                    NavigationTreeNodeFactory.QueryWrapperFacet tf = (NavigationTreeNodeFactory.QueryWrapperFacet) tfn.getUserObject();
                    if (NavigationTreeNodeFactory.hasResults(tf, archive, filter)) {
                        add(tfn);
                    }
                }

            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }

        return super.getChildCount();
    }

    public boolean isLeaf() {
        return !tag.endsWith("/");
    }

    /**
     * Identity is the full tag path rather than the label, so two nodes for the same tag compare
     * equal.
     */
    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TagFacetNode) {
            TagFacetNode n = (TagFacetNode) o;
            return this.tag.equals(n.tag);
        }

        return false;
    }

    @Override
    public String toFullString() {
        return tag;
    }
}
