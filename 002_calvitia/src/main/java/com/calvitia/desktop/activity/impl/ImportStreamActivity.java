/*
 * Stores an input stream in the panel's archive using a StreamArchiver, passing this activity
 * along, and returns the resulting Archived entry.
 */
package com.calvitia.desktop.activity.impl;

import com.calvitia.archive.Archive;
import com.calvitia.archive.Archived;
import com.calvitia.archive.StreamArchiver;
import com.calvitia.desktop.activity.AbstractActivity;
import com.calvitia.desktop.activity.AnalysisService;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.ArchivePanel;

import java.io.InputStream;

public class ImportStreamActivity extends AbstractActivity<Archived> {
	private InputStream stream;

	public ImportStreamActivity(ArchivePanel panel, InputStream stream) {
		super(panel);
		this.stream = stream;
	}

	@Override
	protected Archived doActivity() throws Exception {
		StreamArchiver archiver = new StreamArchiver();
		ArchiveConfig archiveConfig = panel.getArchiveConfig();
		Archive archive = archiveConfig.getArchiveManager().getArchive();
		try {
			return archiver.store(stream, archive, this);
		} finally {
			panel.refresh();
			AnalysisService.analyze(panel);
		}
	}

	@Override
	protected String getDescription() {
		return "Importing stream";
	}
}
