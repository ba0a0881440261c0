/*
 * Registers reflective callbacks with java.awt.Desktop for the About, Preferences and Quit menu
 * actions, and sets the dock icon through java.awt.Taskbar. Each callback invokes the given
 * no-argument method on the target with access checks turned off, and logs and swallows any error.
 */
package com.calvitia.desktop.util;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Taskbar;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes the macOS application menu (About, Preferences, Quit) and the dock
 * icon to the application, after Apple's OSXAdapter, using java.awt.Desktop.
 */
public class OSXAdapter {

	private static final Logger log = LoggerFactory.getLogger(OSXAdapter.class);

	public static void setQuitHandler(final Object target, final Method handler) {
		Desktop.getDesktop().setQuitHandler((e, response) -> {
			Object result = invoke(target, handler);
			// Only a handler that returns Boolean.FALSE cancels the quit; a void method, any other
			// value or a failed invocation (null) lets it go ahead.
			if (Boolean.FALSE.equals(result)) {
				response.cancelQuit();
			} else {
				response.performQuit();
			}
		});
	}

	public static void setAboutHandler(final Object target, final Method handler) {
		Desktop.getDesktop().setAboutHandler(e -> invoke(target, handler));
	}

	public static void setPreferencesHandler(final Object target, final Method handler) {
		Desktop.getDesktop().setPreferencesHandler(e -> invoke(target, handler));
	}

	public static void setDockIconImage(Image image) {
		// Does nothing where the taskbar, or its icon feature, is unsupported.
		if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
			Taskbar.getTaskbar().setIconImage(image);
		}
	}

	private static Object invoke(Object target, Method handler) {
		try {
			handler.setAccessible(true);
			return handler.invoke(target);
		} catch (Exception e) {
			log.error("Error invoking " + handler.getName(), e);
			return null;
		}
	}
}
