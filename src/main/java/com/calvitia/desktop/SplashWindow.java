/*
 * Shows a splash image in an undecorated window centred on the screen. The constructor loads the
 * image, waits for it, then sizes, places and shows the window. dispose also disposes of the
 * hidden Frame created as the window's owner, and invokeMain starts another class's main by
 * reflection.
 */
package com.calvitia.desktop;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;

/**
 * A window showing a splash image while the application starts, after
 * Werner Randelshofer's public domain SplashWindow.
 */
public class SplashWindow extends Window {

	private Image image;

	public SplashWindow(URL imageURL) {
		super(new Frame());
		image = Toolkit.getDefaultToolkit().createImage(imageURL);
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			// no image
		}
		// The size is clamped to at least 1, so an image that failed to load still gives a valid,
		// tiny window.
		int w = Math.max(image.getWidth(this), 1);
		int h = Math.max(image.getHeight(this), 1);
		setSize(w, h);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screen.width - w) / 2, (screen.height - h) / 2);
		setVisible(true);
	}

	/**
	 * Skips the background clearing that the default update performs, so the image is redrawn
	 * without flicker.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		g.drawImage(image, 0, 0, this);
	}

	public void dispose() {
		Window owner = getOwner();
		super.dispose();
		if (owner != null) {
			owner.dispose();
		}
	}

	/**
	 * Invokes the static main method of the named class.
	 */
	public static void invokeMain(String className, String[] args) {
		try {
			// The array is cast to Object so it becomes main's single argument rather than being
			// spread out as varargs.
			Class.forName(className).getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot invoke main of " + className, e);
		}
	}
}
