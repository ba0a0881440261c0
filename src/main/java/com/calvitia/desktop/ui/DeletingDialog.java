package com.calvitia.desktop.ui;

/**
 * Shown while a cloud and all its archives are being deleted.
 */
public class DeletingDialog extends WaitDialog {

	public DeletingDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal, "Deleting Cloud", "Deleting the cloud and all of its archives, this may take a while...");
	}
}
