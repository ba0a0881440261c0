/*
 * Drives the desktop window's File and Archive Settings menus through the DesktopFixture helpers:
 * opening dialogs, filling named fields and then awaiting the expected state. Swing component
 * edits are passed to edt. Menu clicks that open a dialog are queued with invokeLater, and waitFor
 * then picks up the dialog. Each test gets its window from frame() and its archives from
 * newArchive; results are polled with await rather than checked at once, because the jobs finish
 * asynchronously.
 */
package com.calvitia.desktop;

import static com.calvitia.desktop.DesktopFixture.*;
import static org.junit.Assert.*;

import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.desktop.ui.ArchivePreferencesDialog;
import com.calvitia.desktop.ui.CreateArchiveDialog;
import com.calvitia.desktop.ui.DeleteArchiveDialog;
import com.calvitia.desktop.ui.OpenArchiveDialog;

import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * File menu jobs on archives: new, close, open, delete, and unlocking an encrypted archive in its tab.
 */
public class ArchiveMenuTest {

	@Test
	public void newArchiveFromFileMenu() throws Exception {
		final CalviTiaFrame frame = frame();
		click(frame, "newArchiveMenuItem");
		final CreateArchiveDialog create = waitFor(CreateArchiveDialog.class);
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				DesktopFixture.<JTextField> get(create, "createNameField").setText("Fresh Archive");
				return null;
			}
		});
		click(create, "createOkButton");
		// Creating the archive opens its preferences dialog, which must also be confirmed before
		// the new panel appears.
		click(waitFor(ArchivePreferencesDialog.class), "okButton");
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				ArchivePanel p = panel();
				return p != null && "Fresh Archive".equals(p.getArchiveConfig().getLabel()) && p.isAuthenticated();
			}
		});
		// The space in the label becomes a plus sign in the folder name: "Fresh Archive" is stored
		// as "Fresh+Archive" under the default archive root.
		assertTrue(new File(frame.getHomeArchiveManager().getDefaultArchiveRoot(), "Fresh+Archive").isDirectory());
	}

	@Test
	public void closeThenOpenArchive() throws Exception {
		final CalviTiaFrame frame = frame();
		final ArchiveConfig config = newArchive("Reopened").getArchiveConfig();
		click(frame, "closeArchiveMenuItem");
		await(new Callable<Boolean>() {
			public Boolean call() {
				// A closed archive's config moves into the home manager's closed list; that is the
				// sign the close has finished.
				return frame.getHomeArchiveManager().listClosed().contains(config);
			}
		});
		click(frame, "openArchiveMenuItem");
		final OpenArchiveDialog open = waitFor(OpenArchiveDialog.class);
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				DesktopFixture.<JList> get(open, "archiveList").setSelectedValue(config, false);
				return null;
			}
		});
		click(open, "okButton");
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return panel() != null && panel().getArchiveConfig() == config;
			}
		});
		assertTrue(frame.getHomeArchiveManager().listOpen().contains(config));
	}

	@Test
	public void deleteArchiveRemovesLocalCopy() throws Exception {
		final CalviTiaFrame frame = frame();
		final ArchiveConfig config = newArchive("Doomed").getArchiveConfig();
		final File dir = new File(config.getLocalDirectory());
		click(frame, "deleteArchiveMenuItem");
		final DeleteArchiveDialog delete = waitFor(DeleteArchiveDialog.class);
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				DesktopFixture.<JCheckBox> get(delete, "deleteLocalCheckBox").setSelected(true);
				return null;
			}
		});
		click(delete, "okButton");
		// Confirming the delete brings up a yes/no prompt, answered yes here.
		answer(JOptionPane.YES_OPTION);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !dir.exists();
			}
		});
		HomeArchiveManager hm = frame.getHomeArchiveManager();
		// Deleting removes the config from both the open and the closed lists, not just the folder
		// on disk.
		assertFalse(hm.listOpen().contains(config) || hm.listClosed().contains(config));
	}

	@Test
	public void passphraseFromArchiveSettingsThenUnlockInTab() throws Exception {
		final CalviTiaFrame frame = frame();
		final ArchiveConfig config = newArchive("Locked").getArchiveConfig();
		final JMenu settings = get(frame, "archiveSettingsMenu");
		// The menu item is clicked later on the event thread, so this thread is free to wait for
		// the dialog it opens. Item 5 of the menu is Encryption.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				settings.getItem(5).doClick(0); // Encryption
			}
		});
		final ArchivePreferencesDialog apd = waitFor(ArchivePreferencesDialog.class);
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				// The account passphrase is entered and authorised before the encrypt option and
				// the new password can be set.
				DesktopFixture.<JTextField> get(apd, "accountPasswordField").setText(PASSPHRASE);
				DesktopFixture.<JButton> get(apd, "authEncryptionButton").doClick(0);
				DesktopFixture.<JRadioButton> get(apd, "encryptOption").doClick(0);
				DesktopFixture.<JTextField> get(apd, "passwordField").setText("tab secret");
				DesktopFixture.<JTextField> get(apd, "verifyField").setText("tab secret");
				// Remember is left off, so a reopened tab must ask for the password.
				DesktopFixture.<JCheckBox> get(apd, "rememberCheckbox").setSelected(false);
				return null;
			}
		});
		click(apd, "okButton");
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the encryption is recorded, no activity is still running and the
				// panel has unlocked again.
				return config.getEncryption() != null && ActivityService.instance.getActiveCount() == 0
						&& config.getArchivePanel().isAuthenticated();
			}
		});
		// The tab is closed and added back for the same config. Since the password wasn't
		// remembered, the new panel starts locked.
		final ArchivePanel panel = edt(new Callable<ArchivePanel>() {
			public ArchivePanel call() throws Exception {
				frame.closeActiveTab();
				ArchivePanel p = frame.addTab(config, true);
				p.init();
				return p;
			}
		});
		assertFalse(panel.isAuthenticated());
		// The wrong password comes first. Before each submit the panel is checked to still be
		// locked, so the wrong one is shown to fail before the right one unlocks it.
		for (final String pass : new String[] { "wrong", "tab secret" }) {
			edt(new Callable<Void>() {
				public Void call() {
					// The empty call goes through the event thread after the unlock queued by the
					// previous submit, letting that unlock run before the next check.
					return null; // lets the unlock queued by the last submit run
				}
			});
			edt(new Callable<Void>() {
				public Void call() throws Exception {
					assertFalse(panel.isAuthenticated());
					DesktopFixture.<JTextField> get(panel, "passwordField").setText(pass);
					return null;
				}
			});
			click(panel, "passwordSubmit");
		}
		await(new Callable<Boolean>() {
			public Boolean call() {
				return panel.isAuthenticated();
			}
		});
	}
}
