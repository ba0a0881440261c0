/*
 * A Swing panel that shows one item of a Model at a time: a title bar on top, an optional metadata
 * panel on the east and the item's own view in the center. The navigation methods move the model's
 * index, with next and previous wrapping, and call render, which resolves references and then
 * either builds the center at once or hands an ArchivedData to a DetailRunnable submitted through
 * UIService. That task's prep looks up and sizes the data view under a shared lock, starts a
 * low-priority job that warms up the neighbouring items, and fills the fields that its run method
 * later swaps into the panel. The first render is deferred until the first paint.
 */
package com.calvitia.desktop.view;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.Archived;
import com.calvitia.archive.ArchivedCollection;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.ArchivedReference;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.Model;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;
import com.calvitia.desktop.event.ToggleMetadataEvent;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.desktop.ui.DetailInfoPanel;
import com.calvitia.desktop.ui.DetailTitlePanel;
import com.calvitia.desktop.ui.model.ListArchivedModel;
import com.calvitia.desktop.ui.model.ListArchivedModelFactory;
import com.calvitia.desktop.view.data.ArchivedDataView;
import com.calvitia.hash.Hash;
import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.SoftLookupCache;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailView extends JPanel implements ArchiveSchema {
	private static Logger log = LoggerFactory.getLogger(DetailView.class);
	/**
	 * Future of the latest DetailRunnable submission; render cancels it with interruption when a
	 * newer item is requested before it is done.
	 */
	private volatile Future userPrepFuture;
	/**
	 * Latest task; older ones are flagged cancelled so their prep and run become no-ops.
	 */
	private volatile DetailRunnable detailRunnable;
	/**
	 * Static, so every DetailView shares one minimum-priority thread and background preparations
	 * run one at a time.
	 */
	private static ExecutorService backgroundPreparation = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setName("DetailView background preparation thread");
			thread.setPriority(Thread.MIN_PRIORITY);
			return thread;
		}
	});
	/**
	 * Last background preparation; prep cancels it before submitting a fresh one for the new
	 * index.
	 */
	private Future backgroundFuture;
	/**
	 * Fair and static: serializes view lookup and prepare between the foreground prep and the
	 * background preparer across all instances.
	 */
	private static ReentrantLock lookupLock = new ReentrantLock(true);
	private static SoftLookupCache<ArchivedData, ArchivedDataView> dataViewLookup = new SoftLookupCache<ArchivedData, ArchivedDataView>(
			new DataViewLookup());
	private Runnable backgroundPreparer = new BackgroundPrepare();
	public Model model;
	private JComponent centerComponent;
	private JComponent toolsComponent;
	private DetailTitlePanel topComponent;
	private DetailInfoPanel rightComponent = new DetailInfoPanel();
	/**
	 * Last positive size seen for the center component, used as the preparation size; 0 until prep
	 * has measured it.
	 */
	private int centerWidth = 0;
	private int centerHeight = 0;
	private boolean initRender = true;
	/**
	 * Taken from the model item before reference resolution, so for a reference it is the
	 * reference's hash, not the referent's.
	 */
	private Hash currentHash = null;
	private ArchivePanel archivePanel;

	public Hash getCurrentHash() {
		return currentHash;
	}
	
	/**
	 * Renders only when the index actually changes.
	 */
	public Model first() {
		int index = model.getIndex();
		if (index != 0) {
			model.setIndex(0);
			render();
		}
		return model;
	}
	
	public Model previous() {
		return previous(null);
	}
	
	public Model previous(Runnable callback) {
		int index = model.getIndex();
		// Wraps: at index 0 of 5 items the index becomes 4.
		if (--index < 0) {
			index = model.getContent().size() - 1;
		}
		model.setIndex(index);
		render(callback);
		return model;
	}

	public Model next() {
		return next(null);
	}
	
	public Model next(Runnable callback) {
		int index = model.getIndex();
		index++;
		// Wraps: at index 4 of 5 items the index becomes 0.
		if (index >= model.getContent().size()) {
			index = 0;
		}
		model.setIndex(index);
		render(callback);
		return model;
	}

	public Model last() {
		int index = model.getIndex();
		// With empty content last is -1, so index 0 is not below it and nothing renders.
		int last = model.getContent().size() - 1;
		if (index < last) {
			model.setIndex(last);
			render();
		}
		return model;
	}
	
    public DetailView(Model model) {
    	this.model = model;
    	topComponent = new DetailTitlePanel(this);
    	setLayout(new BorderLayout());
    	add(topComponent, BorderLayout.NORTH);
    	setFocusable(true);

    	centerComponent = new JPanel();
    	centerComponent.setLayout(new BoxLayout(centerComponent, BoxLayout.PAGE_AXIS));
    	add(centerComponent);
    	
    	{
    		// getInputMap() is the WHEN_FOCUSED map, so these bindings fire only while this panel
    		// has focus, hence setFocusable and the requestFocusInWindow calls. getArchivePanel()
    		// is null until setArchivePanel is called, and an action fired before that throws
    		// NullPointerException.
    		Action next = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					getArchivePanel().next();
				}
			};
			getInputMap().put(KeyStroke.getKeyStroke("RIGHT"), "next");
			getInputMap().put(KeyStroke.getKeyStroke("DOWN"), "next");
			getActionMap().put("next", next);
    	}
    	{
    		Action previous = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					getArchivePanel().previous();
				}
			};
			getInputMap().put(KeyStroke.getKeyStroke("LEFT"), "previous");
			getInputMap().put(KeyStroke.getKeyStroke("UP"), "previous");
			getActionMap().put("previous", previous);
    	}
    	// TODO: Figure out how to not get a key-binding for ENTER overriding
    	// this one.
    	{
    		Action listKey = new AbstractAction() {
				public void actionPerformed(ActionEvent event) {
					getArchivePanel().itemListButtonActionPerformed(event);
				}
			};
			getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "list");
			getActionMap().put("list", listKey);
    	}
    	{
    		Action titleToggle = new AbstractAction() {
				public void actionPerformed(ActionEvent arg0) {
					topComponent.editTitle();
				}
			};
			// Cmd+T or Ctrl+T, depending on the platform's menu shortcut key.
			getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "titleToggle");
			getActionMap().put("titleToggle", titleToggle);
    	}
    	// Applies the current global metadata state once before subscribing, so the east panel
    	// starts in the right state.
    	toggleMetadata(new ToggleMetadataEvent(CalviTiaFrame.isMetadataShowing()));
		// Registers the @EventSubscriber method so later ToggleMetadataEvents reach
		// toggleMetadata.
		AnnotationProcessor.process(this);
		try {
			currentHash = model.getArchivedItem().getHash();
		} catch (Exception e1) {
			// On failure currentHash stays null.
			log.error(e1.getMessage(), e1);
		}
	}
    
	@EventSubscriber(eventClass=ToggleMetadataEvent.class)
    public void toggleMetadata(ToggleMetadataEvent event) {
		if (event.isShowMetadata()) {
			// The parent checks keep repeated events from adding the panel twice or removing it
			// when absent.
			if (rightComponent.getParent() != this) {
				add(rightComponent, BorderLayout.EAST);
			}
		} else {
			if (rightComponent.getParent() == this) {
				remove(rightComponent);
			}
		}
		topComponent.setMetadataShowing(event.isShowMetadata());
		revalidate();
		// Refocuses so the WHEN_FOCUSED key bindings keep working after the layout change.
		requestFocusInWindow();
    }
    
	private void removeView() {
		if (centerComponent != null) {
			// Data views are closed before removal; the fields are not cleared, so the next render
			// overwrites them.
			if (centerComponent instanceof ArchivedDataView) {
				((ArchivedDataView) centerComponent).close();
			}
			remove(centerComponent);
		}
		if (toolsComponent != null) {
			remove(toolsComponent);
		}
	}
	
	public void close() {
		removeView();
		setEnabled(false);
	}
    
	private ArchivePanel getArchivePanel() {
		return archivePanel;
	}

	public void setArchivePanel(ArchivePanel panel) {
		this.archivePanel = panel;
	}

	@Override
	public void paint(Graphics graphics) {
		// The flag is cleared before render so the repaint that render triggers does not render
		// again.
		if (initRender) {
			initRender = false;
			render();
		}
		super.paint(graphics);
	}
	
	private void render() {
		render(null);
	}
	
    private void resetText() {
    	// Placeholders shown while the next item loads.
    	topComponent.setTitle("...");
		topComponent.setDate(null);
		rightComponent.setSummary("");
		rightComponent.setDescription("...");
		rightComponent.setType("");
		rightComponent.setSize("");
		rightComponent.setContext("");
    }
	
	private void render(Runnable callback) {
		requestFocusInWindow();
		topComponent.setArchivedData(null);
		rightComponent.setArchivedData(null);
		resetText();
		Archived archived;
		try {
			// If the item cannot be read, render stops with the placeholders showing and the
			// callback is never run.
			archived = model.getArchivedItem();
		} catch (Exception e1) {
			log.error(e1.getMessage(), e1);
			return;
		}
		currentHash = archived.getHash();
		if (archived instanceof ArchivedReference) {
			try {
				// On failure archived stays the reference itself.
				archived = ((ArchivedReference) archived).getReferent();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			} catch (GeneralSecurityException e) {
				log.error(e.getMessage(), e);
			}
			// TODO: Provide visual indicator
		}
		if (archived instanceof ArchivedData) {
			if (detailRunnable != null) {
				// Only stops a task that has not yet passed its cancelled checks; one already
				// inside prep or run carries on.
				detailRunnable.cancelled = true;
			}
			detailRunnable = new DetailRunnable((ArchivedData) archived, callback);
			if (userPrepFuture != null && !userPrepFuture.isDone()) {
				// Interrupting makes the view lookup in prep throw InterruptedException, which
				// marks that task cancelled.
				userPrepFuture.cancel(true);
			}
			// The old view stays on screen until the new task's run swaps it out.
			userPrepFuture = UIService.submit(detailRunnable);
			resetText();
		} else {
			JComponent comp = null;
			if (archived instanceof ArchivedCollection) {
				// A collection gets its own nested ListView over a fresh Model that shares this
				// model's archive config.
				Model colModel = new Model();
				colModel.setContent((ArchivedCollection) archived);
				colModel.setArchiveConfig(model.getArchiveConfig());
				comp = new ListView(colModel);
			} else {
				comp = new JLabel(archived.toString());
				add(centerComponent, BorderLayout.CENTER);
			}
			// Closes and removes the previous view before the new component goes in.
			removeView();
			add(comp, BorderLayout.CENTER);
			revalidate();
			repaint();
			// Recorded after adding so the next removeView removes this component.
			centerComponent = comp;
			if (callback != null) {
				// In this branch the callback runs right away; for data items it runs at the end
				// of prep.
				callback.run();
			}
		}
	}
	
	private static class DataViewLookup implements Lookup<ArchivedData, ArchivedDataView> {
		/**
		 * Adapts ArchivedDataView.getView to the Lookup interface so dataViewLookup can build
		 * views on demand.
		 */
		public ArchivedDataView lookup(ArchivedData data) throws Exception {
			return ArchivedDataView.getView(data);
		}
	}
	
	/**
	 * Returns the input unchanged when it is not a reference or when resolving it fails.
	 */
	private Archived resolveReference(Archived archived) {
		if (archived instanceof ArchivedReference) {
			try {
				archived = ((ArchivedReference) archived).getReferent();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			} catch (GeneralSecurityException e) {
				log.error(e.getMessage(), e);
			}
			// TODO: Provide visual indicator
		}
		return archived;
	}
	
	private class BackgroundPrepare implements Runnable {
		/**
		 * Prepares the items at i+1 and i-1, with no wrapping, at the current center size through
		 * dataViewLookup and closes each right away. At index 0 of 3 only item 1 is prepared; at
		 * index 2 of 3 only item 1 again. The interrupt checks return early once prep cancels this
		 * job; Thread.interrupted also clears the flag.
		 */
		public void run() {
			// TODO: If this was in a better state it could do a lot more,
			// like figuring out which direction the user is likely to page
			// and doing that too.  Or asking the user to page and then seeing
			// if they're in the same spot.
			if (model != null) {
				try {
					if (Thread.interrupted()) {
						return;
					}
					// Prepare next one
					int i = model.getIndex();
					if (i < model.getContent().size() - 1) {
						Archived archived = resolveReference(model.getArchive().getArchived(
								model.getContent().get(i + 1)));
						if (archived instanceof ArchivedData) {
							lookupLock.lock();
							try {
								if (Thread.interrupted()) {
									return;
								}
								ArchivedDataView adv = dataViewLookup.lookup((ArchivedData) archived);
								if (adv != null) {
									adv.prepare(centerWidth, centerHeight);
									adv.close();
								}
							} catch (Exception e) {
								log.error(e.getMessage(), e);
							} finally {
								lookupLock.unlock();
							}
						}
					}
					Thread.yield();
					if (Thread.interrupted()) {
						return;
					}
					// Prepare previous one
					if (i > 0) {
						Archived archived = resolveReference(model.getArchive().getArchived(
								model.getContent().get(i - 1)));
						if (archived instanceof ArchivedData) {
							lookupLock.lock();
							try {
								if (Thread.interrupted()) {
									return;
								}
								ArchivedDataView adv = dataViewLookup.lookup((ArchivedData) archived);
								if (adv != null) {
									adv.prepare(centerWidth, centerHeight);
									adv.close();
								}
							} catch (Exception e) {
								log.error(e.getMessage(), e);
							} finally {
								lookupLock.unlock();
							}
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}
	
	private class DetailRunnable implements UITask {
		/**
		 * Inside this class, model means this metadata model, not DetailView.model.
		 */
		ListArchivedModel model;
		JComponent tools;
		ArchivedData archivedData;
		ArchivedDataView adv = null;
		String title = null;
		Date date = null;
		/**
		 * Set from render, when a newer task replaces this one, or from prep on interruption.
		 */
		private boolean cancelled = false;
		private Runnable callback;
		
		public DetailRunnable(ArchivedData data, Runnable callback) {
			this.archivedData = data;
			this.callback = callback;
		}
		
		public void run() {
			// Installs everything prep computed; a null adv is replaced by a placeholder label.
			if (! cancelled) {
				try {
					removeView();
					topComponent.setArchivedData(archivedData);
					topComponent.setTitle(title);
					topComponent.setDate(date);
					rightComponent.setArchivedData(archivedData);
					rightComponent.setDescription(model.getDescription());
					rightComponent.setSummary(model.getSummary());
					rightComponent.setSize(model.getSize());
					rightComponent.setContext(model.getContext());
					rightComponent.setType(model.getType());
					// Stored so the next removeView closes this view.
					centerComponent = adv;
					if (centerComponent == null) {
						centerComponent = new JLabel("No view available", JLabel.CENTER);
					}
					add(centerComponent, BorderLayout.CENTER);
					toolsComponent = tools;
					if (toolsComponent != null) {
						add(toolsComponent, BorderLayout.SOUTH);
					}
					revalidate();
					repaint();
					requestFocusInWindow();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		
		public void prep() {
			if (! cancelled) {
				if (centerComponent != null) {
					// Only positive sizes are kept, so a component not yet laid out does not reset
					// the size to 0.
					if (centerComponent.getWidth() > 0) {
						centerWidth = centerComponent.getWidth();
					}
					if (centerComponent.getHeight() > 0) {
						centerHeight = centerComponent.getHeight();
					}
				}
				// tryLock on a fair lock ignores the queue, so this foreground lookup can go ahead
				// of a waiting background preparer; it blocks only when the lock is actually held.
				if (! DetailView.lookupLock.tryLock()) {
					DetailView.lookupLock.lock();
				}
				try {
					try {
						adv = dataViewLookup.lookup(archivedData);
					} catch (InterruptedException ie) {
						cancelled = true;
						return;
					} catch (Exception e) {
						log.error("Error getting data view", e);
					}
					if (adv != null) {
						tools = adv.getTools();
						// The old tools area becomes free and the new tools take space: with
						// center 400, old tools 40 and new tools preferring 30, the height is 440
						// - 30 = 410, with the double result cast back to int.
						int prepWidth = centerWidth;
						int prepHeight = centerHeight;
						if (toolsComponent != null) {
							prepHeight += toolsComponent.getHeight();
						}
						if (tools != null) {
							prepHeight -= tools.getPreferredSize().getHeight();
						}
						adv.prepare(prepWidth, prepHeight);
					}
				} finally {
					lookupLock.unlock();
				}
				if (backgroundFuture != null && ! backgroundFuture.isDone()) {
					// Restarts background preparation around the new index.
					backgroundFuture.cancel(true);
				}
				backgroundFuture = backgroundPreparation.submit(backgroundPreparer);
				try {
					// Metadata model for the info panel; title and date come from the schema
					// fields.
					model = ListArchivedModelFactory.getListArchivedModel(
							archivePanel.getArchiveConfig(),
							archivedData.getHash(), 
							null, null, 0);
					title = archivedData.getValue(ArchiveSchema.TITLE);
					date = archivedData.getValue(ArchiveSchema.DATE);
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
				if (title == null) {
					// Without a title the hash's string form is shown instead.
					title = archivedData.getHash().toString();
				}
				if (callback != null) {
					// Runs at the end of prep, before run has installed the new components.
					callback.run();
				}
			}
		}
	}
}
