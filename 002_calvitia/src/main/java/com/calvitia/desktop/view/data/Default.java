/*
 * Fallback view for items with no specific viewer: it shows a notice and offers the
 * open-in-external-application toolbar.
 */
package com.calvitia.desktop.view.data;

import com.calvitia.archive.ArchivedData;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class Default extends ArchivedDataView {
	private JComponent tools = new DefaultTools(this);
	
	protected Default(ArchivedData data) {
		super(data);
		setLayout(new GridBagLayout());
		add(new JLabel("No view available"));
	}

	/**
	 * Nothing is laid out to size, so prepare does nothing.
	 */
	public void prepare(int width, int height) {}
	
	@Override
	public JComponent getTools() {
		return tools;
	}
}
