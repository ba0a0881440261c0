/*
 * Renders each Cloud in a Swing list as the default label plus an icon chosen from its ACL:
 * public, shared, private, or a generic icon when no ACL is available. The icons are loaded once
 * as static resources, and the icon choice is static so it can be used outside the list.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.archive.s3.Cloud;
import com.calvitia.archive.s3.acl.ACL;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

public class CloudListCellRenderer extends DefaultListCellRenderer {
	public static ImageIcon privateIcon = new ImageIcon(
			CloudListCellRenderer.class.getResource("/private-icon.png"));
	public static ImageIcon publicIcon = new ImageIcon(
			CloudListCellRenderer.class.getResource("/public-icon.png"));
	public static ImageIcon sharedIcon = new ImageIcon(
			CloudListCellRenderer.class.getResource("/shared-icon.png"));
	public static ImageIcon genericIcon = new ImageIcon(
			CloudListCellRenderer.class.getResource("/generic-cloud.png"));

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		DefaultListCellRenderer label = (DefaultListCellRenderer) super
				.getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);
		Cloud cloud = (Cloud) value;
		label.setIcon(getCloudIcon(cloud));
		return label;
	}

	public static ImageIcon getCloudIcon(Cloud cloud) {
		ACL acl = null;
		// Any exception while fetching the ACL is swallowed and treated like a null ACL, so the
		// generic icon is shown and rendering goes on.
		try {
			acl = cloud.getACL();
		} catch (Exception e) {
		}
		if (acl == null) {
			return genericIcon;
		} else {
			if (acl.isPublic()) {
				return publicIcon;
			} else if (acl.isShared()) {
				return sharedIcon;
			} else {
				return privateIcon;
			}
		}
	}
}
