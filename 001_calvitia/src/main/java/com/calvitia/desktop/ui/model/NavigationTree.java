/*
 * Shows a Swing tree of facet nodes built from an archive and turns the current search query plus
 * the user's tree selection into a result list view published on the event bus. setQuery stores
 * the query and rebuilds the combined FilteredQuery, then submits a UI task: its prep step builds
 * a new root with prepRefresh and publishes results with update, and its run step installs that
 * root with refresh. The shared updating flag is set while the tree is changed in code; while it
 * is set, update publishes nothing and repaint is skipped. A right-click menu edits the selection
 * and, for file-like contexts, opens a history list through doHistoryQuery.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchiveSearchList;
import com.calvitia.desktop.Model;
import com.calvitia.desktop.View;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.event.ViewEvent;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.metadata.Facet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.login.FailedLoginException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.util.OpenBitSet;
import org.bushe.swing.event.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing ArchiveSchema lets the code use the schema's field constants (CONTENT_SUB_TYPE,
 * DATE, CONTEXT and others) without qualification.
 */
public class NavigationTree extends JTree implements ArchiveSchema {
    private static Logger log = LoggerFactory.getLogger(NavigationTree.class);

	/**
	 * Static, so one cached query is shared by every tree and built only once, by
	 * getDataOrCollectionQuery.
	 */
	private static BooleanQuery dataOrCollectionQuery;

	private ArchiveConfig config;

	/**
	 * Starts as match-all, so before any query is set the results cover every document that passes
	 * queryFilter.
	 */
	private Query query = new MatchAllDocsQuery();

	/**
	 * A null or blank label makes update pick the "no query" title formats.
	 */
	private String queryLabel = "";

	/**
	 * Null until a query is set; while it is null, getCurrentFilter uses anyFacet instead.
	 */
	private NavigationTreeNodeFactory.QueryWrapperFacet queryFacet;

	/**
	 * Wraps query with queryFilter and must be rebuilt by updateFilteredQuery whenever either one
	 * changes, as the constructor and both query setters do.
	 */
	private Query filteredQuery;

	private Facet anyFacet = new NavigationTreeNodeFactory.AnyFacet("");

	private Filter queryFilter = null;

	/**
	 * Set while refresh or selectTag changes the tree in code, so update and repaint do nothing
	 * during that change.
	 */
	protected volatile AtomicBoolean updating = new AtomicBoolean(false);

	protected AtomicBoolean pendingUpdate = new AtomicBoolean(false);

	protected volatile Future refreshFuture;

	/**
	 * Matches every document except those whose content sub type is reference, query or object,
	 * and those marked as derived. The MUST match-all clause is required because a Lucene
	 * BooleanQuery that holds only MUST_NOT clauses matches nothing.
	 */
	public static Query getDataOrCollectionQuery() {
		// built lazily on first use
		if (dataOrCollectionQuery == null) {
			dataOrCollectionQuery = new BooleanQuery();
			dataOrCollectionQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
			dataOrCollectionQuery.add(CONTENT_SUB_TYPE
					.getQuery("vnd.calvitia.archive.reference"), BooleanClause.Occur.MUST_NOT);
			dataOrCollectionQuery.add(CONTENT_SUB_TYPE
					.getQuery("vnd.calvitia.archive.query"), BooleanClause.Occur.MUST_NOT);
			dataOrCollectionQuery.add(CONTENT_SUB_TYPE
					.getQuery("vnd.calvitia.archive.object"), BooleanClause.Occur.MUST_NOT);
			dataOrCollectionQuery.add(IS_DERIVED.getQuery(Boolean.valueOf(true)),
					BooleanClause.Occur.MUST_NOT);
		}
		return dataOrCollectionQuery;
	}

	/**
	 * The boolean passed to getSortField picks the direction that matches each constant's
	 * ascending or descending name.
	 */
	public static Sort dateDescending = new Sort(DATE.getSortField(true));

	public static Sort dateAscending = new Sort(DATE.getSortField(false));

	public static Sort addedDescending = new Sort(CREATED.getSortField(true));

	public static Sort addedAscending = new Sort(CREATED.getSortField(false));

	/**
	 * Orders results by Lucene score instead of by a field.
	 */
	public static Sort relDescending = Sort.RELEVANCE;

	public static Sort sizeAscending = new Sort(CONTENT_LENGTH.getSortField(false));

	public static Sort sizeDescending = new Sort(CONTENT_LENGTH.getSortField(true));

	/**
	 * Newest-added first; used as the starting sort of every tree and by doHistoryQuery.
	 */
	public static Sort defaultSort = addedDescending;

	private Sort sort = defaultSort;

	private ArchivePanel panel;

	/**
	 * The config and filter are read from the panel before updateFilteredQuery runs, so the first
	 * FilteredQuery already wraps the panel's filter.
	 */
	public NavigationTree(DefaultTreeModel model, final ArchivePanel panel)
			throws FailedLoginException, IOException {
		super(model);
		this.panel = panel;
		this.config = panel.getArchiveConfig();
		this.queryFilter = panel.getQueryFilter();
		updateFilteredQuery();

		// Both press and release are checked because the platform may report the popup trigger on
		// either event.
		MouseAdapter popupListener = new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					// Work out which row was clicked.

					int popupX = e.getX();
					int popupY = e.getY();
					int row = NavigationTree.this.getRowForLocation(popupX, popupY);

					// A row of -1 means the click was not on any row, so no menu is shown.
					if (row != -1) {
						final TreePath path = NavigationTree.this.getPathForRow(row);
						final TreeSelectionModel selection = NavigationTree.this
								.getSelectionModel();

						int selectionCount = selection.getSelectionCount();
						boolean isSelected = selection.isRowSelected(row);

						// The cast expects every node in this tree to be a FacetNode.
						FacetNode node = (FacetNode) path.getLastPathComponent();

						JPopupMenu popup = new JPopupMenu();

						Action addToSelect = new AbstractAction("Add to selection") {

							public void actionPerformed(ActionEvent arg0) {
								selection.addSelectionPath(path);
							}

						};

						JMenuItem addSelect = new JMenuItem(addToSelect);
						addSelect.setEnabled(!isSelected);

						popup.add(addSelect);

						Action removeFromSelect = new AbstractAction("Remove from selection") {

							public void actionPerformed(ActionEvent arg0) {
								selection.removeSelectionPath(path);
							}

						};

						JMenuItem removeSelect = new JMenuItem(removeFromSelect);
						removeSelect.setEnabled(isSelected);

						popup.add(removeSelect);

						Action selectExclusive = new AbstractAction("Select only this") {

							public void actionPerformed(ActionEvent arg0) {
								selection.setSelectionPath(path);
							}

						};

						JMenuItem selectExclusiveItem = new JMenuItem(selectExclusive);
						// For example, with this row selected and a selection count of 1 the item
						// is disabled because the result would be the same; with a count of 2 it
						// is enabled.
						selectExclusiveItem.setEnabled(!isSelected || selectionCount > 1);

						popup.add(selectExclusiveItem);

						Action clearSelection = new AbstractAction("Clear selection") {

							public void actionPerformed(ActionEvent arg0) {
								selection.clearSelection();
							}

						};

						JMenuItem clearSelectionItem = new JMenuItem(clearSelection);
						clearSelectionItem.setEnabled(selectionCount > 0);

						popup.add(clearSelectionItem);

						if (node instanceof ContextFacetNode) {
							final String context = ((ContextFacetNode) node).getContext();

							// only give access to history if this is a file or path
							if (context.startsWith("/") || context.startsWith("file:/")) {

								String parentContext = null;
								// The second-to-last path component is the parent; its context,
								// when it has one, is passed to getLabel so the menu label can be
								// formed relative to it, otherwise null is passed.
								FacetNode parent = (FacetNode) path.getPathComponent(path
										.getPathCount() - 2);

								if (parent instanceof ContextFacetNode) {
									parentContext = ((ContextFacetNode) parent).getContext();
								}

								String label = ContextFacetNode.getLabel(context, parentContext);
								JMenuItem history = new JMenuItem("Show History of " + label);

								history.addActionListener(new ActionListener() {

									public void actionPerformed(ActionEvent arg0) {
										try {
											doHistoryQuery(context, panel);
										}
										catch (FailedLoginException e) {
											log.error(e.getMessage(), e);
										}
										catch (IOException e) {
											log.error(e.getMessage(), e);
										}
									}

								});

								popup.addSeparator();
								popup.add(history);
							}
						}

						popup.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		};
		addMouseListener(popupListener);

		setExpandsSelectedPaths(true);

		final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setLeafIcon(UIManager.getIcon("Tree.closedIcon"));
		setCellRenderer(renderer);
	}

	/**
	 * Sets none of the panel, config or filter fields.
	 */
	public NavigationTree() {
	}

	/**
	 * Finds every reference document whose context equals the given one, sorted newest-added
	 * first, and publishes it as a list view whose title is HISTORY_RESULTS_TITLE formatted with
	 * the context.
	 */
	public static void doHistoryQuery(String context, ArchivePanel panel)
			throws FailedLoginException, IOException {
		BooleanQuery bq = new BooleanQuery();
		ArchiveConfig config = panel.getArchiveConfig();

		bq.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"),
				BooleanClause.Occur.MUST);
		bq.add(CONTEXT.getQuery(context), BooleanClause.Occur.MUST);

		ArchiveSearchList results = new ArchiveSearchList(config.getArchiveManager()
				.getArchive(), bq, defaultSort);
		Model model = new Model();
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		String format = bundle.getString("HISTORY_RESULTS_TITLE");
		String title = String.format(format, context);

		model.setTitle(title);
		model.setArchiveConfig(config);
		model.setContent(results);
		EventBus.publish(new ViewEvent(model, View.LIST, panel));
	}

	/**
	 * Builds a new root without touching the tree's model; refresh installs it later.
	 */
	public FacetNode prepRefresh() throws IOException {
		return prepRefresh(getExpandedPaths());
	}

	public FacetNode prepRefresh(List<TreePath> expandedPaths) throws IOException {

		// stuff for rebuilding
		OpenBitSet filter = getCurrentFilter();
		FacetNode newRoot = NavigationTreeNodeFactory.getNavigationTree(this, panel.getArchive(), filter);

		if (expandedPaths != null) {
			// openRecursive walks the new tree only below nodes whose path equals a previously
			// expanded path; TreePath equality compares the components, so new nodes must equal
			// the old ones to be followed.
			openRecursive(new TreePath(newRoot), expandedPaths);
		}

		return newRoot;
	}

	public void refresh(FacetNode newRoot) {
		// Takes the current selection and expanded paths before the root is replaced.
		refresh(newRoot, getSelectionPaths(), getExpandedPaths());
	}

	public void refresh(FacetNode newRoot, TreePath[] selectedPaths,
			List<TreePath> expandedPaths) {

		// With updating set, selection changes made below do not publish a view through update,
		// and repaints are skipped until the whole swap is done.
		updating.set(true);
		DefaultTreeModel model = (DefaultTreeModel) this.getModel();
		// Setting a new root resets the tree's expansion, so old expanded and selected paths are
		// applied again afterward; they take effect only where equal paths exist in the new tree.
		model.setRoot(newRoot);

		if (expandedPaths != null) {
			for (TreePath path : expandedPaths) {
				expandPath(path);
			}
		}

		if (selectedPaths != null) {
			setSelectionPaths(selectedPaths);
		}

		updating.set(false);
		this.revalidate();
		super.repaint();
	}

	/**
	 * Recurses into the children of a node only when that node's path is in expandedPaths, so
	 * unexpanded branches are never visited.
	 */
	private void openRecursive(TreePath newPath, List<TreePath> expandedPaths) {
		if (expandedPaths.contains(newPath)) {
			TreeNode node = (TreeNode) newPath.getLastPathComponent();
			int num = node.getChildCount();

			for (int i = 0; i < num; i++) {
				TreeNode child = node.getChildAt(i);
				openRecursive(newPath.pathByAddingChild(child), expandedPaths);
			}
		}
	}

	/**
	 * Returns an empty list when the model has no root.
	 */
	public List<TreePath> getExpandedPaths() {
		ArrayList<TreePath> exPaths = new ArrayList<TreePath>();
		if (this.getModel().getRoot() != null) {
			Enumeration<TreePath> desc = getExpandedDescendants(new TreePath(this
					.getModel().getRoot()));

			while (desc.hasMoreElements()) {
				exPaths.add(desc.nextElement());
			}
		}
		return exPaths;
	}

	/**
	 * Changes the same state as setQuery but neither rebuilds the tree nor publishes results.
	 */
	public void setQueryNoUpdate(Query query, Sort sort, String queryLabel) {
		this.queryLabel = queryLabel;
		this.query = query;
		this.sort = sort;
		this.queryFacet = new NavigationTreeNodeFactory.QueryWrapperFacet("", query);
		updateFilteredQuery();
	}

	public void setQuery(Query query, Sort sort, String queryLabel) {

		// Any failure here or in the task's prep step is logged and not thrown.
		try {
			this.queryLabel = queryLabel;
			this.query = query;
			this.sort = sort;
			this.queryFacet = new NavigationTreeNodeFactory.QueryWrapperFacet("", query);
			updateFilteredQuery();

			UITask job = new UITask() {
				// Carries the root built in prep to run.
				FacetNode node;

				public void run() {
					NavigationTree.this.refresh(node);
				}

				public void prep() {
					try {
						node = prepRefresh();
						update();
					}
					catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}

			};
			UIService.submit(job);

		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private void updateFilteredQuery() {
		filteredQuery = new FilteredQuery(query, queryFilter);
	}

	/**
	 * Publishes the results again in the new order but does not rebuild the tree.
	 */
	public void setSort(Sort sort) {
		this.sort = sort;
		update();
	}

	public Sort getSort() {
		return sort;
	}

	/**
	 * FacetNodes give their full string and other objects their toString, so component must not be
	 * null.
	 */
	public static String getFullString(Object component) {
		if (component instanceof FacetNode) {
			return ((FacetNode) component).toFullString();
		}

		return component.toString();
	}

	/**
	 * Does nothing while updating is set, so changes made in code don't publish views.
	 */
	public void update() {
		if (!updating.get()) {
			ArchiveSearchList results = new ArchiveSearchList(panel.getArchive(),
					filteredQuery, sort);
			Model model = new Model();
			TreePath[] selected = getSelectionPaths();

			ArrayList<TreePath> selectedPaths = new ArrayList<TreePath>();
			if (selected != null) {
				for (TreePath path : selected) {
					// Keeps only selected paths that are visible as a row and are not the root
					// alone, which has a path count of 1.
					if ((getRowForPath(path) != -1) && path.getPathCount() > 1) {
						selectedPaths.add(path);
					}
				}
			}

			String filterLabel = null;
			// For example, selections "A" and "B" give the filter label "A, B".
			if (selectedPaths.size() > 0) {
				StringBuilder builder = new StringBuilder(getFullString(selectedPaths.get(
						0).getLastPathComponent()));

				for (int i = 1; i < selectedPaths.size(); i++) {
					builder.append(", ").append(
							getFullString(selectedPaths.get(i).getLastPathComponent()));
				}

				filterLabel = builder.toString();
			}

			String title = null;

			ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
			// query and filter
			if (queryLabel != null && queryLabel.trim().length() != 0) {
				if (selectedPaths.size() > 0) {

					String format = bundle.getString("SEARCH_RESULTS_TITLE_QUERY_FILTER");
					title = String.format(format, queryLabel, filterLabel);
				}
				else {
					String format = bundle.getString("SEARCH_RESULTS_TITLE_QUERY_NO_FILTER");
					title = String.format(format, queryLabel);
				}
			}
			else {
				if (selectedPaths.size() > 0) {
					String format = bundle
							.getString("SEARCH_RESULTS_TITLE_NO_QUERY_FILTER");
					title = String.format(format, filterLabel);
				}
				else {
					title = bundle.getString("SEARCH_RESULTS_TITLE_NO_QUERY_NO_FILTER");
				}
			}

			model.setTitle(title);
			model.setArchiveConfig(config);
			model.setContent(results);
			model.setSelectedPaths(selectedPaths);
			model.setQueryLabel(queryLabel);
			model.setQuery(query);
			model.setSort(sort);

			// The view model records which paths were expanded when the results were published.
			if (this.getModel().getRoot() != null) {
				ArrayList<TreePath> exPaths = new ArrayList<TreePath>();
				Enumeration<TreePath> desc = getExpandedDescendants(new TreePath(this
						.getModel().getRoot()));

				while (desc.hasMoreElements()) {
					exPaths.add(desc.nextElement());
				}

				model.setExpandedPaths(exPaths);
			}
			EventBus.publish(new ViewEvent(model, View.LIST, panel));
		}

	}

	/**
	 * Finds the root child whose first child is a TagFacetNode, then descends one level per
	 * "/"-separated part of the tag, each time taking the first child whose isAncestorOrSelf
	 * accepts the whole tag.
	 */
	public void selectTag(String tag) {
		// First navigate to the node.
		TreeNode root = (TreeNode) this.getModel().getRoot();
		TreePath tagPath = new TreePath(root);
		TreeNode child;

		for (int i = 0; i < root.getChildCount(); i++) {
			child = root.getChildAt(i);
			if (child.getChildCount() > 0 && child.getChildAt(0) instanceof TagFacetNode) {
				// This is the tag tree.
				tagPath = tagPath.pathByAddingChild(child);

				// For example, "a/b" gives 2 parts, so the search must descend two levels to count
				// as a match.
				String[] parts = tag.split("/");
				int pp = 0;
				while (pp < parts.length) {
					boolean found = false;
					for (int x = 0; x < child.getChildCount(); x++) {
						// The cast expects every child of that branch to be a TagFacetNode.
						if (((TagFacetNode) child.getChildAt(x)).isAncestorOrSelf(tag)) {
							pp++;
							child = child.getChildAt(x);
							tagPath = tagPath.pathByAddingChild(child);
							found = true;

							break;
						}
					}
					// no deeper match, stop descending
					if (!found) {
						break;
					}
				}

				if (pp == parts.length) {
					// This is the matching tree!
					updating.set(true);
					this.setSelectionPath(tagPath);
					updating.set(false);
					update();
					return;
				}
			}
		}
	}

	/**
	 * Returns null when the panel has no archive.
	 */
	public OpenBitSet getCurrentFilter() throws IOException {
		OpenBitSet bits;
		Archive archive = panel.getArchive();

		if (archive != null) {
			if (queryFacet != null) {
				bits = archive.getBitSet(queryFacet);
			}
			else {
				bits = archive.getBitSet(this.anyFacet);
			}

			return bits;
		}

		return null;
	}

	/**
	 * The current selection and the given row are copied into a fresh selection model, so the bit
	 * set reflects selecting that row without changing the tree's real selection.
	 */
	public OpenBitSet getFacetFilter(int row) throws IOException {
		TreeSelectionModel model = new DefaultTreeSelectionModel();
		model.addSelectionPaths(this.getSelectionPaths());
		model.addSelectionPath(this.getPathForRow(row));

		return getFilter(model);
	}

	private OpenBitSet getFilter(final TreeSelectionModel model) throws IOException {
		final FacetNode node = (FacetNode) this.getModel().getRoot();
		// Wraps the root's getNodeBitSet in an anonymous Facet so the archive can compute the bits
		// from its own IndexReader.
		return panel.getArchive().getBitSet(new Facet() {
			public OpenBitSet getBitSet(IndexReader reader) throws IOException {
				return node.getNodeBitSet(reader, model);
			}
		});
	}

	public void repaint() {
		// The null check is needed because JTree's constructor can call repaint before this
		// class's field initializers have set updating.
		if (updating == null || !updating.get())
			super.repaint();
	}

}
