/*
 * Navigation tree node for one month, given as a "yyyy-MM" string. Its day children are built
 * lazily on the first getChildCount call. The short label comes from a shared table of month
 * names, and the full string uses the "MMMM yyyy" form. A day child is added only if its day query
 * has results under the tree's current filter.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.metadata.ValueType;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.lucene.util.OpenBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonthFacetNode extends FacetNode implements ArchiveSchema
{
  private static Logger log = LoggerFactory.getLogger(MonthFacetNode.class);
  /**
   * Filled in the static block with the default locale's month names; index 0 is the first month.
   */
  static String[] monthLabels = new String[12];
  static DateFormat yearMonthFormat = new SimpleDateFormat("yyyy-MM");
  static DateFormat yearMonthDayFormat = new SimpleDateFormat("yyyy-MM-dd");
  static DateFormat printYearMonthFormat = new SimpleDateFormat("MMMM yyyy");
  static DateFormat printDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
  
  private boolean expanded = false;
  private Archive archive;
  private String yearMonth;

  static {
    try {
      DateFormat monthFormat = new SimpleDateFormat("MMMM");
      Calendar cal = Calendar.getInstance();
      cal.clear();
      for (int i = 0; i < 12; i++) {
        cal.set(Calendar.MONTH, i);
        monthLabels[i] = monthFormat.format(cal.getTime());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  public boolean hasResults() throws IOException
  {
    return NavigationTreeNodeFactory.hasResults((NavigationTreeNodeFactory.QueryFacet) userObject, archive, tree.getCurrentFilter());
  }

  public MonthFacetNode(NavigationTree tree, String yearMonth, Archive archive)
  {
    super(tree, new NavigationTreeNodeFactory.QueryWrapperFacet(getLabel(yearMonth), ValueType.DATE.getYearMonthQuery(DATE, yearMonth)), false);
    this.yearMonth = yearMonth;
    this.archive = archive;
    try {
      // If parsing fails, the error is only logged and the full string stays unset.
      Date d = yearMonthFormat.parse(yearMonth);
      setFullString(printYearMonthFormat.format(d));
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * The month part after the "-" is 1-based, so a value whose month part is "03" maps to
   * monthLabels[2]. Input without a "-" or with a month outside 01–12 throws.
   */
  public static String getLabel(String yearMonth)
  {
    String[] parts = yearMonth.split("-");
    return monthLabels[Integer.parseInt(parts[1]) - 1];
  }

  /**
   * expanded is set before loading, so children are built at most once and a failed load is not
   * retried. Each day's label is the text after the last "-". Inserting at index 0 reverses the
   * order returned by getValues.
   */
  public int getChildCount()
  {
    if (!expanded) {
      try {
        expanded = true;
        List<String> yearMonthDays = archive.getValues(ValueType.DATE.getYearMonthDayProperty(DATE), yearMonth);
        String prefix = getLabel(yearMonth).concat(" ");
        OpenBitSet filter = tree.getCurrentFilter();
        for (String yearMonthDay : yearMonthDays) {
          String label = yearMonthDay.substring(yearMonthDay.lastIndexOf("-") + 1);
          NavigationTreeNodeFactory.QueryFacet df = new NavigationTreeNodeFactory.QueryWrapperFacet(label, ValueType.DATE.getYearMonthDayQuery(DATE, yearMonthDay));
          if (NavigationTreeNodeFactory.hasResults(df, archive, filter)) {
            FacetNode fn = new FacetNode(tree, df, false);
            fn.setFullString(printDateFormat.format(yearMonthDayFormat.parse(yearMonthDay)));
            insert(fn, 0);
          }
        }
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
    return super.getChildCount();
  }
}
