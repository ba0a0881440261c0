/*
 * Backs up one ArchiveConfig. It marks the backup as in progress and runs the archive's analyses.
 * If the archive manager needs it, an encryption update runs synchronously first. It then syncs
 * with this activity as the progress listener. A failed login closes the panel and ends quietly
 * with the status set back to BACKUP_NEEDED. Other errors are recorded on the config and rethrown,
 * so AbstractActivity.call publishes an error event. On every path, the finally block stamps the
 * backup time, schedules the next backup, stores the config and refreshes the navigation buttons.
 */
package com.calvitia.desktop.activity.impl;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.desktop.activity.AbstractActivity;
import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

import javax.security.auth.login.FailedLoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity to backup the given ArchiveConfig
 */
public class BackupActivity extends AbstractActivity implements ArchiveSchema {

	private static Logger log = LoggerFactory.getLogger(SyncActivity.class);
	public static String EXPORT_VERSION_FILE_NAME = ".calvitia_export_version";

	public static Property<String> VERSION_BASIS = new Property<String>("exportVersionBasis", ValueType.KEYWORD);
	public static Property<Boolean> EXPORTABLE_VERSION = new Property<Boolean>("exportableVersion",
			ValueType.BOOLEAN);

	ArchiveConfig config;

	public BackupActivity(ArchivePanel panel, ArchiveConfig config) {
		super(panel);
		this.config = config;
	}

	protected Object doActivity() throws Exception {
		try {
			log.debug("BackupActivity running");

			config.setBackupStatus(ArchiveConfig.BackupStatus.BACKUP_IN_PROGRESS);
			panel.updateNavButtons();
			// Perform Analysis
			setProgress(-1f, "Analyzing ...");
			if (log.isDebugEnabled()) {
				log.debug("Doing analysis");
			}
			config.getArchiveManager().getArchive().performAnalyses();
			if (log.isDebugEnabled()) {
				log.debug("Analysis complete");
			}

			// Update encryption if it needs it
			if (config.getArchiveManager().needsEncryptionUpdate()) {
				if (log.isDebugEnabled()) {
					log.debug("Updating encryption");
				}
				setProgress(-1f, "Updating Encryption ...");
				// Runs on this worker thread and returns only when the update ends; its failure
				// arrives as an ExecutionException and is handled by the general catch below.
				ActivityService.instance.doActivityBlocking(new UpdateEncryptionActivity(config.getArchiveManager(), "Update Encryption", panel));
			}

			// Perform Backup
			if (log.isDebugEnabled()) {
				log.debug("Backing up");
			}
			// Passing this as the listener sends sync progress through setProgress to the event
			// bus and the panel.
			config.getArchiveManager().sync( true, true, false, this);
			config.setLastBackupError(null);
			if (log.isDebugEnabled()) {
				log.debug("Backup finished successfully");
			}
			// Announce success
			config.setBackupStatus(ArchiveConfig.BackupStatus.BACKUP_COMPLETE);
		} catch (FailedLoginException e) {
			log.info("Sync failed login, password may have changed on remote side", e);
			// Close the panel
			if (panel != null) {
				panel.close();
			}
			config.setLastBackupError("Password has changed, cannot complete sync");
			config.setBackupStatus(ArchiveConfig.BackupStatus.BACKUP_NEEDED);
			// Returning instead of throwing means call() publishes a success event for this run.
			return null;
		} catch (Exception e) {
			log.error("Error performing sync", e);
			config.setLastBackupError(e.getMessage());
			config.setBackupStatus(ArchiveConfig.BackupStatus.BACKUP_NEEDED);
			throw e;
		} finally {
			// Runs after the rethrow as well, so even a failed backup is stored with a time and a
			// next schedule.
			config.setLastBackupTime(System.currentTimeMillis());
			config.scheduleNextBackup(false);
			config.store();
			panel.updateNavButtons();
		}
		return null;
	}

	@Override
	protected String getDescription() {
		return "Backing up " + config.getLabel();
	}
}
