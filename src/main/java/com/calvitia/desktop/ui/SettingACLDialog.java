package com.calvitia.desktop.ui;

/**
 * Shown while the sharing settings of a cloud are being stored.
 */
public class SettingACLDialog extends WaitDialog {

	public SettingACLDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal, "Updating Sharing", "Updating the sharing settings of the cloud, please wait...");
	}
}
