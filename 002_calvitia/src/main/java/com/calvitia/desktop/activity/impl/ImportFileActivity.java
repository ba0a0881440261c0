package com.calvitia.desktop.activity.impl;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveManager;
import com.calvitia.archive.Archived;
import com.calvitia.archive.ArchivedReference;
import com.calvitia.archive.FileArchiver;
import com.calvitia.desktop.activity.AbstractActivity;
import com.calvitia.desktop.activity.AnalysisService;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.ArchivePanel;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportFileActivity extends AbstractActivity<Archived> {
	private static Logger log = LoggerFactory.getLogger(ImportFileActivity.class);

	private File file;

	int factor = 1;
	int goal = 0;
	int progress = 0;

	String label;

	public ImportFileActivity(File file, ArchivePanel archivePanel) {
		super(archivePanel);
		this.file = file;
	}

	@Override
	protected Archived doActivity() throws Exception {

		// Setup a file archiver
		ArchiveConfig archiveConfig = panel.getArchiveConfig();
		final FileSystemView view = FileSystemView.getFileSystemView();
		final boolean filterHidden = archiveConfig.isFilterHidden();
		String filterSpec = archiveConfig.getFilterSpec();

		// Convert the user's filter spec to a regexp:

		// First quote any period, asterisks will be handled separately
		filterSpec = filterSpec.replaceAll("\\.", "\\\\.");

		// Convert * to .*
		filterSpec = filterSpec.replaceAll("\\*", ".*");

		// Now convert line breaks to alternations.
		filterSpec = filterSpec.replaceAll("\\s*[\\r\\n]+\\s*", "|");

		// Lastly, make the match case insensitive and multiline.
		filterSpec = "(?im)".concat(filterSpec);

		final Pattern blockPattern = Pattern.compile(filterSpec);

		final FileArchiver fileArchiver = new FileArchiver();
		fileArchiver.setFileFilter(new FileFilter() {
			public boolean accept(File file) {
				if (filterHidden && view.isHiddenFile(file))
					return false;
				if (file.isDirectory() && ArchiveManager.isArchive(file))
					return false;
				// Skip the export version file used by synchronization.
				if (SyncActivity.EXPORT_VERSION_FILE_NAME.equals(file.getName()))
					return false;
				boolean matched = blockPattern.matcher(file.getName()).matches();
				return !matched;
			}

		});

		if (log.isDebugEnabled())
			log.debug("Starting file " + file);
		ArchivedReference reference;
		try {
			URI context = archiveConfig.getContext();
			URI furi = file.toURI();
			URI relative = context.relativize(furi);
			String abs;
			if (relative.isAbsolute())
				abs = relative.toString();
			else
				abs = "/".concat(relative.toString());

			if (file.isDirectory()) {
				if (!abs.endsWith("/"))
					abs = abs.concat("/");
			}

			Archive archive = archiveConfig.getArchiveManager().getArchive();
			reference = fileArchiver.store(file, abs, archive, this);
		} finally {
			if (log.isDebugEnabled())
				log.debug("Done with file " + file);
			AnalysisService.analyze(panel);
		}

		return reference;
	}

	@Override
	protected String getDescription() {
		return "Import " + file.getPath();
	}

}
