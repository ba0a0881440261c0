package com.calvitia.desktop.activity;

/**
 * prep() runs on a pool thread; run() follows on the event thread after prep() returns or throws.
 */
public interface UITask extends Runnable {
	/**
	 * Prep the UI with all actions that could be performed
	 * outside of the UI thread.  Strictly prohibit UI 
	 * modification here!
	 */
	public abstract void prep();
}
