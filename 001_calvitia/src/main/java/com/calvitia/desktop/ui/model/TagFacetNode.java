/*
 * Represents one node in the tag hierarchy, where tags are paths separated by "/" and a tag ending
 * in "/" can hold children. The node's facet matches documents carrying the tag. Children load the
 * first time getChildCount is called, using the tree's current filter, and only those with results
 * are added. Nodes are equal when their tag strings are equal.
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
	
	private static Logger log = 
		LoggerFactory.getLogger(ContextFacetNode.class);
	
	String tag;
	Archive archive;
	boolean expanded = false;
	
	public TagFacetNode(NavigationTree tree, Archive archive, String tag) {
		super(tree, new NavigationTreeNodeFactory.QueryWrapperFacet(getLabel(tag), TAG.getQuery(tag)), false);
		this.tag = tag;
		this.archive = archive;
	}
	
	// last path segment of the tag, ignoring a trailing "/"
	public static String getLabel(String tag) {
		int l = tag.length();
		if (l > 1) {
			l = tag.lastIndexOf("/", l - 2);
			if (l > -1) {
				return tag.substring(l+1);
			}
		}
		return tag;
	}

	public int getChildCount() {
		if (!expanded) {
			// Set before loading, so a failed or partial load is not retried; after an IOException
			// the node keeps whatever children were added.
			expanded = true;
			try {
				List<String> tags = archive.getValues(TAG, tag, "/");
				OpenBitSet filter = tree.getCurrentFilter();
				for (String t : tags) {
					TagFacetNode tfn = new TagFacetNode(tree, archive, t);
					NavigationTreeNodeFactory.QueryWrapperFacet tf = (NavigationTreeNodeFactory.QueryWrapperFacet)tfn.getUserObject();
					if (NavigationTreeNodeFactory.hasResults(tf, archive, filter)) {
						add(tfn);
					}
				}
			} catch (IOException el) {
				log.error(el.getMessage(), el);
			}
			
		}
		return super.getChildCount();
	}
	
	public boolean isLeaf() {
		// Only a tag ending in "/" can be expanded.
		return !tag.endsWith("/");
	}
	
	public boolean isAncestorOrSelf(String descendant) {
		// A folder tag matches itself and any tag under it; a plain tag matches only itself.
		if (tag.endsWith("/")) {
			return descendant.startsWith(tag);
		} else {
			return descendant.equals(tag);
		}
	}
	
	public int hashCode() {
		return tag.hashCode();
	}
	
	public boolean equals(Object o) {
		if (o instanceof TagFacetNode) {
			TagFacetNode n = (TagFacetNode)o;
			return tag.equals(n.tag);
		}
		return false;
	}

	public String toFullString() {
		return tag;
	}
}
