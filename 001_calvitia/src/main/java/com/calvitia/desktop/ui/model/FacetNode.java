/*
 * Wraps a query facet in a Swing tree node and turns the tree's selection into a set of matching
 * document bits. A node uses its own facet when its path is selected, or when no other selection
 * in its top-level group conflicts. Otherwise it falls back to its children and combines their
 * sets with AND or OR, as chosen at construction. Equality and hashing follow the wrapped facet.
 */
package com.calvitia.desktop.ui.model;

import java.io.IOException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.util.OpenBitSet;

public class FacetNode extends DefaultMutableTreeNode {
	private boolean and;
	protected NavigationTree tree;
	private String fullString;
	private boolean noSelectionMatchesAll;
	
	public FacetNode(NavigationTree tree, NavigationTreeNodeFactory.QueryFacet facet, boolean and) {
		super(facet);
		this.tree = tree;
		this.and = and;
	}
	
	public OpenBitSet getNodeBitSet(IndexReader reader, TreeSelectionModel selectionModel) throws IOException {
		OpenBitSet set = null;
		TreeNode[] path = this.getPath();
		
		if (path.length > 1) {
			boolean useFacet = selectionModel.isPathSelected(new TreePath(path));
			boolean hasSelection = useFacet;
			
			// see if all paths that interfere with this one are selected
			if (! useFacet) {
				TreePath[] paths = selectionModel.getSelectionPaths();
				useFacet = true;
				
				if (paths != null) {
					for (TreePath p : paths) {
						// This checks a selection deeper than a group node, in the same group. If
						// it is exactly this node's depth-3 ancestor, it counts as selecting this
						// node. Any other such selection blocks this facet, for example a sibling
						// [root, group, Y] for this node [root, group, X].
						if ((p.getPathCount() > 2) && p.getPathComponent(0).equals(path[0]) && p.getPathComponent(1).equals(path[1])) {
							if ((path.length > 3) && (p.getPathCount() == 3) && p.getPathComponent(2).equals(path[2])) {
								hasSelection = true;
							} else {
								useFacet = false;
								break;
							}
						}
					}
				}
			}
			
			if (useFacet) {
				if ((! noSelectionMatchesAll) || hasSelection) {
					NavigationTreeNodeFactory.QueryFacet facet = (NavigationTreeNodeFactory.QueryFacet)getUserObject();
					
					if (facet != null) {
						set = facet.getBitSet(reader);
					}
				} else {
					// With the flag set and nothing selected, the node adds no constraint and
					// returns null.
					return null;
				}
			}
		} 
		
		if ((set == null) && (children != null)) {
			for (Object node : children) {
				OpenBitSet sub = ((FacetNode)node).getNodeBitSet(reader, selectionModel);
				
				if (sub != null) {
					if (set == null) {
						// The first child's set is cloned so the and/or below never alters a set a
						// child returned.
						set = (OpenBitSet)sub.clone();
					} else {
						if (and) {
							set.and(sub);
						} else {
							set.or(sub);
						}
					}
				}
			}
		}
		
		return set;
	}
	
	public int hashCode() {
		if (userObject != null) {
			return userObject.hashCode();
		} else {
			return -1;
		}
	}
	
	public boolean equals(Object o) {
		if (o instanceof FacetNode) {
			FacetNode f = (FacetNode)o;
			
			if (userObject == null) {
				return f.userObject == null;
			} else {
				return userObject.equals(f.userObject);
			}
		} else {
			return false;
		}
	}
	
	public String toFullString() {
		if (fullString == null) {
			return toString();
		} else {
			return fullString;
		}
	}

	public void setFullString(String fullString) {
		this.fullString = fullString;
	}

	public void setNoSelectionMatchesAll(boolean noSelectionMatchesAll) {
		this.noSelectionMatchesAll = noSelectionMatchesAll;
	}

	public boolean isNoSelectionMatchesAll() {
		return noSelectionMatchesAll;
	}
}
