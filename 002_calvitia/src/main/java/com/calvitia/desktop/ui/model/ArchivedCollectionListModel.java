/*
 * Backs a Swing list with a replaceable list of Hash values, reporting a null list as empty and
 * notifying listeners when the whole list is swapped or when one row changes.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.hash.Hash;

import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model backed by a list of {@link Hash} entries.
 */
public class ArchivedCollectionListModel extends AbstractListModel {
	private static final long serialVersionUID = -7063247558952918534L;

	private List<Hash> list;

	public Object getElementAt(int index) {
		return list.get(index);
	}

	public int getSize() {
		if (list == null) {
			return 0;
		} else {
			return list.size();
		}
	}

	public void setList(List<Hash> list) {
		this.list = list;
		fireContentsChanged(this, 0, getSize());
	}
	
	/**
	 * Notifies listeners that only the row at index changed, so just that cell is redrawn.
	 */
	public void updateCell(int index) {
		super.fireContentsChanged(this,  index,  index);
	}

}
