/*
 * Chooses how an archived item is displayed and builds the Swing component for each choice.
 * getDefaultView and getModelView look through one level of reference to its referent: queries and
 * collections map to LIST, and other items to DETAIL. For queries and collections, getModelView
 * also builds a new model whose content is their members and which shares the current config, then
 * pairs that model with the chosen view.
 */
package com.calvitia.desktop;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.Archived;
import com.calvitia.archive.ArchivedCollection;
import com.calvitia.archive.ArchivedQuery;
import com.calvitia.archive.ArchivedReference;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.view.DetailView;
import com.calvitia.desktop.view.ListView;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;

public enum View {

	LIST {
		@Override
		public JComponent getComponent(Model model) {
			return new ListView(model);
		}
	},
	GALLERY {
		@Override
		public JComponent getComponent(Model model) {
			return null;
		}
	},
	DETAIL {
		@Override
		public JComponent getComponent(Model model) {
			return new DetailView(model);
		}
	},
	FULL_SCREEN {
		@Override
		public JComponent getComponent(Model model) {
			return null;
		}
	};

	public abstract JComponent getComponent(Model model);

	public static View getDefaultView(final Archived archived)
			throws IOException, GeneralSecurityException {
		Archived referent;
		if (archived instanceof ArchivedReference) {
			referent = ((ArchivedReference) archived).getReferent();
		} else {
			referent = archived;
		}

		if (referent instanceof ArchivedQuery) {
			return LIST;
		}

		if (referent instanceof ArchivedCollection) {
			return LIST;
		}

		return DETAIL;
	}

	public static ModelView getModelView(Model currentModel) throws IOException,
			GeneralSecurityException {
		Model model = currentModel;
		View view = LIST;
		// With no chosen item (index below 0) the current model is kept unchanged and shown as
		// LIST.
		if (currentModel.getIndex() >= 0) {

			Archived archived = currentModel.getArchivedItem();
			String refTitle = null;
			Date refDate = null;
			if (archived instanceof ArchivedReference) {
				refTitle = ((ArchivedReference) archived).getContext();
				refDate = ((ArchivedReference) archived).getDate();
				archived = ((ArchivedReference) archived).getReferent();
			}

			// Any item that is neither a query nor a collection stays in the current model and is
			// shown in DETAIL.
			view = DETAIL;
			final ArchiveConfig config = currentModel.getArchiveConfig();
			if (archived instanceof ArchivedQuery) {
				model = new Model();
				// The new model holds the query's results and uses the query's string form as its
				// title.
				model.setContent(((ArchivedQuery) archived).getResults());
				model.setArchiveConfig(config);
				model.setTitle(((ArchivedQuery) archived).getQuery().toString());
				view = LIST;
			} else if (archived instanceof ArchivedCollection) {
				model = new Model();
				// The collection is passed directly as the content list.
				model.setContent((ArchivedCollection) archived);
				model.setArchiveConfig(config);
				// A context and date taken from the reference win over the collection's own
				// CONTEXT and DATE values; the collection's values are only used to fill gaps.
				if (refTitle == null) {
					refTitle = (String) archived.getValue(ArchiveSchema.CONTEXT);
				}
				if (refDate == null) {
					refDate = (Date) archived.getValue(ArchiveSchema.DATE);
				}
				// The date is formatted in the default locale's medium date-time style; with
				// context "Trip" the title becomes "Trip - " plus that formatted date, and with no
				// context the formatted date alone is the title.
				if (refDate != null) {
					String rd = DateFormat.getDateTimeInstance(
							DateFormat.MEDIUM, DateFormat.MEDIUM).format(
							refDate);
					if (refTitle == null) {
						refTitle = rd;
					} else {
						refTitle = refTitle.concat(" - ").concat(rd);
					}
				}
				// If neither a context nor a date is found, the new model's title stays null.
				if (refTitle != null) {
					model.setTitle(refTitle);
				}
				view = LIST;
			}
		}
		return new ModelView(model, view);
	}
}
