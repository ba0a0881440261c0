package com.calvitia.desktop.ui.model;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Used to render an icon on the left hand side of each list cell. 
 */
public class IconListRenderer extends DefaultListCellRenderer {
	private ImageIcon errorIcon = new ImageIcon(getClass().getResource("/iconError.png"));
	private Icon[] icons;
	
	public IconListRenderer(int listSize) {
		// Icon slots are fixed at construction; rows at or beyond listSize render without an icon.
		icons = new Icon[listSize];
	}
	
	public Component getListCellRendererComponent(JList list, 
			Object value, int index, 
			boolean isSelected, boolean cellHasFocus) {
		JLabel comp = (JLabel) super.getListCellRendererComponent(list, 
				value, index, isSelected, cellHasFocus);
		if (index < icons.length) {
			comp.setIcon(icons[index]);
		} else {
			comp.setIcon(null);
		}
		return comp;
	}
	
	public void setAll(Icon icon) {
		for (int i = 0; i < icons.length; i++) {
			icons[i] = icon;
		}
	}
	
	public void setIcon(int index, Icon icon) {
		// The index must be below listSize, otherwise this throws ArrayIndexOutOfBoundsException.
		icons[index] = icon;
	}
	
	/**
	 * Shows an error icon in the left hand side of the cell. 
	 */
	public void setError(int index) {
		icons[index] = errorIcon;
	}
	
	public void clearAll() {
		setAll(null);
	}
	
	public void clear(int index) {
		setIcon(index, null);
	}
}
