/*
 * Swing panel for one archive, which shows a passphrase form until the archive opens and then a
 * search and navigation tree, a list or detail view of items, and a side column for tags and
 * background activity. Building is deferred to the first paint: init runs initFuture once on the
 * event thread, and initialize opens the archive, registers the data analyzers and builds the
 * navigation tree. Each user action wraps its work in a UITask submitted to UIService: prep reads
 * or writes the archive, and run updates components. Most view changes pass through setModelView,
 * which applies a model's query to the tree and then installs the model's list or detail
 * component. Shared state is the open archive, the current model view, the list and detail views,
 * and atomic flags that merge repeated search, refresh and slideshow requests.
 */
package com.calvitia.desktop.ui;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchiveSearchList;
import com.calvitia.archive.Archived;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.archive.analyzer.audio.AudioAnalyzer;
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
import com.calvitia.desktop.activity.impl.UpdateEncryptionActivity;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.event.ViewEvent;
import com.calvitia.desktop.ui.model.FacetNode;
import com.calvitia.desktop.ui.model.NavigationTree;
import com.calvitia.desktop.ui.model.NavigationTreeNodeFactory;
import com.calvitia.desktop.ui.model.NavigationTreeSelectionListener;
import com.calvitia.desktop.util.PasswordUtil;
import com.calvitia.desktop.view.DetailView;
import com.calvitia.desktop.view.ListView;
import com.calvitia.hash.Hash;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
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
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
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
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UI panel for an archive display.
 */
public class ArchivePanel extends javax.swing.JPanel implements ArchiveSchema {
    private static Logger log = LoggerFactory.getLogger(ArchivePanel.class);
    /**
     * Icons are loaded once per class from the classpath root. updateModel sets the three arrow
     * icons on the sort buttons, and passwordSubmitActionPerformed switches the error label
     * between spacer and errorIcon.
     */
    private static Icon downArrow = new ImageIcon(ArchivePanel.class.getResource("/down-arrow.png"));
    private static Icon upArrow = new ImageIcon(ArchivePanel.class.getResource("/up-arrow.png"));
    private static Icon emptyArrow = new ImageIcon(ArchivePanel.class.getResource("/empty-arrow.png"));
    private static Icon spacer = new ImageIcon(ArchivePanel.class.getResource("/spacer.png"));
    private static Icon errorIcon = new ImageIcon(ArchivePanel.class.getResource("/iconError.png"));
    /**
     * Tooltip on the error icon after an unlock attempt throws.
     */
    private static String loginError = "You have entered the wrong passphrase for this archive, please try again";
    /**
     * Fields passed to archive.getFullTextQuery, so a non-empty search matches text in any of
     * these six properties.
     */
    private static List<Property<String>> searchProperties = Arrays.asList(TEXT,
                                                                           SUMMARY, TITLE, NAME, TAG, TAG_TEXT);
    /**
     * Order used when every version of a context is listed, both when adding and when removing a
     * tag across all versions.
     */
    private static Sort dateSort = new Sort(DATE.getSortField(true));
    /**
     * Six pixels top and bottom, no side margin; initialize applies it to the list, detail and
     * sort toggle buttons.
     */
    private static Insets buttonInsets = new Insets(6, 0, 6, 0);
    /**
     * Supplies the archive manager, the encryption key, the salt and the label, and is also the
     * identity behind equals and hashCode.
     */
    private ArchiveConfig config;
    /**
     * needsLogin is set when opening the archive throws LoginException. triedNullKey keeps
     * initialize to a single attempt with no key before it leaves the passphrase form showing.
     */
    private boolean needsLogin = false;
    private boolean triedNullKey = false;
    private DropTarget dropTarget;
    /**
     * Stays null until an open succeeds and is set back to null by close and reopen;
     * isAuthenticated tests only this field.
     */
    private Archive archive;
    /**
     * Built by initialize; searches, sort changes and setModelView all work through its query and
     * refresh methods.
     */
    NavigationTree navTree;
    /**
     * Lucene filter whose document set comes from the root facet node, given the tree's current
     * selection model, so results follow the facets chosen in the tree. This override declares no
     * checked exception, so an IOException is rethrown wrapped in a RuntimeException.
     */
    private Filter queryFilter = new Filter() {
        public DocIdSet getDocIdSet(IndexReader reader) {
            try {
                return ((FacetNode)getNavigationTree().getModel().getRoot()).getNodeBitSet(reader, getNavigationTree().getSelectionModel());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    };
    /**
     * Integer property named after ImageAnalyzer's class. The rotate tasks remove it from each
     * rotated item before they call AnalysisService.analyze again.
     */
    private static Property<Integer> imageAnalyzerProperty = new Property<Integer>(ImageAnalyzer.class.getName(),
                                                                                   ValueType.INTEGER);
    /**
     * Most recent LIST model view installed by setModelView; listView() goes back to it and does
     * nothing while it is still null.
     */
    private ModelView listModelView;
    private ListView listView;
    private DetailView detailView;
    /**
     * One scheduler thread runs the slideshow. playFuture holds the pending step and is null
     * whenever nothing is scheduled, which play and togglePlayPause test.
     */
    private ScheduledExecutorService playService = Executors.newScheduledThreadPool(1);
    private ScheduledFuture playFuture;
    /**
     * Set while setModelView changes the combo box from code, so viewTitleComboBoxActionPerformed
     * ignores the action events those changes fire.
     */
    private boolean updatingViewTitleComboBox = false;
    /**
     * The model view last installed by setModelView. refresh, setSort and delete read its model,
     * and delete assumes it is non-null.
     */
    private ModelView currentModelView = null;
    private ActivityMonitorPanel activityMonitor = new ActivityMonitorPanel();
    /**
     * Merges refresh requests: refresh submits refreshRunnable only when this flag moves from
     * false to true.
     */
    private AtomicBoolean pendingRefresh = new AtomicBoolean(false);
    /**
     * All of the work happens in prep, and run is empty because setModelView submits its own task
     * that updates the components.
     */
    private UITask refreshRunnable = new UITask() {
        List<Hash> selected;
        FacetNode node;

        public void run() {
        }

        public void prep() {
            try {
                // The flag is cleared before the work starts, so a refresh asked for while this
                // one runs queues one more pass instead of being lost.
                pendingRefresh.set(false);
                if (archive != null) {
                    archive.refresh();
                }
                // The current selection is read before the model view is applied again, so the
                // same items stay selected after the archive refresh.
                selected = getSelected();
                setModelView(currentModelView, selected);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    };
    /**
     * One slideshow step moves the detail view on and, in the callback, updates the controls and
     * schedules the next step five seconds later if playing is still true. The slideshow is
     * therefore a chain of one-shot tasks, and pause breaks the chain by clearing the flag and
     * cancelling the pending step.
     */
    private Runnable playRunnable = new Runnable() {
        public void run() {
            if (detailView != null) {
                detailView.next(new Runnable() {
                    public void run() {
                        updatePlayControls(detailView.model);
                        if (playing.get()) {
                            playFuture = playService.schedule(playRunnable, 5, TimeUnit.SECONDS);
                        }
                    }
                });
            }
        }
    };
    /**
     * True between play and pause; compareAndSet on it keeps play and pause from acting twice.
     */
    private AtomicBoolean playing = new AtomicBoolean(false);
    /**
     * Ignores events where the selection is still adjusting, so a drag selection rebuilds the tag
     * panel and menus once, when it settles. Failures are logged so the list's event delivery
     * never sees an exception.
     */
    private ListSelectionListener listSelectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent event) {
            if (!event.getValueIsAdjusting()) {
                if (log.isDebugEnabled()) {
                    log.debug("List selection event start " + event.getFirstIndex() + " to " + event.getLastIndex() + " " + event.getValueIsAdjusting());
                }
                try {
                    updateSelection();
                    updateMenuItems();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                if (log.isDebugEnabled()) {
                    log.debug("List selection event end " + event);
                }
            }
        }
    };
    /**
     * Cached filter for documents whose content sub type equals the given reference sub type;
     * CachingWrapperFilter keeps the computed document set for each reader.
     */
    private Filter referenceFilter = new CachingWrapperFilter(new QueryWrapperFilter(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference")));

    /**
     * Builds the form at once and keeps no config, so initialize and the other methods that read
     * config cannot be used on a panel made this way.
     */
    public ArchivePanel() {
        initComponents();
    }

    /**
     * Create reference to provided ArchiveConfig
     */
    public ArchivePanel(ArchiveConfig config) {
        // Defers all component building to the first paint. It registers this panel with its
        // config and runs EventBus annotation processing on it, so any annotated subscriber
        // methods are connected.
        this.config = config;
        config.setArchivePanel(this);
        AnnotationProcessor.process(this);
    }

    /**
     * Calls init on every paint, but initSubmitted lets only the first call do any work.
     */
    public void paintComponent(Graphics g) {
        init();
        super.paintComponent(g);
    }

    /**
     * Analysis is paused while the form is built and resumed in finally, so it restarts even when
     * building fails. A RuntimeException is logged rather than rethrown, so the future completes
     * normally.
     */
    private FutureTask initFuture = new FutureTask(new Runnable() {
        public void run() {
            AnalysisService.pause();
            try {
                initComponents();
                Action doNothing = new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                    }
                };
                // Plain R and L presses are bound to a no-op in each text field's own input map.
                // The binding consumes those presses while the field has focus, so bindings higher
                // in the component tree do not see them. Typing the letters arrives as key-typed
                // events and still inserts text.
                searchTextField.getInputMap().put(KeyStroke.getKeyStroke("R"), "doNothing");
                searchTextField.getInputMap().put(KeyStroke.getKeyStroke("L"), "doNothing");
                searchTextField.getActionMap().put("doNothing", doNothing);
                tagField.getInputMap().put(KeyStroke.getKeyStroke("R"), "doNothing");
                tagField.getInputMap().put(KeyStroke.getKeyStroke("L"), "doNothing");
                tagField.getActionMap().put("doNothing", doNothing);

                initialize();
                revalidate();
                updateMenuItems();
            } catch (RuntimeException e) {
                log.error("Error initializing archive panel", e);
            } finally {
                AnalysisService.resume();
            }
        }
    }, null);
    /**
     * compareAndSet on this flag submits initFuture once, even when paints or calls from other
     * threads overlap.
     */
    private AtomicBoolean initSubmitted = new AtomicBoolean(false);

    /**
     * Runs initFuture inline when already on the event dispatch thread and otherwise queues it
     * there, so components are always built on that thread.
     */
    public void init() {
        try {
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
     * A login is needed only after an open failed. In that case one open with no key is attempted,
     * by setting null encryption, before the passphrase form is left in place. If setting the key
     * throws, the error is ignored and needsLogin stays true, so no open is attempted.
     */
    public void initialize() {
        if (needsLogin && !triedNullKey) {
            try {
                config.setEncryption(null);
                needsLogin = false;
            } catch (Exception e1) {
            }
            triedNullKey = true;
        }

        // Does nothing when the archive is already open or a passphrase is still needed.
        if (archive == null && !needsLogin) {
            try {
                // Removes the passphrase form that initComponents or an earlier failed attempt
                // added, before archivePanel takes its place.
                removeAll();
                archive = config.getArchiveManager().getArchive();
                // With auto commit off, edits are written only by the explicit archive.commit()
                // calls that the tagging, rotating and deleting code makes.
                archive.setAutoCommit(false);
                // The analyzers are collected into one list in this order and handed to the
                // archive together by setDataAnalyzers.
                List<DataAnalyzer> analyzers = new ArrayList<DataAnalyzer>();

                analyzers.add(new MimeAnalyzer());
                analyzers.add(new CharacterEncodingAnalyzer());
                analyzers.add(new RTFAnalyzer());

                // Text
                analyzers.add(new TextAnalyzer());

                // HTML
                HTMLAnalyzer ha = new HTMLAnalyzer();
                // The HTML analyzer receives the archive config as its URI context.
                ha.setUriContext(config);
                analyzers.add(ha);

                // XML
                analyzers.add(new XMLAnalyzer());
                analyzers.add(new RSSAnalyzer());

                // Office
                analyzers.add(new MSOfficeAnalyzer());
                analyzers.add(new OpenOfficeAnalyzer());

                // Audio, images, PDF, video, titles and summaries
                analyzers.add(new AudioAnalyzer());
                analyzers.add(new ImageAnalyzer());
                analyzers.add(new PDFAnalyzer());
                analyzers.add(new VideoAnalyzer());
                analyzers.add(new TitleAnalyzer());
                analyzers.add(new SummaryAnalyzer());
                archive.setDataAnalyzers(analyzers);

                // The tree starts with an empty model that the node factory fills from the
                // archive. Setting a null transfer handler removes the tree's default drag, cut
                // and paste handling.
                navTree = new NavigationTree(new DefaultTreeModel(null), this);
                navTree.setTransferHandler(null);
                NavigationTreeNodeFactory.updateNavigationTree(navTree, null, archive, null);

                navTree.setRootVisible(false);
                navTree.addTreeSelectionListener(new NavigationTreeSelectionListener(navTree));
                navTree.update();

                treeScrollPane.setViewportView(navTree);
                this.add(archivePanel);
                activityPanel.add(activityMonitor);
                // Analysis of this panel's archive starts once the components are in place. An
                // encryption update runs as a background activity only when the archive manager
                // reports that one is needed.
                AnalysisService.analyze(this);
                if (config.getArchiveManager().needsEncryptionUpdate()) {
                    ActivityService.instance.submit(new UpdateEncryptionActivity(config.getArchiveManager(), config.getLabel(), this));
                }
            } catch (LoginException e) {
                needsLogin = true;
                this.add(loginPanel);
                if (!triedNullKey) {
                    initialize();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Margins are applied on every call, including calls that find the archive already open.
        itemDetailButton.setMargin(buttonInsets);
        itemListButton.setMargin(buttonInsets);
        createdSortButton.setMargin(buttonInsets);
        addedSortButton.setMargin(buttonInsets);
        scoreSortButton.setMargin(buttonInsets);
    }

    /**
     * True once an archive has opened; close and reopen set it back to false.
     */
    public boolean isAuthenticated() {
        return archive != null;
    }

    /**
     * Assumes the panel sits in a CalviTiaFrame window: the cast fails in any other window, and
     * with no window the call fails on a null reference.
     */
    private void updateMenuItems() {
        ((CalviTiaFrame)SwingUtilities.getWindowAncestor(this)).updateMenuItems();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        archivePanel = new javax.swing.JPanel();
        splitPane = new javax.swing.JSplitPane();
        rightPanel = new javax.swing.JPanel();
        rightSplitPane = new javax.swing.JSplitPane();
        viewContainerPanel = new javax.swing.JPanel();
        viewToolbarContainer = new javax.swing.JPanel();
        viewToolbarPanel = new javax.swing.JPanel();
        secondaryToolbarContainer = new javax.swing.JPanel();
        sortToolbar = new javax.swing.JToolBar();
        addedSortButton = new javax.swing.JToggleButton();
        createdSortButton = new javax.swing.JToggleButton();
        scoreSortButton = new javax.swing.JToggleButton();
        resultsDetailToolbar = new javax.swing.JToolBar();
        itemListButton = new javax.swing.JToggleButton();
        itemDetailButton = new javax.swing.JToggleButton();
        playCountLabel = new javax.swing.JLabel();
        viewTitlePanel = new javax.swing.JPanel();
        viewTitleComboBox = new javax.swing.JComboBox();
        viewPanel = new javax.swing.JPanel();
        selectedContainerPanel = new javax.swing.JPanel();
        activityPanel = new javax.swing.JPanel();
        selectedCountLabel = new javax.swing.JLabel();
        tagScrollPane = new javax.swing.JScrollPane();
        tagPanel = new javax.swing.JPanel();
        tagField = new javax.swing.JTextField();
        addTagButton = new javax.swing.JButton();
        tagAllCheckBox = new javax.swing.JCheckBox();
        jLabel2 = new javax.swing.JLabel();
        leftPanel = new javax.swing.JPanel();
        searchPanel = new javax.swing.JPanel();
        searchTextField = new javax.swing.JTextField();
        clearSearchButton = new javax.swing.JButton();
        searchButton = new javax.swing.JButton();
        treeScrollPane = new javax.swing.JScrollPane();
        SortButtonGroup = new javax.swing.ButtonGroup();
        viewButtonGroup = new javax.swing.ButtonGroup();
        playPauseButtonGroup = new javax.swing.ButtonGroup();
        playControlToolbar = new javax.swing.JToolBar();
        firstButton = new javax.swing.JButton();
        previousButton = new javax.swing.JButton();
        playButton = new javax.swing.JToggleButton();
        pauseButton = new javax.swing.JToggleButton();
        nextButton = new javax.swing.JButton();
        lastButton = new javax.swing.JButton();
        tagButtonGroup = new javax.swing.ButtonGroup();
        loginPanel = new javax.swing.JPanel();
        passwordField = new javax.swing.JPasswordField();
        passwordSubmit = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        passwordErrorLabel = new javax.swing.JLabel();

        // The right side holds a split pane with the item view on the left and the selection and
        // tag column on the right.
        rightPanel.setPreferredSize(new java.awt.Dimension(800, 404));
        rightPanel.setLayout(new java.awt.BorderLayout());

        // A resize weight of 1.0 gives all extra width to the item view, so the tag column keeps
        // its size when the window grows.
        rightSplitPane.setResizeWeight(1.0);
        viewContainerPanel.setMinimumSize(new java.awt.Dimension(450, 200));
        viewContainerPanel.setPreferredSize(new java.awt.Dimension(600, 400));
        viewContainerPanel.setLayout(new java.awt.BorderLayout());

        viewToolbarContainer.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 0, 1, 0));
        viewToolbarContainer.setMinimumSize(new java.awt.Dimension(450, 55));
        viewToolbarContainer.setPreferredSize(new java.awt.Dimension(600, 55));
        viewToolbarPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 0, 1, 0));
        viewToolbarPanel.setMinimumSize(new java.awt.Dimension(450, 20));
        viewToolbarPanel.setPreferredSize(new java.awt.Dimension(567, 28));
        secondaryToolbarContainer.setMinimumSize(new java.awt.Dimension(194, 24));
        secondaryToolbarContainer.setPreferredSize(new java.awt.Dimension(240, 24));
        // Holds the sort toolbar in list mode or the play toolbar in detail mode, laid out along
        // one line.
        secondaryToolbarContainer.setLayout(new javax.swing.BoxLayout(secondaryToolbarContainer, javax.swing.BoxLayout.LINE_AXIS));

        sortToolbar.setFloatable(false);
        sortToolbar.setRollover(true);
        sortToolbar.setMaximumSize(new java.awt.Dimension(244, 32));
        sortToolbar.setMinimumSize(new java.awt.Dimension(234, 24));
        sortToolbar.setPreferredSize(new java.awt.Dimension(234, 24));
        // Sharing a ButtonGroup keeps at most one sort toggle selected; updateModel also selects
        // the toggle that matches the list's current sort.
        SortButtonGroup.add(addedSortButton);
        addedSortButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/down-arrow.png")));
        addedSortButton.setText("Added");
        addedSortButton.setFocusable(false);
        addedSortButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        addedSortButton.setIconTextGap(0);
        addedSortButton.setMaximumSize(new java.awt.Dimension(90, 28));
        addedSortButton.setMinimumSize(new java.awt.Dimension(76, 24));
        addedSortButton.setPreferredSize(new java.awt.Dimension(76, 24));
        addedSortButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addedSortButtonActionPerformed(evt);
            }
        });

        sortToolbar.add(addedSortButton);

        SortButtonGroup.add(createdSortButton);
        createdSortButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/up-arrow.png")));
        createdSortButton.setText("Created");
        createdSortButton.setFocusable(false);
        createdSortButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        createdSortButton.setIconTextGap(0);
        createdSortButton.setMaximumSize(new java.awt.Dimension(90, 28));
        createdSortButton.setMinimumSize(new java.awt.Dimension(78, 24));
        createdSortButton.setPreferredSize(new java.awt.Dimension(86, 24));
        createdSortButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createdSortButtonActionPerformed(evt);
            }
        });

        sortToolbar.add(createdSortButton);

        SortButtonGroup.add(scoreSortButton);
        scoreSortButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/up-arrow.png")));
        scoreSortButton.setText("Score");
        scoreSortButton.setFocusable(false);
        scoreSortButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        scoreSortButton.setIconTextGap(0);
        scoreSortButton.setMaximumSize(new java.awt.Dimension(90, 28));
        scoreSortButton.setMinimumSize(new java.awt.Dimension(76, 24));
        scoreSortButton.setPreferredSize(new java.awt.Dimension(76, 24));
        scoreSortButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                scoreSortButtonActionPerformed(evt);
            }
        });

        sortToolbar.add(scoreSortButton);

        secondaryToolbarContainer.add(sortToolbar);

        resultsDetailToolbar.setFloatable(false);
        resultsDetailToolbar.setRollover(true);
        resultsDetailToolbar.setMaximumSize(new java.awt.Dimension(200, 32));
        resultsDetailToolbar.setMinimumSize(new java.awt.Dimension(172, 24));
        resultsDetailToolbar.setPreferredSize(new java.awt.Dimension(176, 24));
        // The list toggle starts selected, and its placeholder text is replaced with the item
        // count by updateModel.
        viewButtonGroup.add(itemListButton);
        itemListButton.setSelected(true);
        itemListButton.setText("...");
        itemListButton.setActionCommand(" Items");
        itemListButton.setFocusable(false);
        itemListButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        itemListButton.setMaximumSize(new java.awt.Dimension(126, 28));
        itemListButton.setMinimumSize(new java.awt.Dimension(70, 24));
        itemListButton.setPreferredSize(new java.awt.Dimension(86, 24));
        itemListButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        itemListButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                itemListButtonActionPerformed(evt);
            }
        });

        resultsDetailToolbar.add(itemListButton);

        viewButtonGroup.add(itemDetailButton);
        itemDetailButton.setText("Detail View");
        itemDetailButton.setFocusable(false);
        itemDetailButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        itemDetailButton.setMaximumSize(new java.awt.Dimension(90, 28));
        itemDetailButton.setMinimumSize(new java.awt.Dimension(70, 24));
        itemDetailButton.setPreferredSize(new java.awt.Dimension(86, 24));
        itemDetailButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        itemDetailButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                itemDetailButtonActionPerformed(evt);
            }
        });

        resultsDetailToolbar.add(itemDetailButton);

        // Shows the 1-based position such as "3/10" in detail mode; setView hides it in list mode.
        playCountLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        playCountLabel.setMaximumSize(new java.awt.Dimension(100, 28));
        playCountLabel.setMinimumSize(new java.awt.Dimension(20, 24));
        playCountLabel.setPreferredSize(new java.awt.Dimension(40, 24));

        // Horizontally, the view switch has a fixed width of 176, the position label stretches,
        // and a flexible gap pushes the secondary toolbar to the right at its preferred width.
        org.jdesktop.layout.GroupLayout viewToolbarPanelLayout = new org.jdesktop.layout.GroupLayout(viewToolbarPanel);
        viewToolbarPanel.setLayout(viewToolbarPanelLayout);
        viewToolbarPanelLayout.setHorizontalGroup(
                viewToolbarPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(viewToolbarPanelLayout.createSequentialGroup()
                     .add(resultsDetailToolbar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 176, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                     .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                     .add(playCountLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                     .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .add(secondaryToolbarContainer, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)));
        viewToolbarPanelLayout.setVerticalGroup(
                viewToolbarPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(viewToolbarPanelLayout.createSequentialGroup()
                     .add(viewToolbarPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                          .add(secondaryToolbarContainer, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 24, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                          .add(resultsDetailToolbar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 24, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                          .add(playCountLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 24, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                     .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        viewTitlePanel.setPreferredSize(new java.awt.Dimension(450, 36));
        viewTitleComboBox.setMinimumSize(new java.awt.Dimension(21, 18));
        viewTitleComboBox.setPreferredSize(new java.awt.Dimension(21, 24));
        // The combo box keeps a history of up to 20 list model views; choosing one reapplies it
        // through setModelView.
        viewTitleComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                viewTitleComboBoxActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout viewTitlePanelLayout = new org.jdesktop.layout.GroupLayout(viewTitlePanel);
        viewTitlePanel.setLayout(viewTitlePanelLayout);
        viewTitlePanelLayout.setHorizontalGroup(
                viewTitlePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(viewTitleComboBox, 0, 540, Short.MAX_VALUE)
        );
        viewTitlePanelLayout.setVerticalGroup(
                viewTitlePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(viewTitlePanelLayout.createSequentialGroup()
                     .add(viewTitleComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 24, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                     .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        org.jdesktop.layout.GroupLayout viewToolbarContainerLayout = new org.jdesktop.layout.GroupLayout(viewToolbarContainer);
        viewToolbarContainer.setLayout(viewToolbarContainerLayout);
        viewToolbarContainerLayout.setHorizontalGroup(
                viewToolbarContainerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(viewTitlePanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE)
                .add(viewToolbarContainerLayout.createSequentialGroup()
                     .add(viewToolbarPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE)
                     .add(0, 0, 0))
        );
        viewToolbarContainerLayout.setVerticalGroup(
                viewToolbarContainerLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(viewToolbarContainerLayout.createSequentialGroup()
                     .add(viewTitlePanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 24, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                     .add(0, 0, 0)
                     .add(viewToolbarPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );
        viewContainerPanel.add(viewToolbarContainer, java.awt.BorderLayout.PAGE_START);

        viewPanel.setMinimumSize(new java.awt.Dimension(400, 200));
        viewPanel.setPreferredSize(new java.awt.Dimension(600, 400));
        viewPanel.setLayout(new javax.swing.BoxLayout(viewPanel, javax.swing.BoxLayout.LINE_AXIS));
        viewContainerPanel.add(viewPanel, java.awt.BorderLayout.CENTER);
        rightSplitPane.setLeftComponent(viewContainerPanel);
        selectedContainerPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 2, 0, 1));
        selectedContainerPanel.setMaximumSize(new java.awt.Dimension(240, Integer.MAX_VALUE));
        selectedContainerPanel.setMinimumSize(new java.awt.Dimension(170, 200));
        selectedContainerPanel.setPreferredSize(new java.awt.Dimension(200, 400));
        activityPanel.setMaximumSize(new java.awt.Dimension(32000, 32000));
        activityPanel.setMinimumSize(new java.awt.Dimension(24, 80));
        activityPanel.setPreferredSize(new java.awt.Dimension(120, 200));
        activityPanel.setLayout(new javax.swing.BoxLayout(activityPanel, javax.swing.BoxLayout.Y_AXIS));

        // Placeholder text that updateSelectedCount overwrites with the real count.
        selectedCountLabel.setText("n selected");
        selectedCountLabel.setPreferredSize(new java.awt.Dimension(64, 32));
        tagScrollPane.setPreferredSize(new java.awt.Dimension(140, 200));
        tagPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 4, 2, 4));
        tagPanel.setMaximumSize(new java.awt.Dimension(800, 2000));
        tagPanel.setPreferredSize(new java.awt.Dimension(120, 80));
        tagPanel.setLayout(new javax.swing.BoxLayout(tagPanel, javax.swing.BoxLayout.PAGE_AXIS));

        tagScrollPane.setViewportView(tagPanel);
        // Pressing Enter in the tag field does the same as the Tag button.
        tagField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tagFieldActionPerformed(evt);
            }
        });

        addTagButton.setText("Tag");
        addTagButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addTagButtonActionPerformed(evt);
            }
        });

        // Selected by default, so new tags go to every version of each selected item's context
        // unless the box is cleared.
        tagAllCheckBox.setSelected(true);
        tagAllCheckBox.setText("all versions");
        jLabel2.setText("Tags");

        org.jdesktop.layout.GroupLayout selectedContainerPanelLayout = new org.jdesktop.layout.GroupLayout(selectedContainerPanel);
        selectedContainerPanel.setLayout(selectedContainerPanelLayout);
        selectedContainerPanelLayout.setHorizontalGroup(
                selectedContainerPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(selectedContainerPanelLayout.createSequentialGroup()
                     .add(selectedContainerPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                          .add(selectedContainerPanelLayout.createSequentialGroup()
                               .add(addTagButton)
                               .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                               .add(tagAllCheckBox))
                          .add(jLabel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 36, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                     .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(selectedCountLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
                .add(tagField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
                .add(tagScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
                .add(activityPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
        );
        selectedContainerPanelLayout.setVerticalGroup(
                selectedContainerPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, selectedContainerPanelLayout.createSequentialGroup()
                     .add(selectedCountLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 24, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                     .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                     .add(tagField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                     .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                     .add(selectedContainerPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                          .add(addTagButton)
                          .add(tagAllCheckBox))
                     .add(13, 13, 13)
                     .add(jLabel2)
                     .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                     .add(tagScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE)
                     .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                     .add(activityPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE))
        );
        rightSplitPane.setRightComponent(selectedContainerPanel);
        rightPanel.add(rightSplitPane, java.awt.BorderLayout.CENTER);
        splitPane.setRightComponent(rightPanel);
        leftPanel.setMaximumSize(new java.awt.Dimension(240, Integer.MAX_VALUE));
        leftPanel.setMinimumSize(new java.awt.Dimension(150, 220));
        leftPanel.setPreferredSize(new java.awt.Dimension(200, 428));
        leftPanel.setLayout(new java.awt.BorderLayout());
        searchPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 0, 2, 0));
        searchPanel.setMinimumSize(new java.awt.Dimension(4, 20));
        searchPanel.setPreferredSize(new java.awt.Dimension(180, 28));
        searchTextField.setMinimumSize(new java.awt.Dimension(10, 18));
        searchTextField.setPreferredSize(new java.awt.Dimension(10, 24));
        // Pressing Enter in the search field queues a search unless one is already pending.
        searchTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                searchTextFieldActionPerformed(evt);
            }
        });

        clearSearchButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/clear-icon.png")));
        clearSearchButton.setToolTipText("Clear search");
        clearSearchButton.setPreferredSize(new java.awt.Dimension(24, 24));
        clearSearchButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearSearchButtonActionPerformed(evt);
            }
        });

        searchButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/search.png")));
        searchButton.setToolTipText("Search");
        searchButton.setPreferredSize(new java.awt.Dimension(24, 24));
        searchButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                searchButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout searchPanelLayout = new org.jdesktop.layout.GroupLayout(searchPanel);
        searchPanel.setLayout(searchPanelLayout);
        searchPanelLayout.setHorizontalGroup(
                searchPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, searchPanelLayout.createSequentialGroup()
                     .add(searchTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE)
                     .add(2, 2, 2)
                     .add(searchButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                     .add(2, 2, 2)
                     .add(clearSearchButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );
        searchPanelLayout.setVerticalGroup(
                searchPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(searchPanelLayout.createSequentialGroup()
                     .add(searchPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                          .add(searchTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 24, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                          .add(clearSearchButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                          .add(searchButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                     .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        leftPanel.add(searchPanel, java.awt.BorderLayout.PAGE_START);

        treeScrollPane.setMinimumSize(new java.awt.Dimension(120, 200));
        treeScrollPane.setPreferredSize(new java.awt.Dimension(180, 400));
        leftPanel.add(treeScrollPane, java.awt.BorderLayout.CENTER);
        splitPane.setLeftComponent(leftPanel);
        org.jdesktop.layout.GroupLayout archivePanelLayout = new org.jdesktop.layout.GroupLayout(archivePanel);
        archivePanel.setLayout(archivePanelLayout);
        archivePanelLayout.setHorizontalGroup(
                archivePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(splitPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 852, Short.MAX_VALUE)
        );
        archivePanelLayout.setVerticalGroup(
                archivePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, splitPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 497, Short.MAX_VALUE)
        );
        // The play controls are built here but shown only when setView installs a non-list view.
        playControlToolbar.setFloatable(false);
        playControlToolbar.setRollover(true);
        playControlToolbar.setMaximumSize(new java.awt.Dimension(196, 32));
        firstButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/first.png")));
        firstButton.setFocusable(false);
        firstButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        firstButton.setMaximumSize(new java.awt.Dimension(32, 28));
        firstButton.setMinimumSize(new java.awt.Dimension(32, 28));
        firstButton.setPreferredSize(new java.awt.Dimension(32, 28));
        firstButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        firstButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                firstButtonActionPerformed(evt);
            }
        });

        playControlToolbar.add(firstButton);

        previousButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/previous.png")));
        previousButton.setFocusable(false);
        previousButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        previousButton.setMaximumSize(new java.awt.Dimension(32, 28));
        previousButton.setMinimumSize(new java.awt.Dimension(32, 28));
        previousButton.setPreferredSize(new java.awt.Dimension(32, 28));
        previousButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        previousButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                previousButtonActionPerformed(evt);
            }
        });

        playControlToolbar.add(previousButton);

        // Play and pause share a group so exactly one shows as pressed. Pause starts selected,
        // which matches the initial playing value of false.
        playPauseButtonGroup.add(playButton);
        playButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/play.png")));
        playButton.setFocusable(false);
        playButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        playButton.setMaximumSize(new java.awt.Dimension(32, 28));
        playButton.setMinimumSize(new java.awt.Dimension(32, 28));
        playButton.setPreferredSize(new java.awt.Dimension(32, 28));
        playButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        playButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                playButtonActionPerformed(evt);
            }
        });

        playControlToolbar.add(playButton);

        playPauseButtonGroup.add(pauseButton);
        pauseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pause.png")));
        pauseButton.setSelected(true);
        pauseButton.setFocusable(false);
        pauseButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        pauseButton.setMaximumSize(new java.awt.Dimension(32, 28));
        pauseButton.setMinimumSize(new java.awt.Dimension(32, 28));
        pauseButton.setPreferredSize(new java.awt.Dimension(32, 28));
        pauseButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        pauseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pauseButtonActionPerformed(evt);
            }
        });

        playControlToolbar.add(pauseButton);

        nextButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/next.png")));
        nextButton.setFocusable(false);
        nextButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        nextButton.setMaximumSize(new java.awt.Dimension(32, 28));
        nextButton.setMinimumSize(new java.awt.Dimension(32, 28));
        nextButton.setPreferredSize(new java.awt.Dimension(32, 28));
        nextButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        nextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });

        playControlToolbar.add(nextButton);

        lastButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/last.png")));
        lastButton.setFocusable(false);
        lastButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lastButton.setMaximumSize(new java.awt.Dimension(32, 28));
        lastButton.setMinimumSize(new java.awt.Dimension(32, 28));
        lastButton.setPreferredSize(new java.awt.Dimension(32, 28));
        lastButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        lastButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                lastButtonActionPerformed(evt);
            }
        });

        playControlToolbar.add(lastButton);

        // This panel stacks its children vertically, and normally holds either the passphrase form
        // or archivePanel.
        this.setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.PAGE_AXIS));
        passwordField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                passwordFieldActionPerformed(evt);
            }
        });

        passwordSubmit.setText("Unlock");
        passwordSubmit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                passwordSubmitActionPerformed(evt);
            }
        });

        jLabel1.setText("This archive is encrypted.  Enter the archive passphrase to unlock it.");
        passwordErrorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/spacer.png")));

        org.jdesktop.layout.GroupLayout loginPanelLayout = new org.jdesktop.layout.GroupLayout(loginPanel);
        loginPanel.setLayout(loginPanelLayout);
        loginPanelLayout.setHorizontalGroup(
                loginPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(loginPanelLayout.createSequentialGroup()
                     .addContainerGap()
                     .add(loginPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                          .add(loginPanelLayout.createSequentialGroup()
                               .add(passwordErrorLabel)
                               .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                               .add(passwordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 175, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                               .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                               .add(passwordSubmit))
                          .add(jLabel1))
                     .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                     );
        loginPanelLayout.setVerticalGroup(
                loginPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(loginPanelLayout.createSequentialGroup()
                     .addContainerGap()
                     .add(jLabel1)
                     .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                     .add(loginPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                          .add(passwordErrorLabel)
                          .add(loginPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                               .add(passwordSubmit)
                               .add(passwordField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                     .addContainerGap(239, Short.MAX_VALUE))
        );
        // The passphrase form is shown first; initialize removes it once the archive opens.
        this.add(loginPanel);
    }

    /**
     * Derives a key from the typed passphrase and the archive's salt and then authenticates with
     * it. An exception from either step shows the error icon with loginError as its tooltip, and
     * success resets the label to the spacer. The field is cleared in both cases.
     */
    private void passwordSubmitActionPerformed(ActionEvent evt) {
        try {
            authenticate(PasswordUtil.getKey(passwordField.getPassword(), config.getArchiveManager().getSalt()));
            passwordErrorLabel.setIcon(spacer);
            passwordErrorLabel.setToolTipText(null);
        } catch (Exception e) {
            passwordErrorLabel.setIcon(errorIcon);
            passwordErrorLabel.setToolTipText(loginError);
            log.error("Error authenticating archive panel", e);
        }
        passwordField.setText("");
    }

    /**
     * One worker thread runs searches, so they execute one at a time in the order they were
     * queued.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set while a search queued from the Enter key has not yet started; cleared at the start of
     * searchRunnable so a later Enter can queue another search.
     */
    private AtomicBoolean pendingSearch = new AtomicBoolean(false);

    /**
     * An empty search box means match everything, and a relevance sort is replaced by the tree's
     * default because such a query has no scores to rank. Any other text becomes a full-text query
     * over searchProperties and is always sorted by relevance. Example: empty text with
     * relDescending gives defaultSort, while "cat" with dateAscending gives relDescending.
     */
    private Runnable searchRunnable = new Runnable() {
        public void run() {
            try {
                pendingSearch.set(false);
                String text = searchTextField.getText();
                long time1 = System.currentTimeMillis();
                Sort sort = navTree.getSort();
                Query q;
                if ("".equals(text)) {
                    q = new MatchAllDocsQuery();
                    if (sort == NavigationTree.relDescending) {
                        sort = NavigationTree.defaultSort;
                    }
                } else {
                    q = archive.getFullTextQuery(searchTextField.getText(), searchProperties);
                    sort = NavigationTree.relDescending;
                }

                // The debug log reports time2 minus time1 as parse time and time3 minus time2 as
                // the time taken by the tree to apply the query.
                long time2 = System.currentTimeMillis();
                navTree.setQuery(q, sort, text);
                long time3 = System.currentTimeMillis();
                if (log.isDebugEnabled()) {
                    log.debug("Set search to " + text + ", parsed in " + (time2 - time1) + ", searched in " + (time3 - time2));
                }
            } catch (Exception e) {
                log.error("Error performing search for " + searchTextField.getText(), e);
            }
        }
    };

    /**
     * A search is queued only if none is pending, so repeated presses of Enter produce one search
     * of the latest text.
     */
    private void searchTextFieldActionPerformed(ActionEvent evt) {
        if (pendingSearch.compareAndSet(false, true)) {
            searchExecutor.execute(searchRunnable);
        }
    }

    /**
     * setSort alternates between the two orders. The first click picks addedDescending, and a
     * click while addedDescending is already set switches to addedAscending.
     */
    private void addedSortButtonActionPerformed(ActionEvent evt) {
        addedSortButton.setSelected(true);
        setSort(NavigationTree.addedDescending, NavigationTree.addedAscending);
    }

    private void createdSortButtonActionPerformed(ActionEvent evt) {
        createdSortButton.setSelected(true);
        setSort(NavigationTree.dateDescending, NavigationTree.dateAscending);
    }

    public void itemListButtonActionPerformed(ActionEvent evt) {
        listView();
    }

    /**
     * Returns to the last list model view with the current selection kept, and does nothing before
     * any list view has been set.
     */
    public void listView() {
        if (listModelView != null) {
            setModelView(listModelView, getSelected());
        }
    }

    /**
     * Both arguments are the same, so repeated clicks keep relevance descending; relevance has no
     * ascending order here.
     */
    private void scoreSortButtonActionPerformed(ActionEvent evt) {
        scoreSortButton.setSelected(true);
        setSort(NavigationTree.relDescending, NavigationTree.relDescending);
    }

    private void playButtonActionPerformed(ActionEvent evt) {
        play();
    }

    private void firstButtonActionPerformed(ActionEvent evt) {
        first();
    }

    private void previousButtonActionPerformed(ActionEvent evt) {
        previous();
    }

    private void nextButtonActionPerformed(ActionEvent evt) {
        next();
    }

    private void lastButtonActionPerformed(ActionEvent evt) {
        last();
    }

    private void pauseButtonActionPerformed(ActionEvent evt) {
        pause();
    }

    private void tagFieldActionPerformed(ActionEvent evt) {
        addTagButtonActionPerformed(evt);
    }

    /**
     * The navigation methods act only in detail mode, and each one updates the buttons and the
     * position label from the model the detail view returns.
     */
    public void first() {
        if (detailView != null) {
            updatePlayControls(detailView.first());
        }
    }

    public void last() {
        if (detailView != null) {
            updatePlayControls(detailView.last());
        }
    }

    public void next() {
        if (detailView != null) {
            updatePlayControls(detailView.next());
        }
    }

    public void previous() {
        if (detailView != null) {
            updatePlayControls(detailView.previous());
        }
    }

    /**
     * Only the change from not playing to playing schedules the first step, five seconds out; the
     * null check avoids a second pending step.
     */
    public void play() {
        if (playing.compareAndSet(false, true)) {
            if (playFuture == null) {
                playFuture = playService.schedule(playRunnable, 5, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * cancel(false) lets a step that is already running finish. Because playing is now false, that
     * step's callback does not schedule another. Clearing playFuture lets play schedule again.
     */
    public void pause() {
        if (playing.compareAndSet(true, false)) {
            if (playFuture != null) {
                playFuture.cancel(false);
                playFuture = null;
            }
        }
    }

    /**
     * Chooses by whether a step is pending, and sets the matching toggle so the button group
     * agrees with the state.
     */
    public void togglePlayPause() {
        if (playFuture == null) {
            play();
            playButton.setSelected(true);
        } else {
            pauseButton.setSelected(true);
            pause();
        }
    }

    /**
     * Removes the tag from TAG and TAG_TEXT. It then walks up the tag's slash-ended ancestors,
     * removing each from TAG, and stops at the first ancestor that still has another descendant
     * tag on the item. Example: removing "a/b/c" checks "a/b/" and then "a/", and if the item
     * still has "a/b/x" it stops with both ancestors kept.
     */
    private void removeTag(String tag, Archived archived) throws IOException {
        archived.remove(TAG, tag);
        archived.remove(TAG_TEXT, tag);
        // The search starts at length minus 2 so that an ancestor's own trailing slash is skipped;
        // for "a/b/" that finds index 1 and yields "a/". The loop ends at length 2 or when no
        // earlier slash exists.
        int slash = -1;
        Iterator iterator;
        outer:
        while (tag.length() > 2 && (slash = tag.lastIndexOf("/", tag.length() - 2)) > -1) {
            tag = tag.substring(0, slash + 1);
            // The tag values are read again at every level, so they reflect the removals already
            // made.
            List<String> tags = archived.getValues(TAG);
            {
                for (iterator = tags.iterator(); iterator.hasNext();) {
                    String t = (String)iterator.next();
                    // Bail if there is some other sub tag
                    if (t.startsWith(tag) && !t.equals(tag)) {
                        break outer;
                    }
                }
            }
            archived.remove(TAG, tag);
        }
    }


    /**
     * The selection is captured before the dialog opens. Option 0 removes the tag from all
     * versions, option 1 removes it from the selected items only, and Cancel or closing the dialog
     * (-1) does nothing.
     */
    public void removeTag(String tag) {
        final List<Hash> selected = getSelected();
        Object[] options = {"Remove from all versions",
                            "Remove from selected version(s)",
                            "Cancel"};
        final int choice = JOptionPane.showOptionDialog(this,
                    "Are you sure you want to remove the tag '" + tag +
                    "' from " + selected.size() + " items?",
                    "Remove Tag",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
        // The dialog's choice is captured in the final variable choice, so the task's prep can
        // read it later.
        if (choice == 0 || choice == 1) {
            final String finalTag = tag;
            UIService.submit(new UITask() {
                FacetNode node;

                public void run() {
                   navTree.refresh(node);
                }

                public void prep() {
                    try {
                        if (choice == 0) {
                            // Each distinct context is processed once, even when several selected
                            // items share it. The tag is removed from the context's own record and
                            // then from every item whose CONTEXT matches, listed in date order.
                            HashSet<String> knownContexts = new HashSet<String>();
                            for (Hash hash : selected) {
                                List<String> contexts = archive.getMetadataValues(hash, CONTEXT);
                                for (String ctx : contexts) {
                                    if (knownContexts.add(ctx)) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("Removing tag from context " + ctx);
                                        }
                                        Archived ca = archive.createArchivedData(Hash.valueOf(ctx));
                                        removeTag(finalTag, ca);
                                        ca.store();
                                        Query versionQuery = CONTEXT.getQuery(ctx);
                                        ArchiveSearchList asl = new ArchiveSearchList(archive, versionQuery, dateSort);
                                        if (log.isDebugEnabled()) {
                                            log.debug("Removing tag from " + asl.size() + " versions");
                                        }
                                        for (Hash version : asl) {
                                            Archived archived = archive.getArchived(version);
                                            removeTag(finalTag, archived);
                                            archived.store();
                                        }
                                    }
                                }
                            }
                        } else if (choice == 1) {
                            for (Hash hash : selected) {
                                Archived archived = archive.getArchived(hash);
                                removeTag(finalTag, archived);
                                archived.store();
                            }
                        }
                    } catch (Exception e) {
                        log.error("Error removing tag", e);
                    } finally {
                        // Commit, tree preparation and the tag panel update each run in finally
                        // with their own error handling, so a failure partway through still saves
                        // and displays the removals that succeeded.
                        try {
                            archive.commit();
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                        try {
                            node = navTree.prepRefresh();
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
                    }
                }
            });
        }
    }

    /**
     * Moves orientation one step around the cycle 1, 6, 3, 8, back to 1, and treats a missing
     * value as 1, so the first rotation stores 6. A value outside those four is stored back
     * unchanged, because the switch has no default. The image analyzer property is removed, the
     * change is committed and analysis is started again. run then repaints the whole panel at
     * once.
     */
    public void rotateRight() {
        UIService.submit(new UITask() {
            public void run() {
                ArchivePanel.this.paintImmediately(0, 0, getWidth(), getHeight());
            }

            public void prep() {
                List<Hash> selected = getSelected();
                try {
                    for (Hash hash : selected) {
                        Archived archived = archive.getArchived(hash);
                        Integer orientation = (Integer)archived.getValue(ImageSchema.ORIENTATION);
                        if (orientation == null) {
                            orientation = 1;
                        }
                        switch (orientation) {
                            case 1:
                                orientation = 6; break;
                            case 6:
                                orientation = 3; break;
                            case 3:
                                orientation = 8; break;
                            case 8:
                                orientation = 1; break;
                        }
                        archived.setValue(ImageSchema.ORIENTATION, orientation);
                        archived.remove(imageAnalyzerProperty);
                        archived.store();
                    }
                } catch (Exception e) {
                    log.error("Error rotating item", e);
                } finally {
                    // The commit and the new analysis run in finally, so items rotated before a
                    // failure are still saved and processed.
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
     * Steps the opposite way, 1, 8, 3, 6, back to 1, so a left rotation undoes a right one: 1 goes
     * to 6 on the right and 6 goes back to 1 on the left.
     */
    public void rotateLeft() {
        UIService.submit(new UITask() {
            public void run() {
                ArchivePanel.this.paintImmediately(0, 0, getWidth(), getHeight());
            }

            public void prep() {
                List<Hash> selected = getSelected();
                try {
                    for (Hash hash : selected) {
                        Archived archived = archive.getArchived(hash);
                        Integer orientation = (Integer)archived.getValue(ImageSchema.ORIENTATION);
                        if (orientation == null) {
                            orientation = 1;
                        }
                        switch (orientation) {
                            case 1:
                                orientation = 8; break;
                            case 8:
                                orientation = 3; break;
                            case 6:
                                orientation = 1; break;
                            case 3:
                                orientation = 6; break;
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
     * The selection is captured before the list selection is cleared, and the captured list is
     * what gets deleted.
     */
    public void deleteSelected() {
        List<Hash> selected = getSelected();
        selectNone();
        delete(selected);

    }

    /**
     * Removes each item and commits in finally, so items removed before a failure are still saved.
     * It then refreshes the current search list: an empty result resets the index to -1 and
     * switches to a list view of the same model, and an index past the end is clamped to the last
     * item. Example: index 4 in 5 items, delete 2, and the index becomes 2. This assumes a current
     * model view exists.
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
            Model model = currentModelView.getModel();
            List<Hash> list = currentModelView.getModel().getContent();
            if (list instanceof ArchiveSearchList) {
                ((ArchiveSearchList)list).refresh();
                if (list.size() == 0) {
                    model.setIndex(-1);
                    setModelView(new ModelView(currentModelView.getModel(), View.LIST), null);
                    setView(listView);
                } else if (model.getIndex() >= list.size()) {
                    model.setIndex(list.size() - 1);
                }
                listView.selectNone();
            }
            refresh();
        }

    }

    /**
     * Strips whitespace and slashes from both ends, then collapses each run of whitespace and
     * slashes around a slash into a single slash. Example: "  /a / /b/ " becomes "a/b". Input that
     * is empty after this does nothing.
     */
    private void addTagButtonActionPerformed(ActionEvent evt) {
        String tag = tagField.getText();
        tag = tag.replaceAll("^[\\s/]+|[\\s/]+$", "");
        tag = tag.replaceAll("\\s*/[\\s/]*", "/");
        if (tag.length() != 0) {
            tagField.setText("");
            List<String> tags = new ArrayList<String>();
            tags.add(tag);
            int slash = -1;
            final String tagText = tag;
            // Adds each slash-ended ancestor as its own TAG value, while TAG_TEXT keeps the full
            // text. Example: "x/y/z" gives TAG values "x/y/z", "x/y/" and "x/", because the search
            // starts two characters from the end and so skips a trailing slash.
            while (tag.length() > 2 && (slash = tag.lastIndexOf("/", tag.length() - 2)) > -1) {
                tag = tag.substring(0, slash + 1);
                tags.add(tag);
            }
            // The button stays disabled until the task's run enables it again, so a second click
            // cannot overlap the first.
            addTagButton.setEnabled(false);
            UIService.submit(new UITask() {
                public void run() {
                   addTagButton.setEnabled(true);
                }

                public void prep() {
                    try {
                        List<Hash> selected = getSelected();
                        // The checkbox is read in prep when the task runs, not when Tag was
                        // pressed.
                        if (tagAllCheckBox.isSelected()) {
                            // Each distinct context is tagged once, on its own record and on every
                            // version that the CONTEXT query finds, in date order.
                            HashSet<String> knownContexts = new HashSet<String>();
                            for (Hash hash : selected) {
                                List<String> contexts = archive.getMetadataValues(hash, CONTEXT);
                                for (String ctx : contexts) {
                                    if (knownContexts.add(ctx)) {
                                        Archived ca = archive.createArchivedData(Hash.valueOf(ctx));
                                        ca.addValue(TAG_TEXT, tagText);
                                        for (String t : tags) {
                                            ca.addValue(TAG, t);
                                        }
                                        ca.store();
                                        Query versionQuery = CONTEXT.getQuery(ctx);
                                        ArchiveSearchList asl = new ArchiveSearchList(archive, versionQuery, dateSort);
                                        for (Hash version : asl) {
                                            Archived archived = archive.getArchived(version);
                                            archived.addValue(TAG_TEXT, tagText);
                                            for (String t : tags) {
                                                archived.addValue(TAG, t);
                                            }
                                            archived.store();
                                        }
                                    }
                                }
                            }
                        } else {
                            for (Hash hash : selected) {
                                Archived archived = archive.getArchived(hash);
                                archived.addValue(TAG_TEXT, tagText);
                                for (String t : tags) {
                                    archived.addValue(TAG, t);
                                }
                                archived.store();
                            }
                        }
                    } catch (Exception e) {
                        log.error("Error tagging content", e);
                    } finally {
                        // In finally the commit, refresh and tag panel update each have their own
                        // error handling, so tags added before a failure are saved and shown.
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
        }
    }

    private void itemDetailButtonActionPerformed(ActionEvent evt) {
        detailView();
    }

    /**
     * Does nothing if a detail view is already open. The model index comes from the list's anchor
     * selection, or is set to 0 when nothing is anchored and the index is still -1. A ViewEvent
     * asking for a DETAIL view is then published on the EventBus; this method does not switch
     * components itself.
     */
    public void detailView() {
        if (detailView == null) {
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

    /**
     * Skips the events that setModelView fires while it fills the combo box. A user's choice is
     * reapplied with no selection to restore.
     */
    private void viewTitleComboBoxActionPerformed(ActionEvent evt) {
        synchronized (viewTitleComboBox) {
            if (!updatingViewTitleComboBox) {
                ModelView mv = (ModelView)viewTitleComboBox.getSelectedItem();
                setModelView(mv, null);
            }
        }
    }

    /**
     * Only a non-empty box triggers anything. The search is queued directly, without the
     * pendingSearch check, so it runs even if an Enter search is waiting.
     */
    private void clearSearchButtonActionPerformed(ActionEvent evt) {
        if (!"".equals(searchTextField.getText())) {
            searchTextField.setText("");
            searchExecutor.execute(searchRunnable);
        }
    }

    /**
     * Always queues a search, even when an Enter search is already pending.
     */
    private void searchButtonActionPerformed(ActionEvent evt) {
        searchExecutor.execute(searchRunnable);
    }

    private void passwordFieldActionPerformed(ActionEvent evt) {
        passwordSubmitActionPerformed(evt);
    }


    /**
     * A ListView gets this panel and the selection listener, brings back the sort toolbar and
     * closes any open detail view. Any other value, including null, shows the play toolbar and the
     * position label. A DetailView replaces and closes a previous, different one. A null component
     * leaves the view area empty.
     */
    public void setView(JComponent component) {
        secondaryToolbarContainer.removeAll();

        if (component instanceof ListView) {
            itemListButton.setSelected(true);
            listView = (ListView)component;
            listView.setArchivePanel(this);
            listView.setSelectionListener(listSelectionListener);
            listView.autoScroll();
            secondaryToolbarContainer.add(sortToolbar);
            secondaryToolbarContainer.setPreferredSize(sortToolbar.getPreferredSize());
            if (detailView != null) {
                detailView.close();
                detailView = null;
            }
            playCountLabel.setVisible(false);
        } else {
            itemDetailButton.setSelected(true);
            secondaryToolbarContainer.add(playControlToolbar);
            secondaryToolbarContainer.setPreferredSize(playControlToolbar.getPreferredSize());
            playCountLabel.setVisible(true);
        }

        if (component instanceof DetailView) {
            if (detailView != null && detailView != component) {
                detailView.close();
            }
            detailView = (DetailView)component;
            detailView.setArchivePanel(this);
        }

        // The view area is emptied before the new component is added, so it always holds at most
        // one view.
        secondaryToolbarContainer.repaint();
        viewPanel.removeAll();
        if (component != null) {
            viewPanel.add(component);
        }
        viewPanel.revalidate();
        viewPanel.repaint();
        updateSelectedCount();
    }

    /**
     * In detail mode the selection is just the current item, or an empty list if there is none,
     * and the list selection is not consulted. In list mode it is the list's selection, and with
     * neither view it is an empty list.
     */
    public List<Hash> getSelected() {
        if (detailView != null) {
            Hash hash = detailView.getCurrentHash();
            if (hash != null) {
                return Arrays.asList(hash);
            }
        } else if (listView != null) {
            return listView.getSelected();
        }
        return new ArrayList<Hash>();
    }

    /**
     * Loads each selected item from the archive, keeping the selection's order.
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
        return archive;
    }

    public void updateSelectedCount() {
        int count = getSelected().size();
        updateSelectedCount(count);
    }

    private void updateSelectedCount(int count) {
        selectedCountLabel.setText(count + " selected");
    }

    /**
     * Acts only when the current model's content is an ArchiveSearchList. If the list already uses
     * primary, compared by identity with the shared NavigationTree sorts, it switches to
     * alternate; otherwise it uses primary. The model view is then applied again with the list's
     * selection kept.
     */
    private void setSort(Sort primary, Sort alternate) {
        if (currentModelView != null) {
            Model model = currentModelView.getModel();
            List<Hash> mlist = model.getContent();
            if (mlist instanceof ArchiveSearchList) {
                List<Hash> selected = listView.getSelected();
                ArchiveSearchList asl = (ArchiveSearchList)mlist;
                Sort old = asl.getSort();
                if (old != null && old == primary) {
                    asl.setSort(alternate);
                } else {
                    asl.setSort(primary);
                }
                setModelView(currentModelView, selected);
            }
        }
    }

    /**
     * Selecting all or none applies only in list mode.
     */
    public void selectAll() {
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
     * prep computes the tags common to every selected item. The first item adds its tags except
     * slash-ended ancestors, and each later item drops the tags it lacks, stopping early once none
     * are left. Example: {a/b, a/, c} then {c, d} gives {c}. run rebuilds the tag panel with one
     * TagPanel per tag and updates the count.
     */
    public void updateSelection() throws IOException, GeneralSecurityException {
        UIService.submit(new UITask() {
            private Set<String> tags;
            private List<Hash> selected;

            public void prep() {
                try {
                    tags = new HashSet<String>();
                    selected = getSelected();
                    boolean remove = false;
                    for (Hash sel : selected) {
                        List<String> selTags = archive.getMetadataValues(sel, TAG);
                        if (remove) {
                            String[] tgs = tags.toArray(new String[tags.size()]);
                            for (String tag : tgs) {
                                if (!selTags.contains(tag)) {
                                    tags.remove(tag);
                                }
                            }
                            if (tags.size() == 0) {
                                return;
                            }
                        } else {
                            for (String tag : selTags) {
                                if (!tags.contains(tag)  && !tag.endsWith("/")) {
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

            public void run() {
                tagPanel.removeAll();
                if (tags != null) {
                    for (String tag : tags) {
                        tagPanel.add(new TagPanel(ArchivePanel.this, tag));
                    }
                }
                tagPanel.revalidate();
                tagPanel.repaint();
                updateSelectedCount(selected == null ? 0 : selected.size());
            }
        });

    }

    /**
     * First and previous are disabled at index 0, and next and last at the final index. The label
     * is 1-based, so index 2 of 10 shows "3/10". With an empty list (index -1, size 0) next and
     * last are disabled and the label reads "0/0". The tag panel is refreshed as well.
     */
    private void updatePlayControls(Model model) {
        if (model.getIndex() == 0) {
            previousButton.setEnabled(false);
            firstButton.setEnabled(false);
        } else {
            previousButton.setEnabled(true);
            firstButton.setEnabled(true);
        }
        if (model.getIndex() == model.getContent().size() - 1) {
            nextButton.setEnabled(false);
            lastButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
            lastButton.setEnabled(true);
        }
        playCountLabel.setText((model.getIndex() + 1) + "/" + (model.getContent().size()));
        try {
            updateSelection();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * prep applies the model's query and sort to the tree without updating it, or a match-all
     * query with the default sort when the model has none. It merges the tree's expanded paths
     * with the model's own and prepares the refreshed root node. run then refreshes the tree,
     * installs the view and restores the selection. Returns the task's Future, or null when mvo is
     * null.
     */
    public Future setModelView(ModelView mvo, List<Hash> selected) {
        if (mvo != null) {
            return UIService.submit(new UITask() {
                FacetNode node;
                List<TreePath> expaths;

                public void run() {
                    try {
                        Model model = mvo.getModel();
                        navTree.refresh(node, model.getSelectedPaths() != null ?
                                             model.getSelectedPaths().toArray(new TreePath[0]) : null,
                                        expaths);

                        ModelView mv = mvo;
                        boolean set = false;
                        // For a LIST view: record it, copy the model's query label into the search
                        // box and maintain the history combo box. An equal entry already in the
                        // history is selected, and that stored entry is used, with its search list
                        // pointed at the model's archive and refreshed. A new entry is inserted at
                        // the top.
                        if (mv.getView() == View.LIST) {
                            listModelView = mv;
                            if (model.getQueryLabel() != null) {
                                searchTextField.setText(model.getQueryLabel());
                            } else {
                                searchTextField.setText("");
                            }
                            updatingViewTitleComboBox = true;
                            try {
                                int len = viewTitleComboBox.getItemCount();
                                for (int i = 0; i < len; i++) {
                                    if (viewTitleComboBox.getItemAt(i).equals(mv)) {
                                        viewTitleComboBox.setSelectedIndex(i);
                                        mv = (ModelView)viewTitleComboBox.getItemAt(i);
                                        if (mv.getModel().getContent() instanceof ArchiveSearchList) {
                                            ((ArchiveSearchList)mv.getModel().getContent()).setArchive(model.getArchive());
                                            ((ArchiveSearchList)mv.getModel().getContent()).refresh();
                                        }
                                        set = true;
                                        break;
                                    }
                                }
                                if (!set) {
                                    viewTitleComboBox.insertItemAt(mv, 0);
                                    viewTitleComboBox.setSelectedIndex(0);
                                    len++;
                                }
                                // Keeps at most 20 entries: a 21st pushes out the entry at index
                                // 20, the oldest.
                                if (len > 20) {
                                    viewTitleComboBox.removeItemAt(20);
                                }
                            } finally {
                                updatingViewTitleComboBox = false;
                            }
                        }
                        currentModelView = mv;

                        updateModel(mv.getModel());
                        setView(mv.getComponent());
                        if (selected != null) {
                            listView.setSelected(selected);
                        }
                        focusDefault();
                    } catch (Exception e) {
                        log.debug(e.getMessage(), e);
                    }
                }

                public void prep() {
                    try {
                        Model model = mvo.getModel();
                        if (model.getQuery() != null) {
                            navTree.setQueryNoUpdate(model.getQuery(), model.getSort(), model.getQueryLabel());
                        } else {
                            navTree.setQueryNoUpdate(new MatchAllDocsQuery(), NavigationTree.defaultSort, "");
                        }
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
     * Shows the item count on the list toggle and updates the play controls. For search lists the
     * sort buttons are enabled, with score disabled when the query, unwrapped from one
     * FilteredQuery, is a MatchAllDocsQuery that gives no ranking. The arrow icons show the
     * current sort; a sort that is not one of the five NavigationTree constants leaves the icons
     * unchanged. Other content disables all three sort buttons.
     */
    public void updateModel(Model model) {
        int len = model.getContent().size();
        itemListButton.setText(len + " items");
        updatePlayControls(model);

        if (model.getContent() instanceof ArchiveSearchList) {
            addedSortButton.setEnabled(true);
            createdSortButton.setEnabled(true);
            ArchiveSearchList asl = (ArchiveSearchList)model.getContent();
            Sort sort = asl.getSort();
            Query query = asl.getQuery();
            if (query instanceof FilteredQuery) {
                query = ((FilteredQuery)query).getQuery();
            }
            if (query instanceof MatchAllDocsQuery) {
                scoreSortButton.setEnabled(false);
            } else {
                scoreSortButton.setEnabled(true);
            }

            if (sort == NavigationTree.addedAscending) {
                addedSortButton.setSelected(true);
                addedSortButton.setIcon(upArrow);
                createdSortButton.setIcon(emptyArrow);
                scoreSortButton.setIcon(emptyArrow);
            } else if (sort == NavigationTree.addedDescending) {
                addedSortButton.setSelected(true);
                addedSortButton.setIcon(downArrow);
                createdSortButton.setIcon(emptyArrow);
                scoreSortButton.setIcon(emptyArrow);
            } else if (sort == NavigationTree.dateAscending) {
                createdSortButton.setSelected(true);
                createdSortButton.setIcon(upArrow);
                addedSortButton.setIcon(emptyArrow);
                scoreSortButton.setIcon(emptyArrow);
            } else if (sort == NavigationTree.dateDescending) {
                createdSortButton.setSelected(true);
                createdSortButton.setIcon(downArrow);
                addedSortButton.setIcon(emptyArrow);
                scoreSortButton.setIcon(emptyArrow);
            } else if (sort == NavigationTree.relDescending) {
                scoreSortButton.setSelected(true);
                createdSortButton.setIcon(emptyArrow);
                addedSortButton.setIcon(emptyArrow);
                scoreSortButton.setIcon(downArrow);
            }
        } else {
            scoreSortButton.setEnabled(false);
            addedSortButton.setEnabled(false);
            createdSortButton.setEnabled(false);
        }

    }

    /**
     * Focuses the detail view if one is open, otherwise the list.
     */
    public void focusDefault() {
        if (detailView != null) {
            detailView.requestFocusInWindow();
        } else if (listView != null) {
            listView.getFocus();
        }
    }
    // Variables declaration
    private javax.swing.JPanel activityPanel;
    /**
     * Form components created by initComponents; with the config constructor they stay null until
     * the first paint runs init.
     */
    private javax.swing.JButton addTagButton;
    private javax.swing.JCheckBox tagAllCheckBox;
    private javax.swing.JButton lastButton;
    private javax.swing.JButton nextButton;
    private javax.swing.JToggleButton itemListButton;
    private javax.swing.JToggleButton playButton;
    private javax.swing.JPanel tagPanel;
    private javax.swing.JToolBar playControlToolbar;
    private javax.swing.JButton searchButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JToggleButton pauseButton;
    private javax.swing.JScrollPane treeScrollPane;
    private javax.swing.JPanel loginPanel;
    private javax.swing.JComboBox viewTitleComboBox;
    private javax.swing.JButton firstButton;
    private javax.swing.ButtonGroup viewButtonGroup;
    private javax.swing.ButtonGroup SortButtonGroup;
    private javax.swing.JToggleButton createdSortButton;
    private javax.swing.JToggleButton itemDetailButton;
    private javax.swing.JPanel viewToolbarPanel;
    private javax.swing.JLabel selectedCountLabel;
    private javax.swing.JTextField searchTextField;
    private javax.swing.JLabel passwordErrorLabel;
    private javax.swing.JPanel archivePanel;
    private javax.swing.JPanel viewToolbarContainer;
    private javax.swing.JToolBar resultsDetailToolbar;
    private javax.swing.ButtonGroup tagButtonGroup;
    private javax.swing.JToolBar sortToolbar;
    private javax.swing.ButtonGroup playPauseButtonGroup;
    private javax.swing.JPanel rightPanel;
    private javax.swing.JScrollPane tagScrollPane;
    private javax.swing.JPanel selectedContainerPanel;
    private javax.swing.JButton passwordSubmit;
    private javax.swing.JToggleButton scoreSortButton;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JButton previousButton;
    private javax.swing.JPanel searchPanel;
    private javax.swing.JTextField tagField;
    private javax.swing.JPanel viewPanel;
    private javax.swing.JToggleButton addedSortButton;
    private javax.swing.JPanel secondaryToolbarContainer;
    private javax.swing.JButton clearSearchButton;
    private javax.swing.JPanel viewContainerPanel;
    private javax.swing.JPanel leftPanel;
    private javax.swing.JLabel playCountLabel;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JPanel viewTitlePanel;
    private javax.swing.JSplitPane rightSplitPane;
    // End of variables declaration

    /**
     * Delegate to config
     */
    public ArchiveConfig getArchiveConfig() {
        return config;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Null until initialize has opened the archive.
     */
    public NavigationTree getNavigationTree() {
        return navTree;
    }

    /**
     * Does nothing unless an archive is open. Otherwise it closes the detail view and the config,
     * drops the archive and shows the passphrase form. It also resets the login flags, so the next
     * initialize tries an open with no key again before it asks for a passphrase.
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
            this.add(loginPanel);
            revalidate();
            repaint();
        }
    }

    /**
     * Clears the view, keeps the current key, closes the archive and config if open, and
     * authenticates again with that same key.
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
     * Setting the key and clearing needsLogin makes initialize skip the no-key attempt and go
     * straight to opening the archive if it is not already open.
     */
    public void authenticate(Key key) throws FailedLoginException, IOException {
        config.setEncryption(key);
        needsLogin = false;
        initialize();
        updateMenuItems();
    }

    /**
     * Submits the shared refresh task only when none is pending, so refresh requests made before
     * it starts collapse into one.
     */
    public void refresh() {
        if (pendingRefresh.compareAndSet(false, true)) {
            UIService.submit(refreshRunnable);
        }
    }

    /**
     * Uses same algorithm as ArchiveConfig
     */
    public int hashCode() {
        // Matches equals, which also compares by config, so panels for equal configs share a hash
        // code.
        return config.hashCode();
    }

    /**
     * Same equality as ArchiveConfig
     */
    public boolean equals(Object o) {
        if (o instanceof ArchivePanel) {
            return ((ArchivePanel)o).config.equals(config);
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

    /**
     * Puts viewPanel back into the CENTER slot of viewContainerPanel; adding it removes it from
     * any other container it was moved into.
     */
    public void resetViewPanel() {
        viewContainerPanel.add(viewPanel, BorderLayout.CENTER);
    }
}
