package com.calvitia.desktop.ui.model;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A DocumentListener that reacts the same way to every change of a text field.
 */
public abstract class TextFieldChangeListener implements DocumentListener {

	public void insertUpdate(DocumentEvent e) {
		doUpdate();
	}

	public void removeUpdate(DocumentEvent e) {
		doUpdate();
	}

	public void changedUpdate(DocumentEvent e) {
		doUpdate();
	}

	protected abstract void doUpdate();
}
