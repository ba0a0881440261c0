/*
 * Tests start-up of the desktop program. Two tests use the window shared through DesktopFixture;
 * the two start-ups that end the program run this class's main in child JVMs, because they call
 * System.exit. child starts a JVM with a mode and user.home, waits for it and returns its output,
 * and the tests search that output for the lines run prints: HOME, REFUSED and UNLOCKED. In the
 * child, a failure exits with 2, and a decline that leaves the program running exits with 3,
 * either of which fails the parent's check for exit code 0.
 */
package com.calvitia.desktop;

import static com.calvitia.desktop.DesktopFixture.*;
import static org.junit.Assert.*;

import com.calvitia.archive.ArchiveManager;
import com.calvitia.desktop.activity.ActivityFuture;
import com.calvitia.desktop.activity.impl.ImportStreamActivity;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.desktop.ui.ActivityMonitorDialog;
import com.calvitia.desktop.ui.ActivityMonitorPanel;
import com.calvitia.desktop.ui.DashboardPanel;
import com.calvitia.desktop.ui.EULADialog;
import com.calvitia.desktop.ui.WelcomeBackDialog;

import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Start-up as a new user (EULA, account, dashboard), declining the EULA, a second start with a wrong passphrase, and
 * the activity monitor. The start-ups that end the program run in a child JVM (this class's main).
 */
public class StartupTest {

	@Test
	public void firstRunCreatesAccountAndShowsDashboard() throws Exception {
		// Starts the window through the full first-run flow if no earlier test has.
		final CalviTiaFrame frame = DesktopFixture.frame();
		closeTabs(); // tabs other tests opened
		assertTrue(HomeArchiveManager.exists());
		assertEquals("Tester", frame.getHomeArchiveManager().getUserName());
		// The dashboard is expected as the first component of the visible glass pane.
		Container glass = (Container) frame.getGlassPane();
		assertTrue(glass.isVisible());
		assertTrue(glass.getComponent(0) instanceof DashboardPanel);
	}

	@Test
	public void activityMonitorShowsASubmittedActivity() throws Exception {
		click(frame(), "activtyMointorMenuItem");
		final ActivityMonitorDialog dialog = waitFor(ActivityMonitorDialog.class);
		// Pasting a clip submits an ImportStreamActivity, which the open monitor should list.
		ItemMenuTest.archiveWithClip("Monitored", "gannet wings");
		final ActivityMonitorPanel monitor = get(dialog, "activityMonitorPanel");
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return edt(new Callable<Boolean>() {
					public Boolean call() throws Exception {
						// The monitor's private activities map is read on the EDT, and its keys
						// are checked for the import activity.
						for (ActivityFuture<?> f : DesktopFixture.<Map<ActivityFuture<?>, ?>> get(monitor, "activities").keySet()) {
							if (f.getActivity() instanceof ImportStreamActivity) return true;
						}
						return false;
					}
				});
			}
		});
		edt(new Callable<Void>() {
			public Void call() {
				// The dialog is hidden so it does not stay open for later tests.
				dialog.setVisible(false);
				return null;
			}
		});
	}

	@Test
	public void decliningTheEulaQuits() throws Exception {
		File home = Files.createTempDirectory("calvitia-child").toFile();
		child("decline", home);
		// Declining must leave no home archive behind.
		assertFalse(ArchiveManager.isArchive(new File(home, "calvitia/home"))); // the next start asks again
	}

	@Test
	public void secondStartRefusesAWrongPassphrase() throws Exception {
		// The HOME line is needed because frame() in the child makes its own temp folder and
		// points user.home there, not at the folder passed in.
		String first = child("first", Files.createTempDirectory("calvitia-child").toFile());
		Matcher home = Pattern.compile("HOME (.*)").matcher(first);
		assertTrue(first, home.find());
		// The path is trimmed so a line end left in the group does not end up in the file name.
		String second = child("restart", new File(home.group(1).trim()));
		// The wrong passphrase must be refused, the right one not, and the main window must open.
		assertTrue(second, second.contains("REFUSED wrong") && !second.contains("REFUSED " + PASSPHRASE)
				&& second.contains("UNLOCKED"));
	}

	/** Runs this class's main in a child JVM (killed after 60 s), checks it quit normally and returns its output. */
	private static String child(String mode, File home) throws Exception {
		File log = File.createTempFile("child", ".log");
		log.deleteOnExit();
		// Uses the running JVM's java binary and the surefire class path when set, otherwise
		// java.class.path.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Duser.home=" + home, StartupTest.class.getName(), mode).redirectErrorStream(true).redirectOutput(log)
				.start();
		boolean ended = child.waitFor(60, TimeUnit.SECONDS);
		// A child still running after 60 s is killed and waited for before its log is read.
		if (!ended) child.destroyForcibly().waitFor();
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The child's output is the message of each assertion, so a failure shows what the child
		// printed.
		assertTrue(out, ended);
		assertEquals(out, 0, child.exitValue());
		return out;
	}

	/**
	 * The child JVM: "decline" declines the EULA at first run; "first" makes an account and quits; "restart" starts
	 * again with that account, giving a wrong and then the right passphrase.
	 */
	public static void main(String[] args) throws Exception {
		try {
			// Any Throwable ends the child with code 2, which fails the parent's exit code check.
			run(args[0]);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(2);
		}
	}

	private static void run(String mode) throws Exception {
		if (mode.equals("first")) {
			// frame() runs the whole first-run flow, EULA and account included, then the child
			// quits with code 0.
			frame();
			System.out.println("HOME " + home);
			System.exit(0);
		}
		CalviTiaFrame.main(new String[0]);
		if (mode.equals("decline")) {
			click(waitFor(EULADialog.class), "declineButton");
			// Declining should end the JVM itself; if it still runs after 30 s, exit code 3 fails
			// the parent, well before its 60 s kill.
			Thread.sleep(30000);
			System.exit(3);
		}
		final WelcomeBackDialog welcome = waitFor(WelcomeBackDialog.class);
		// The wrong passphrase is tried first, then the right one, on the same dialog.
		for (final String pass : new String[] { "wrong", PASSPHRASE }) {
			edt(new Callable<Void>() {
				public Void call() throws Exception {
					DesktopFixture.<JTextField> get(welcome, "passwordField").setText(pass);
					return null;
				}
			});
			click(welcome, "okButton");
			// A fixed second is given for the passphrase check before the dialog is examined.
			Thread.sleep(1000);
			String error = DesktopFixture.<JLabel> get(welcome, "errorLabel").getToolTipText();
			// REFUSED is printed only while the dialog still shows and its error tooltip says the
			// passphrase is not correct.
			if (welcome.isShowing() && error != null && error.contains("not correct")) System.out.println("REFUSED " + pass);
		}
		await(new Callable<Boolean>() {
			public Boolean call() {
				return CalviTiaFrame.instance != null && CalviTiaFrame.instance.isShowing();
			}
		});
		// Printed once the main window is showing after the right passphrase.
		System.out.println("UNLOCKED");
		System.exit(0);
	}
}
