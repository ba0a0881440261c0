/*
 * Tree node for one year, whose facet matches documents with that year in DATE. Its month nodes
 * are loaded once, on the first getChildCount call, and only months with results are kept.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.metadata.ValueType;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YearFacetNode extends FacetNode implements ArchiveSchema {

    private static Logger log = LoggerFactory.getLogger(YearFacetNode.class);
    private boolean expanded = false;
    private Archive archive;
    private String year;

    /**
     * Checks against the tree's current filter at the time of the call.
     */
    public boolean hasResults() throws IOException {
        return NavigationTreeNodeFactory.hasResults((NavigationTreeNodeFactory.QueryFacet) userObject, archive, tree.getCurrentFilter());
    }

    public YearFacetNode(NavigationTree tree, String year, Archive archive) {
        super(tree, new NavigationTreeNodeFactory.QueryWrapperFacet(year, ValueType.DATE.getYearQuery(DATE, year)), false);
        this.year = year;
        this.archive = archive;
    }

    @Override
    public int getChildCount() {

        if (!expanded) {
            try {
                // Set before the lookup, so a failure is logged once and the year is left without
                // month children.
                expanded = true;
                List<String> yearMonths = archive.getValues(ValueType.DATE.getYearMonthProperty(DATE), year);

                for (String yearMonth : yearMonths) {
                    MonthFacetNode mfn = new MonthFacetNode(tree, yearMonth, archive);
                    if (mfn.hasResults()) {
                        // Inserting each month at index 0 reverses the order getValues returns:
                        // two months returned as x then y read y, x.
                        insert(mfn, 0);
                    }
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }

        return super.getChildCount();
    }
}
