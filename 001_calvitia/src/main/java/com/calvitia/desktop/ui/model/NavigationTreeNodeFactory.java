/*
 * Builds the facet tree for the navigation view: a root holding context nodes, a "File Type"
 * group, a "Date Created" group of year nodes and a "Tags" group. Each candidate node is attached
 * only when its facet's document bit set has results, either any at all or, when a filter bit set
 * is given, any that overlap it. The facet classes turn a Lucene query or filter into a per-reader
 * OpenBitSet, which DefaultFacet caches per IndexReader and masks with the shared data-only facet.
 * updateNavigationTree rebuilds the whole tree and swaps in the new root.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.desktop.util.TypeIdentifier;
import com.calvitia.metadata.Facet;
import com.calvitia.metadata.ValueType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.OpenBitSet;
import org.apache.lucene.util.OpenBitSetDISI;

public class NavigationTreeNodeFactory implements ArchiveSchema {
	
	/**
	 * Used by DefaultFacet.getLabel to localize labels; a label with no key in the bundle is shown
	 * as is.
	 */
	public static ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");

	/**
	 * Millisecond spans: DAY is 86,400,000; MONTH and YEAR are fixed 30- and 365-day
	 * approximations.
	 */
	static final long DAY = 1000L * 60L * 60L * 24L;
	static final long WEEK = 7L * DAY;
	static final long MONTH = 30L * DAY;
	static final long YEAR = 365L * DAY;
	
	/**
	 * Every other DefaultFacet ANDs its bit set with this one, so derived documents and the
	 * reference, collection, query and object subtypes never count as results.
	 */
	private static QueryFacet dataFacet = 
		new QueryWrapperFacet("", NavigationTreeNodeFactory.getDataOnlyQuery());
	
	/**
	 * LOAD_AND_BREAK stops reading a stored document once the referent hash field is loaded; every
	 * other field is skipped.
	 */
	private static FieldSelector referentSelector = new FieldSelector() {
		private static final long serialVersionUID = 4007796236634271859L;

		public FieldSelectorResult accept(String fieldName) {
			if (REFERENT_HASH.equals(fieldName)) {
				return FieldSelectorResult.LOAD_AND_BREAK;
			} else {
				return FieldSelectorResult.NO_LOAD;
			}
		}
	};
	
	private static Term hashTerm = new Term("hash");
	
	/**
	 * Test if the archive has any results for the given facet.
	 * @param facet the facet to test
	 * @param archive the archive to test against
	 * @param filter an optional filter (may be null)
	 * @return whether or not there are results
	 * @throws IOException
	 */
	public static boolean hasResults(Facet facet, Archive archive, OpenBitSet filter) throws IOException {
		// The returned set is the facet's cached instance, so it is only read here. Example: with
		// bits {2,5} and filter {5,9}, intersects gives true; with a null filter, cardinality 2
		// gives true.
		OpenBitSet bits = archive.getBitSet(facet);
		if (filter != null) {
			return bits.intersects(filter);
		} else {
			return bits.cardinality() > 0;
		}
	}

	public static void updateNavigationTree(NavigationTree tree, 
			List<TreePath> expandedPaths, Archive archive, OpenBitSet filter) throws IOException {
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
		FacetNode newRoot = getNavigationTree(tree, archive, filter);
		if (expandedPaths != null) {
			// asking for the child count makes lazily built nodes load their children
			for (TreePath path : expandedPaths) {
				for (Object pc : path.getPath()) {
					((TreeNode)pc).getChildCount();
				}
			}
		}
		// The child counts above are requested before setRoot, so any lazy loading they start
		// happens before the model reports the new structure.
		model.setRoot(newRoot);
	}
	
	public static FacetNode getNavigationTree(NavigationTree tree, 
			Archive archive, OpenBitSet filter) throws IOException {

		FacetNode root = new FacetNode(tree, null, true);
		
		
		ContextFacetNode contexts = new ContextFacetNode(tree, archive, "/", null);
		contexts.setNoSelectionMatchesAll(true);
		
		FacetNode dates = new FacetNode(tree,  new DefaultFacet("Date Created"), false); 

		List<String> years = archive.getValues(ValueType.DATE.getYearProperty(DATE));
		SimpleDateFormat df = new SimpleDateFormat("MMMM");
		
		// insertPos is read once and never advanced, so each year is inserted at the same index
		// ahead of those already added: years returned as A, B appear as B, A. Year nodes are
		// checked with their own hasResults, which takes no filter argument.
		int insertPos = dates.getChildCount();
		for (String year : years) {
			YearFacetNode mfn = new YearFacetNode(tree, year, archive);
			if (mfn.hasResults()) {
				dates.insert(mfn, insertPos);
			}
		}

		FacetNode types = new FacetNode(tree, new DefaultFacet("File Type"), false);
		
		// Matches content type "text" with subtype "html".
		TypeFacet htmlFacet = new TypeFacet(
				TypeIdentifier.localize("Web Page"), "text", new String[]{"html"});
		if (hasResults(htmlFacet, archive, filter)) {
			FacetNode htmlType = new FacetNode(tree, htmlFacet, false);
			types.add(htmlType);
		}

		TypeFacet messageFacet = new TypeFacet(
				TypeIdentifier.localize("Message"), "message", null);
		if (hasResults(messageFacet, archive, filter)) {
			FacetNode messageType = new FacetNode(tree, messageFacet, false);
			types.add(messageType);
		}
		
		TypeFacet textFacet = new TypeFacet(
				TypeIdentifier.localize("Text"), "text", null);
		// Excludes html so the Web Page and Text nodes never list the same document.
		textFacet.addClause(
				new BooleanClause(CONTENT_SUB_TYPE.getQuery("html"), BooleanClause.Occur.MUST_NOT));
		if (hasResults(textFacet, archive, filter)) {
			FacetNode textType = new FacetNode(tree, textFacet, false);
			types.add(textType);
		}

		TypeFacet pdfFacet = new TypeFacet(
				TypeIdentifier.localize("PDF"), "application", new String[]{"pdf"});
		if (hasResults(pdfFacet, archive, filter)) {
			FacetNode pdfType = new FacetNode(tree, pdfFacet, false);
			types.add(pdfType);
		}

		TypeFacet imageFacet = new TypeFacet(
				TypeIdentifier.localize("Image"), "image", null);
		if (hasResults(imageFacet, archive, filter)) {
			FacetNode imageType = new FacetNode(tree, imageFacet, false);
			types.add(imageType);
		}
		
		TypeFacet audioFacet = new TypeFacet(
				TypeIdentifier.localize("Audio"), "audio", null);
		if (hasResults(audioFacet, archive, filter)) {
			FacetNode audioType = new FacetNode(tree, audioFacet, false);
			types.add(audioType);
		}
		
		TypeFacet videoFacet = new TypeFacet(
				TypeIdentifier.localize("Video"), "video", null);
		if (hasResults(videoFacet, archive, filter)) {
			FacetNode videoType = new FacetNode(tree, videoFacet, false);
			types.add(videoType);
		}
		
		// DefaultFacet yields a null bit set, so this group is only a container; it is added only
		// when at least one office subtype below has results.
		DefaultFacet officeFacet = new DefaultFacet("Office");
		FacetNode officeType = new FacetNode(tree, officeFacet, false);
		boolean hasOffice = false;
		
		TypeFacet docFacet = new TypeFacet(
				TypeIdentifier.localize("Document"), "application", 
				TypeIdentifier.DOCUMENT_TYPES);
		if (hasResults(docFacet, archive, filter)) {
			FacetNode docType = new FacetNode(tree, docFacet, false);
			officeType.add(docType);
			hasOffice = true;
		}
		
		TypeFacet ssFacet = new TypeFacet(
				TypeIdentifier.localize("Spreadsheet"), "application", 
				TypeIdentifier.SPREADHSEET_TYPES);
		if (hasResults(ssFacet, archive, filter)) {
			FacetNode ssType = new FacetNode(tree, ssFacet, false);
			officeType.add(ssType);
			hasOffice = true;
		}

		TypeFacet presoFacet = new TypeFacet(
				TypeIdentifier.localize("Presentation"), "application", 
				TypeIdentifier.PRESENTATION_TYPES);
		if (hasResults(presoFacet, archive, filter)) {
			FacetNode presoType = new FacetNode(tree, presoFacet, false);
			officeType.add(presoType);
			hasOffice = true;
		}
		
		TypeFacet illFacet = new TypeFacet(
				TypeIdentifier.localize("Illustration"), "application", 
				TypeIdentifier.ILLUSTRATION_TYPES);
		if (hasResults(illFacet, archive, filter)) {
			FacetNode illType = new FacetNode(tree, illFacet, false);
			officeType.add(illType);
			hasOffice = true;
		}
		
		TypeFacet forFacet = new TypeFacet(
				TypeIdentifier.localize("Formula"), "application", 
				TypeIdentifier.FORMULA_TYPES);
		if (hasResults(forFacet, archive, filter)) {
			FacetNode forType = new FacetNode(tree, forFacet, false);
			officeType.add(forType);
			hasOffice = true;
		}
		
		if (hasOffice) {
			types.add(officeType);
		}
		
		TypeFacet mboxFacet = new TypeFacet(
				TypeIdentifier.localize("Mailbox"), "application", new String[]{"mbox"});
		if (hasResults(mboxFacet, archive, filter)) {
			FacetNode mboxType = new FacetNode(tree, mboxFacet, false);
			types.add(mboxType);
		}
		
		List<String> otherTypes = archive.getValues(CONTENT_SUB_TYPE);
		// Subtypes not claimed by the nodes above. If getOtherTypes returns an empty array,
		// TypeFacet adds no subtype clause and the node matches every non-derived "application"
		// document.
		TypeFacet otherFacet = new TypeFacet(
				"Other", "application", getOtherTypes(archive));
		if (hasResults(otherFacet, archive, filter)) {
			FacetNode otherType = new FacetNode(tree, otherFacet, false);
			types.add(otherType);
		}
		
		AnyFacet tagFacet = new AnyFacet("Tags");
		FacetNode tagNode = new FacetNode(tree, tagFacet, false);
		// Only the first level of tags is built here; TagFacetNode loads deeper levels when its
		// children are first counted.
		List<String> tags = archive.getValues(TAG, "", "/");
		for (String tag : tags) {
			TagFacetNode tfn = new TagFacetNode(tree, archive, tag);
			if (NavigationTreeNodeFactory.hasResults(
					(Facet) tfn.getUserObject(), archive, filter)) {
				tagNode.add(tfn);
			}
		}
		
		if (NavigationTreeNodeFactory.hasResults(
				(Facet) contexts.getUserObject(), archive, filter)) {
			root.add(contexts);
		}
		
		
		// Unlike the first context node, these set noSelectionMatchesAll only once they pass the
		// results check.
		ContextFacetNode disk = new ContextFacetNode(
				tree, archive, "file:/", null);
		if (NavigationTreeNodeFactory.hasResults(
				(Facet) disk.getUserObject(), archive, filter)) {
			disk.setNoSelectionMatchesAll(true);
			root.add(disk);
		}
		
		ContextFacetNode mail = new ContextFacetNode(
				tree, archive, "mail:", null);
		if (NavigationTreeNodeFactory.hasResults(
				(Facet) mail.getUserObject(), archive, filter)) {
			mail.setNoSelectionMatchesAll(true);
			root.add(mail);
		}
		
		ContextFacetNode web = new ContextFacetNode(
				tree, archive, "url:", null);
		if (NavigationTreeNodeFactory.hasResults(
				(Facet) web.getUserObject(), archive, filter)) {
			web.setNoSelectionMatchesAll(true);
			root.add(web);
		}
		
		ContextFacetNode clip = new ContextFacetNode(
				tree, archive, "clip:", null);
		if (NavigationTreeNodeFactory.hasResults(
				(Facet) clip.getUserObject(), archive, filter)) {
			clip.setNoSelectionMatchesAll(true);
			root.add(clip);
		}
		
		// The type and date groups are added even when they have no children.
		root.add(types);
		root.add(dates);
		// Tests the list of fetched tags, not how many tag nodes passed the results check.
		if (tags.size() > 0) {
			root.add(tagNode);
		}

		return root;
	}
	
	/**
	 * Removes the subtypes that the PDF, Mailbox and office nodes already cover, plus the
	 * reference and collection subtypes. List.remove(Object) drops only the first equal entry, and
	 * the list from getValues must support removal.
	 */
	private static String [] getOtherTypes(Archive archive) throws IOException {
		List<String> subTypes = archive.getValues(CONTENT_SUB_TYPE);
		subTypes.remove("pdf");
		subTypes.remove("mbox");
		subTypes.remove("vnd.calvitia.archive.reference");
		subTypes.remove("vnd.calvitia.archive.collection");
		remove(subTypes, TypeIdentifier.DOCUMENT_TYPES);
		remove(subTypes, TypeIdentifier.SPREADHSEET_TYPES);
		remove(subTypes, TypeIdentifier.PRESENTATION_TYPES);
		remove(subTypes, TypeIdentifier.ILLUSTRATION_TYPES);
		remove(subTypes, TypeIdentifier.FORMULA_TYPES);
		return subTypes.toArray(new String[0]);
	}
	
	private static void remove(List<String> types, String[] del) {
		int len = del.length;
		for (int i = 0; i < len; i++) {
			types.remove(del[i]);
		}
	}
	
	public static class DefaultFacet implements QueryFacet, ArchiveSchema {
		/**
		 * Weak keys let an entry go when its IndexReader is no longer referenced elsewhere, so a
		 * reopened index gets fresh bit sets.
		 */
		private WeakHashMap<IndexReader, OpenBitSet> cache = new WeakHashMap<IndexReader, OpenBitSet>();
		private String label;

		public DefaultFacet(String label) {
			this.label = label;
		}

        public String getLabel() {
            return bundle.containsKey(label) ? bundle.getString(label) : label; 
        }

		/**
		 * A null result from getBitSetInternal is not cached, so it is recomputed on every call.
		 * The dataFacet check stops that facet from masking itself, which would recurse back into
		 * this method.
		 */
		public OpenBitSet getBitSet(IndexReader reader) throws IOException {
			OpenBitSet set = cache.get(reader);
			if (set == null) {
				set = getBitSetInternal(reader);
				if (set != null) {
					if (this != dataFacet) {
						set.and(dataFacet.getBitSet(reader)); 
					}
					cache.put(reader, set);
				}
			}
			return set;
		}
		
		protected OpenBitSet getBitSetInternal(IndexReader reader) throws IOException {
			return null;
		}

		public String toString() {
			return label;
		}
		
		/**
		 * Equality and hash use only the label, so two facets of different kinds with the same
		 * label compare equal.
		 */
		public boolean equals(Object o) {
			if (o instanceof DefaultFacet) {
				return label.equals(((DefaultFacet)o).label);
			}
			return false;
		}
		
		public int hashCode() {
			return label.hashCode();
		}
	}
	

	public static class ContextFacet extends DefaultFacet {
		
		Term term;
		Filter filter;

		/**
		 * An empty context maps to MatchAllDocsQuery and leaves term null; otherwise documents
		 * with the context in the ANCESTOR field match.
		 */
		public ContextFacet(String label, String context) {
			super(label);
			Query query;
			if ("".equals(context)) {
				query = new MatchAllDocsQuery();
			} else {
				term = ANCESTOR.getTerm().createTerm(context);
				query = new TermQuery(term);
			}
			filter = new QueryWrapperFilter(query);
		}

		protected OpenBitSet getBitSetInternal(IndexReader reader) throws IOException {
			return new OpenBitSetDISI(filter.getDocIdSet(reader).iterator(), reader.maxDoc());
		}
	}

	public static class TypeFacet extends DefaultFacet {
		private BooleanQuery query = new BooleanQuery();
		QueryWrapperFilter filter;
		
		/**
		 * Documents must have the content type and, when subtypes are given, at least one of them,
		 * since the SHOULD clauses sit inside a MUST subquery; derived documents are always
		 * excluded.
		 */
		public TypeFacet(String label, String type, String[] subTypes) {
			super(label);
			if (type != null) {
				query.add(CONTENT_TYPE.getQuery(type), BooleanClause.Occur.MUST);
			}
			if (subTypes != null && subTypes.length > 0) {
				BooleanQuery subQuery = new BooleanQuery();
				for (String subType : subTypes) {
					subQuery.add(CONTENT_SUB_TYPE.getQuery(subType), BooleanClause.Occur.SHOULD);
				}
				query.add(subQuery, BooleanClause.Occur.MUST);
			}
			query.add(IS_DERIVED.getQuery(true), BooleanClause.Occur.MUST_NOT);
			filter = new QueryWrapperFilter(query);
		}
		
		/**
		 * Call this before the first getBitSet, because bit sets already cached per reader are not
		 * recomputed.
		 */
		public void addClause(BooleanClause clause) {
			query.add(clause);
			filter = new QueryWrapperFilter(query);
		}
		
		protected OpenBitSet getBitSetInternal(IndexReader reader) throws IOException {
			return new OpenBitSetDISI(filter.getDocIdSet(reader).iterator(), reader.maxDoc());
		}
	}
	
	public static class DateFacet extends DefaultFacet {
		
		private Filter dateFilter;

		/**
		 * The range includes start and excludes end: start 0 and end DAY cover exactly the first
		 * day.
		 */
		public DateFacet(String label, long start, long end) {
			super(label);
			BooleanQuery query = new BooleanQuery();
			query.add(DATE.getRangeQuery(new Date(start), new Date(end), true, false), BooleanClause.Occur.MUST);
			query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"), BooleanClause.Occur.MUST_NOT);
			dateFilter = new QueryWrapperFilter(query);
		}
		
		protected OpenBitSet getBitSetInternal(IndexReader reader) throws IOException {
			return new OpenBitSetDISI(dateFilter.getDocIdSet(reader).iterator(), reader.maxDoc());
		}
	}
	
	public static interface QueryFacet extends Facet {
		String getLabel();
	}
	
	public static Query getDataOnlyQuery() {
		BooleanQuery query = new BooleanQuery();
		// The MUST match-all clause is needed because a Lucene BooleanQuery made only of MUST_NOT
		// clauses matches nothing.
		query.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"), BooleanClause.Occur.MUST_NOT);
		query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.collection"), BooleanClause.Occur.MUST_NOT);
		query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.query"), BooleanClause.Occur.MUST_NOT);
		query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.object"), BooleanClause.Occur.MUST_NOT);
		query.add(IS_DERIVED.getQuery(true), BooleanClause.Occur.MUST_NOT);
		return query;
	}
	
	public static class AnyFacet extends DefaultFacet {
		public AnyFacet(String label) {
			super(label);
		}

		protected OpenBitSet getBitSetInternal(IndexReader reader) throws IOException {
			// Sets bits 0 to maxDoc-1; DefaultFacet.getBitSet then masks the set with the
			// data-only facet, so the tag group counts only data documents.
			OpenBitSet obs =  new OpenBitSet(reader.maxDoc());
			obs.set(0, reader.maxDoc());
			return obs;
		}
	
	}

	public static class QueryWrapperFacet extends DefaultFacet {
		private QueryWrapperFilter filter;
		
		public QueryWrapperFacet(String label, Query query) {
			super(label);
			this.filter = new QueryWrapperFilter(query);
		}

		protected OpenBitSet getBitSetInternal(IndexReader reader) throws IOException {
			return new OpenBitSetDISI(filter.getDocIdSet(reader).iterator(), reader.maxDoc());
		}
	}
}
