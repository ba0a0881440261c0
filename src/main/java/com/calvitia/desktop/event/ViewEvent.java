/*
 * Bundles a model, a view and an archive panel into one value. The constructor sets the three
 * fields once, and the getters only read them back.
 */
package com.calvitia.desktop.event;

import com.calvitia.desktop.Model;
import com.calvitia.desktop.View;
import com.calvitia.desktop.ui.ArchivePanel;

/**
 * A request to show a model in an archive panel.
 */
public class ViewEvent {

	private Model model;
	private View view;
	private ArchivePanel panel;

	public ViewEvent(Model model, View view, ArchivePanel panel) {
		this.model = model;
		this.view = view;
		this.panel = panel;
	}

	public Model getModel() {
		return model;
	}

	public View getView() {
		return view;
	}

	public ArchivePanel getPanel() {
		return panel;
	}
}
