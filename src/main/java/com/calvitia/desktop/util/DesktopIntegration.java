/*
 * Each action first tries java.awt.Desktop and, when that platform action is missing, starts the
 * system open command found by getOpenCommand with the file path or URI as its last argument.
 * executeCommand is separate: it runs a command, waits for it, and returns its standard output.
 */
package com.calvitia.desktop.util;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Opens files and web pages with the applications of the system, and runs
 * external commands.
 */
public class DesktopIntegration {

	/**
	 * Lower-cased once at class load; a missing os.name gives "", which matches neither "windows"
	 * nor "mac" and so selects the xdg-open search.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean canOpen() {
		return supports(Desktop.Action.OPEN) || getOpenCommand() != null;
	}

	public static void open(File file) throws IOException {
		if (supports(Desktop.Action.OPEN)) {
			Desktop.getDesktop().open(file);
		} else {
			launch(file.getAbsolutePath());
		}
	}

	public static void browseURI(URI uri) throws IOException {
		if (supports(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(uri);
		} else {
			launch(uri.toString());
		}
	}

	/**
	 * Runs the command and returns what it wrote to its standard output.
	 */
	public static String executeCommand(String... cmd) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		try {
			byte[] buf = new byte[4096];
			// Reading all of standard output before waitFor keeps the child from blocking on a
			// full pipe; standard error is inherited above, so it needs no reading here.
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		int exit = p.waitFor();
		if (exit != 0) {
			throw new IOException(cmd[0] + " exited with " + exit);
		}
		// Converts the bytes with the platform's default charset.
		return out.toString();
	}

	private static boolean supports(Desktop.Action action) {
		return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
	}

	private static void launch(String target) throws IOException {
		String[] cmd = getOpenCommand();
		if (cmd == null) {
			throw new IOException("No application to open " + target);
		}
		String[] full = new String[cmd.length + 1];
		System.arraycopy(cmd, 0, full, 0, cmd.length);
		full[cmd.length] = target;
		// The process is started but neither waited for nor checked, so this method returns as
		// soon as the start succeeds.
		new ProcessBuilder(full).start();
	}

	private static String[] getOpenCommand() {
		if (OS.startsWith("windows")) {
			return new String[] {"rundll32", "url.dll,FileProtocolHandler"};
		}
		String name = OS.startsWith("mac") ? "open" : "xdg-open";
		// Each PATH directory is checked for an executable with that exact name; the bare name is
		// returned, and the lookup happens again when the process starts.
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			if (new File(dir, name).canExecute()) {
				return new String[] {name};
			}
		}
		return null;
	}
}
