package com.calvitia.desktop;

import javax.swing.JComponent;

/**
 * A model together with the view that shows it; the items of an archive
 * panel's history.
 */
public class ModelView {

	private final Model model;
	private final View view;

	public ModelView(Model model, View view) {
		this.model = model;
		this.view = view;
	}

	public Model getModel() {
		return model;
	}

	public View getView() {
		return view;
	}

	/**
	 * Builds a new component showing the model in the view.
	 */
	public JComponent getComponent() {
		return view.getComponent(model);
	}

	public boolean equals(Object o) {
		if (o instanceof ModelView) {
			ModelView mv = (ModelView) o;
			return view == mv.view && (model == null ? mv.model == null : model.equals(mv.model));
		}
		return false;
	}

	public int hashCode() {
		String title = model == null ? null : model.getTitle();
		return view.hashCode() * 31 + (title == null ? 0 : title.hashCode());
	}

	public String toString() {
		String title = model == null ? null : model.getTitle();
		return title == null ? "" : title;
	}
}
