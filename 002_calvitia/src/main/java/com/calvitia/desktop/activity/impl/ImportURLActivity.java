/*
 * Archives the content at a URL into the panel's archive and returns the Archived entry. The
 * URLArchiver is limited by the home archive manager's bandwidth manager.
 */
package com.calvitia.desktop.activity.impl;

import com.calvitia.archive.Archive;
import com.calvitia.archive.Archived;
import com.calvitia.archive.URLArchiver;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.activity.AbstractActivity;
import com.calvitia.desktop.activity.AnalysisService;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.ArchivePanel;

import java.net.URL;

public class ImportURLActivity extends AbstractActivity<Archived> {
	private URL url;

	public ImportURLActivity(ArchivePanel panel, URL url) {
		super(panel);
		this.url = url;
	}

	@Override
	protected Archived doActivity() throws Exception {

		URLArchiver archiver = new URLArchiver();
		// The bandwidth manager comes from the home archive manager, not from the panel's archive.
		archiver.setBandwidthManager(CalviTiaFrame.instance.getHomeArchiveManager().getBandwidthManager());
		ArchiveConfig archiveConfig = panel.getArchiveConfig();
		Archive archive = archiveConfig.getArchiveManager().getArchive();

		try {
			return archiver.store(url, archive, this);
		} finally {
			panel.refresh();
			AnalysisService.analyze(panel);
		}
	}

	@Override
	protected String getDescription() {
		return "Importing " + url;
	}
}
