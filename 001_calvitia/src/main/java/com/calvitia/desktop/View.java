/*
 * Names the ways a model can be displayed and picks one for a given model. getModelView looks at
 * the selected item and follows a reference to its referent. It chooses a list for queries,
 * collections and mbox items, each in a new Model, and a detail view otherwise. GALLERY and
 * FULL_SCREEN build no component.
 */
package com.calvitia.desktop;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchiveSearchList;
import com.calvitia.archive.Archived;
import com.calvitia.archive.ArchivedCollection;
import com.calvitia.archive.ArchivedQuery;
import com.calvitia.archive.ArchivedReference;
import com.calvitia.archive.analyzer.email.EmailSchema;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.view.DetailView;
import com.calvitia.desktop.view.ListView;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;

import org.apache.lucene.search.Query;

public enum View {	
	LIST {
		public JComponent getComponent(Model model) {
			return new ListView(model);
		}
	}, 
	GALLERY {
		public JComponent getComponent(Model model) {
			return null;
		}
	}, 
	DETAIL {
		public JComponent getComponent(Model model) {
			return new DetailView(model);
		}
	}, 
	FULL_SCREEN {
		public JComponent getComponent(Model model) {
			return null;
		}
	};
	
	/**
	 * Each constant builds its Swing component for the model, and callers must allow for null.
	 */
	public abstract JComponent getComponent(Model model);
	
	/**
	 * A reference is judged by what it points to: queries and collections show as a list, anything
	 * else in detail.
	 */
	public static View getDefaultView(Archived archived) throws IOException, GeneralSecurityException {
		if (archived instanceof ArchivedReference) {
			archived = ((ArchivedReference) archived).getReferent();
		}
		if (archived instanceof ArchivedQuery) {
			return LIST;
		} else if (archived instanceof ArchivedCollection) {
			return LIST;
		}
		return DETAIL;
	}
	
  public static ModelView getModelView(Model model) throws IOException, GeneralSecurityException {
  	View view = LIST;
  	// With no item selected, the given model is returned unchanged as a list.
  	if (model.getIndex() >= 0) {
    	Archived archived = model.getArchivedItem();
    	String refTitle = null; 
    	Date refDate = null;
    	if (archived instanceof ArchivedReference) {
    		// The reference's context and date are kept because they label a collection opened
    		// through it.
    		refTitle = ((ArchivedReference) archived).getContext();
    		refDate = ((ArchivedReference) archived).getDate();
    		archived = ((ArchivedReference) archived).getReferent();
    	}
      view = DETAIL;
      ArchiveConfig config = model.getArchiveConfig();
    	if (archived instanceof ArchivedQuery) {
    		// A query opens as a list of its stored results, titled with the query text, in a new
    		// model that shares only the archive config.
    		model = new Model();
    		model.setContent(((ArchivedQuery) archived).getResults());
    		model.setArchiveConfig(config);
    		model.setTitle(((ArchivedQuery) archived).getQuery().toString());
    		view = LIST;
    	} else if (archived instanceof ArchivedCollection) {
    		model = new Model();
    		model.setContent((ArchivedCollection) archived);
        model.setArchiveConfig(config);
    		
        // Values from the reference take precedence, and the collection's own CONTEXT and DATE
        // fill in only what is missing. Context "Trip" plus a date gives "Trip - " followed by the
        // medium date-time text, while a date alone gives just that text.
        if (refTitle == null) {
        	refTitle = archived.getValue(ArchiveSchema.CONTEXT);
        }
        if (refDate == null) {
        	refDate = archived.getValue(ArchiveSchema.DATE);
        }
        if (refDate != null) {
        	String rd = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).
        	  format(refDate);
        	if (refTitle == null) {
        		refTitle = rd;
        	} else {
        	  refTitle = refTitle.concat(" - ").concat(rd);
        	}
        }
        if (refTitle != null) {
      	  model.setTitle(refTitle);
        }
    		view = LIST;
    	} else {
    	  String subType = archived.getValue(ArchiveSchema.CONTENT_SUB_TYPE);
    	  // An mbox item opens as a list of the messages whose IS_PART_OF query matches its hash,
    	  // titled after the item.
    	  if ("mbox".equals(subType)) {
    	  	model = new Model();
    	  	Query query = EmailSchema.IS_PART_OF.getQuery(archived.getHash().toString());
    	  	model.setContent(new ArchiveSearchList(archived.getArchive(), query));
    	  	model.setArchiveConfig(config);
    	  	model.setTitle("Messages in " + archived.getValue(ArchiveSchema.TITLE));
    	    view = LIST;
    	  }
    	}
  	}
  	// The chosen model may be the caller's own or a new one built above.
  	return new ModelView(model, view);
  }
	
}
