/*
 * Shows an archive's facet hierarchy as a Swing tree and drives the result list from the user's
 * query, the sort and the tree selection. A refresh has two steps: prepRefresh asks
 * NavigationTreeNodeFactory for a new root built from the bit set of the current query facet, then
 * refresh swaps that root into the model and restores expansion and selection. While the swap
 * runs, the updating flag holds back repaints and list updates. update() wraps filteredQuery and
 * sort in an ArchiveSearchList, puts it in a Model with a title that depends on the query label
 * and the selection, and publishes it on the EventBus as a list view. A right-click on a context
 * node offers a history query that publishes its own list.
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
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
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
 * Implements ArchiveSchema so the schema fields such as CONTENT_SUB_TYPE, IS_DERIVED and DATE can
 * be used unqualified.
 */
public class NavigationTree extends JTree implements ArchiveSchema {

	private static Logger log = LoggerFactory.getLogger(NavigationTree.class);


	/**
	 * Shared by every instance; built on the first call to getDataOrCollectionQuery and reused
	 * after that.
	 */
	private static BooleanQuery dataOrCollectionQuery;

	/**
	 * Get a query that returns all data objects and collections -- non-derived,
	 *
	 * @return
	 */
	public static Query getDataOrCollectionQuery() {
		if(dataOrCollectionQuery == null){
			dataOrCollectionQuery = new BooleanQuery();
			// The MatchAllDocsQuery MUST clause gives the exclusions a set to subtract from,
			// because a Lucene BooleanQuery made only of MUST_NOT clauses matches nothing.
			dataOrCollectionQuery.add(new MatchAllDocsQuery(),BooleanClause.Occur.MUST);
			dataOrCollectionQuery.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"),BooleanClause.Occur.MUST_NOT);
			dataOrCollectionQuery.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.query"),BooleanClause.Occur.MUST_NOT);
			dataOrCollectionQuery.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.object"),BooleanClause.Occur.MUST_NOT);
			// Leaves only documents that are neither reference, query nor object subtypes and not
			// flagged as derived.
			dataOrCollectionQuery.add(IS_DERIVED.getQuery(true),BooleanClause.Occur.MUST_NOT);
		}
		return dataOrCollectionQuery;
	}

	/**
	 * The last user-supplied query.
	 */
	private Query query = new MatchAllDocsQuery();

	/**
	 * A human-readable label describing the last query.
	 */
	private String queryLabel = "";

	private ArchiveConfig config;


	/**
	 * Currently active query wrapped as a facet.
	 */
	private NavigationTreeNodeFactory.QueryWrapperFacet queryFacet;

	/**
	 * Currently active query restricted by the query filter.
	 */
	private org.apache.lucene.search.Query filteredQuery;

	/**
	 * A facet used internally.
	 */
	private Facet anyFacet = new NavigationTreeNodeFactory.AnyFacet("");

	/**
	 * Filter applied to the user query.
	 */
	private Filter queryFilter = null;

	/**
	 * True only while refresh swaps the root; update() returns early and repaint() does nothing
	 * while it is set.
	 */
	protected volatile AtomicBoolean updating = new AtomicBoolean(false);
	protected AtomicBoolean pendingUpdate = new AtomicBoolean(false);

	protected volatile Future refreshFuture;

	private ArchivePanel panel;



	public static Sort dateDescending = new Sort(ArchiveSchema.DATE.getSortField(true));
	public static Sort dateAscending = new Sort(ArchiveSchema.DATE.getSortField(false));
	public static Sort addedDescending = new Sort(ArchiveSchema.CREATED.getSortField(true));
	public static Sort addedAscending = new Sort(ArchiveSchema.CREATED.getSortField(false));
	public static Sort relDescending = Sort.RELEVANCE;

	/**
	 * Initial sort for each tree; doHistoryQuery also uses it.
	 */
	public static Sort defaultSort = addedDescending;

	private Sort sort = defaultSort;

	/**
	 * Create the navigation tree.
	 *
	 * @param model     a model containing the tree hierarchy
	 * @param panel		archive panel
	 * @throws IOException
	 * @throws FailedLoginException
	 */
	public NavigationTree(DefaultTreeModel model, ArchivePanel panel)
			throws FailedLoginException, IOException {
		super(model);
		this.panel = panel;
		this.config =  panel.getArchiveConfig();
		// The filter must be read before updateFilteredQuery, which wraps the query in it.
		queryFilter = panel.getQueryFilter();
		this.updateFilteredQuery();
		// Both press and release are checked because the popup trigger fires on different events
		// depending on the platform.
		MouseAdapter adapter=new MouseAdapter(){
            @Override
			public void mousePressed(MouseEvent e){
                maybeShowPopup(e);
            }

            @Override
			public void mouseReleased(MouseEvent e){
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e){
                if(e.isPopupTrigger()){
                    int selRow=getRowForLocation(e.getX(), e.getY());
					// getRowForLocation returns -1 when the click is not on a row, and then no
					// menu is shown.
					if(selRow!=-1){
    	                TreePath path=getPathForRow(selRow);
						final FacetNode node = (FacetNode) path.getLastPathComponent();
						if(node instanceof ContextFacetNode){
							final String context = ((ContextFacetNode)node).getContext();
							String parentContext = null;
							{
								// The second-to-last path component is the node's parent; its
								// context is read only when it is also a ContextFacetNode.
								FacetNode parent = (FacetNode) path.getPathComponent(path.getPathCount() -2);
								if(parent instanceof ContextFacetNode){
									parentContext = ((ContextFacetNode)parent).getContext();
								}
							}
							JPopupMenu popup = new JPopupMenu();
							ContextFacetNode.getLabel(context, parentContext);
							JMenuItem historyItem = new JMenuItem("Show History");
							historyItem.addActionListener(new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent arg0) {
									try {
										// Errors from the history query are logged and do not
										// reach the event thread.
										doHistoryQuery(context, panel);
									} catch (FailedLoginException e) {
										log.error(e.getMessage(),e);
									} catch (IOException e) {
										log.error(e.getMessage(),e);
									}
								}
							});
							popup.add(historyItem);
							popup.show(e.getComponent(), e.getX(), e.getY());
						}
					}
                }
            }

    	};
    	this.addMouseListener(adapter);
    	this.setExpandsSelectedPaths(true);
	}

	/**
	 * Leaves panel, config and filteredQuery unset; only fields with initialisers have values.
	 */
	public NavigationTree() {

	}

	/**
	 * Prepare to refresh the tree.  Creates a new model.
	 *
	 * @return model root
	 * @throws IOException
	 */
	public FacetNode prepRefresh() throws IOException {
		// Uses the paths that are expanded in the tree as it is now.
		return prepRefresh(getExpandedPaths());
	}

	/**
	 * Prepare to refresh the tree.  Creates a new model which preserves state associated with the
	 * given paths.
	 *
	 * @param openPaths
	 * @return
	 * @throws IOException
	 */
	public FacetNode prepRefresh(List<TreePath> openPaths) throws IOException {
		// The new tree is counted against the documents that match the current query facet, or all
		// documents when no query was set.
		OpenBitSet filter = getCurrentFilter();
		FacetNode newRoot = NavigationTreeNodeFactory.getNavigationTree(this, panel.getArchive(), filter);
		if(openPaths != null){
			// TreePath equality compares the components one by one with equals, so old paths match
			// new nodes only where the nodes are equal.
			TreePath newPath = new TreePath(newRoot);
			openRecursive(newPath, openPaths);
		}
		return newRoot;
	}

	/**
	 * Reset the model, retaining open/closed etc. state.
	 *
	 * @param newRoot
	 */
	public void refresh(FacetNode newRoot){
		refresh(newRoot,getSelectionPaths(),getExpandedPaths());
	}

	/**
	 *
	 * @param newRoot
	 */
	public void refresh(FacetNode newRoot,TreePath[] selectedPaths, List<TreePath> expanded) {
		// Set before the root is swapped so that any repaint or update() triggered by expanding or
		// selecting paths is held back until the new state is complete.
		updating.set(true);
		DefaultTreeModel m = (DefaultTreeModel) this.getModel();
		m.setRoot(newRoot);
		// Top-level categories are opened first; the saved expanded paths are then applied on top.
		expandRoots();
		if(expanded != null) {
			for(TreePath path : expanded){
				this.expandPath(path);
			}
		}
		// retain selection.
		if(selectedPaths != null) {
			// The old TreePath objects are reused against the new root, which matches only where
			// the new nodes equal the old ones.
			setSelectionPaths(selectedPaths);
		}
		updating.set(false);
		// One revalidate and repaint after the flag is cleared replaces the calls that were held
		// back during the swap.
		revalidate();
		super.repaint();
	}

	private void openRecursive(TreePath newPath, List<TreePath> expandedPaths) {

		// Descends only into paths that appear in the list, so children of collapsed branches are
		// never visited.
		if(expandedPaths.contains(newPath)){
			TreeNode node = (TreeNode) newPath.getLastPathComponent();
			int num = node.getChildCount();
			for(int i=0; i<num; i++){
				TreeNode child = node.getChildAt(i);
				TreePath childPath = newPath.pathByAddingChild(child);
				openRecursive(childPath,expandedPaths);
			}
		}
	}

	public List<TreePath> getExpandedPaths(){
		// Returns an empty list when the model has no root.
		List<TreePath> exPaths = new ArrayList<TreePath>();
		if(this.getModel().getRoot() != null){
			Enumeration<TreePath> desc = this.getExpandedDescendants(new TreePath(this.getModel().getRoot()));
			while (desc.hasMoreElements()){
				exPaths.add(desc.nextElement());
			}
		}
		return exPaths;
	}

    /**
     * Set the query, but don't update.
     * @param query
     * @param sort
     * @param queryLabel
     */
    public void setQueryNoUpdate(Query query, Sort sort, String queryLabel){
        this.queryLabel = queryLabel;
        this.query = query;
        this.sort = sort;
        // Replacing queryFacet makes getCurrentFilter, and through it the next prepRefresh, count
        // against this query.
        queryFacet = new NavigationTreeNodeFactory.QueryWrapperFacet("",query);
        this.updateFilteredQuery();
    }

	/**
	 * Set the query used to filter the tree.  This causes a tree and list refresh.
	 *
	 * @param query
	 */
	public void setQuery(Query query, Sort sort, String queryLabel){
		try {
            this.setQueryNoUpdate(query,sort,queryLabel);
			// prepare the refresh and submit it to the UI service for execution.
	        UIService.submit(new UITask(){
	        	FacetNode node;
	            public void run() {
	            	NavigationTree.this.refresh(node);
	            }
	            public void prep() {
	            	try {
	            		node = NavigationTree.this.prepRefresh();
	            		// Called before run swaps the root, so the list title and selected paths
	            		// come from the tree as it still is, while the results already use the new
	            		// query.
	            		NavigationTree.this.update();
	            	} catch (Exception e){
	            		log.error(e.getMessage(), e);
	            	}
				}
	        });
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private void updateFilteredQuery(){
		// Rebuilt whenever the query changes so that update() always searches the query restricted
		// by the panel's filter.
		this.filteredQuery = new FilteredQuery(query,queryFilter);

	}
	/**
	 * Expand the first (top) level paths.
	 */
	protected void expandRoots(){
		TreeNode root = (TreeNode)this.getModel().getRoot();
		if(root != null){
			for(int i=0; i<root.getChildCount(); i++){
				// Each path is just root and one child, so only the first level is opened.
				this.expandPath(new TreePath(new Object[]{root,root.getChildAt(i)}));
			}
		}
	}

	public void setSort(Sort sort){
		this.sort = sort;
		// Changes only the list order; the tree is not rebuilt.
		update();
	}
	public Sort getSort(){
		return sort;
	}


	/**
	 * Get the full display string for a tree path component.
	 *
	 * @param component
	 * @return
	 */
	public static String getFullString(Object component){
		if(component instanceof FacetNode){
			return ((FacetNode)component).toFullString();
		} else {
			return component.toString();
		}
	}

	/**
	 * Update the list view.
	 */
	public void update(){
		// Skips work while refresh is restoring state; refresh does not call update() afterwards.
		if(updating.get()){
			return;
		}

		ArchiveSearchList results = new ArchiveSearchList(panel.getArchive(),filteredQuery,sort);
		Model model = new Model();

		TreePath[] paths = this.getSelectionPaths();
		List<TreePath> selectedPaths = new ArrayList<TreePath>();
		if(paths != null){
			for(TreePath path : paths){
				if(this.getRowForPath(path) != -1){
					// Paths with two or fewer components are left out: [root, Date] has a count of
					// 2 and is skipped, while [root, Date, 2010] has a count of 3 and is kept.
					// Only rows that are visible are considered.
					if(path.getPathCount() > 2){
						selectedPaths.add(path);
					}
				}
			}
		}
		StringBuilder sb = null;
		String filterLabel = null;
		if(selectedPaths.size() > 0) {
			sb = new StringBuilder(NavigationTree.getFullString(selectedPaths.get(0).getLastPathComponent()));
			for(int i=1; i<selectedPaths.size(); i++) {
				Object pathc = selectedPaths.get(i).getLastPathComponent();
				// Two selections A and B give the label "A, B".
				sb.append(", "+NavigationTree.getFullString(pathc));
			}
			filterLabel = sb.toString();
		}

		String title = null;

		// One of four formats is chosen: whether the query label is non-blank crossed with whether
		// any path is selected. Only the last format takes no argument.
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");

		if(queryLabel != null && queryLabel.trim().length() != 0) {

			if(selectedPaths.size() > 0) {
				String format = bundle.getString("SEARCH_RESULTS_TITLE_QUERY_FILTER");
				title = String.format(format, queryLabel, filterLabel);
			} else {
				String format = bundle.getString("SEARCH_RESULTS_TITLE_QUERY_NO_FILTER");
				title = String.format(format, queryLabel);
			}
		} else {
			if(selectedPaths.size() > 0) {
				String format = bundle.getString("SEARCH_RESULTS_TITLE_NO_QUERY_FILTER");
				title = String.format(format, filterLabel);
			} else {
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

		if(this.getModel().getRoot() != null){
			List<TreePath> exPaths = new ArrayList<TreePath>();
			// Repeats the loop in getExpandedPaths so the published model records which paths were
			// open.
			Enumeration<TreePath> desc = this.getExpandedDescendants(new TreePath(this.getModel().getRoot()));
			while (desc.hasMoreElements()){
				TreePath expanded = desc.nextElement();
				exPaths.add(expanded);
			}
			model.setExpandedPaths(exPaths);
		}
		// Receivers of the event show the model as a list for this panel.
		EventBus.publish(new ViewEvent(model, View.LIST,panel));
	}

	/**
	 * Perform a derivative history query.
	 *
	 * @param context
	 * @param panel
	 * @throws FailedLoginException
	 * @throws IOException
	 */
	public static void doHistoryQuery(String context, ArchivePanel panel) throws FailedLoginException, IOException {
		BooleanQuery bq = new BooleanQuery();
		ArchiveConfig config = panel.getArchiveConfig();
		// Matches reference documents that carry the given context, sorted by defaultSort.
		bq.add(ArchiveSchema.CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"), BooleanClause.Occur.MUST);
		bq.add(ArchiveSchema.CONTEXT.getQuery(context), BooleanClause.Occur.MUST);
		// Takes the archive from the config's archive manager rather than from panel.getArchive().
		ArchiveSearchList results = new ArchiveSearchList(config.getArchiveManager().getArchive(),bq,defaultSort);

		Model model = new Model();
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		String format = bundle.getString("HISTORY_RESULTS_TITLE");
		String title = String.format(format, context);
		model.setTitle(title);
		model.setArchiveConfig(config);
		model.setContent(results);
		EventBus.publish(new ViewEvent(model,View.LIST,panel));
	}



	/**
	 * Get the filter representing what's in the view.
	 *
	 *
	 * @return
	 * @throws IOException
	 */
	public OpenBitSet getCurrentFilter() throws IOException {
		Archive archive = panel.getArchive();
		// Returns null when the panel has no archive open.
		if(archive != null) {
			OpenBitSet bits;
			// queryFacet is null until setQueryNoUpdate or setQuery has run, and then anyFacet
			// stands in for it.
			if(queryFacet != null) {
				bits = archive.getBitSet(queryFacet);
			} else {
				bits = archive.getBitSet(anyFacet);
			}
			return bits;
		}
		return null;
	}

	/**
	 * Get a filter including what's in the view, plus the item
	 * selected by the given row.
	 *
	 * @param row
	 * @return
	 * @throws IOException
	 */
	public OpenBitSet getFacetFilter(int row) throws IOException {
		// A separate selection model holds the current selections plus the given row, so the
		// tree's own selection is left as it is.
		TreeSelectionModel sel = new DefaultTreeSelectionModel();
		sel.addSelectionPaths(this.getSelectionPaths());
		sel.addSelectionPath(this.getPathForRow(row));
		return getFilter(sel);
	}

	private OpenBitSet getFilter(TreeSelectionModel selectionModel) throws IOException {

		// The root node computes the bit set for the whole selection; the anonymous Facet only
		// passes the archive's reader to it.
		final FacetNode node = (FacetNode)this.getModel().getRoot();
		final TreeSelectionModel model = selectionModel;
		return panel.getArchive().getBitSet(new Facet(){
			public OpenBitSet getBitSet(IndexReader reader) throws IOException {
				return node.getNodeBitSet(reader,model);
			}
		});
	}


	/**
	 * Suppress repaints during updates.
	 */
	@Override
	public void repaint() {
		// The null check is needed because the JTree constructor can call repaint before this
		// class's field initialisers have set updating.
		if(updating == null || !updating.get()){
			super.repaint();
		}
	}

}
