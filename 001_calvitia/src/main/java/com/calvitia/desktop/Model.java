/*
 * Holds the state of one archive view: the hashes shown, the selected position among them, and the
 * title, query, sort and tree paths used to display and compare views. View.getModelView reads the
 * index and item to choose a view, and may build a fresh Model for a query, collection or mbox
 * item. clone is shallow, so copies share the content and path lists.
 */
package com.calvitia.desktop;

import com.calvitia.archive.Archive;
import com.calvitia.archive.Archived;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.hash.Hash;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.swing.tree.TreePath;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

public class Model implements Cloneable {

  private ArchiveConfig archiveConfig;
	
	private List<Hash> content;
	/**
	 * -1 means no single item is selected; View.getModelView then shows the content as a list.
	 */
	private int index = -1;
	
	private String title;
	private String queryLabel;
	private Query query;
	private Sort sort;
	private List<TreePath> selectedPaths;
	private List<TreePath> expandedPaths;

	public Model() {

	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setContent(List<Hash> content) {
		this.content = content;
	}
	
	public List<Hash> getContent() {
		return content;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
	
	/**
	 * Checked exceptions from the lookup are wrapped in RuntimeException, so callers need not
	 * declare them.
	 */
	public Archive getArchive() {
	  try {
  	  return getArchiveConfig().getArchiveManager().getArchive();
	  } catch (Exception e) {
	    throw new RuntimeException(e);
	  }		
	}
	
	/**
	 * index must lie within content's bounds; with the default -1, get throws.
	 */
	public Hash getItem() {
		return content.get(index);
	}
	
	public Archived getArchivedItem() throws IOException, GeneralSecurityException {
		return getArchiveConfig().getArchiveManager().getArchive().getArchived(getItem());
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Equality covers content, title, query label, selected paths and sort. Query, index, expanded
	 * paths and archive config play no part, so two models that differ only in those compare
	 * equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof Model) {
			Model m = (Model) o;
			return equals(content, m.content) &&
			  equals(title, m.title) &&
			  equals(queryLabel, m.queryLabel) &&
			  equals(selectedPaths, m.selectedPaths) &&
			  equals(sort, m.sort);
		}
		return false;
	}
	
	/**
	 * Null-safe comparison: two nulls are equal, and null never equals a non-null value.
	 */
	private boolean equals(Object o1, Object o2) {
		if (o1 == null) return o2 == null;
		return o1.equals(o2);
	}
	
	public void setQueryLabel(String query) {
		this.queryLabel = query;
	}
	
	public String getQueryLabel() {
		return queryLabel;
	}

	public void setSelectedPaths(List<TreePath> selectedPaths) {
		this.selectedPaths = selectedPaths;
	}

	public List<TreePath> getSelectedPaths() {
		return selectedPaths;
	}

	public void setExpandedPaths(List<TreePath> expandedPaths) {
		this.expandedPaths = expandedPaths;
	}

	public List<TreePath> getExpandedPaths() {
		return expandedPaths;
	}
	
	public void setQuery(Query query) {
		this.query = query;
	}
	
	public Query getQuery() {
		return query;
	}
	
	public void setSort(Sort sort) {
		this.sort = sort;
	}
	
	public Sort getSort() {
		return sort;
	}

  public void setArchiveConfig(ArchiveConfig archiveConfig) {
    this.archiveConfig = archiveConfig;
  }

  public ArchiveConfig getArchiveConfig() {
    return archiveConfig;
  }
	
}
