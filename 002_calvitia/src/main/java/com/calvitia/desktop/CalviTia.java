/*
 * Launches the main frame class by name through SplashWindow.invokeMain; when
 * java.awt.SplashScreen cannot be loaded, it first shows its own splash image and disposes it
 * shortly after launch.
 */
package com.calvitia.desktop;

public class CalviTia {

	public static void main(String[] args) {
		try {
			Class.forName("java.awt.SplashScreen");
			SplashWindow.invokeMain("com.calvitia.desktop.CalviTiaFrame", args);
		} catch (ClassNotFoundException e1) {
			SplashWindow window = new SplashWindow(CalviTia.class
					.getResource("/splash.jpg"));
			SplashWindow.invokeMain("com.calvitia.desktop.CalviTiaFrame", args);
			try {
				Thread.sleep(90);
			} catch (InterruptedException e) {
				// empty
			}
			window.dispose();
		}

	}
}
