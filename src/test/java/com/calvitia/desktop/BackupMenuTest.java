/*
 * Drives backup work from the window: choosing a folder backup, running it, scheduling it, joining
 * the backup into a second tab, syncing that tab and refreshing the first. The archive and its
 * clip come from ItemMenuTest helpers. All steps share one backup folder under the fixture's home,
 * and each step waits for the state the previous one produced. The helpers below open an Archive
 * Settings panel by menu index and pick a folder in the file chooser.
 */
package com.calvitia.desktop;

import static com.calvitia.desktop.DesktopFixture.*;
import static com.calvitia.desktop.ItemMenuTest.*;
import static org.junit.Assert.*;

import com.calvitia.archive.ArchiveManager;
import com.calvitia.desktop.activity.ActivityFuture;
import com.calvitia.desktop.activity.impl.SyncActivity;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.desktop.ui.ArchivePreferencesDialog;
import com.calvitia.desktop.ui.FileChooserDialog;
import com.calvitia.desktop.ui.RestoreArchiveDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Backup jobs from the window: a folder backup chosen in Archive Settings > Backup, File > Backup, a schedule from
 * Archive Settings > Schedule, File > Join Backup into a second tab, File > Sync there and File > Refresh here.
 */
public class BackupMenuTest {

	/**
	 * Clicks item index of the Archive Settings menu later on the event thread and returns the
	 * preferences dialog it opens. Index 3 is Backup and 4 is Schedule.
	 */
	static ArchivePreferencesDialog archiveSettings(int panel) throws Exception {
		final JMenu settings = get(frame(), "archiveSettingsMenu");
		final int index = panel;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				settings.getItem(index).doClick(0);
			}
		});
		return waitFor(ArchivePreferencesDialog.class);
	}

	/**
	 * Sets the chooser's selection to dir on the event thread, then confirms with its OK button.
	 */
	static void choose(final File dir) throws Exception {
		final FileChooserDialog chooser = waitFor(FileChooserDialog.class);
		edt(new Callable<Void>() {
			public Void call() {
				chooser.setSelectedFile(dir);
				return null;
			}
		});
		click(chooser, "okButton");
	}

	@Test
	public void backupScheduleJoinSyncAndRefresh() throws Exception {
		final ArchivePanel original = archiveWithClip("Backed", "heron legs");
		final ArchiveConfig config = original.getArchiveConfig();
		final File backup = Files.createTempDirectory(home.toPath(), "backup").toFile();

		ArchivePreferencesDialog apd = archiveSettings(3); // Backup
		click(apd, "diskBackupRadioButton");
		choose(backup);
		click(apd, "okButton");
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The backup is set up once the config's remote directory equals the chosen
				// folder's URI and the panel is unlocked again.
				return backup.toURI().equals(config.getRemoteDirectory()) && original.isAuthenticated();
			}
		});
		click(frame(), "backupMenuItem");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return config.getBackupStatus() == ArchiveConfig.BackupStatus.BACKUP_COMPLETE;
			}
		});
		assertNull(config.getLastBackupError());
		// The finished backup leaves a full archive in the chosen folder.
		assertTrue(ArchiveManager.isArchive(backup));

		final ArchivePreferencesDialog schedule = archiveSettings(4);
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				DesktopFixture.<JCheckBox> get(schedule, "scheduleCheckBox").setSelected(true);
				DesktopFixture.<JSpinner> get(schedule, "intervalSpinner").setValue(5);
				DesktopFixture.<JComboBox> get(schedule, "intervalUnitComboBox").setSelectedIndex(2); // minutes
				return null;
			}
		});
		click(schedule, "okButton");
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The config's scheduled future must hold a pending sync activity.
				ActivityFuture<?> next = get(config, "future");
				return next != null && next.getActivity() instanceof SyncActivity && !next.isDone();
			}
		});
		ActivityFuture<?> next = get(config, "future");
		assertEquals(5 * 60000, config.getBackupInterval());
		// The next run is due about 300 s away; more than 200 s allows for the time taken so far.
		// Cancelling it keeps it from firing during the rest of the test.
		assertTrue(((java.util.concurrent.ScheduledFuture<?>) next).getDelay(TimeUnit.SECONDS) > 200);
		next.cancel(false);

		click(frame(), "restoreBackupMenuItem");
		final RestoreArchiveDialog restore = waitFor(RestoreArchiveDialog.class);
		click(restore, "folderButton");
		choose(backup);
		click(restore, "okButton");
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				ArchivePanel p = panel();
				// The joined tab is a new panel that has unlocked and already shows results from
				// the backup.
				return p != original && p.isAuthenticated() && hits(p, null) > 0;
			}
		});
		final ArchivePanel joined = panel();
		// With nothing filtered, both tabs must show the same number of hits.
		assertEquals(hits(original, null), hits(joined, null));

		pasteClip(joined, "egret plumes");
		final long synced = joined.getArchiveConfig().getLastBackupTime();
		click(frame(), "syncMenuItem");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return joined.getArchiveConfig().getLastBackupTime() > synced;
			}
		});
		assertNull(joined.getArchiveConfig().getLastBackupError());
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				DesktopFixture.<JTabbedPane> get(frame(), "tabbedPane").setSelectedComponent(original);
				return null;
			}
		});
		// Refreshing the original tab should pull the clip pasted in the joined tab through the
		// shared backup, until both hit counts match.
		click(frame(), "refreshMenuItem");
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return hits(original, null) == hits(joined, null);
			}
		});
	}
}
