/*
 * Imports the messages selected in the desktop Mail application: an AppleScript run through
 * osascript returns the id of each selected message, one per line, and find looks up each
 * non-empty id as an .emlx file under ~/Library/Mail. The panel is then refreshed and analysis is
 * started for it.
 */
package com.calvitia.desktop.activity.impl;

import com.calvitia.archive.Archived;
import com.calvitia.archive.FileArchiver;
import com.calvitia.desktop.activity.AbstractActivity;
import com.calvitia.desktop.activity.AnalysisService;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.desktop.util.DesktopIntegration;

public class ImportAppleMailActivity extends AbstractActivity<Archived> {
	public ImportAppleMailActivity(ArchivePanel panel) {
		super(panel);
	}

	@Override
	protected Archived doActivity() throws Exception {
		setProgress(-1, "Getting message");
		String result = DesktopIntegration.executeCommand("osascript", "-e",
			"tell application \"Mail\"\n" +
			"set _sel to get selection\n" +
			"set result to \"\"\n" +
			"repeat with _mesg in _sel\n" +
			"set result to result & _mesg's id & return\n" +
			"end repeat\n" +
			"end tell");
		// Splitting on whitespace removes the return separators; an empty result yields one empty
		// id, which the loop skips.
		String[] ids = result.split("\\s+");
		new FileArchiver();
		for(String id : ids) {
			if (id.length() > 0) {
				DesktopIntegration.executeCommand(
						"find", "~/Library/Mail", "-name", id.concat(".emlx"));
			}
		}
		ArchiveConfig archiveConfig = panel.getArchiveConfig();
		archiveConfig.getArchiveManager().getArchive();
		Archived archived = null;
		panel.refresh();
		AnalysisService.analyze(panel);
		return archived;
	}

	@Override
	protected String getDescription() {
		return "Importing Mail Message";
	}
}
