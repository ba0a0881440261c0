package com.calvitia.desktop;

import com.calvitia.archive.ArchiveDescription;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.config.HomeArchiveManager;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.desktop.ui.EULADialog;
import com.calvitia.desktop.ui.PreferencesDialog;
import com.calvitia.desktop.ui.WelcomeDialog;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The main window for desktop tests, started once per JVM as a new user starts it (CalviTiaFrame.main, EULA accepted,
 * account made in the WelcomeDialog) with user.home in a temp folder, and archive tabs made as CreateArchiveDialog does.
 * Needs a display (xvfb-run).
 */
public class DesktopFixture {

	public static final String PASSPHRASE = "fixture passphrase";
	public static File home;
	/** Where the licence service stand-in (stubs/licence) may listen; no S3 server runs for these tests. */
	public static int licencePort;
	/**
	 * One frame for the whole JVM; every test shares it and makes its own archives.
	 */
	private static CalviTiaFrame frame;

	/** The main window, started on the first call. */
	public static synchronized CalviTiaFrame frame() throws Exception {
		if (frame == null) {
			home = Files.createTempDirectory("calvitia-home").toFile();
			System.setProperty("user.home", home.getPath());
			// Binding port 0 gets a free port, which is released again for the licence service to
			// use.
			java.net.ServerSocket free = new java.net.ServerSocket(0);
			licencePort = free.getLocalPort();
			free.close();
			System.setProperty("calvitia.s3.host", "127.0.0.1:9,127.0.0.1:" + licencePort); // S3 and licence stay here
			// another test may have loaded HomeArchiveManager under another user.home
			setField(HomeArchiveManager.class, null, "homeDirectory", new File(home, "calvitia"));
			setField(HomeArchiveManager.class, null, "homeArchiveDirectory", new File(home, "calvitia/home"));
			// A new user then sees, in this order, the EULA, the welcome dialog and the
			// preferences dialog.
			CalviTiaFrame.main(new String[0]);
			final EULADialog eula = waitFor(EULADialog.class);
			click(eula, "acceptButton");
			final WelcomeDialog welcome = waitFor(WelcomeDialog.class);
			edt(new Callable<Void>() {
				public Void call() throws Exception {
					DesktopFixture.<JTextField> get(welcome, "userNameField").setText("Tester");
					DesktopFixture.<JTextField> get(welcome, "passwordField").setText(PASSPHRASE);
					DesktopFixture.<JTextField> get(welcome, "verifyField").setText(PASSPHRASE);
					return null;
				}
			});
			click(welcome, "okButton");
			click(waitFor(PreferencesDialog.class), "okButton");
			long end = System.currentTimeMillis() + 30000;
			// The frame is taken from CalviTiaFrame.instance once main has shown it.
			while (CalviTiaFrame.instance == null || !CalviTiaFrame.instance.isShowing()) {
				if (System.currentTimeMillis() > end) throw new IllegalStateException("main window not shown");
				Thread.sleep(100);
			}
			frame = CalviTiaFrame.instance;
		}
		return frame;
	}

	/** Creates an unencrypted archive in the temp home and opens it in a selected tab, as CreateArchiveDialog does. */
	public static ArchivePanel newArchive(final String name) throws Exception {
		final CalviTiaFrame f = frame();
		ArchivePanel panel = edt(new Callable<ArchivePanel>() {
			public ArchivePanel call() throws Exception {
				ArchiveConfig config = new ArchiveConfig(f.getHomeArchiveManager());
				// The name is only a prefix, so repeated names still get separate folders.
				File dir = Files.createTempDirectory(home.toPath(), name).toFile();
				config.setLocalDirectory(dir.toURI());
				// Null encryption leaves the archive unencrypted.
				config.setEncryption(null);
				config.setLabel(name);
				config.store();
				ArchiveDescription desc = config.getArchiveManager().getArchiveDescription();
				desc.setTitle(name);
				desc.setCreated(new Date());
				config.getArchiveManager().storeDescription();
				ArchivePanel p = f.addTab(config, true);
				p.init();
				return p;
			}
		});
		return panel;
	}

	/** Closes every archive tab, as File > Close does. */
	public static void closeTabs() throws Exception {
		final CalviTiaFrame f = frame();
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				while (f.getActiveTab() != null) f.closeActiveTab();
				return null;
			}
		});
	}

	/** The selected archive tab. */
	public static ArchivePanel panel() throws Exception {
		final CalviTiaFrame f = frame();
		return edt(new Callable<ArchivePanel>() {
			public ArchivePanel call() {
				return f.getActiveTab();
			}
		});
	}

	/** Waits up to 30 s for a showing window of this type (e.g. a modal dialog opened by a handler). */
	public static <T extends Window> T waitFor(Class<T> type) throws InterruptedException {
		// Polls every 100 ms and returns the first showing match; after 30 s it throws
		// IllegalStateException.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) return type.cast(w);
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no " + type.getSimpleName() + " shown");
	}

	/** Waits up to 30 s for the condition. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			// AssertionError, so a timeout fails the test.
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 30 s");
			Thread.sleep(100);
		}
	}

	/** Answers the next JOptionPane shown with the given value (e.g. JOptionPane.YES_OPTION). */
	public static void answer(final int option) throws Exception {
		final AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>();
		await(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					// A showing JDialog whose first content component is a JOptionPane; if several
					// show, the last one found is answered.
					java.awt.Container c = w instanceof JDialog && w.isShowing() ? ((JDialog) w).getContentPane() : null;
					if (c != null && c.getComponentCount() > 0 && c.getComponent(0) instanceof JOptionPane) {
						pane.set((JOptionPane) c.getComponent(0));
					}
				}
				return pane.get() != null;
			}
		});
		edt(new Callable<Void>() {
			public Void call() {
				// Setting the value closes the option pane's dialog with that answer.
				pane.get().setValue(option);
				return null;
			}
		});
	}

	/**
	 * Presses the button (or menu item) held in the named field once it is enabled, later on the EDT (so a modal
	 * dialog it opens doesn't block).
	 */
	public static void click(Object owner, String buttonField) throws Exception {
		final AbstractButton b = get(owner, buttonField);
		final AtomicBoolean clicked = new AtomicBoolean();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll queues one attempt; getAndSet makes sure only one of the queued
				// attempts clicks.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (b.isEnabled() && !clicked.getAndSet(true)) b.doClick(0); // menus may be disabled meanwhile
					}
				});
				return clicked.get();
			}
		});
	}

	/** Runs on the EDT and waits for the result. */
	public static <T> T edt(final Callable<T> task) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		// invokeAndWait must not be called from the EDT itself. Errors such as failed assertions
		// escape the catch and reach the caller wrapped in an InvocationTargetException.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(task.call());
				} catch (Exception e) {
					error.set(e);
				}
			}
		});
		// Exceptions from the task are rethrown on the calling thread.
		if (error.get() != null) throw error.get();
		return result.get();
	}

	/** Reads a (private) field of a window or panel, e.g. a menu item of the frame. */
	@SuppressWarnings("unchecked")
	public static <T> T get(Object owner, String field) throws Exception {
		// Walks up the superclasses, since the field may be declared in a parent class; the
		// nearest declaration wins.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException ignore) {
			}
		}
		throw new NoSuchFieldException(field);
	}

	/**
	 * Looks only in c itself; owner is null for a static field.
	 */
	private static void setField(Class<?> c, Object owner, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
