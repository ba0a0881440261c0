/*
 * Builds a ListArchivedModel for one archived item from its stored metadata, ready for display in
 * a list. getListArchivedModel reads metadata for the given hash and, when a referent hash is
 * present, follows it once and re-reads. It then fills in title, description, date, type, tags and
 * thumbnail, and uses query highlight fragments for the title and description when a highlight
 * query is given. Thumbnails go through a shared static image cache; an image not yet cached is
 * loaded through an async wrapper and handed later to both the model and the caller's callback.
 * Text highlights are cached under ArchiveHashQuery keys.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.analyzer.image.ImageSchema;
import com.calvitia.archive.analyzer.image.ImageUtil;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.hash.Hash;
import com.calvitia.lookup.AsyncLookup;
import com.calvitia.lookup.Callback;
import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.SoftLookupCache;
import com.calvitia.metadata.Property;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListArchivedModelFactory
{
  private static Logger log = LoggerFactory.getLogger(ListArchivedModelFactory.class);

  /**
   * Image cache shared by every model built here, keyed by the thumbnail's ArchivedData; on a
   * miss, ImageUtil.readImage loads the image.
   */
  private static SoftLookupCache<ArchivedData, BufferedImage> imageLookup =
    new SoftLookupCache<ArchivedData, BufferedImage>(
      new Lookup<ArchivedData, BufferedImage>() {
        public BufferedImage lookup(ArchivedData archivedData) throws Exception
        {
          return ImageUtil.readImage(archivedData);
        }
      });
 
  /**
   * Wraps imageLookup so a thumbnail that is not cached can be loaded without blocking
   * getListArchivedModel.
   */
  private static AsyncLookup<ArchivedData, BufferedImage> asyncImageLookup = new AsyncLookup<ArchivedData, BufferedImage>(imageLookup);
   
  /**
   * Caches joined full-text highlight strings; ArchiveHashQuery equality means the same archive,
   * hash and query reuse one result.
   */
  private static Lookup<ArchiveHashQuery, String> highlightsLookup = new SoftLookupCache<ArchiveHashQuery, String>(
    new Lookup<ArchiveHashQuery, String>() {
      public String lookup(ArchiveHashQuery archiveHashQuery) throws Exception
      {
        return getHighlights(archiveHashQuery.archive, archiveHashQuery.hash, archiveHashQuery.query);
      }
    });
    
  /**
   * fields are the display properties; referenceFields adds CONTEXT and REFERENT_HASH so a single
   * first read also reveals whether the item refers to another one.
   */
  private static List<Property> fields = new ArrayList<Property>();
  private static List<Property> referenceFields;

  static {
    fields.add(ArchiveSchema.TITLE);
    fields.add(ArchiveSchema.TAG);
    fields.add(ArchiveSchema.SUMMARY);
    fields.add(ArchiveSchema.DATE);
    fields.add(ArchiveSchema.CONTENT_SUB_TYPE);
    fields.add(ImageSchema.THUMBNAIL);

    referenceFields = new ArrayList<Property>();
    referenceFields.add(ArchiveSchema.CONTEXT);
    referenceFields.add(ArchiveSchema.REFERENT_HASH);
    referenceFields.addAll(fields);
  }

  /**
   * A null input becomes an empty string, so null yields "<html></html>" rather than text
   * containing "null".
   */
  private static String toHtml(String text)
  {
    if (text == null) {
      text = "";
    }

    return "<html>" + text + "</html>";
  }

  /**
   * DateFormat instances keep mutable state, so each thread gets its own instance instead of
   * sharing one.
   */
  private static ThreadLocal<DateFormat> localDateFormat = new ThreadLocal<DateFormat>() {
    @Override
    public DateFormat initialValue()
    {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    }
  };

  /**
   * Asks for up to 2 fragments of about 140 characters from the TEXT field and joins them with "
   * ... ". A leading or trailing "..." is added when the first fragment starts, or the last one
   * ends, with whitespace. For example, [" foo bar", "baz "] becomes "... foo bar ... baz ...".
   * Returns null when there are no fragments.
   */
  public static String getHighlights(Archive archive, Hash hash, Query query) throws Exception
  {
    String h = null;
    String[] frags = archive.getHighlights(hash, ArchiveSchema.TEXT, query, 140, 2);
    if (frags != null && frags.length > 0) {
      StringBuilder builder = new StringBuilder();
      boolean first = true;
      String s = null;
      for (int x = 0; x < frags.length; x++) {
        s = frags[x];
        if (first) {
          first = false;
          if (Character.isWhitespace(s.charAt(0))) {
            builder.append("...");
          }
        } else {
          builder.append(" ... ");
        }
        builder.append(s);
      }
      // After the loop, s holds the last fragment.
      if (s.length() > 0 && Character.isWhitespace(s.charAt(s.length() - 1))) {
        builder.append("...");
      }
      h = builder.toString();
    }
    return h;    
  }

  /**
   * Failure to get the archive or read metadata is rethrown as RuntimeException; highlight and
   * thumbnail failures are only logged and leave those fields unset or partly set. imageCallback
   * is called only when the thumbnail was not already cached.
   */
  public static ListArchivedModel getListArchivedModel(ArchiveConfig config, Hash hash, Query highlightQuery, final Callback<BufferedImage> imageCallback)
  {
    final ListArchivedModel model = new ListArchivedModel();

    final Archive archive;
    Map<Property, List> values;
    try {
      archive = config.getArchiveManager().getArchive();
      values = archive.getMetadataValueMap(hash, referenceFields);
    } catch (Exception e1) {
      throw new RuntimeException(e1);
    }

    List<String> contexts = values.get(ArchiveSchema.CONTEXT);
    if (contexts != null && contexts.size() > 0) {
      model.setContext(contexts.get(0));
    }

    // For a referencing item, hash switches to the referent and only the display fields are
    // re-read, so everything below describes the referent while context stays the referencing
    // item's. Only one level of reference is followed.
    List rhash = values.get(ArchiveSchema.REFERENT_HASH);
    if (rhash != null && rhash.size() > 0) {
      hash = new Hash((String) rhash.get(0));
      try {
        values = archive.getMetadataValueMap(hash, fields);
      } catch (IOException e1) {
        throw new RuntimeException(e1);
      }
    }

    String t = null;

    List titles = values.get(ArchiveSchema.TITLE);
    if (titles != null && titles.size() > 0) {
      t = (String) titles.get(0);
    }

    // With a query, TITLE is tried first and then NAME. The fragment length is the title length
    // plus 35 so the whole title fits in one fragment. The result is wrapped in html even when
    // neither yields a fragment; without a query the plain title is used.
    if (t != null) {
      if (highlightQuery != null) {
        try {
          String[] frags = archive.getHighlights(hash, ArchiveSchema.TITLE, highlightQuery, t.length() + 35, 1);
          if (frags != null && frags.length > 0) {
            t = frags[0];
          } else {
            frags = archive.getHighlights(hash, ArchiveSchema.NAME, highlightQuery, t.length() + 35, 1);
            if (frags != null && frags.length > 0) {
              t = frags[0];
            }
          }
          t = toHtml(t);
        } catch (Exception e) {
          log.error(e.getMessage(), e);
        }
      }
      model.setTitle(t);
    }

    // Description order with a query: summary highlight, then cached full-text highlights, then
    // the plain summary, then "". Without a query, t is the plain summary or null, which toHtml
    // turns into empty html.
    t = null;
    String summary = null;
    List text = values.get(ArchiveSchema.SUMMARY);
    if (text != null && text.size() > 0) {
      summary = (String) text.get(0);
      t = summary;
    }

    if (highlightQuery != null) {
      try {
        if (summary != null) {
          String[] frags = archive.getHighlights(hash, ArchiveSchema.SUMMARY, highlightQuery, t.length() + 35, 1);

          if (frags != null && frags.length > 0) {
            t = frags[0];
          } else {
            t = null;
          }
        }
        // This is also reached when the summary had no highlight fragment, because t was reset to
        // null above.
        if (t == null || "".equals(t)) {
          t = highlightsLookup.lookup(new ArchiveHashQuery(archive, hash, highlightQuery));
        }
        if (t == null || "".equals(t)) {
          if (summary != null) {
            t = summary;
          } else {
            t = "";
          }
        }
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
    model.setDescription(toHtml(t));

    List<Date> dates = values.get(ArchiveSchema.DATE);
    if (dates != null && dates.size() > 0) {
      model.setDate(localDateFormat.get().format(dates.get(0)));
    }

    List<String> subTypes = values.get(ArchiveSchema.CONTENT_SUB_TYPE);
    if (subTypes != null && subTypes.size() > 0) {
      model.setType(subTypes.get(0));
    }

    // Tags ending in "/" are skipped and the rest are joined with ", ", so ["a/", "a/b", "c"]
    // gives "a/b, c". If every tag ends in "/", an empty string is set.
    List<String> tags = values.get(ArchiveSchema.TAG);
    if (tags != null && tags.size() > 0) {
      boolean first = true;
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < tags.size(); i++) {
        String tag = tags.get(i);
        if (!tag.endsWith("/")) {
          if (first) {
            first = false;
          } else {
            builder.append(", ");
          }
          builder.append(tags.get(i));
        }
      }
      model.setTags(builder.toString());
    }

    List<String> thumb = values.get(ImageSchema.THUMBNAIL);
    boolean thumbed = false;
    if (thumb != null && thumb.size() > 0) {
      Hash thash = new Hash(thumb.get(0));

      try {
        ArchivedData thumbData = archive.getArchivedData(thash);

        if (thumbData != null) {
          // hasThumb is true before any image is set, because the image may arrive later through
          // the async callback.
          model.setHasThumb(true);
          BufferedImage bi = imageLookup.getIfCached(thumbData);
          // On a cache hit the image is set at once, and lookup returns the cached value; the
          // caller's callback is not invoked in this case.
          if (bi != null) {
            model.setThumb(imageLookup.lookup(thumbData));
          } else {
            asyncImageLookup.lookup(thumbData, new Callback<BufferedImage>() {
              public void callback(BufferedImage object)
              {
                model.setThumb(object);
                imageCallback.callback(object);
              }

              public void error(Throwable t)
              {
                imageCallback.error(t);
              }
            });
          }
        } else {
          model.setHasThumb(false);
        }
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }

    return model;
  }

  /**
   * Cache key for highlightsLookup. All three fields must be non-null, because hashCode and equals
   * dereference each of them.
   */
  public static class ArchiveHashQuery
  {
    private Archive archive;
    private Query query;
    private Hash hash;

    public ArchiveHashQuery(Archive archive, Hash hash, Query query)
    {
      this.archive = archive;
      this.hash = hash;
      this.query = query;
    }

    @Override
    public int hashCode()
    {
      return hash.hashCode() + archive.hashCode() + query.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
      if (o instanceof ArchiveHashQuery) {
        ArchiveHashQuery adq = (ArchiveHashQuery) o;
        return this.archive.equals(adq.archive) && this.hash.equals(adq.hash) && this.query.equals(adq.query);
      } else {
        return false;
      }
    }
  }
}
