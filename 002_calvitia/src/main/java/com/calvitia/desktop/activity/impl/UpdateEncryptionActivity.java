/*
 * Asks the archive manager to update encryption, reopens the panel when that reports a change, and
 * returns the flag.
 */
package com.calvitia.desktop.activity.impl;

import com.calvitia.archive.ArchiveManager;
import com.calvitia.desktop.activity.AbstractActivity;
import com.calvitia.desktop.ui.ArchivePanel;

public class UpdateEncryptionActivity extends AbstractActivity<Boolean> {
	
	ArchiveManager manager;
	String label;

	public UpdateEncryptionActivity(ArchiveManager manager, String label, ArchivePanel panel) {
		super(panel);
		this.manager = manager;
		this.label = label;
	}

	@Override
	protected Boolean doActivity() throws Exception {
		boolean updated = manager.updateEncryption(this);
		// The panel may be null, and then only the result is returned.
		if (updated && panel != null)
			panel.reopen();
		return updated;
	}

	@Override
	protected String getDescription() {
		return "Updating encryption for " + label;
	}

}
