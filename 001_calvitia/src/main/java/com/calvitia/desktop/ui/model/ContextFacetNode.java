/*
 * Shows one context as a facet node whose children load lazily. A context is "/" or a string such
 * as one starting with url: or mail:. The label is a fixed name for known roots. Otherwise it is
 * the context with its parent's prefix removed and then URL-decoded. The archive supplies the
 * children the first time the child count is asked for. Only children with results under the
 * tree's current filter are kept. Nodes compare and hash by their context string alone.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.metadata.Facet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.lucene.util.OpenBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextFacetNode extends FacetNode implements ArchiveSchema {
	private static Logger log = LoggerFactory.getLogger(ContextFacetNode.class);
	
	String context;
	Archive archive;
	boolean expanded = false;
	
	public ContextFacetNode(NavigationTree tree, Archive archive, String context, String parentContext) {
		super(tree, new NavigationTreeNodeFactory.ContextFacet(getLabel(context, parentContext), context), false);
		this.context = context;
		this.archive = archive;
	}
	
	/**
	 * Example: context "/home/a%20b" with parent "/home/" gives "a b". A context that does not
	 * start with its parent is decoded whole.
	 */
	public static String getLabel(String context, String parentContext) {
		String label = getSpecialLabel(context);
		
		if (label != null) {
			return label;
		} else {
			String ct = context;
			
			if ((parentContext != null) && context.startsWith(parentContext)) {
				ct = context.substring(parentContext.length());
			}
			
			try {
				return URLDecoder.decode(ct, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return ct;
			}
		}
	}
	
	public static String getSpecialLabel(String context) {
		if (context.equals("/")) {
			return "Home Folder";
		} else if (context.equals("file:/")) {
			return "Other Folders";
		} else if (context.equals("url:")) {
			return "Web Site";
		} else if (context.equals("mail:")) {
			return "Mail Sender";
		} else if (context.equals("clip:")) {
			return "Scraps";
		} else if (context.startsWith("url:")) {
			return context.substring(4);
		} else if (context.startsWith("mail:")) {
			return context.substring(5);
		} else {
			return null;
		}
	}
	
	public String getContext() {
		return context;
	}
	
	public void expand(OpenBitSet filter) throws IOException {
		if (! expanded) {
			// The flag is set before the lookup, so a failing lookup is not retried and the node
			// stays childless.
			expanded = true;
			List<String> roots = archive.getValues(IO_PARENT, context, "/");
			
	        for (String root : roots) {
				ContextFacetNode node = new ContextFacetNode(tree, archive, root, context);
				// Each child is built first and kept only if its facet has matches within the
				// filter, so empty branches are hidden.
				if (NavigationTreeNodeFactory.hasResults((Facet)node.getUserObject(), archive, filter)) {
					add(node);
				}
			}
		}
	}
	
	@Override
	public int getChildCount() {
		if (! expanded) {
			try {
				// Expansion runs at most once, with whatever filter is current then, and later
				// filter changes do not reload this node. Because isLeaf calls this, just checking
				// for a leaf can query the archive.
				expand(tree.getCurrentFilter());
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		return super.getChildCount();
	}

	@Override
	public boolean isLeaf() {
		return getChildCount() == 0;
	}

	@Override
	public int hashCode() {
		return context.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ContextFacetNode) {
			ContextFacetNode n = (ContextFacetNode)o;
			return context.equals(n.context);
		} else {
			return false;
		}
	}
	
	public String toFullString() {
		String label = getSpecialLabel(context);
		
		if (label != null) {
			return label;
		} else {
			return context;
		}
	}
}
