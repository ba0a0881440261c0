/*
 * Opens the preferences dialog at a chosen panel through the frame's preferences menu, sets its
 * private fields by reflection, presses OK and checks what the home archive manager stored and
 * what took effect: key validation, the default ProxySelector and bandwidth throttles. The first
 * test changes the account passphrase, proxy and download limit, then in a finally block puts back
 * default proxy and bandwidth settings and re-encrypts with PASSPHRASE, since later tests in the
 * same JVM use that window and account. The second test runs the licence service from its source
 * file in a separate java process on licencePort and checks the refusal shown for an activation
 * code.
 */
package com.calvitia.desktop;

import static com.calvitia.desktop.DesktopFixture.*;
import static org.junit.Assert.*;

import com.calvitia.archive.ArchiveManager;
import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.impl.UpdateEncryptionActivity;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.desktop.config.ProxyConfiguration;
import com.calvitia.desktop.ui.PreferencesDialog;
import com.calvitia.desktop.util.PasswordUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.Callable;

import javax.security.auth.login.FailedLoginException;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Edit > Preferences jobs: account passphrase, proxy and bandwidth (stored and applied), online activation refused by
 * the licence service stand-in.
 */
public class PreferencesTest {

	/**
	 * panel is the index of an item in the preferences menu (1 and 4 below); it is pressed later
	 * on the EDT so a modal dialog does not block this thread, and waitFor then finds the dialog.
	 */
	static PreferencesDialog preferences(final int panel) throws Exception {
		final JMenu menu = get(frame(), "preferencesMenu");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				menu.getItem(panel).doClick(0);
			}
		});
		return waitFor(PreferencesDialog.class);
	}

	@Test
	public void passphraseProxyAndBandwidth() throws Exception {
		final HomeArchiveManager hm = frame().getHomeArchiveManager();
		// Making sure at least one archive exists lets the later count check show that no archive
		// was lost when the passphrase changed.
		newArchive("listed once");
		closeTabs(); // open tabs would keep the home archive from before the change
		// Open and closed archives are counted together and compared after the change.
		int archives = hm.listOpen().size() + hm.listClosed().size();
		final PreferencesDialog prefs = preferences(1); // Account Passphrase
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				// The current passphrase is entered and its button pressed before the new
				// passphrase fields are filled, all within one EDT task.
				DesktopFixture.<JTextField> get(prefs, "authPassphraseField").setText(PASSPHRASE);
				DesktopFixture.<AbstractButton> get(prefs, "authPassphraseButton").doClick(0);
				DesktopFixture.<JTextField> get(prefs, "enterPasswordField").setText("changed passphrase");
				DesktopFixture.<JTextField> get(prefs, "verifyPasswordField").setText("changed passphrase");
				// doClick toggles the check box and fires its listeners, where the later
				// setSelected calls only set the state.
				DesktopFixture.<AbstractButton> get(prefs, "enableProxiesCheckBox").doClick(0);
				DesktopFixture.<JTextField> get(prefs, "httpProxyServerField").setText("127.0.0.1");
				DesktopFixture.<JTextField> get(prefs, "httpProxyPortField").setText("3128");
				// With this box set, the HTTPS proxy takes the HTTP settings, which is why the
				// HTTPS port is expected to be 3128.
				DesktopFixture.<AbstractButton> get(prefs, "httpsCopySettingCheckBox").setSelected(true);
				DesktopFixture.<JTextField> get(prefs, "nonProxyHostsField").setText("localhost");
				DesktopFixture.<AbstractButton> get(prefs, "limitDownloadCheckBox").setSelected(true);
				// The spinner value 64 is later expected as the download throttle's bytes per
				// millisecond.
				DesktopFixture.<JSpinner> get(prefs, "limitDownloadSpinner").setValue(64);
				return null;
			}
		});
		click(prefs, "okButton");
		try {
			// Waits until the dialog has closed, no activity is running and a download throttle
			// exists, so all three changes have been applied.
			await(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return !prefs.isShowing() && ActivityService.instance.getActiveCount() == 0
							&& hm.getBandwidthManager().getDownloadThrottle() != null;
				}
			});
			ArchiveManager am = hm.getManager();
			// validateKey throws FailedLoginException on a wrong key, so this line passes only if
			// the new passphrase opens the home archive.
			am.validateKey(PasswordUtil.getKey("changed passphrase".toCharArray(), am.getSalt()));
			try {
				// The key from the old passphrase must now be refused.
				am.validateKey(PasswordUtil.getKey(PASSPHRASE.toCharArray(), am.getSalt()));
				fail("the old account passphrase still unlocks");
			} catch (FailedLoginException expected) {
			}
			assertEquals(archives, hm.listOpen().size() + hm.listClosed().size());
			ProxyConfiguration stored = hm.getProxyConfiguration();
			assertEquals(3128, stored.getHttpsProxyPort());
			// The default ProxySelector now gives the configured proxy, as an unresolved address,
			// for an HTTPS URI.
			assertEquals(InetSocketAddress.createUnresolved("127.0.0.1", 3128),
					ProxySelector.getDefault().select(new URI("https://example.org/")).get(0).address());
			assertEquals(64f, hm.getBandwidthManager().getDownloadThrottle().getBytesPerMilli(), 0f);
			assertTrue(hm.getBandwidthConfiguration().isLimitDownload());
			// Only downloads were limited, so no upload throttle exists.
			assertNull(hm.getBandwidthManager().getUploadThrottle());
		} finally {
			// Runs even when an assertion fails, so later tests find default settings and an
			// account opened by PASSPHRASE.
			hm.setProxyConfiguration(new ProxyConfiguration());
			hm.setBandwidthConfiguration(new com.calvitia.desktop.config.BandwidthConfiguration());
			ArchiveManager.ArchiveDirectory dir = hm.newDirectory();
			// The key is made from PASSPHRASE and the new directory's salt, then the blocking
			// UpdateEncryptionActivity re-encrypts the home archive with it.
			hm.changeEncryption(PasswordUtil.getKey(PASSPHRASE.toCharArray(), hm.getSalt(dir)), dir);
			ActivityService.instance.doActivityBlocking(new UpdateEncryptionActivity(hm.getManager(), "restore", null));
		}
		// After the reset the selector gives a direct connection again.
		assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(new URI("https://example.org/")).get(0));
	}

	@Test
	public void onlineActivationShowsTheRefusal() throws Exception {
		// Starting the window first sets licencePort.
		frame();
		// java is given a source file and the port, so it compiles and runs that single file;
		// inheritIO sends its output to the test output.
		Process licence = new ProcessBuilder("java", new File("stubs/licence/LicenceService.java").getAbsolutePath(),
				"" + licencePort).inheritIO().start();
		try {
			// Polls until a connection succeeds, that is until the service listens.
			await(new Callable<Boolean>() {
				public Boolean call() {
					try (Socket s = new Socket("127.0.0.1", licencePort)) {
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			});
			final PreferencesDialog prefs = preferences(4); // Online Registration
			edt(new Callable<Void>() {
				public Void call() throws Exception {
					DesktopFixture.<JTextField> get(prefs, "authorizationCodeField").setText("ABCD-EFGH-IJKL");
					return null;
				}
			});
			click(prefs, "authorizeOnlineButton");
			final JLabel error = get(prefs, "activationErrorLabel");
			// The refusal shows up as the tooltip of the error label, so the wait ends when that
			// tooltip is set.
			await(new Callable<Boolean>() {
				public Boolean call() {
					return error.getToolTipText() != null;
				}
			});
			assertEquals("The activation key is not valid.", error.getToolTipText());
			// A refused activation must leave no online credentials stored.
			assertNull(frame().getHomeArchiveManager().getOnlineCredentials());
			click(prefs, "cancelButton");
		} finally {
			// The service process is ended even when the test fails.
			licence.destroy();
		}
	}
}
