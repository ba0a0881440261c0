/*
 * Shows one archive as a browsable panel: a passphrase form until the archive unlocks, then a
 * facet tree, a search box, list and detail views, a tag editor and slideshow controls. The config
 * constructor only registers the panel; the first paint calls init, which builds the components
 * once and calls initialize to open the archive with its analyzers or fall back to the passphrase
 * form. Searches, sorts, tree picks and history choices all end in setModelView, which records a
 * ModelView in the history combo box and installs its list or detail component. Edits run as
 * UITasks that store items, commit the archive, then refresh and updateSelection.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchiveSearchList;
import com.calvitia.archive.Archived;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.archive.analyzer.audio.AudioAnalyzer;
import com.calvitia.archive.analyzer.email.EmailAnalyzer;
import com.calvitia.archive.analyzer.email.MBoxAnalyzer;
import com.calvitia.archive.analyzer.encoding.CharacterEncodingAnalyzer;
import com.calvitia.archive.analyzer.html.HTMLAnalyzer;
import com.calvitia.archive.analyzer.image.ImageAnalyzer;
import com.calvitia.archive.analyzer.image.ImageSchema;
import com.calvitia.archive.analyzer.mime.MimeAnalyzer;
import com.calvitia.archive.analyzer.msoffice.MSOfficeAnalyzer;
import com.calvitia.archive.analyzer.openoffice.OpenOfficeAnalyzer;
import com.calvitia.archive.analyzer.pdf.PDFAnalyzer;
import com.calvitia.archive.analyzer.rss.RSSAnalyzer;
import com.calvitia.archive.analyzer.rtf.RTFAnalyzer;
import com.calvitia.archive.analyzer.summary.SummaryAnalyzer;
import com.calvitia.archive.analyzer.text.TextAnalyzer;
import com.calvitia.archive.analyzer.title.TitleAnalyzer;
import com.calvitia.archive.analyzer.video.VideoAnalyzer;
import com.calvitia.archive.analyzer.xml.XMLAnalyzer;
import com.calvitia.desktop.CalviTiaFrame;
import com.calvitia.desktop.Model;
import com.calvitia.desktop.ModelView;
import com.calvitia.desktop.View;
import com.calvitia.desktop.activity.ActivityService;
import com.calvitia.desktop.activity.AnalysisService;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;
import com.calvitia.desktop.activity.impl.BackupActivity;
import com.calvitia.desktop.activity.impl.RefreshActivity;
import com.calvitia.desktop.activity.impl.UpdateEncryptionActivity;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.event.ViewEvent;
import com.calvitia.desktop.ui.model.FacetNode;
import com.calvitia.desktop.ui.model.NavigationTree;
import com.calvitia.desktop.ui.model.NavigationTreeNodeFactory;
import com.calvitia.desktop.ui.model.NavigationTreeSelectionListener;
import com.calvitia.desktop.util.HomeArchivePDFPasswordProvider;
import com.calvitia.desktop.util.PasswordUtil;
import com.calvitia.desktop.view.DetailView;
import com.calvitia.desktop.view.ListView;
import com.calvitia.hash.Hash;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.Sort;
import org.apache.lucene.util.OpenBitSet;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing ArchiveSchema lets the code below use property constants such as TEXT, TAG,
 * TAG_TEXT and DATE without qualifying them.
 */
public class ArchivePanel extends JPanel implements ArchiveSchema {
	private static Logger log = LoggerFactory.getLogger(ArchivePanel.class);

	private static Icon downArrow = new ImageIcon(ArchivePanel.class.getResource("/down-arrow.png"));
	private static Icon upArrow = new ImageIcon(ArchivePanel.class.getResource("/up-arrow.png"));
	private static Icon emptyArrow = new ImageIcon(ArchivePanel.class.getResource("/empty-arrow.png"));
	/**
	 * passwordErrorLabel holds spacer after a successful unlock, and errorIcon with loginError as
	 * its tooltip after a failed one.
	 */
	private static Icon spacer = new ImageIcon(ArchivePanel.class.getResource("/spacer.png"));
	private static Icon errorIcon = new ImageIcon(ArchivePanel.class.getResource("/iconError.png"));

	private static String loginError = "You have entered the wrong passphrase for this archive, "
			+ "please try again";

	/**
	 * Fields searched by the full-text query that searchRunnable builds from non-empty search
	 * text.
	 */
	private static List<Property<String>> searchProperties = Arrays.asList(TEXT, SUMMARY,
			DESCRIPTION, TITLE, NAME, TAG, TAG_TEXT);

	private static Sort dateSort = new Sort(DATE.getSortField(true));

	private static Insets buttonInsets = new Insets(6, 0, 6, 0);

	/**
	 * Fixed sort choices for sortComboBox, each pairing a NavigationTree sort object with the
	 * label the combo shows; updateModel picks among them by comparing sort objects by identity.
	 */
	private static ArchiveSort RECENT_ADDED = new ArchiveSort(NavigationTree.addedDescending,
			"Added Recently");

	private static ArchiveSort RECENT_CREATED = new ArchiveSort(NavigationTree.dateDescending,
			"Created Recently");

	private static ArchiveSort EARLIEST_ADDED = new ArchiveSort(NavigationTree.addedAscending,
			"Added First");

	private static ArchiveSort EARLIEST_CREATED = new ArchiveSort(NavigationTree.dateAscending,
			"Created First");

	private static ArchiveSort SIZE_SMALLEST = new ArchiveSort(NavigationTree.sizeAscending,
			"Smallest Size");

	private static ArchiveSort SIZE_LARGEST = new ArchiveSort(NavigationTree.sizeDescending,
			"Largest Size");

	private static ArchiveSort RELEVANT = new ArchiveSort(NavigationTree.relDescending, "Relevance");

	// configuration object for this archive
	private ArchiveConfig config;

	// display login key prompt panel
	private boolean needsLogin = false;

	// did encrypted archive initially attempt to unlock with a null key
	private boolean triedNullKey = false;

	// drop target
	private DropTarget dropTarget;

	// archive instance
	private Archive archive;

	// facet navigation tree
	NavigationTree navTree;

	// position of current query in history
	private int historyPosition = -1;

	// restricts results to the documents selected in the navigation tree, all documents if none
	private Filter queryFilter = new Filter() {
		// Asks the tree's root FacetNode for the bit set of documents matched by the current tree
		// selection. If any link is null, such as no tree yet or no root, the NullPointerException
		// branch returns a set with every document from 0 to maxDoc - 1 switched on, so nothing is
		// filtered out; for maxDoc 5, bits 0 through 4 are set. IOException is rethrown unchecked
		// because this override declares no checked exception.
		@Override
		public DocIdSet getDocIdSet(final IndexReader reader) {
			try {
				return ((FacetNode) getNavigationTree().getModel().getRoot()).getNodeBitSet(reader,
						getNavigationTree().getSelectionModel());
			} catch (NullPointerException e) {
				OpenBitSet obs = new OpenBitSet(reader.maxDoc());
				obs.set(0, reader.maxDoc());
				return obs;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	};

	/**
	 * Integer property keyed by the ImageAnalyzer class name; rotateRight and rotateLeft strip it
	 * from each rotated item before storing it and then call AnalysisService.analyze.
	 */
	private static Property<Integer> imageAnalyzerProperty = new Property<Integer>(ImageAnalyzer.class.getName(), ValueType.INTEGER);

	// list model/view and the current list and detail views
	private ModelView listModelView;

	/**
	 * The list component last installed by setView. It stays set while a detail view is shown, so
	 * setModelView can still push a selection into it.
	 */
	private ListView listView;

	/**
	 * Non-null exactly while a detail view is installed; setView closes and clears it when a
	 * ListView comes in, and first, next, getSelected, updateSelectedCount and others branch on it
	 * to choose between item navigation and list selection.
	 */
	private DetailView detailView;

	/**
	 * Single-thread scheduler for the slideshow. Each step is a one-shot six-second delay, not a
	 * fixed-rate task, so the next delay starts only after detailView.next has reported back.
	 */
	private ScheduledExecutorService playService = Executors.newScheduledThreadPool(1);

	/**
	 * Handle of the step now waiting in playService, or null while paused; play schedules only
	 * when it is null, pause cancels and clears it, and togglePlayPause chooses between them by
	 * testing it.
	 */
	private ScheduledFuture playFuture;

	/**
	 * Set while setModelView rewrites the history combo box. Selecting an index there fires
	 * viewTitleComboBoxActionPerformed, and this flag makes that handler, back and forward ignore
	 * the change so it does not re-enter setModelView.
	 */
	private boolean updatingViewTitleComboBox = false;

	// current model and view
	private ModelView currentModelView = null;

	// analysis queue panel
	private ActivityMonitorPanel activityMonitor = new ActivityMonitorPanel();

	/**
	 * True from the moment refresh submits refreshRunnable until its prep begins; calls to refresh
	 * in between find it set and submit nothing, so a burst of requests becomes one refresh.
	 */
	private AtomicBoolean pendingRefresh = new AtomicBoolean(false);

	private UITask refreshRunnable = new UITask() {
		List<Hash> selected;

		FacetNode node;

		public void run() {
			paintImmediately(0, 0, getWidth(), getHeight());
		}

		// The pending flag is cleared before the work, so a refresh requested while the archive
		// reloads is queued again rather than lost. The archive is reloaded if open, then the
		// current model view is shown again with the same selection; run repaints the whole panel
		// at once.
		public void prep() {
			try {
				pendingRefresh.set(false);
				if (archive != null) {
					archive.refresh();
				}
				selected = getSelected();
				setModelView(currentModelView, selected);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	};

	/**
	 * Play slide show
	 */
	private Runnable playRunnable = new Runnable() {
		// One slideshow step: the detail view advances, and its completion callback updates the
		// controls and schedules the next step six seconds later only if playing is still true.
		// Because pause sets playing to false first, a step already running when pause is pressed
		// does not schedule another. With no detail view open the chain ends here.
		public void run() {
			if (detailView != null) {
				detailView.next(new Runnable() {
					public void run() {
						updatePlayControls(detailView.model);
						if (playing.get()) {
							playFuture = playService.schedule(playRunnable, 6, TimeUnit.SECONDS);
						}
					}
				});
			}
		}
	};

	/**
	 * True between play and pause; compareAndSet in both makes repeated presses of the same button
	 * do nothing.
	 */
	private AtomicBoolean playing = new AtomicBoolean(false);

	private ListSelectionListener listSelectionListener = new ListSelectionListener() {
		public void valueChanged(final ListSelectionEvent event) {
			// Swing sends adjusting events while the user drags a selection; only the final event
			// updates the play controls and menu items.
			if (event.getValueIsAdjusting())
				return;
			if (log.isDebugEnabled())
				log.debug("List selection event start " + event.getFirstIndex() + " to "
						+ event.getLastIndex() + " " + event.getValueIsAdjusting());
			try {
				updatePlayControls(currentModelView.getModel());
				updateMenuItems();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			if (log.isDebugEnabled())
				log.debug("List selection event end " + event);
		}
	};

	private Filter referenceFilter = new CachingWrapperFilter(new QueryWrapperFilter(CONTENT_SUB_TYPE
			.getQuery("vnd.calvitia.archive.reference")));

	/**
	 * Runs searchRunnable on one background thread, one search at a time in submission order.
	 */
	private Executor searchExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Set by searchTextFieldActionPerformed before queuing and cleared when searchRunnable starts;
	 * the search and clear buttons queue directly without checking it.
	 */
	private AtomicBoolean pendingSearch = new AtomicBoolean(false);

	private Runnable searchRunnable = new Runnable() {
		public void run() {
			try {
				// Clearing the flag first means a request arriving during this search can queue
				// another one.
				pendingSearch.set(false);
				String text = searchTextField.getText();
				String cur = currentModelView.getModel().getQueryLabel();
				// Text equal to the current model's query label means that query is already on
				// screen, so nothing is re-run; pressing search twice with "cat" queries once.
				if (text.equals(cur))
					return;

				long time1 = System.currentTimeMillis();
				Sort sort = navTree.getSort();
				Query q;
				// Empty text becomes a match-all query; relevance is swapped for the default sort
				// since there are no terms to score, while any other chosen sort is kept.
				if ("".equals(text)) {
					q = new MatchAllDocsQuery();
					if (sort == NavigationTree.relDescending) {
						sort = NavigationTree.defaultSort;
					}
				} else {
					// Non-empty text searches the searchProperties fields and always sorts by
					// relevance, whatever sort was chosen before.
					q = archive.getFullTextQuery(searchTextField.getText(), searchProperties);
					sort = NavigationTree.relDescending;
				}
				long time2 = System.currentTimeMillis();
				navTree.setQuery(q, sort, text);
				long time3 = System.currentTimeMillis();
				if (log.isDebugEnabled())
					log.debug("Set search to " + text + ", parsed in " + (time2 - time1)
							+ ", searched in " + (time3 - time2));
			} catch (Exception e) {
				log.error("Error performing search for " + searchTextField.getText(), e);
			}
		}
	};

	/**
	 * Constructor
	 */
	public ArchivePanel() {
		// Builds the components immediately and leaves config null.
		initComponents();
	}

	/**
	 * Constructor
	 * 
	 * @param config
	 *          archive configuration
	 */
	public ArchivePanel(final ArchiveConfig config) {
		// Records config and registers this panel with it; components are not built here but on
		// the first paint through init. AnnotationProcessor.process subscribes any
		// EventBus-annotated methods of this object.
		this.config = config;
		config.setArchivePanel(this);
		AnnotationProcessor.process(this);
	}

	@Override
	public void paintComponent(Graphics g) {
		// Every paint calls init, which acts only the first time, so the panel fills its contents
		// lazily when first shown.
		init();
		super.paintComponent(g);
	}

	/**
	 * One-time setup run by init: pauses AnalysisService, builds the components, attaches the
	 * copy/paste menu and tag completion to the text fields, opens the archive through initialize,
	 * then relayouts and updates menu items. The finally block resumes analysis even when setup
	 * throws; the rethrown RuntimeException is kept by the FutureTask rather than escaping its run
	 * method.
	 */
	private FutureTask initFuture = new FutureTask(new Runnable() {
		public void run() {
			AnalysisService.pause();
			try {
				initComponents();
				CopyPasteContextMenu.decorate(tagField, searchTextField);
				initTagAutoComplete();
				initialize();
				revalidate();
				updateMenuItems();
			} catch (RuntimeException e) {
				log.error("Error initializing archive panel", e);
				throw e;
			} finally {
				AnalysisService.resume();
			}
		}
	}, null);

	private AtomicBoolean initSubmitted = new AtomicBoolean(false);

	/**
	 * Initialize archive panel contents
	 */
	public void init() {
		try {
			// compareAndSet lets exactly one caller, on any thread, start initFuture. On the event
			// thread it runs inline so this paint already shows the contents; elsewhere it is
			// queued with invokeLater so the components are built on the event thread.
			if (initSubmitted.compareAndSet(false, true)) {
				if (SwingUtilities.isEventDispatchThread()) {
					initFuture.run();
				} else {
					SwingUtilities.invokeLater(initFuture);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	/**
	 * Attaches a completion popup to tagField: inserted text looks up matching TAG values and
	 * shows them in a list under the field, UP and DOWN move through that list, a list selection
	 * writes the chosen tag into the field, Escape clears the field, and a double-click adds the
	 * tag. It reads tagField, so initComponents must have run first.
	 */
	private void initTagAutoComplete() {
		final JPopupMenu tagAutoCompleteMenu = new JPopupMenu();
		tagAutoCompleteMenu.setFocusable(false);
		// Switched off while the list writes into tagField, so that programmatic edit neither
		// starts a new lookup nor clears the list it came from.
		final AtomicBoolean updateTags = new AtomicBoolean(true);
		final JList tagAutoList = new JList(new DefaultListModel());
		tagAutoList.setFocusable(false);
		tagAutoList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				updateTags.set(false);
				// The selection start marks how much the user typed; after the full tag is
				// written, the rest from there to the end is selected so further typing replaces
				// it. Typing "ho" with the caret at 2 and picking "holiday" gives "holiday" with
				// "liday" selected.
				int pos = tagField.getSelectionStart();
				if (tagAutoList.getSelectedValue() != null) {
					tagField.setText(tagAutoList.getSelectedValue().toString());
					tagField.setSelectionStart(pos);
					tagField.setSelectionEnd(tagField.getText().length()); 
				}
				updateTags.set(true);
			}
		});
		tagAutoList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					addTagButtonActionPerformed(null);
				}
			}
		});
		tagAutoCompleteMenu.add(tagAutoList);
		tagField.getInputMap().put(KeyStroke.getKeyStroke("UP"), "up");
		tagField.getActionMap().put("up", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				// UP stops at the first entry and DOWN at the last, so the index stays within 0 to
				// size - 1.
				if (tagAutoList.getSelectedIndex() > 0) {
					tagAutoList.setSelectedIndex(tagAutoList.getSelectedIndex() - 1);
				}
			}
		});
		tagField.getInputMap().put(KeyStroke.getKeyStroke("DOWN"), "down");
		tagField.getActionMap().put("down", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				if (tagAutoList.getSelectedIndex() < tagAutoList.getModel().getSize() - 1) {
					tagAutoList.setSelectedIndex(tagAutoList.getSelectedIndex() + 1);
				}
			}
		});
		tagField.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "esc");
		tagField.getActionMap().put("esc", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				tagField.setText("");
			}
		});
		tagField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				if(updateTags.get()) {
					// last is the offset just past the inserted text, so the lookup prefix ends
					// where the user typed and ignores a selected completion tail after it.
					final int last = e.getOffset() + e.getLength();
					UIService.submit(new UITask() {
						String text;
						List<String> tags;
						DefaultListModel model;
						
						public void prep() {
							text = tagField.getText().substring(0, last);
							try {
								// An empty prefix skips the lookup and leaves model null, so run
								// keeps the popup hidden; tags ending in "/" are the parent paths
								// stored by addTagButtonActionPerformed and are not offered.
								if(text.length() > 0) {
									tags = archive.getValues(ArchiveSchema.TAG, text);
									model = new DefaultListModel();
									for(String t : tags) {
										if(!t.endsWith("/")) model.addElement(t);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						public void run() {
							tagAutoCompleteMenu.setVisible(false);
							// The popup is hidden first and shown again only for a non-empty
							// result; the old selection is kept when it is still in the new list,
							// otherwise the first entry is selected.
							if(model != null && !model.isEmpty()) {
								Object oval = tagAutoList.getSelectedValue();
								tagAutoList.setModel(model);
								if(oval != null) tagAutoList.setSelectedValue(oval, true);
								if(tagAutoList.getSelectedIndex() == -1) tagAutoList.setSelectedIndex(0);
								tagAutoCompleteMenu.show(tagField, 0, tagField.getSize().height);
							}
						}
					});
				}
			}
			// Any deletion drops the suggestions and hides the popup instead of searching again;
			// Escape clears the field and so ends up here.
			public void removeUpdate(DocumentEvent e) {
				if(updateTags.get()) {
					tagAutoList.setModel(new DefaultListModel());
					tagAutoCompleteMenu.setVisible(false);
				}
			}
			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	/**
	 * Opens the archive once it can be unlocked. With no archive and no login needed, it swaps the
	 * panel contents for the archive layout, sets the analyzer list, builds the facet tree, starts
	 * analysis and queues an encryption update when the manager asks for one. A LoginException
	 * shows the login panel and, if the null key has not been tried, calls itself once more so the
	 * null key is tried before the user is asked.
	 */
	public void initialize() {
		// if encrypted archive exists, we need to unlock panel, first try null key
		if (needsLogin && !triedNullKey) {
			try {
				// A failure here leaves needsLogin true; triedNullKey is set either way, so the
				// null key is tried at most once until close resets it.
				config.setEncryption(null);
				needsLogin = false;
			} catch (Exception e) {
				// ignore errors here
			}
			triedNullKey = true;
		}

		// Once the archive is open, later calls skip this block and only reset the button margins.
		if ((archive == null) && !needsLogin) { // init only if encryption is unlocked
			try {
				// removeAll drops the login panel that initComponents added last.
				removeAll();
				archive = config.getArchiveManager().getArchive();
				// Auto-commit is off, so every edit path in this class calls archive.commit itself
				// after storing items.
				archive.setAutoCommit(false);

				// The analyzers are handed to the archive in this list order; the HTML analyzer
				// gets config as its URI context.
				ArrayList<DataAnalyzer> analyzers = new ArrayList<DataAnalyzer>();
				analyzers.add(new MimeAnalyzer());
				analyzers.add(new CharacterEncodingAnalyzer());
				analyzers.add(new RTFAnalyzer());
				analyzers.add(new TextAnalyzer());
				HTMLAnalyzer ha = new HTMLAnalyzer();
				ha.setUriContext(config);
				analyzers.add(ha);
				analyzers.add(new XMLAnalyzer());
				analyzers.add(new RSSAnalyzer());
				analyzers.add(new MSOfficeAnalyzer());
				analyzers.add(new OpenOfficeAnalyzer());
				analyzers.add(new AudioAnalyzer());
				analyzers.add(new ImageAnalyzer());
				// The PDF analyzer gets passwords from the home archive of the enclosing window,
				// so the panel must already sit inside a CalviTiaFrame; otherwise the cast or
				// window lookup throws and ends up wrapped in the RuntimeException below.
				PDFAnalyzer pdfa = new PDFAnalyzer();
				pdfa.setPasswordProvider(new HomeArchivePDFPasswordProvider(((CalviTiaFrame) SwingUtilities
						.getWindowAncestor(this)).getHomeArchiveManager()));
				analyzers.add(pdfa);
				analyzers.add(new EmailAnalyzer());
				analyzers.add(new MBoxAnalyzer());
				analyzers.add(new VideoAnalyzer());
				analyzers.add(new TitleAnalyzer());
				analyzers.add(new SummaryAnalyzer());

				archive.setDataAnalyzers(analyzers);

				// The tree starts with an empty DefaultTreeModel and is filled by
				// NavigationTreeNodeFactory from the archive; the root is hidden so its children
				// appear as top-level facets.
				navTree = new NavigationTree(new DefaultTreeModel(null), this);
				// make sure drag and drop is disabled
				navTree.setTransferHandler(null);

				NavigationTreeNodeFactory.updateNavigationTree(navTree, null, archive, null);
				navTree.setRootVisible(false);
				navTree.setShowsRootHandles(true);
				navTree.addTreeSelectionListener(new NavigationTreeSelectionListener(navTree));
				navTree.update();
				treeScrollPane.setViewportView(navTree);

				add(archivePanel);
				activityPanel.add(activityMonitor);

				// When reached from initFuture, AnalysisService is still paused here until that
				// task's finally resumes it.
				AnalysisService.analyze(this);

				if (config.getArchiveManager().needsEncryptionUpdate()) {
					ActivityService.instance.submit(new UpdateEncryptionActivity(config
							.getArchiveManager(), config.getLabel(), this));
				}

				updateNavButtons();
			} catch (LoginException e) {
				// needsLogin true keeps later calls out of the open block until authenticate or a
				// successful null key clears it.
				needsLogin = true;
				add(loginPanel);
				if (!triedNullKey)
					initialize(); // need to unlock encrypted archive, first try unlocking with null key
			} catch (Exception e) {
				// Other failures propagate unchecked, out of init's FutureTask or the invokeLater
				// Runnable in authenticate.
				throw new RuntimeException(e);
			}
		}

		// force buttons to small margins
		itemDetailButton.setMargin(buttonInsets);
		itemListButton.setMargin(buttonInsets);
		createdSortButton.setMargin(buttonInsets);
		addedSortButton.setMargin(buttonInsets);
		scoreSortButton.setMargin(buttonInsets);
	}

	/**
	 * The archive field is set only by a successful initialize and cleared by close and reopen, so
	 * this reports whether this panel has the archive open.
	 */
	public boolean isAuthenticated() {
		return archive != null;
	}

	private void updateMenuItems() {
		// Menu state lives in the frame; with no frame instance yet this does nothing.
		if (CalviTiaFrame.instance != null)
			CalviTiaFrame.instance.updateMenuItems();
	}

	/**
	 * Creates and lays out the form components.
	 */
	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
	private void initComponents() {

		// Builds and lays out every form component with fixed sizes and wires each button to its
		// handler. archivePanel is built but not added here; only loginPanel is added to this
		// panel, so a freshly built panel shows the passphrase form until initialize swaps it out.
		// initialize, initTagAutoComplete and the handlers all rely on these fields existing.
		tagAllCheckBox = new JCheckBox();
		sortToolbar = new JToolBar();
		addedSortButton = new JToggleButton();
		createdSortButton = new JToggleButton();
		scoreSortButton = new JToggleButton();
		archivePanel = new JPanel();
		splitPane = new JSplitPane();
		rightPanel = new JPanel();
		rightSplitPane = new JSplitPane();
		viewContainerPanel = new JPanel();
		viewToolbarContainer = new JPanel();
		sortComboBox = new JComboBox();
		downListButton = new JButton();
		upListButton = new JButton();
		itemDetailButton = new JToggleButton();
		itemListButton = new JToggleButton();
		playCountLabel = new JLabel();
		playPauseToggleButton = new JToggleButton();
		viewPanel = new JPanel();
		selectedContainerPanel = new JPanel();
		activityPanel = new JPanel();
		tagScrollPane = new JScrollPane();
		tagPanel = new JPanel();
		tagField = new JTextField();
		addTagButton = new JButton();
		jLabel2 = new JLabel();
		jSeparator1 = new JSeparator();
		jSeparator2 = new JSeparator();
		leftPanel = new JPanel();
		treeScrollPane = new JScrollPane();
		navigationPanel = new JPanel();
		searchTextField = new JTextField();
		searchButton = new JButton();
		historyBackButton = new JButton();
		historyNextButton = new JButton();
		refreshButton = new JButton();
		clearSearchButton = new JButton();
		homeButton = new JButton();
		viewTitleComboBox = new JComboBox();
		jLabel4 = new JLabel();
		backupButton = new JButton();
		SortButtonGroup = new ButtonGroup();
		viewButtonGroup = new ButtonGroup();
		playPauseButtonGroup = new ButtonGroup();
		playControlToolbar = new JToolBar();
		firstButton = new JButton();
		previousButton = new JButton();
		playButton = new JToggleButton();
		pauseButton = new JToggleButton();
		nextButton = new JButton();
		lastButton = new JButton();
		tagButtonGroup = new ButtonGroup();
		loginPanel = new JPanel();
		passwordField = new JPasswordField();
		passwordSubmit = new JButton();
		jLabel1 = new JLabel();
		passwordErrorLabel = new JLabel();

		tagAllCheckBox.setSelected(true);
		tagAllCheckBox.setText("all versions");

		sortToolbar.setFloatable(false);
		sortToolbar.setRollover(true);
		sortToolbar.setMaximumSize(new Dimension(244, 32));
		sortToolbar.setMinimumSize(new Dimension(234, 24));
		sortToolbar.setPreferredSize(new Dimension(234, 24));

		// SortButtonGroup keeps at most one of Added, Created and Score pressed.
		SortButtonGroup.add(addedSortButton);
		addedSortButton.setIcon(new ImageIcon(getClass().getResource("/down-arrow.png")));
		addedSortButton.setText("Added");
		addedSortButton.setFocusable(false);
		addedSortButton.setHorizontalTextPosition(SwingConstants.LEFT);
		addedSortButton.setIconTextGap(0);
		addedSortButton.setMaximumSize(new Dimension(90, 28));
		addedSortButton.setMinimumSize(new Dimension(76, 24));
		addedSortButton.setPreferredSize(new Dimension(76, 24));
		addedSortButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addedSortButtonActionPerformed(evt);
			}
		});
		sortToolbar.add(addedSortButton);

		SortButtonGroup.add(createdSortButton);
		createdSortButton.setIcon(new ImageIcon(getClass().getResource("/up-arrow.png")));
		createdSortButton.setText("Created");
		createdSortButton.setFocusable(false);
		createdSortButton.setHorizontalTextPosition(SwingConstants.LEFT);
		createdSortButton.setIconTextGap(0);
		createdSortButton.setMaximumSize(new Dimension(90, 28));
		createdSortButton.setMinimumSize(new Dimension(78, 24));
		createdSortButton.setPreferredSize(new Dimension(86, 24));
		createdSortButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				createdSortButtonActionPerformed(evt);
			}
		});
		sortToolbar.add(createdSortButton);

		SortButtonGroup.add(scoreSortButton);
		scoreSortButton.setIcon(new ImageIcon(getClass().getResource("/up-arrow.png")));
		scoreSortButton.setText("Score");
		scoreSortButton.setFocusable(false);
		scoreSortButton.setHorizontalTextPosition(SwingConstants.LEFT);
		scoreSortButton.setIconTextGap(0);
		scoreSortButton.setMaximumSize(new Dimension(90, 28));
		scoreSortButton.setMinimumSize(new Dimension(76, 24));
		scoreSortButton.setPreferredSize(new Dimension(76, 24));
		scoreSortButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				scoreSortButtonActionPerformed(evt);
			}
		});
		sortToolbar.add(scoreSortButton);

		archivePanel.setLayout(new BorderLayout());

		rightPanel.setPreferredSize(new Dimension(800, 404));
		rightPanel.setLayout(new BorderLayout());

		// A resize weight of 1.0 gives all extra width to the view side and leaves the tag and
		// activity column at its own size.
		rightSplitPane.setResizeWeight(1.0);

		viewContainerPanel.setMinimumSize(new Dimension(450, 200));
		viewContainerPanel.setPreferredSize(new Dimension(600, 400));
		viewContainerPanel.setLayout(new BorderLayout());

		viewToolbarContainer.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
		viewToolbarContainer.setMinimumSize(new Dimension(450, 24));
		viewToolbarContainer.setPreferredSize(new Dimension(500, 33));

		// These String entries are replaced by updateModel with ArchiveSort objects, which is what
		// sortComboBoxItemStateChanged casts each selected item to.
		sortComboBox.setModel(new DefaultComboBoxModel(new String[] { "Recently Added",
				"Recently Created", "First Added", "First Created", "Relevance" }));
		sortComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				sortComboBoxItemStateChanged(evt);
			}
		});
		sortComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				sortComboBoxActionPerformed(evt);
			}
		});

		downListButton.setIcon(new ImageIcon(getClass().getResource("/item-next.png")));
		downListButton.setToolTipText("Next Item");
		downListButton.setMaximumSize(new Dimension(25, 25));
		downListButton.setPreferredSize(new Dimension(25, 25));
		downListButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				downListButtonActionPerformed(evt);
			}
		});

		upListButton.setIcon(new ImageIcon(getClass().getResource("/item-previous.png")));
		upListButton.setToolTipText("Previous Item");
		upListButton.setMaximumSize(new Dimension(25, 25));
		upListButton.setPreferredSize(new Dimension(25, 25));
		upListButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				upListButtonActionPerformed(evt);
			}
		});

		viewButtonGroup.add(itemDetailButton);
		itemDetailButton.setIcon(new ImageIcon(getClass().getResource("/item-detail.png")));
		itemDetailButton.setToolTipText("Detail View");
		itemDetailButton.setFocusable(false);
		itemDetailButton.setHorizontalTextPosition(SwingConstants.CENTER);
		itemDetailButton.setMaximumSize(new Dimension(25, 25));
		itemDetailButton.setMinimumSize(new Dimension(25, 25));
		itemDetailButton.setPreferredSize(new Dimension(25, 25));
		itemDetailButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				itemDetailButtonActionPerformed(evt);
			}
		});

		viewButtonGroup.add(itemListButton);
		itemListButton.setIcon(new ImageIcon(getClass().getResource("/item-list.png")));
		itemListButton.setSelected(true);
		itemListButton.setActionCommand(" Items");
		itemListButton.setFocusable(false);
		itemListButton.setHorizontalTextPosition(SwingConstants.CENTER);
		itemListButton.setMaximumSize(new Dimension(25, 25));
		itemListButton.setMinimumSize(new Dimension(25, 25));
		itemListButton.setPreferredSize(new Dimension(25, 25));
		itemListButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				itemListButtonActionPerformed(evt);
			}
		});

		playCountLabel.setHorizontalAlignment(SwingConstants.CENTER);
		playCountLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		playCountLabel.setMaximumSize(new Dimension(100, 28));
		playCountLabel.setMinimumSize(new Dimension(20, 24));
		playCountLabel.setPreferredSize(new Dimension(40, 25));

		playPauseToggleButton.setIcon(new ImageIcon(getClass().getResource("/play.gif")));
		playPauseToggleButton.setToolTipText("Play/Pause Slideshow");
		playPauseToggleButton.setMinimumSize(new Dimension(25, 25));
		playPauseToggleButton.setPreferredSize(new Dimension(25, 25));
		playPauseToggleButton
				.setRolloverIcon(new ImageIcon(getClass().getResource("/play.gif")));
		playPauseToggleButton.setRolloverSelectedIcon(new ImageIcon(getClass().getResource(
				"/play-active.gif")));
		playPauseToggleButton.setSelectedIcon(new ImageIcon(
				getClass().getResource("/play-active.gif")));
		playPauseToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				playPauseToggleButtonActionPerformed(evt);
			}
		});

		GroupLayout viewToolbarContainerLayout = new GroupLayout(viewToolbarContainer);
		viewToolbarContainer.setLayout(viewToolbarContainerLayout);
		// Toolbar row left to right: list, detail, slideshow toggle, sort combo, a count label
		// stretching from 278 pixels, a fixed 37-pixel gap, then previous and next item.
		viewToolbarContainerLayout
				.setHorizontalGroup(viewToolbarContainerLayout.createParallelGroup(
						GroupLayout.LEADING).add(GroupLayout.TRAILING,
						viewToolbarContainerLayout
								.createSequentialGroup()
								.add(itemListButton, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.add(2, 2, 2)
								.add(itemDetailButton, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.add(2, 2, 2)
								.add(playPauseToggleButton, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.RELATED)
								.add(sortComboBox, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.RELATED)
								.add(
										playCountLabel,
										org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)
								.add(37, 37, 37)
								.add(upListButton, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.add(2, 2, 2)
								.add(downListButton, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
		viewToolbarContainerLayout
				.setVerticalGroup(viewToolbarContainerLayout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								viewToolbarContainerLayout
										.createParallelGroup(GroupLayout.CENTER)
										.add(playCountLabel,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
										.add(downListButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(upListButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(itemDetailButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(itemListButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(sortComboBox, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(playPauseToggleButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
		viewContainerPanel.add(viewToolbarContainer, BorderLayout.PAGE_START);

		viewPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 3, 4));
		viewPanel.setLayout(new BoxLayout(viewPanel, BoxLayout.LINE_AXIS));
		viewContainerPanel.add(viewPanel, BorderLayout.CENTER);

		rightSplitPane.setLeftComponent(viewContainerPanel);

		selectedContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
		selectedContainerPanel.setMaximumSize(new Dimension(240, Integer.MAX_VALUE));
		selectedContainerPanel.setMinimumSize(new Dimension(160, 200));
		selectedContainerPanel.setOpaque(false);
		selectedContainerPanel.setPreferredSize(new Dimension(160, 400));

		activityPanel.setMaximumSize(new Dimension(32000, 32000));
		activityPanel.setMinimumSize(new Dimension(24, 80));
		activityPanel.setPreferredSize(new Dimension(120, 200));
		activityPanel.setLayout(new BoxLayout(activityPanel, BoxLayout.Y_AXIS));

		tagScrollPane.setPreferredSize(new Dimension(140, 200));

		tagPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		tagPanel.setMaximumSize(new Dimension(800, 2000));
		tagPanel.setLayout(new BoxLayout(tagPanel, BoxLayout.PAGE_AXIS));
		tagScrollPane.setViewportView(tagPanel);

		tagField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				tagFieldActionPerformed(evt);
			}
		});

		addTagButton.setText("Add Tag");
		addTagButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addTagButtonActionPerformed(evt);
			}
		});

		jLabel2.setText("Tags");
		jLabel2.setPreferredSize(new Dimension(50, 33));

		GroupLayout selectedContainerPanelLayout = new GroupLayout(selectedContainerPanel);
		selectedContainerPanel.setLayout(selectedContainerPanelLayout);
		selectedContainerPanelLayout.setHorizontalGroup(selectedContainerPanelLayout
				.createParallelGroup(GroupLayout.LEADING).add(
						selectedContainerPanelLayout
								.createSequentialGroup()
								.add(
										selectedContainerPanelLayout
												.createParallelGroup(GroupLayout.CENTER)
												.add(activityPanel,
														org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 152,
														Short.MAX_VALUE)
												.add(tagScrollPane,
														org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 152,
														Short.MAX_VALUE)
												.add(tagField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
														152, Short.MAX_VALUE)).add(0, 0, 0)).add(
								selectedContainerPanelLayout
										.createSequentialGroup()
										.add(0, 0, 0)
										.add(jLabel2, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addContainerGap(102, Short.MAX_VALUE)).add(
								selectedContainerPanelLayout.createSequentialGroup().add(addTagButton)
										.addContainerGap()).add(jSeparator1,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 152, Short.MAX_VALUE).add(
								jSeparator2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 152,
								Short.MAX_VALUE));
		// Tag column top to bottom: heading, tag list, separator, Add Tag button, tag field,
		// separator, activity monitor.
		selectedContainerPanelLayout.setVerticalGroup(selectedContainerPanelLayout.createParallelGroup(
				GroupLayout.LEADING).add(
				selectedContainerPanelLayout
						.createSequentialGroup()
						.add(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.add(0, 0, 0)
						.add(tagScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 104,
								Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED).add(addTagButton).addPreferredGap(
								LayoutStyle.RELATED).add(tagField, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED).add(jSeparator2, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED).add(activityPanel,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)));

		rightSplitPane.setRightComponent(selectedContainerPanel);

		rightPanel.add(rightSplitPane, BorderLayout.CENTER);

		splitPane.setRightComponent(rightPanel);

		leftPanel.setMaximumSize(new Dimension(240, Integer.MAX_VALUE));
		leftPanel.setMinimumSize(new Dimension(150, 220));
		leftPanel.setPreferredSize(new Dimension(200, 428));
		leftPanel.setLayout(new BorderLayout());

		treeScrollPane.setMinimumSize(new Dimension(120, 200));
		treeScrollPane.setPreferredSize(new Dimension(180, 400));
		leftPanel.add(treeScrollPane, BorderLayout.CENTER);

		splitPane.setLeftComponent(leftPanel);

		archivePanel.add(splitPane, BorderLayout.CENTER);

		navigationPanel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));

		searchTextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				searchTextFieldActionPerformed(evt);
			}
		});

		searchButton.setIcon(new ImageIcon(getClass().getResource("/nav-search.png")));
		searchButton.setToolTipText("Search");
		searchButton.setPreferredSize(new Dimension(29, 29));
		searchButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				searchButtonActionPerformed(evt);
			}
		});

		historyBackButton.setIcon(new ImageIcon(getClass().getResource("/nav-back.png")));
		historyBackButton.setToolTipText("Back");
		historyBackButton.setMaximumSize(new Dimension(60, 24));
		historyBackButton.setMinimumSize(new Dimension(24, 24));
		historyBackButton.setPreferredSize(new Dimension(31, 29));
		historyBackButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				historyBackButtonActionPerformed(evt);
			}
		});

		historyNextButton.setIcon(new ImageIcon(getClass().getResource("/nav-forward.png")));
		historyNextButton.setToolTipText("Forward");
		historyNextButton.setMaximumSize(new Dimension(60, 24));
		historyNextButton.setMinimumSize(new Dimension(24, 24));
		historyNextButton.setPreferredSize(new Dimension(31, 29));
		historyNextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				historyNextButtonActionPerformed(evt);
			}
		});

		refreshButton.setIcon(new ImageIcon(getClass().getResource("/nav-refresh.png")));
		refreshButton.setToolTipText("Refresh");
		refreshButton.setPreferredSize(new Dimension(31, 29));
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				refreshButtonActionPerformed(evt);
			}
		});

		clearSearchButton.setIcon(new ImageIcon(getClass().getResource("/clear-icon.png")));
		clearSearchButton.setToolTipText("Clear search");
		clearSearchButton.setHorizontalTextPosition(SwingConstants.CENTER);
		clearSearchButton.setPreferredSize(new Dimension(29, 29));
		clearSearchButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				clearSearchButtonActionPerformed(evt);
			}
		});

		homeButton.setIcon(new ImageIcon(getClass().getResource("/nav-home.png")));
		homeButton.setToolTipText("Home");
		homeButton.setPreferredSize(new Dimension(31, 29));
		homeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				homeButtonActionPerformed(evt);
			}
		});

		viewTitleComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				viewTitleComboBoxActionPerformed(evt);
			}
		});

		jLabel4.setText("Search");

		backupButton.setIcon(new ImageIcon(getClass().getResource("/nav-save.png")));
		backupButton.setToolTipText("Backup");
		backupButton.setPreferredSize(new Dimension(31, 29));
		backupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				backupButtonActionPerformed(evt);
			}
		});

		GroupLayout navigationPanelLayout = new GroupLayout(navigationPanel);
		navigationPanel.setLayout(navigationPanelLayout);
		// Navigation row: back, forward, refresh, home, backup, the history combo stretching from
		// 554 pixels, the Search label, a 117-pixel search field, then the search and clear
		// buttons.
		navigationPanelLayout.setHorizontalGroup(navigationPanelLayout.createParallelGroup(
				GroupLayout.LEADING).add(
				navigationPanelLayout
						.createSequentialGroup()
						.add(historyBackButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(historyNextButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.UNRELATED).add(refreshButton,
								GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE).add(12, 12, 12).add(homeButton,
								GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.UNRELATED).add(backupButton,
								GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.UNRELATED).add(viewTitleComboBox,
								0, 554, Short.MAX_VALUE).addPreferredGap(LayoutStyle.UNRELATED).add(jLabel4)
						.addPreferredGap(LayoutStyle.RELATED).add(searchTextField,
								GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE)
						.add(2, 2, 2).add(searchButton, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(2, 2, 2).add(
								clearSearchButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)));
		navigationPanelLayout
				.setVerticalGroup(navigationPanelLayout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								navigationPanelLayout
										.createParallelGroup(GroupLayout.CENTER)
										.add(searchTextField, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(searchButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(historyBackButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(historyNextButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(refreshButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(clearSearchButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(viewTitleComboBox,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(jLabel4)
										.add(homeButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.add(backupButton, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

		archivePanel.add(navigationPanel, BorderLayout.PAGE_START);

		playControlToolbar.setFloatable(false);
		playControlToolbar.setRollover(true);
		playControlToolbar.setMaximumSize(new Dimension(196, 32));

		firstButton.setIcon(new ImageIcon(getClass().getResource("/first.png")));
		firstButton.setFocusable(false);
		firstButton.setHorizontalTextPosition(SwingConstants.CENTER);
		firstButton.setMaximumSize(new Dimension(32, 28));
		firstButton.setMinimumSize(new Dimension(32, 28));
		firstButton.setPreferredSize(new Dimension(32, 28));
		firstButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		firstButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				firstButtonActionPerformed(evt);
			}
		});
		playControlToolbar.add(firstButton);

		previousButton.setIcon(new ImageIcon(getClass().getResource("/previous.png")));
		previousButton.setFocusable(false);
		previousButton.setHorizontalTextPosition(SwingConstants.CENTER);
		previousButton.setMaximumSize(new Dimension(32, 28));
		previousButton.setMinimumSize(new Dimension(32, 28));
		previousButton.setPreferredSize(new Dimension(32, 28));
		previousButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		previousButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				previousButtonActionPerformed(evt);
			}
		});
		playControlToolbar.add(previousButton);

		playPauseButtonGroup.add(playButton);
		playButton.setIcon(new ImageIcon(getClass().getResource("/play.png")));
		playButton.setFocusable(false);
		playButton.setHorizontalTextPosition(SwingConstants.CENTER);
		playButton.setMaximumSize(new Dimension(32, 28));
		playButton.setMinimumSize(new Dimension(32, 28));
		playButton.setPreferredSize(new Dimension(32, 28));
		playButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		playButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				playButtonActionPerformed(evt);
			}
		});
		playControlToolbar.add(playButton);

		playPauseButtonGroup.add(pauseButton);
		pauseButton.setIcon(new ImageIcon(getClass().getResource("/pause.png")));
		pauseButton.setSelected(true);
		pauseButton.setFocusable(false);
		pauseButton.setHorizontalTextPosition(SwingConstants.CENTER);
		pauseButton.setMaximumSize(new Dimension(32, 28));
		pauseButton.setMinimumSize(new Dimension(32, 28));
		pauseButton.setPreferredSize(new Dimension(32, 28));
		pauseButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		pauseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pauseButtonActionPerformed(evt);
			}
		});
		playControlToolbar.add(pauseButton);

		nextButton.setIcon(new ImageIcon(getClass().getResource("/next.png")));
		nextButton.setFocusable(false);
		nextButton.setHorizontalTextPosition(SwingConstants.CENTER);
		nextButton.setMaximumSize(new Dimension(32, 28));
		nextButton.setMinimumSize(new Dimension(32, 28));
		nextButton.setPreferredSize(new Dimension(32, 28));
		nextButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				nextButtonActionPerformed(evt);
			}
		});
		playControlToolbar.add(nextButton);

		lastButton.setIcon(new ImageIcon(getClass().getResource("/last.png")));
		lastButton.setFocusable(false);
		lastButton.setHorizontalTextPosition(SwingConstants.CENTER);
		lastButton.setMaximumSize(new Dimension(32, 28));
		lastButton.setMinimumSize(new Dimension(32, 28));
		lastButton.setPreferredSize(new Dimension(32, 28));
		lastButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		lastButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				lastButtonActionPerformed(evt);
			}
		});
		playControlToolbar.add(lastButton);

		// This panel stacks its children vertically and holds either loginPanel or archivePanel at
		// a time, swapped by initialize and close.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		passwordField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				passwordFieldActionPerformed(evt);
			}
		});

		passwordSubmit.setText("Unlock");
		passwordSubmit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				passwordSubmitActionPerformed(evt);
			}
		});

		jLabel1
				.setText("This archive is encrypted.  Enter the archive passphrase to unlock it.");

		passwordErrorLabel.setIcon(new ImageIcon(getClass().getResource("/spacer.png")));

		GroupLayout loginPanelLayout = new GroupLayout(loginPanel);
		loginPanel.setLayout(loginPanelLayout);
		loginPanelLayout.setHorizontalGroup(loginPanelLayout.createParallelGroup(
				GroupLayout.LEADING).add(
				loginPanelLayout.createSequentialGroup().addContainerGap().add(
						loginPanelLayout.createParallelGroup(GroupLayout.LEADING).add(
								loginPanelLayout
										.createSequentialGroup()
										.add(passwordErrorLabel)
										.addPreferredGap(LayoutStyle.UNRELATED).add(passwordField,
												GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.RELATED).add(passwordSubmit)).add(
								jLabel1)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		loginPanelLayout.setVerticalGroup(loginPanelLayout.createParallelGroup(GroupLayout.LEADING).add(
				loginPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.add(jLabel1)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(
								loginPanelLayout.createParallelGroup(GroupLayout.TRAILING).add(
										passwordErrorLabel).add(
										loginPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(
												passwordSubmit).add(passwordField, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
						.addContainerGap(242, Short.MAX_VALUE)));

		add(loginPanel);
	}// </editor-fold>//GEN-END:initComponents

	private void passwordSubmitActionPerformed(ActionEvent evt) {// GEN-FIRST:event_passwordSubmitActionPerformed
		try {
			// Derives a key from the typed passphrase and the archive salt and unlocks with it;
			// success clears the error mark, and any exception shows errorIcon with loginError as
			// tooltip. The field is emptied in both cases.
			authenticate(PasswordUtil.getKey(passwordField.getPassword(), config.getArchiveManager()
					.getSalt()));
			passwordErrorLabel.setIcon(spacer);
			passwordErrorLabel.setToolTipText(null);
		} catch (Exception e) {
			passwordErrorLabel.setIcon(errorIcon);
			passwordErrorLabel.setToolTipText(loginError);
			log.error("Error authenticating archive panel", e);
		}
		passwordField.setText("");
	}// GEN-LAST:event_passwordSubmitActionPerformed

	private void searchTextFieldActionPerformed(ActionEvent evt) {// GEN-FIRST:event_searchTextFieldActionPerformed
		// Several Enter presses before the queued search starts lead to one search.
		if (pendingSearch.compareAndSet(false, true)) {
			searchExecutor.execute(searchRunnable);
		}
	}// GEN-LAST:event_searchTextFieldActionPerformed

	private void addedSortButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_addedSortButtonActionPerformed
		addedSortButton.setSelected(true);
		// A second press reverses the order: setSort picks ascending when added-descending is
		// already active.
		setSort(NavigationTree.addedDescending, NavigationTree.addedAscending);
	}// GEN-LAST:event_addedSortButtonActionPerformed

	private void createdSortButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_createdSortButtonActionPerformed
		createdSortButton.setSelected(true);
		setSort(NavigationTree.dateDescending, NavigationTree.dateAscending);
	}// GEN-LAST:event_createdSortButtonActionPerformed

	public void itemListButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_itemListButtonActionPerformed
		listView();
	}// GEN-LAST:event_itemListButtonActionPerformed

	/**
	 * History index 0 is the newest entry and back moves to higher indices; with 3 entries at
	 * position 1, back is enabled because 1 < 2 and forward because 1 > 0.
	 */
	public boolean isBackEnabled() {
		return viewTitleComboBox != null && historyPosition < viewTitleComboBox.getModel().getSize() - 1;
	}

	public boolean isForwardEnabled() {
		return historyPosition > 0;
	}

	/**
	 * Selecting the next older entry fires viewTitleComboBoxActionPerformed, which moves
	 * historyPosition and shows that entry; skipped while setModelView is rewriting the combo.
	 */
	public void back() {
		if(viewTitleComboBox != null) {
			synchronized (viewTitleComboBox) {
				if(!updatingViewTitleComboBox) viewTitleComboBox.setSelectedIndex(historyPosition + 1);
			}
		}
	}

	public void forward() {
		if(viewTitleComboBox != null) {
			synchronized (viewTitleComboBox) {
				if(!updatingViewTitleComboBox) viewTitleComboBox.setSelectedIndex(historyPosition - 1);
			}
		}
	}

	/**
	 * Returns from detail mode to a list. If the next older history entry has the same model as
	 * the current one, the code goes back to that entry instead of adding one; otherwise the
	 * detail model is pushed as a new LIST entry with the current item selected. Nothing happens
	 * when no detail view is open.
	 */
	public void listView() {
		if (detailView != null) {
			if(viewTitleComboBox != null) {
				int len = viewTitleComboBox.getModel().getSize();
				if(len > 0 && historyPosition < len - 1) {
					ModelView prev = (ModelView)viewTitleComboBox.getItemAt(historyPosition + 1);
					if(prev.getModel() == currentModelView.getModel()) {
						historyBackButtonActionPerformed(null);
						return;
					}
				}
			}
			setModelView(new ModelView(detailView.model, View.LIST), getSelected());
		}
	}

	private void scoreSortButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_scoreSortButtonActionPerformed
		scoreSortButton.setSelected(true);
		// Score has no reverse order, so both arguments are relevance and repeated presses keep
		// it.
		setSort(NavigationTree.relDescending, NavigationTree.relDescending);
	}// GEN-LAST:event_scoreSortButtonActionPerformed

	private void playButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_playButtonActionPerformed
		play();
	}// GEN-LAST:event_playButtonActionPerformed

	private void firstButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_firstButtonActionPerformed
		first();
	}// GEN-LAST:event_firstButtonActionPerformed

	private void previousButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_previousButtonActionPerformed
		previous();
	}// GEN-LAST:event_previousButtonActionPerformed

	private void nextButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_nextButtonActionPerformed
		next();
	}// GEN-LAST:event_nextButtonActionPerformed

	private void lastButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_lastButtonActionPerformed
		last();
	}// GEN-LAST:event_lastButtonActionPerformed

	private void pauseButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_pauseButtonActionPerformed
		pause();
	}// GEN-LAST:event_pauseButtonActionPerformed

	private void tagFieldActionPerformed(ActionEvent evt) {// GEN-FIRST:event_tagFieldActionPerformed
		addTagButtonActionPerformed(evt);
	}// GEN-LAST:event_tagFieldActionPerformed

	/**
	 * In detail mode the detail view jumps to its first item; in list mode the first row is
	 * selected unless the list is empty.
	 */
	public void first() {
		if (detailView != null) {
			updatePlayControls(detailView.first());
		} else if (listView.getModel().getContent().size() > 0) {
			listView.setSelectedIndices(new int[] { 0 });
			focusDefault();
		}
	}

	public void last() {
		if (detailView != null) {
			updatePlayControls(detailView.last());
		} else if (listView.getModel().getContent().size() > 0) {
			listView.setSelectedIndices(new int[] { listView.getModel().getContent().size() - 1 });
			focusDefault();
		}
	}

	public void next() {
		if (detailView != null) {
			updatePlayControls(detailView.next());
		} else {
			// The row after the lead selection is selected, and at the last row nothing changes;
			// with no selection the lead index is -1, so next selects row 0.
			int i = listView.getLeadSelectionIndex();
			i++;
			if (i < listView.getModel().getContent().size()) {
				listView.setSelectedIndices(new int[] { i });
			}
			focusDefault();
		}
	}

	public void previous() {
		if (detailView != null) {
			updatePlayControls(detailView.previous());
		} else {
			// At row 0, or with no selection, i drops below 0 and the selection stays as it is;
			// focus returns to the list either way.
			int i = listView.getLeadSelectionIndex();
			i--;
			if (i >= 0) {
				listView.setSelectedIndices(new int[] { i });
			}
			focusDefault();
		}
	}

	public void play() {
		// The first step fires six seconds after play; the toggle shows the playing state only
		// when a new step is scheduled.
		if (playing.compareAndSet(false, true)) {
			if (playFuture == null) {
				playFuture = playService.schedule(playRunnable, 6, TimeUnit.SECONDS);
				playPauseToggleButton.setSelected(true);
			}
		}
	}

	public void pause() {
		// cancel(false) lets a step already running finish; it will not reschedule because playing
		// is already false. The toggle is cleared even when nothing was playing.
		if (playing.compareAndSet(true, false)) {
			if (playFuture != null) {
				playFuture.cancel(false);
				playFuture = null;
			}
		}
		playPauseToggleButton.setSelected(false);
	}

	public void togglePlayPause() {
		if (playFuture == null) {
			play();
		} else {
			pause();
		}
	}

	/**
	 * Removes one tag and its text from an item, then walks up its parent paths and removes each
	 * one that no other remaining tag lies under, stopping at the first still in use. For
	 * "Travel/2009/Paris" beside "Travel/2009/Rome", "Travel/2009/" stays and the walk stops;
	 * without Rome, "Travel/2009/" and then "Travel/" go too.
	 */
	private void removeTag(String tag, Archived archived) throws IOException {
		archived.remove(ArchiveSchema.TAG, tag);
		archived.remove(ArchiveSchema.TAG_TEXT, tag);
		int l = -1;
		// remove parent tag paths that no other tag of this item still uses
		while (tag.length() > 2 && (l = tag.lastIndexOf("/", tag.length() - 2)) > -1) {
			// Searching from length - 2 skips the trailing "/" of the current prefix, so each pass
			// finds the slash before the last segment.
			tag = tag.substring(0, l + 1);
			// Values are read again on each pass, so parents removed earlier no longer count as
			// other tags.
			List<String> tags = archived.getValues(ArchiveSchema.TAG);
			boolean others = false;
			for (String t : tags) {
				if (t.startsWith(tag) && !t.equals(tag)) {
					others = true;
					break;
				}
			}
			if (!others)
				archived.remove(ArchiveSchema.TAG, tag);
			else
				break;
		}
	}

	public void removeTag(final String tag) {
		// The selection is captured before the task runs. Commit, the tag panel rebuild and the
		// refresh sit in finally, so they happen even if one item fails partway.
		final List<Hash> selected = getSelected();
		final Object[] options = { "Remove from all versions",
				"Remove from selected version(s)", "Cancel" };
		final int n = 1;
		UIService.submit(new UITask() {
			public void run() {
			}

			public void prep() {
				try {
					for (Hash hash : selected) {
						Archived archived = archive.getArchived(hash);
						removeTag(tag, archived);
						archived.store();
					}
				} catch (Exception e) {
					log.error("Error removing tag", e);
				} finally {
					try {
						archive.commit();
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
					try {
						updateSelection();
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					} catch (GeneralSecurityException e) {
						log.error(e.getMessage(), e);
					}
					refresh();
				}
			}
		});
	}

	/**
	 * Turns each selected item by stepping its orientation value through the cycle 1, 6, 3, 8 and
	 * back to 1; a missing value counts as 1, and any other value is stored unchanged. The item
	 * then loses imageAnalyzerProperty, is stored, and after the commit analysis is started again.
	 */
	public void rotateRight() {
		UIService.submit(new UITask() {
			public void run() {
			}

			public void prep() {
				List<Hash> selected = getSelected();
				try {
					for (Hash hash : selected) {
						Archived archived = archive.getArchived(hash);
						Integer orientation = archived.getValue(ImageSchema.ORIENTATION);
						if(orientation == null) orientation = 1;
						switch (orientation) {
						case 1:
							orientation = 6;
							break;
						case 3:
							orientation = 8;
							break;
						case 6:
							orientation = 3;
							break;
						case 8:
							orientation = 1;
							break;
						}
						archived.setValue(ImageSchema.ORIENTATION, orientation);
						archived.remove(imageAnalyzerProperty);
						archived.store();
					}
				} catch (Exception e) {
					log.error("Error rotating item", e);
				} finally {
					try {
						archive.commit();
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
					AnalysisService.analyze(ArchivePanel.this);
				}
			}
		});		
	}

	/**
	 * Walks the reverse cycle 1, 8, 3, 6 and back to 1, so a left turn undoes a right one: 6 goes
	 * back to 1.
	 */
	public void rotateLeft() {
		UIService.submit(new UITask() {
			public void run() {
			}

			public void prep() {
				List<Hash> selected = getSelected();
				try {
					for (Hash hash : selected) {
						Archived archived = archive.getArchived(hash);
						Integer orientation = archived.getValue(ImageSchema.ORIENTATION);
						if(orientation == null) orientation = 1;
						switch (orientation) {
						case 1:
							orientation = 8;
							break;
						case 3:
							orientation = 6;
							break;
						case 6:
							orientation = 1;
							break;
						case 8:
							orientation = 3;
							break;
						}
						archived.setValue(ImageSchema.ORIENTATION, orientation);
						archived.remove(imageAnalyzerProperty);
						archived.store();
					}
				} catch (Exception e) {
					log.error("Error rotating item", e);
				} finally {
					try {
						archive.commit();
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
					AnalysisService.analyze(ArchivePanel.this);
				}
			}
		});
	}

	public void deleteSelected() {
		// The selection is captured before selectNone clears it.
		List<Hash> selected = getSelected();
		selectNone();
		delete(selected);
	}

	/**
	 * Removes each hash from the archive; an exception stops the loop, but finally still commits
	 * what was removed and updates the view. A search-list content is re-queried: an emptied list
	 * gets index -1 and a new LIST entry, otherwise an index past the end is clamped, so 5 items
	 * viewed at index 4 become 4 items at index 3.
	 */
	public void delete(List<Hash> selected) {
		try {
			for (Hash hash : selected) {
				archive.remove(hash);
			}
		} catch (Exception e) {
			log.error("Error deleting items", e);
		} finally {
			try {
				archive.commit();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			// update current view model
			Model model = currentModelView.getModel();
			List<Hash> list = currentModelView.getModel().getContent();
			if (list instanceof ArchiveSearchList) {
				((ArchiveSearchList) list).refresh();
				if (list.size() == 0) {
					model.setIndex(-1);
					setModelView(new ModelView(currentModelView.getModel(), View.LIST), null);
					setView(listView);
				} else {
					if (model.getIndex() >= list.size())
						model.setIndex(list.size() - 1);
				}
				listView.selectNone();
			}
			refresh();
		}
	}

	private void addTagButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_addTagButtonActionPerformed
		String tag = tagField.getText();
		// trim whitespace and leading/trailing slashes
		tag = tag.replaceAll("^[\\s/]+|[\\s/]+$", "");
		// With the line above, trims spaces and slashes at both ends and collapses spaces around a
		// slash and runs of slashes to one slash: " /Travel / 2009//Paris/ " becomes
		// "Travel/2009/Paris". Empty input does nothing.
		tag = tag.replaceAll("\\s*/[\\s/]*", "/"); // trim spaces surrounding slashes
		if (tag.length() == 0)
			return;
		tagField.setText("");
		final List<String> tags = new ArrayList<String>();
		tags.add(tag);
		int l = -1;
		final String tagText = tag;
		// Each ancestor path is added with its trailing slash: "Travel/2009/Paris" yields
		// "Travel/2009/" (slash at 11, found from 15), then "Travel/", after which no slash lies
		// before position 5 and the loop ends. Each item gets all three as TAG values and the full
		// text as TAG_TEXT.
		while (tag.length() > 2 && (l = tag.lastIndexOf("/", tag.length() - 2)) > -1) {
			tag = tag.substring(0, l + 1);
			tags.add(tag);
		}
		// Add Tag stays disabled until this task's run re-enables it.
		addTagButton.setEnabled(false);
		UIService.submit(new UITask() {
			public void run() {
				addTagButton.setEnabled(true);
			}

			public void prep() {
				try {
					List<Hash> selected = getSelected();
					for (Hash hash : selected) {
						Archived archived = archive.getArchived(hash);
						archived.addValue(TAG_TEXT, tagText);
						for (String t : tags) {
							archived.addValue(TAG, t);
						}
						archived.store();
					}
				} catch (Exception e) {
					log.error("Error tagging content", e);
				} finally {
					try {
						archive.commit();
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
					try {
						refresh();
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
					try {
						updateSelection();
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					} catch (GeneralSecurityException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		});
	}// GEN-LAST:event_addTagButtonActionPerformed

	private void itemDetailButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_itemDetailButtonActionPerformed
		detailView();
	}// GEN-LAST:event_itemDetailButtonActionPerformed

	/**
	 * Opens detail mode from the list: the item shown is the anchor row, else the model's current
	 * index, else 0 when neither is set. The switch itself is published as a ViewEvent over
	 * EventBus rather than done here.
	 */
	public void detailView() {
		if (detailView == null && listView != null) {
			Model model = listView.getModel();
			int anchor = listView.getAnchorSelectionIndex();
			if (anchor >= 0) {
				model.setIndex(anchor);
			} else if (model.getIndex() == -1) {
				model.setIndex(0);
			}
			EventBus.publish(new ViewEvent(model, View.DETAIL, this));
		}
	}

	private void viewTitleComboBoxActionPerformed(ActionEvent evt) {// GEN-FIRST:event_viewTitleComboBoxActionPerformed
		synchronized (viewTitleComboBox) {
			if(!updatingViewTitleComboBox) {
				// historyPosition follows the user's choice, and the stored ModelView is shown
				// without restoring any list selection.
				historyPosition = viewTitleComboBox.getSelectedIndex();
				ModelView mv = (ModelView) viewTitleComboBox.getSelectedItem();
				setModelView(mv, null);
			}
		}
	}// GEN-LAST:event_viewTitleComboBoxActionPerformed

	private void clearSearchButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_clearSearchButtonActionPerformed
		// Only non-empty text is cleared; the search then sees empty text and shows all documents
		// unless the current label is already empty.
		if (!"".equals(searchTextField.getText())) {
			searchTextField.setText("");
			searchExecutor.execute(searchRunnable);
		}
	}// GEN-LAST:event_clearSearchButtonActionPerformed

	private void searchButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_searchButtonActionPerformed
		searchExecutor.execute(searchRunnable);
	}// GEN-LAST:event_searchButtonActionPerformed

	private void passwordFieldActionPerformed(ActionEvent evt) {// GEN-FIRST:event_passwordFieldActionPerformed
		passwordSubmitActionPerformed(evt);
	}// GEN-LAST:event_passwordFieldActionPerformed

	private void historyNextButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_historyNextButtonActionPerformed
		forward();
	}// GEN-LAST:event_historyNextButtonActionPerformed

	private void historyBackButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_historyBackButtonActionPerformed
		back();
	}// GEN-LAST:event_historyBackButtonActionPerformed

	private void homeButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_homeButtonActionPerformed
		home();
	}// GEN-LAST:event_homeButtonActionPerformed

	/**
	 * Resets to all documents in default sort. With tree nodes selected, the query is set without
	 * an update and the selection is cleared afterwards; with none, setQuery is called directly.
	 */
	public void home() {
		if (navTree.getSelectionCount() > 0) {
			navTree.setQueryNoUpdate(new MatchAllDocsQuery(), NavigationTree.defaultSort, "");
			navTree.setSelectionPath(null);
			navTree.scrollRowToVisible(0);
		} else {
			navTree.setQuery(new MatchAllDocsQuery(), NavigationTree.defaultSort, "");
		}
	}

	private void refreshButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_refreshButtonActionPerformed
		// The refresh button hands a RefreshActivity to ActivityService rather than calling
		// refresh.
		ActivityService.instance.submit(new RefreshActivity(this, config));
	}// GEN-LAST:event_refreshButtonActionPerformed

	private void backupButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_backupButtonActionPerformed
		backup();
	}// GEN-LAST:event_backupButtonActionPerformed

	public void backup() {
		// With no backup configured, the preferences dialog opens on its backup page, and a backup
		// starts only if the status is no longer NO_BACKUP once setVisible returns; otherwise a
		// backup starts at once.
		if (config.getBackupStatus() == ArchiveConfig.BackupStatus.NO_BACKUP) {
			ArchivePreferencesDialog dialog = new ArchivePreferencesDialog(CalviTiaFrame.instance, true);
			dialog.gotoBackupPanel();
			dialog.setVisible(true);
			if (config.getBackupStatus() != ArchiveConfig.BackupStatus.NO_BACKUP) {
				ActivityService.instance.submit(new BackupActivity(this, config));
			}
		} else {
			ActivityService.instance.submit(new BackupActivity(this, config));
		}
	}

	private void sortComboBoxActionPerformed(ActionEvent evt) {
	}

	private void upListButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_upListButtonActionPerformed
		previous();

	}// GEN-LAST:event_upListButtonActionPerformed

	private void downListButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_downListButtonActionPerformed
		next();

	}// GEN-LAST:event_downListButtonActionPerformed

	private void sortComboBoxItemStateChanged(ItemEvent evt) {
		// The combo fires DESELECTED for the old entry and SELECTED for the new one; only the new
		// sort is applied.
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			ArchiveSort archiveSort = (ArchiveSort) evt.getItem();
			setSort(archiveSort.sort);
		}
	}

	private void playPauseToggleButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_playPauseToggleButtonActionPerformed
		if (playPauseToggleButton.isSelected()) {
			// Detail mode is requested before play because playRunnable advances only when a
			// detail view is open six seconds later.
			detailView();
			play();
		} else {
			pause();
		}
	}// GEN-LAST:event_playPauseToggleButtonActionPerformed

	/**
	 * Installs a list or detail component in viewPanel and syncs the view toggle buttons. A
	 * ListView is wired to this panel and the selection listener and replaces any open detail
	 * view, which is closed. A new DetailView closes a different previous one. null empties the
	 * panel and selects the detail button.
	 */
	public void setView(final JComponent component) {
		if (component instanceof ListView) {
			itemListButton.setSelected(true);
			listView = (ListView) component;
			listView.setArchivePanel(this);
			listView.setSelectionListener(listSelectionListener);
			listView.autoScroll();
			if (detailView != null) {
				detailView.close();
				detailView = null;
			}
		} else {
			itemDetailButton.setSelected(true);
		}
		if (component instanceof DetailView) {
			if (detailView != null && detailView != component) {
				detailView.close();
			}
			detailView = (DetailView) component;
			detailView.setArchivePanel(this);
		}

		viewPanel.removeAll();
		if (component != null) {
			viewPanel.add(component);
		}
		viewPanel.revalidate();
		viewPanel.repaint();

		updateSelectedCount();
	}

	public boolean hasSelection() {
		// In detail mode there is always a current item; in list mode at least one selected row is
		// needed.
		return detailView != null || listView.getSelectedIndices().length > 0;
	}

	/**
	 * Returns a list of current selected items
	 * 
	 * @return current selected items list
	 */
	public List<Hash> getSelected() {
		// A detail view with no current hash yields an empty list; the one-item list from
		// Arrays.asList is fixed size.
		if (detailView != null) {
			Hash hash = detailView.getCurrentHash();
			if (hash != null) {
				return Arrays.asList(new Hash[] { hash });
			}
		} else if (listView != null) {
			return listView.getSelected();
		}
		return new ArrayList<Hash>();
	}

	/**
	 * Returns a list of current selected archived instances
	 * 
	 * @return current selected archived list
	 */
	public List<Archived> getSelectedArchiveds() throws IOException, GeneralSecurityException {
		List<Hash> sh = getSelected();
		List<Archived> sa = new ArrayList<Archived>(sh.size());
		for (Hash h : sh) {
			sa.add(archive.getArchived(h));
		}
		return sa;
	}

	public Archive getArchive() {
		try {
			// Reads the archive from the manager on each call rather than the archive field,
			// wrapping any checked exception.
			return config.getArchiveManager().getArchive();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Label examples with 10 items: detail at index 2 shows "View item 3 of 10"; no rows selected
	 * shows "10 items" and disables Add Tag; one row at index 0 shows "Selected item 1 of 10";
	 * three rows show "3 selected of 10". currentModelView must be set.
	 */
	public void updateSelectedCount() {
		Model model = currentModelView.getModel();
		int size = model.getContent().size();
		String value;
		boolean enableAddTag = true;
		if (detailView != null) {
			value = "View item " + (model.getIndex() + 1) + " of " + size;
		} else {
			int[] selected = listView.getSelectedIndices();
			if (selected.length == 0) {
				value = size + " items";
				enableAddTag = false;
			} else if (selected.length == 1) {
				value = "Selected item " + (selected[0] + 1) + " of " + size;
			} else {
				value = selected.length + " selected of " + size;
			}
		}
		playCountLabel.setText(value);
		playCountLabel.setToolTipText(value);
		addTagButton.setEnabled(enableAddTag);
	}

	public boolean isDetailView() {
		return detailView != null;
	}

	/**
	 * True only in list mode with no tree node selected and a search list whose query, after
	 * unwrapping a FilteredQuery, is match-all and whose sort is the very defaultSort object; no
	 * model view yet also counts as home. updateNavButtons disables the home button then.
	 */
	public boolean isHome() {
		if (detailView != null) {
			return false;
		}
		if (currentModelView == null) {
			return true;
		}
		if (navTree.getSelectionCount() == 0) {
			Model model = currentModelView.getModel();
			List<Hash> mlist = model.getContent();
			if (mlist instanceof ArchiveSearchList) {
				Query query = ((ArchiveSearchList) mlist).getQuery();
				if (query instanceof FilteredQuery) {
					query = ((FilteredQuery) query).getQuery();
				}
				if (query instanceof MatchAllDocsQuery) {
					Sort sort = ((ArchiveSearchList) mlist).getSort();
					if (sort == NavigationTree.defaultSort) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Changes the sort of the current search list in place and shows the same ModelView again with
	 * the list selection kept. Pressing Added gives addedDescending; pressing it again gives
	 * addedAscending; a third press finds ascending, which is not primary, and returns to
	 * descending. Content that is not a search list is left alone.
	 */
	private void setSort(Sort primary, Sort alternate) {
		if (currentModelView != null) {
			Model model = currentModelView.getModel();
			List<Hash> mlist = model.getContent();
			if (mlist instanceof ArchiveSearchList) {
				List<Hash> selected = listView.getSelected();
				ArchiveSearchList asl = (ArchiveSearchList) mlist;
				Sort old = asl.getSort();
				if (old == null || old != primary) {
					asl.setSort(primary);
				} else {
					asl.setSort(alternate);
				}
				setModelView(currentModelView, selected);
			}
		}
	}

	/**
	 * Used by the sort combo: clones the current model and gives the clone a new search list with
	 * the same query and the chosen sort, leaving the old entry's list as it was. In detail mode
	 * the shown item is located again in the new order and stays selected; in list mode the
	 * selected rows carry over. The new ModelView object makes setModelView pause any slideshow.
	 */
	private void setSort(Sort sort) {
		if (currentModelView != null) {
			try {
				ModelView mv = new ModelView((Model) currentModelView.getModel().clone(),
						currentModelView.getView());
				List<Hash> mlist = mv.getModel().getContent();
				if (mlist instanceof ArchiveSearchList) {
					ArchiveSearchList asl = (ArchiveSearchList) mlist;
					asl = new ArchiveSearchList(archive, asl.getQuery(), sort);
					mv.getModel().setContent(asl);
					mv.getModel().setSort(sort);
					List<Hash> selected;
					if (detailView != null) {
						selected = new ArrayList<Hash>();
						selected.add(detailView.getCurrentHash());
						int i = asl.indexOf(detailView.getCurrentHash());
						mv.getModel().setIndex(i);
					} else {
						selected = listView.getSelected();
					}
					setModelView(mv, selected);
				}
			} catch (Exception e) {
				log.error("Error setting sort", e);
			}
		}
	}

	public void selectAll() {
		// Both act only in list mode; in detail mode the single current item is the selection.
		if (detailView == null && listView != null) {
			listView.selectAll();
		}
	}

	public void selectNone() {
		if (detailView == null && listView != null) {
			listView.selectNone();
		}
	}

	/**
	 * Rebuilds the tag panel with the tags shared by every selected item. prep seeds the set from
	 * the first item, leaving out parent paths ending in "/", then removes tags each further item
	 * lacks and stops once the set is empty: items with {x, y} and {y, z} give {y}. run replaces
	 * the TagPanel rows and updates the count label.
	 */
	public void updateSelection() throws IOException, GeneralSecurityException {
		UIService.submit(new UITask() {
			private Set<String> tags;
			
			private List<Hash> selected;
	
			public void run() {
				tagPanel.removeAll();
				if (tags != null) {
					for (String tag : tags) {
						tagPanel.add(new TagPanel(ArchivePanel.this, tag));
					}
				}
				tagPanel.revalidate();
				tagPanel.repaint();
				updateSelectedCount();
			}
	
			public void prep() {
				try {
					tags = new HashSet<String>();
					selected = getSelected();
					boolean remove = false;
					// keep only the tags common to all selected items
					for (Hash sel : selected) {
						List<String> ts = archive.getMetadataValues(sel, ArchiveSchema.TAG);
						if(remove) {
							for(String tag : tags.toArray(new String[tags.size()])) {
								if(!ts.contains(tag)) {
									tags.remove(tag);
								}
							}
							if(tags.size() == 0) break;
						} else {
							for(String tag : ts) {
								if(!tags.contains(tag) && !tag.endsWith("/")) {
									tags.add(tag);
								}
							}
						}
						remove = true;
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Utility method for updating play controls based on model size and current selection.
	 * 
	 * @param model
	 */
	private void updatePlayControls(Model model) {
		// update pause button
		if (model.getContent().size() == 0) {
			// An empty model disables the slideshow toggle and stops any running slideshow.
			playPauseToggleButton.setSelected(false);
			playPauseToggleButton.setEnabled(false);
			pause();
		} else {
			playPauseToggleButton.setEnabled(true);
		}

		// update up and down buttons
		if ((detailView != null && model.getIndex() == 0)
				|| (detailView == null && listView.getLeadSelectionIndex() <= 0)) {
			// With an empty list and no selection the lead index is -1: up is disabled because -1
			// <= 0, and down because -1 equals 0 - 1.
			upListButton.setEnabled(false);
		} else {
			upListButton.setEnabled(true);
		}
		if ((detailView != null && model.getIndex() == model.getContent().size() - 1)
				|| (detailView == null && listView.getLeadSelectionIndex() == model.getContent().size() - 1)) {
			downListButton.setEnabled(false);
		} else {
			downListButton.setEnabled(true);
		}

		try {
			// Each control update also rebuilds the shared-tag panel, so selection changes reach
			// it through here.
			updateSelection();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}

	/**
	 * Central path for showing a model. prep points the facet tree at the model's query and sort
	 * without updating it and prepares a refreshed root from the tree's expanded paths plus the
	 * model's; run applies that node, fills the search field, records the entry in the history
	 * combo box, installs the list or detail component and restores the given selection. Returns
	 * the UIService Future, or null for a null argument; a different ModelView object pauses the
	 * slideshow.
	 */
	public Future setModelView(final ModelView mvo, final List<Hash> selected) {
		if (mvo != null) {
			if (mvo != currentModelView) {
				pause();
			}
			return UIService.submit(new UITask() {
				FacetNode node;
				List<TreePath> expaths;

				public void run() {
					try {
						Model model = mvo.getModel();
						navTree.refresh(node, model.getSelectedPaths() != null ? model.getSelectedPaths().toArray(
								new TreePath[0]) : null, expaths);
						ModelView mv = mvo;
						boolean set = false; 
						// The search field shows the model's label, and the clear button is
						// enabled only for a non-empty one.
						if (model.getQueryLabel() != null) {
							searchTextField.setText(model.getQueryLabel());
							clearSearchButton.setEnabled(!"".equals(model.getQueryLabel()));
						} else {
							searchTextField.setText("");
							clearSearchButton.setEnabled(false);
						}
						
						// While the flag is set, setSelectedIndex below cannot re-enter through
						// viewTitleComboBoxActionPerformed; finally clears it even if the rewrite
						// throws.
						updatingViewTitleComboBox = true;
						try {
						int len = viewTitleComboBox.getItemCount();
						if (historyPosition < len && historyPosition >= 0) {
							// If a slot other than the current position holds an entry equal to
							// mv, mv is replaced by a fresh ModelView on the same model and view.
							for(int i = len - 1; i >= 0; i--) {
								if(i != historyPosition && viewTitleComboBox.getItemAt(i).equals(mv)) {
									mv = new ModelView(mv.getModel(), mv.getView());
									break;
								}								
							}
							// If the current slot holds an equal entry, that stored entry is
							// reused: it is selected, takes the new item index unless that is -1,
							// and its search list is bound to the model's archive and re-queried.
							if (viewTitleComboBox.getItemAt(historyPosition).equals(mv)) {
								viewTitleComboBox.setSelectedIndex(historyPosition);
								if(mv.getModel().getIndex() != -1) ((ModelView)viewTitleComboBox.getItemAt(historyPosition)).getModel().setIndex(mv.getModel().getIndex());
								mv = (ModelView)viewTitleComboBox.getItemAt(historyPosition);
								if(mv.getModel().getContent() instanceof ArchiveSearchList) {
									((ArchiveSearchList)mv.getModel().getContent()).setArchive(model.getArchive());
									((ArchiveSearchList)mv.getModel().getContent()).refresh();
								}
								set = true;
							}
						}
						if (!set) {
							// Otherwise entries newer than the current position are dropped from
							// index 0 and mv goes in at index 0 as newest; 5 entries at position 2
							// lose two, gain one, and end as 4 entries at position 0.
							while (historyPosition > 0) {
								viewTitleComboBox.removeItemAt(0);
								historyPosition--;
							}
							viewTitleComboBox.insertItemAt(mv, 0);
							viewTitleComboBox.setSelectedIndex(0);
							len = viewTitleComboBox.getModel().getSize();
							historyPosition = 0;
						}
						// After an insertion len is the new count; at 21 the oldest entry, at
						// index 20, is dropped so 20 remain.
						if (len > 20) {
							// max history of 20, remove oldest items from history queue
							viewTitleComboBox.removeItemAt(20);
						}
						} finally {
							updatingViewTitleComboBox = false;
						}
						if (mv.getView() == View.LIST) {
							listModelView = mv;
						}
						currentModelView = mv;
						setView(mv.getComponent());
						updateModel(mv.getModel());
						// The selection is pushed into listView, which setView keeps even while a
						// detail view is shown.
						if (selected != null) {
							listView.setSelected(selected);
						}
						focusDefault();
						updateNavButtons();
					} catch (Exception e) {
						// Failures here are logged at debug level only.
						log.debug(e.getMessage(), e);
					}
				}

				public void prep() {
					try {
						Model model = mvo.getModel();
						// A model without a query shows all documents in the default sort with an
						// empty label.
						if (model.getQuery() != null) {
							navTree.setQueryNoUpdate(model.getQuery(), model.getSort(),
									model.getQueryLabel());
						} else {
							navTree.setQueryNoUpdate(new MatchAllDocsQuery(),
									NavigationTree.defaultSort, "");
						}
						// The model's remembered expanded paths are appended to the tree's current
						// ones before the new root is prepared.
						expaths = navTree.getExpandedPaths();
						List<TreePath> mexpaths = model.getExpandedPaths();
						if (mexpaths != null) {
							expaths.addAll(mexpaths);
						}
						node = navTree.prepRefresh(expaths);
					} catch (Exception e) {
						log.debug(e.getMessage(), e);
					}
				}
			});
		}
		return null;
	}

	/**
	 * Updates the list tooltip and play controls, then rebuilds the sort combo. A search list
	 * always gets the six date and size choices and gets Relevance only when its query, after
	 * unwrapping a FilteredQuery, is not match-all; the entry matching its sort is selected before
	 * the model is installed. Other content gets an empty, disabled combo.
	 */
	public void updateModel(Model model) {
		int len = model.getContent().size();
		itemListButton.setToolTipText("List of " + len + " items");
		updatePlayControls(model);
		DefaultComboBoxModel sortModel = new DefaultComboBoxModel();
		if (model.getContent() instanceof ArchiveSearchList) {
			sortModel.addElement(RECENT_ADDED);
			sortModel.addElement(RECENT_CREATED);
			sortModel.addElement(EARLIEST_ADDED);
			sortModel.addElement(EARLIEST_CREATED);
			sortModel.addElement(SIZE_LARGEST);
			sortModel.addElement(SIZE_SMALLEST);
			ArchiveSearchList asl = (ArchiveSearchList) model.getContent();
			Sort sort = asl.getSort();
			Query query = asl.getQuery();
			if (query instanceof FilteredQuery) {
				query = ((FilteredQuery) query).getQuery();
			}
			if (!(query instanceof MatchAllDocsQuery)) {
				sortModel.addElement(RELEVANT);
			}
			if (sort == NavigationTree.addedAscending) {
				sortModel.setSelectedItem(EARLIEST_ADDED);
			} else if (sort == NavigationTree.addedDescending) {
				sortModel.setSelectedItem(RECENT_ADDED);
			} else if (sort == NavigationTree.dateAscending) {
				sortModel.setSelectedItem(EARLIEST_CREATED);
			} else if (sort == NavigationTree.dateDescending) {
				sortModel.setSelectedItem(RECENT_CREATED);
			} else if (sort == NavigationTree.relDescending) {
				sortModel.setSelectedItem(RELEVANT);
			} else if (sort == NavigationTree.sizeAscending) {
				sortModel.setSelectedItem(SIZE_SMALLEST);
			} else if (sort == NavigationTree.sizeDescending) {
				sortModel.setSelectedItem(SIZE_LARGEST);
			}
			sortComboBox.setModel(sortModel);
			sortComboBox.setEnabled(true);
		} else {
			sortComboBox.setModel(sortModel);
			sortComboBox.setEnabled(false);
		}
	}

	/**
	 * Gives keyboard focus to whichever view is showing, so its keys work right after navigation.
	 */
	public void focusDefault() {
		if (detailView != null) {
			detailView.requestFocusInWindow();
		} else if (listView != null) {
			listView.getFocus();
		}
	}

	public ArchiveConfig getArchiveConfig() {
		return config;
	}

	public ListView getListView() {
		return listView;
	}

	public NavigationTree getNavigationTree() {
		return navTree;
	}

	/**
	 * Acts only on an open archive: closes the detail view, drops the archive, closes config and
	 * shows the login panel again. needsLogin true with triedNullKey false makes the next
	 * initialize try the null key before asking for a passphrase.
	 */
	public void close() throws IOException {
		if (archive != null) {
			if (detailView != null) {
				detailView.close();
			}
			archive = null;
			config.close();
			removeAll();
			needsLogin = true;
			triedNullKey = false;
			add(loginPanel);
			revalidate();
			repaint();
		}
	}

	/**
	 * Clears the view, keeps the current key, closes the archive and unlocks again with the same
	 * key; authenticate then rebuilds the panel later.
	 */
	public void reopen() throws IOException, FailedLoginException {
		setView(null);
		Key oldKey = config.getEncryption();
		if (archive != null) {
			archive = null;
			config.close();
		}
		authenticate(oldKey);
		repaint();
	}

	/**
	 * setEncryption may throw FailedLoginException or IOException, leaving needsLogin unchanged;
	 * on success initialize and the menu update are queued with invokeLater, so the archive opens
	 * after this returns.
	 */
	public void authenticate(Key key) throws FailedLoginException, IOException {
		config.setEncryption(key);
		needsLogin = false;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				initialize();
				updateMenuItems();
			}
		});
	}

	public void refresh() {
		// Requests made before the queued refresh starts collapse into that one refresh.
		if (pendingRefresh.compareAndSet(false, true)) {
			UIService.submit(refreshRunnable);
		}
	}

	@Override
	public int hashCode() {
		// Panels are equal when their configs are equal, so collections of panels match them by
		// archive configuration.
		return config.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ArchivePanel) {
			return ((ArchivePanel) o).config.equals(config);
		}
		return false;
	}

	public ActivityMonitorPanel getActivityMonitorPanel() {
		return activityMonitor;
	}

	public Filter getQueryFilter() {
		return queryFilter;
	}

	public JComponent getViewPanel() {
		return viewPanel;
	}

	public void resetViewPanel() {
		// Swing's add re-parents a component, so this puts viewPanel back in the center of its
		// container if it has been added elsewhere.
		viewContainerPanel.add(viewPanel, BorderLayout.CENTER);
	}

	public void updateNavButtons() {
		// The null checks cover a panel whose components are not built yet, as with the config
		// constructor before the first paint.
		if (historyNextButton != null) {
			historyNextButton.setEnabled(isForwardEnabled());
		}
		if (historyBackButton != null) {
			historyBackButton.setEnabled(isBackEnabled());
		}
		if (homeButton != null) {
			homeButton.setEnabled(!isHome());
		}
		if (backupButton != null) {
			// Backup is enabled only when the status is BACKUP_NEEDED or NO_BACKUP.
			if(config.getBackupStatus() == ArchiveConfig.BackupStatus.BACKUP_NEEDED || config.getBackupStatus() == ArchiveConfig.BackupStatus.NO_BACKUP) {
				backupButton.setEnabled(true);
			} else {
				backupButton.setEnabled(false);
			}
		}
		updateMenuItems();
	}

	/**
	 * Pairs a Lucene Sort with its combo label; toString supplies the label the combo box renders,
	 * and hashCode follows the sort.
	 */
	private static class ArchiveSort {
		private final Sort sort;

		private final String label;

		private ArchiveSort(Sort sort, String label) {
			this.sort = sort;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}

		@Override
		public int hashCode() {
			return sort.hashCode();
		}
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private ButtonGroup SortButtonGroup;

	private JPanel activityPanel;

	private JButton addTagButton;

	private JToggleButton addedSortButton;

	private JPanel archivePanel;

	private JButton backupButton;

	private JButton clearSearchButton;

	private JToggleButton createdSortButton;

	private JButton downListButton;

	private JButton firstButton;

	private JButton historyBackButton;

	private JButton historyNextButton;

	private JButton homeButton;

	private JToggleButton itemDetailButton;

	private JToggleButton itemListButton;

	private JLabel jLabel1;

	private JLabel jLabel2;

	private JLabel jLabel4;

	private JSeparator jSeparator1;

	private JSeparator jSeparator2;

	private JButton lastButton;

	private JPanel leftPanel;

	private JPanel loginPanel;

	private JPanel navigationPanel;

	private JButton nextButton;

	private JLabel passwordErrorLabel;

	private JPasswordField passwordField;

	private JButton passwordSubmit;

	private JToggleButton pauseButton;

	private JToggleButton playButton;

	private JToolBar playControlToolbar;

	private JLabel playCountLabel;

	private ButtonGroup playPauseButtonGroup;

	private JToggleButton playPauseToggleButton;

	private JButton previousButton;

	private JButton refreshButton;

	private JPanel rightPanel;

	private JSplitPane rightSplitPane;

	private JToggleButton scoreSortButton;

	private JButton searchButton;

	private JTextField searchTextField;

	private JPanel selectedContainerPanel;

	private JComboBox sortComboBox;

	private JToolBar sortToolbar;

	private JSplitPane splitPane;

	private JCheckBox tagAllCheckBox;

	private ButtonGroup tagButtonGroup;

	private JTextField tagField;

	private JPanel tagPanel;

	private JScrollPane tagScrollPane;

	private JScrollPane treeScrollPane;

	private JButton upListButton;

	private ButtonGroup viewButtonGroup;

	private JPanel viewContainerPanel;

	private JPanel viewPanel;

	private JComboBox viewTitleComboBox;

	private JPanel viewToolbarContainer;
	// End of variables declaration//GEN-END:variables

}
