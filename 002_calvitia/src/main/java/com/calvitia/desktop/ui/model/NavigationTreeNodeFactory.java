/*
 * Builds the navigation tree's nodes from a Lucene index, and defines the facet classes that turn
 * a query into a bit set of documents for each index reader. getNavigationTree creates a root with
 * context, date, type and tag branches. It attaches most child nodes only when their facet's bits
 * overlap the given filter, or are non-empty when no filter is given. Each DefaultFacet subclass
 * computes its raw bits in getBitSetInternal; getBitSet intersects them with the shared data-only
 * facet and caches the result per reader. updateNavigationTree builds a complete new tree and
 * swaps it into the existing model.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;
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
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.OpenBitSet;
import org.apache.lucene.util.OpenBitSetDISI;

/**
 * Reads a lucene index and builds a tree model.
 */
public class NavigationTreeNodeFactory implements ArchiveSchema {
    /**
     * Facet labels are looked up as keys in this bundle, and a label that has no key is shown as
     * written.
     */
    public static ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");

    /**
     * Durations in milliseconds: 86400000 is 24*60*60*1000 and WEEK is seven days. MONTH is a
     * fixed 30 days and YEAR a fixed 365, so neither follows real month lengths or leap years.
     */
    final static long DAY = 86400000L;
    final static long WEEK = 604800000L;
    final static long MONTH = 2592000000L;
    final static long YEAR = 31536000000L;

    /**
     * These subtypes form the Office branch's Document node, and they are also stripped from the
     * subtypes that the Other node matches.
     */
    static final String[] documentTypes = { "vnd.sun.xml.writer", "vnd.oasis.opendocument.text-template",
            "vnd.oasis.opendocument.text", "vnd.ms-word", "vnd.openxmlformats-officedocument.wordprocessingml" };

    /**
     * Spreadsheet subtypes, grouped under Office and also excluded from Other.
     */
    static final String[] spreadsheetTypes = { "vnd.sun.xml.calc", "vnd.oasis.opendocument.spreadsheet-template",
            "vnd.oasis.opendocument.spreadsheet", "vnd.ms-excel", "vnd.openxmlformats-officedocument.spreadsheetml" };
    /**
     * Presentation subtypes, grouped under Office and also excluded from Other.
     */
    static final String[] presoTypes = { "vnd.sun.xml.impress", "vnd.oasis.opendocument.presentation-template",
            "vnd.oasis.opendocument.presentation", "vnd.ms-powerpoint",
            "vnd.openxmlformats-officedocument.presentationml" };
    /**
     * Illustration and formula subtypes, each list feeding one Office child and excluded from
     * Other.
     */
    static final String[] illustrationTypes = { "vnd.sun.xml.draw", "vnd.oasis.opendocument.graphics-template",
            "vnd.oasis.opendocument.graphics" };
    static final String[] formulaTypes = { "vnd.sun.xml.math", "vnd.oasis.opendocument.formula" };

    /**
     * Adds a display label to Facet; the renderer and the year node cast node user objects to this
     * type.
     */
    public static interface QueryFacet extends Facet {
        public String getLabel();
    }

    /**
     * Base facet that holds a label and a per-reader cache of bit sets, with the query supplied by
     * subclasses through getBitSetInternal. Equality and hash use the label alone, so two facets
     * with the same label but different queries compare equal.
     */
    public static class DefaultFacet implements QueryFacet, ArchiveSchema {
        /**
         * Weak keys let a cached set be dropped once its IndexReader is no longer referenced
         * elsewhere, and a reader not yet seen always gets freshly computed bits.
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
         * Returns the cached set for this reader, or computes it on the first call. The caller
         * receives the cached object itself, so any change a caller makes to it alters later
         * results for that reader.
         */
        @Override
        public OpenBitSet getBitSet(IndexReader reader) throws IOException {
            OpenBitSet set = cache.get(reader);
            if (set == null) {
                set = getBitSetInternal(reader);
                // A null result is not cached. A plain DefaultFacet, such as the Date or Office
                // group, returns null every time and runs getBitSetInternal again on each call.
                if (set != null) {
                    // cache result, but ensure dataFacet is applied
                    if (this != dataFacet)
                        set.and(dataFacet.getBitSet(reader));
                    // The stored set already excludes non-data documents. The dataFacet must skip
                    // the AND: calling its own getBitSet before anything is cached would recurse
                    // without end.
                    cache.put(reader, set);
                }
            }
            return set;
        }

        /**
         * Subclasses return the raw matching documents as a set sized to reader.maxDoc(), or null
         * for a facet with no query of its own.
         */
        protected OpenBitSet getBitSetInternal(IndexReader reader) throws IOException {
            // exists for subclasses to override
            return null;
        }

        public String toString() {
            return label;
        }

        public boolean equals(Object o) {
            if (o instanceof DefaultFacet) {
                return label.equals(((DefaultFacet) o).label);
            }
            return false;
        }

        public int hashCode() {
            return label.hashCode();
        }
    }

    /**
     * Matches documents under a context: "/" matches every document, and any other value, such as
     * "file:/" or "url:", becomes a TermQuery on the ANCESTOR field.
     */
    public static class ContextFacet extends DefaultFacet {
        /**
         * Stays null for the "/" context.
         */
        Term term;
        Filter filter;

        public ContextFacet(String label, String context) {
            super(label);

            Query query;
            if ("/".equals(context)) {
                query = new MatchAllDocsQuery();
            } else {
                term = ANCESTOR.getTerm().createTerm(context);
                query = new TermQuery(term);
            }

            filter = new QueryWrapperFilter(query);
        }

        protected OpenBitSet getBitSetInternal(IndexReader reader) throws IOException {
            // Copies the filter's document id iterator into a set of reader.maxDoc() bits, one bit
            // per document number.
            OpenBitSet obs = new OpenBitSetDISI(filter.getDocIdSet(reader).iterator(), reader.maxDoc());

            return obs;
        }
    }

    public static class TypeFacet extends DefaultFacet {
        private BooleanQuery query;
        QueryWrapperFilter filter;

        @SuppressWarnings("deprecation")
        public TypeFacet(String label, String type, String[] subTypes) {

            super(label);
            // Built as three parts: the type MUST match, at least one subtype MUST match through a
            // nested group of SHOULD clauses, and derived documents MUST NOT match. With type
            // "application" and subtypes {"pdf"}, only non-derived application/pdf documents
            // match.
            query = new BooleanQuery();

            if (type != null) {
                query.add(CONTENT_TYPE.getQuery(type), Occur.MUST);
            }

            // Null or empty subtypes add no subtype clause, so every non-derived document of the
            // type matches; Other behaves this way when getOtherTypes returns an empty array.
            if (subTypes != null && subTypes.length > 0) {
                BooleanQuery subQuery = new BooleanQuery();
                for (String subType : subTypes) {
                    subQuery.add(CONTENT_SUB_TYPE.getQuery(subType), Occur.SHOULD);
                }
                query.add(subQuery, Occur.MUST);
            }

            // exclude derived documents
            query.add(IS_DERIVED.getQuery(true), Occur.MUST_NOT);

            filter = new QueryWrapperFilter(query);
        }

        /**
         * Must be called before the first getBitSet for a reader, because a set already cached for
         * that reader is not recomputed.
         */
        public void addClause(BooleanClause clause) {
            query.add(clause);
            filter = new QueryWrapperFilter(query);
        }

        protected OpenBitSet getBitSetInternal(IndexReader reader) throws IOException {
            return new OpenBitSetDISI(filter.getDocIdSet(reader).iterator(), reader.maxDoc());
        }
    }

    /**
     * Matches documents whose DATE falls between start and end, excluding reference entries.
     */
    public static class DateFacet extends DefaultFacet {
        private Filter dateFilter;

        public DateFacet(String label, long start, long end) {
            super(label);
            BooleanQuery query = new BooleanQuery();
            query.add(DATE.getRangeQuery(new Date(start), new Date(end), true, false), Occur.MUST);
            query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"), Occur.MUST_NOT);
            dateFilter = new QueryWrapperFilter(query);
        }

        protected OpenBitSet getBitSetInternal(IndexReader reader) throws IOException {
            return new OpenBitSetDISI(dateFilter.getDocIdSet(reader).iterator(), reader.maxDoc());
        }
    }

    /**
     * Wraps any query; the data-only facet, tag nodes and year nodes are built from it.
     */
    public static class QueryWrapperFacet extends DefaultFacet {
        private QueryWrapperFilter filter;

        public QueryWrapperFacet(String label, Query query) {
            super(label);
            filter = new QueryWrapperFilter(query);
        }

        protected OpenBitSet getBitSetInternal(IndexReader reader) throws IOException {
            return new OpenBitSetDISI(filter.getDocIdSet(reader).iterator(), reader.maxDoc());
        }
    }

    /**
     * MatchAllDocsQuery is required here because a BooleanQuery made only of MUST_NOT clauses
     * matches nothing. With it, the query keeps every document except the archive's reference,
     * collection, query and object entries and derived documents.
     */
    public static Query getDataOnlyQuery() {

        BooleanQuery query = new BooleanQuery();
        query.add(new MatchAllDocsQuery(), Occur.MUST);
        query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.reference"), Occur.MUST_NOT);
        query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.collection"), Occur.MUST_NOT);
        query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.query"), Occur.MUST_NOT);
        query.add(CONTENT_SUB_TYPE.getQuery("vnd.calvitia.archive.object"), Occur.MUST_NOT);
        query.add(IS_DERIVED.getQuery(true), Occur.MUST_NOT);

        return query;
    }

    /**
     * Every DefaultFacet.getBitSet intersects with this facet, so all facet results and counts are
     * limited to data documents.
     */
    private static QueryFacet dataFacet = new QueryWrapperFacet("", getDataOnlyQuery());

    /**
     * With a filter, the result tells whether any document lies in both the facet's bits and the
     * filter; without one, whether the facet matches anything at all. For facet bits {3,7}, filter
     * {7} gives true and filter {4} gives false.
     */
    public static boolean hasResults(Facet facet, Archive archive, OpenBitSet filter) throws IOException {

        OpenBitSet bits = archive.getBitSet(facet);

        if (filter != null) {
            return bits.intersects(filter);
        }

        if (bits.cardinality() > 0) {
            return true;
        }

        return false;
    }

    /**
     * The new root is installed into the existing model rather than into a new one, so the tree
     * keeps its model instance and listeners.
     */
    public static void updateNavigationTree(NavigationTree tree, List<TreePath> expandedPaths, Archive archive, OpenBitSet filter) throws IOException {
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        FacetNode newRoot = getNavigationTree(tree, archive, filter);

        if (expandedPaths != null) {
            // Calling getChildCount on each node of each saved path makes lazily filled tag and
            // year nodes load their children, which they do only from that method.
            for (TreePath path : expandedPaths) {
                for (Object pathComponent : path.getPath())
                    ((TreeNode) pathComponent).getChildCount();
            }
        }
        model.setRoot(newRoot);
        tree.expandRoots();
    }

    /**
     * The context, date, type and tag branch nodes are always added, even when none of their
     * children has results. The Office group is added only when at least one of its five children
     * has results.
     */
    public static FacetNode getNavigationTree(NavigationTree tree, Archive archive, OpenBitSet filter) throws IOException {

        FacetNode root = new FacetNode(tree, null, true);
        ContextFacetNode contexts = new ContextFacetNode(tree, archive, "/", null);
        root.add(contexts);
        // The "/" context is expanded at once with the given filter, and the disk, web and clip
        // nodes are appended after whatever children that expansion added.
        contexts.expand(filter);

        ContextFacetNode disk = new ContextFacetNode(tree, archive, "file:/", null);
        if (hasResults((Facet) disk.getUserObject(), archive, filter)) {
            contexts.add(disk);
        }

        ContextFacetNode web = new ContextFacetNode(tree, archive, "url:", null);
        if (hasResults((Facet) web.getUserObject(), archive, filter)) {
            contexts.add(web);
        }

        ContextFacetNode clip = new ContextFacetNode(tree, archive, "clip:", null);
        if (hasResults((Facet) clip.getUserObject(), archive, filter)) {
            contexts.add(clip);
        }

        // Dates

        FacetNode dates = new FacetNode(tree, new DefaultFacet("Date"), false);
        root.add(dates);
        List<String> years = archive.getValues(ValueType.DATE.getYearProperty(DATE));

        new SimpleDateFormat("MMMM");

        // insertPos is read once, before the loop, and is 0 for a new node, so every year is
        // inserted at the same place. The years therefore appear in reverse of the order getValues
        // returns: for ["2009", "2010"] the children read 2010, 2009.
        int insertPos = dates.getChildCount();

        for (String year : years) {

            YearFacetNode yearNode = new YearFacetNode(tree, year, archive);
            // Year nodes test against the tree's current filter, not the filter argument.
            if (yearNode.hasResults()) {
                dates.insert(yearNode, insertPos);
            }
        }

        // Types

        FacetNode types = new FacetNode(tree, new DefaultFacet("Type"), false);
        root.add(types);

        TypeFacet htmlFacet = new TypeFacet("Web Page", "text", new String[] { "html" });
        if (hasResults(htmlFacet, archive, filter)) {
            FacetNode htmlType = new FacetNode(tree, htmlFacet, false);
            types.add(htmlType);
        }

        @SuppressWarnings("deprecation")
        TypeFacet textFacet = new TypeFacet("Text", "text", null);
        // Text covers non-derived text documents except html, which has its own Web Page node.
        textFacet.addClause(new BooleanClause(CONTENT_SUB_TYPE.getQuery("html"), Occur.MUST_NOT));
        if (hasResults(textFacet, archive, filter)) {
            FacetNode textType = new FacetNode(tree, textFacet, false);
            types.add(textType);
        }

        TypeFacet pdfFacet = new TypeFacet("PDF", "application", new String[] { "pdf" });
        if (hasResults(pdfFacet, archive, filter)) {
            FacetNode pdfType = new FacetNode(tree, pdfFacet, false);
            types.add(pdfType);
        }

        TypeFacet imageFacet = new TypeFacet("Image", "image", null);
        if (hasResults(imageFacet, archive, filter)) {
            FacetNode imageType = new FacetNode(tree, imageFacet, false);
            types.add(imageType);
        }

        TypeFacet audioFacet = new TypeFacet("Audio", "audio", null);
        if (hasResults(audioFacet, archive, filter)) {
            FacetNode audioType = new FacetNode(tree, audioFacet, false);
            types.add(audioType);
        }

        TypeFacet videoFacet = new TypeFacet("Video", "video", null);
        if (hasResults(videoFacet, archive, filter)) {
            FacetNode videoType = new FacetNode(tree, videoFacet, false);
            types.add(videoType);
        }

        // Office docs

        DefaultFacet officeFacet = new DefaultFacet("Office");
        FacetNode officeType = new FacetNode(tree, officeFacet, false);
        // Office is attached only if some child had results, so an archive without office files
        // shows no empty Office node.
        boolean hasOffice = false;

        TypeFacet docFacet = new TypeFacet("Document", "application", documentTypes);
        if (hasResults(docFacet, archive, filter)) {
            FacetNode docType = new FacetNode(tree, docFacet, false);
            officeType.add(docType);
            hasOffice = true;
        }

        TypeFacet ssFacet = new TypeFacet("Spreadsheet", "application", spreadsheetTypes);
        if (hasResults(ssFacet, archive, filter)) {
            FacetNode ssType = new FacetNode(tree, ssFacet, false);
            officeType.add(ssType);
            hasOffice = true;
        }

        TypeFacet presoFacet = new TypeFacet("Presentation", "application", presoTypes);
        if (hasResults(presoFacet, archive, filter)) {
            officeType.add(new FacetNode(tree, presoFacet, false));
            hasOffice = true;
        }

        TypeFacet illFacet = new TypeFacet("Illustration", "application", illustrationTypes);
        if (hasResults(illFacet, archive, filter)) {
            officeType.add(new FacetNode(tree, illFacet, false));
            hasOffice = true;
        }

        TypeFacet forFacet = new TypeFacet("Formula", "application", formulaTypes);
        if (hasResults(forFacet, archive, filter)) {
            officeType.add(new FacetNode(tree, forFacet, false));
            hasOffice = true;
        }

        if (hasOffice)
            types.add(officeType);

        archive.getValues(CONTENT_SUB_TYPE);
        // Other covers application documents whose subtype is none of pdf, the collection or
        // reference subtypes, or the office lists.
        TypeFacet otherFacet = new TypeFacet("Other", "application", getOtherTypes(archive));
        if (hasResults(otherFacet, archive, filter)) {
            FacetNode otherType = new FacetNode(tree, otherFacet, false);
            types.add(otherType);
        }

        // Tags

        AnyFacet tagFacet = new AnyFacet("Tags");
        // The Tags branch uses AnyFacet, so its count is every data document rather than only
        // tagged ones.
        FacetNode tagNode = new FacetNode(tree, tagFacet, false);
        root.add(tagNode);
        // Tags are read under the empty prefix, and each TagFacetNode later reads the values under
        // its own tag the same way.
        List<String> tags = archive.getValues(TAG, "", "/");
        for (String tag : tags) {
            TagFacetNode tfn = new TagFacetNode(tree, archive, tag);
            if (hasResults((Facet) tfn.getUserObject(), archive, filter)) {
                tagNode.add(tfn);
            }
        }

        return root;
    }

    /**
     * Starts from every content subtype in the archive and modifies that list in place.
     * List.remove drops only the first occurrence of each listed value.
     */
    private static String[] getOtherTypes(Archive archive) throws IOException {
        List<String> subTypes = archive.getValues(CONTENT_SUB_TYPE);
        subTypes.remove("pdf");
        subTypes.remove("vnd.calvitia.archive.collection");
        subTypes.remove("vnd.calvitia.archive.reference");
        remove(subTypes, documentTypes);
        remove(subTypes, spreadsheetTypes);
        remove(subTypes, presoTypes);
        remove(subTypes, illustrationTypes);
        remove(subTypes, formulaTypes);
        return subTypes.toArray(new String[0]);
    }

    private static void remove(List<String> types, String[] typesToRemove) {
        int len = typesToRemove.length;
        for (int i = 0; i < len; i++)
            types.remove(typesToRemove[i]);
    }

    /**
     * Loads only the REFERENT_HASH field and stops reading a document's stored fields as soon as
     * it is found.
     */
    private static FieldSelector referentSelector = new FieldSelector() {
        private static final long serialVersionUID = 4007796236634271859L;

        public FieldSelectorResult accept(String fieldName) {
            if (REFERENT_HASH.equals(fieldName))
                return FieldSelectorResult.LOAD_AND_BREAK;
            return FieldSelectorResult.NO_LOAD;
        }
    };

    private static Term hashTerm = new Term("hash");

    /**
     * Sets every document number from 0 to maxDoc, deleted ones included, before getBitSet
     * intersects the result with the data-only facet.
     */
    public static class AnyFacet extends DefaultFacet {

        public AnyFacet(String label) {
            super(label);
        }

        protected OpenBitSet getBitSetInternal(IndexReader reader) throws IOException {
            OpenBitSet obs = new OpenBitSet(reader.maxDoc());
            // set(start, end) excludes end, so a reader with maxDoc 5 gets bits 0 through 4.
            obs.set(0, reader.maxDoc());
            return obs;
        }

    }

}
