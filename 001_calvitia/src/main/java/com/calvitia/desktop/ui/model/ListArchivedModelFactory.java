/*
 * Builds and caches the display models for archived items in a list, with query highlights and
 * thumbnails. The public getListArchivedModel looks up a soft-cached model keyed by archive,
 * archive version, hash and highlight query. On a miss, the private builder reads the metadata,
 * follows a reference to its referent, and formats the title, summary, description, date, size,
 * type and tags into HTML or plain strings. Thumbnails are decoded separately: taken from a soft
 * image cache when present, otherwise loaded on a prioritized background pool and pushed into the
 * model and the caller's callback.
 */
package com.calvitia.desktop.ui.model;

import com.calvitia.archive.Archive;
import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.analyzer.image.ImageSchema;
import com.calvitia.archive.analyzer.image.ImageUtil;
import com.calvitia.desktop.config.ArchiveConfig;
import com.calvitia.desktop.util.TypeIdentifier;
import com.calvitia.hash.Hash;
import com.calvitia.lookup.AsyncLookup;
import com.calvitia.lookup.Callback;
import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.SoftLookupCache;
import com.calvitia.metadata.Property;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListArchivedModelFactory
{
	/**
	 * Cache key for built models; cv records the archive version when the key is built, so a key
	 * made after the archive changes does not match models built earlier.
	 */
	public static class ArchiveHashQuery
	{
		private Archive archive;
		private Query query;
		private Hash hash;
		private long cv;
		
		public ArchiveHashQuery(Archive archive, Hash hash, Query query)
		{
			this.archive = archive;
			this.hash = hash;
			this.query = query;
			this.cv = archive.getCurrentVersion();
		}
		
		public int hashCode()
		{
			// Folds the 64-bit version into an int the same way Long.hashCode does; a null query
			// adds the constant 1399 instead of a query hash.
			return hash.hashCode() + archive.hashCode() - (int)(cv ^ (cv >>> 32))
					+ (query == null ? 1399 : query.hashCode());
		}
		
		public boolean equals(Object o)
		{
			if(o instanceof ArchiveHashQuery)
			{
				ArchiveHashQuery adq = (ArchiveHashQuery)o;
				// Keys match only for equal archives with the same current version, equal hashes,
				// and equal queries, where two null queries count as equal.
				return archive.equals(adq.archive) && (archive.getCurrentVersion() == adq.archive.getCurrentVersion())
						&& hash.equals(adq.hash) && (query == null ? adq.query == null : query.equals(adq.query));
			}
			return false;
		}
	}
	
	private static Logger log = LoggerFactory.getLogger(ListArchivedModelFactory.class);
	
	/**
	 * Decoded images keyed by their archived data; the soft cache may drop entries under memory
	 * pressure, and they are then reread through ImageUtil.
	 */
	private static SoftLookupCache<ArchivedData, BufferedImage> imageLookup =
		new SoftLookupCache<ArchivedData, BufferedImage>(new Lookup<ArchivedData, BufferedImage>()
			{
				public BufferedImage lookup(ArchivedData data) throws Exception
				{
					return ImageUtil.readImage(data);
				}
			});
	
	/**
	 * Background image decoding: tasks wait in a priority queue, and the worker threads are
	 * daemons, so pending loads never keep the application from exiting.
	 */
	private static AsyncLookup<ArchivedData, BufferedImage> asyncImageLookup =
		new AsyncLookup<ArchivedData, BufferedImage>(imageLookup,
				new ThreadPoolExecutor(1, Runtime.getRuntime().availableProcessors() * 4, 60, TimeUnit.SECONDS,
					new PriorityBlockingQueue<Runnable>(),
					new ThreadFactory()
					{
						public Thread newThread(Runnable runnable)
						{
							Thread thread = new Thread(runnable);
							thread.setDaemon(true);
							thread.setName("Async Image Lookup " + thread.getName());
							return thread;
						}
					},
					new ThreadPoolExecutor.DiscardOldestPolicy()));
	
	/**
	 * On a miss, the model is built by the private builder below, and the result is kept softly
	 * under the key.
	 */
	private static Lookup<ArchiveHashQuery, ListArchivedModel> modelLookup =
		new SoftLookupCache<ArchiveHashQuery, ListArchivedModel>(
			new Lookup<ArchiveHashQuery, ListArchivedModel>()
			{
				public ListArchivedModel lookup(ArchiveHashQuery key) throws Exception
				{
					return getListArchivedModel(key.archive, key.hash, key.query);
				}
			});
	
	/**
	 * Fields shown for an item; the thumbnail entry holds the hash of separate image data, not the
	 * image itself.
	 */
	private static List<Property> fields = new ArrayList<Property>();
	
	static
	{
		fields.add(ArchiveSchema.TITLE);
		fields.add(ArchiveSchema.DESCRIPTION);
		fields.add(ArchiveSchema.TAG);
		fields.add(ArchiveSchema.SUMMARY);
		fields.add(ArchiveSchema.DATE);
		fields.add(ArchiveSchema.CONTENT_TYPE);
		fields.add(ArchiveSchema.CONTENT_SUB_TYPE);
		fields.add(ArchiveSchema.CONTENT_LENGTH);
		fields.add(ImageSchema.THUMBNAIL);
	}
	
	private static List<Property> referenceFields;
	
	static
	{
		// Adds context and referent hash, so one metadata read serves both a reference object and
		// a plain item.
		referenceFields = new ArrayList<Property>();
		referenceFields.add(ArchiveSchema.CONTEXT);
		referenceFields.add(ArchiveSchema.REFERENT_HASH);
		referenceFields.addAll(fields);
	}
	
	/**
	 * DateFormat and DecimalFormat instances are not safe to share between threads, so each thread
	 * gets its own copy.
	 */
	private static ThreadLocal<DateFormat> localDateFormat =
		new ThreadLocal<DateFormat>()
		{
			public DateFormat initialValue()
			{
				return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			}
		};
	
	private static ThreadLocal<DecimalFormat> localDecimalFormat =
		new ThreadLocal<DecimalFormat>()
		{
			public DecimalFormat initialValue()
			{
				// At most one decimal digit: 2000 gives "2" and 2.5 gives "2.5".
				return new DecimalFormat("0.#");
			}
		};
		
	private static String toHtml(String text)
	{
		// A null text becomes an empty html element rather than the string "null".
		if(text == null) text = "";
		return "<html>" + text + "</html>";
	}
	
	/**
	 * Asks for up to two fragments of about 140 characters from the body text and joins them with
	 * " ... ". A leading ellipsis is added when the first fragment starts with whitespace, and a
	 * trailing one when the last ends with it; e.g. ["foo", " bar "] gives "foo ...  bar ...".
	 * Returns null when there are no fragments.
	 */
	public static String getHighlights(Archive archive, Hash hash, Query query) throws Exception
	{
		String h = null;
		
		String[] frags = archive.getHighlights(hash, ArchiveSchema.TEXT, query, 140, 2);
		if(frags != null && frags.length > 0)
		{
			StringBuilder builder = new StringBuilder();
			boolean first = true;
			String s = null;
			
			for(int x = 0; x < frags.length; x++)
			{
				s = frags[x];
				
				if(first)
				{
					first = false;
					
					if(Character.isWhitespace(s.charAt(0)))
					{
						builder.append("...");
					}
				}
				else
				{
					builder.append(" ... ");
				}
				
				builder.append(s);
			}
			
			if(s.length() > 0 && Character.isWhitespace(s.charAt(s.length() - 1)))
			{
				builder.append("...");
			}
			
			h = builder.toString();
		}
		
		return h;
	}
	
	public static ListArchivedModel getListArchivedModel(ArchiveConfig config, Hash hash, Query highlightQuery,
			final Callback<BufferedImage> imageCallback, long priority)
	{
		try
		{
			Archive archive = config.getArchiveManager().getArchive();
			final ListArchivedModel model = modelLookup.lookup(new ArchiveHashQuery(archive, hash, highlightQuery));
			
			// Only the thumbnail's data is cached in the model; the decoded image is filled in
			// lazily, so a model may be returned before its thumbnail exists.
			if(model.getHasThumb())
			{
				BufferedImage thumb = model.getThumb();
				if(thumb == null)
				{
					// Checks the image cache first, so a thumbnail that is already decoded is set
					// synchronously, without a background round trip.
					thumb = imageLookup.getIfCached(model.getThumbData());
					
					if(thumb != null)
					{
						model.setThumb(thumb);
					}
					else
					{
						// The model's thumbnail is set even when the caller passed no callback;
						// without a callback, isNeeded answers true, so the load is never skipped.
						asyncImageLookup.lookup(model.getThumbData(), new Callback<BufferedImage>()
							{
								public void callback(BufferedImage object)
								{
									model.setThumb(object);
									if(imageCallback != null && object != null) imageCallback.callback(object);
								}
								
								public void error(Throwable t)
								{
									if(imageCallback != null) imageCallback.error(t);
								}
								
								public boolean isNeeded()
								{
									if(imageCallback != null) return imageCallback.isNeeded();
									return true;
								}
							}, priority);
					}
				}
			}
			
			return model;
		}
		catch(Exception e)
		{
			log.error("Error getting ListArchivedModel", e);
			// The error is logged with its stack trace first, because the rethrown exception keeps
			// only the message.
			throw new RuntimeException(e.getMessage());
		}
	}
	
	private static ListArchivedModel getListArchivedModel(Archive archive, Hash hash, Query highlightQuery)
	{
		ListArchivedModel model = new ListArchivedModel();
		
		Map<Property, List> values;
		
		// Read the fields together with the context and referent hash of a reference object
		try
		{
			// Reads the reference fields together with the normal fields in one call, for the case
			// where this hash is not a reference.
			values = archive.getMetadataValueMap(hash, referenceFields);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		
		// Set the context to the first value of context, if there is one
		List<String> contexts = values.get(ArchiveSchema.CONTEXT);
		if(contexts != null && contexts.size() > 0)
		{
			model.setContext(contexts.get(0));
		}
		
		// If this has a referent hash, get the values for that instead
		List rhash = values.get(ArchiveSchema.REFERENT_HASH);
		if(rhash != null && rhash.size() > 0)
		{
			// From here on, the referent's hash is used for all reads and highlights, while the
			// context stays the one read from the reference.
			hash = new Hash((String)rhash.get(0));
			
			try
			{
				values = archive.getMetadataValueMap(hash, fields);
			}
			catch(IOException e)
			{
				throw new RuntimeException(e);
			}
		}
		
		// Set the title to the first value of title, highlighted from the title or name when querying
		String t = null;
		List titles = values.get(ArchiveSchema.TITLE);
		
		if(titles != null && titles.size() > 0)
		{
			t = (String)titles.get(0);
		}
		
		if(t != null)
		{
			if(highlightQuery != null)
			{
				try
				{
					// Fragment length is the title length plus 35, so the whole title fits in one
					// fragment; when the title does not match, the name field is tried.
					String[] frags = archive.getHighlights(hash, ArchiveSchema.TITLE, highlightQuery, t.length() + 35, 1);
					if(frags != null && frags.length > 0)
					{
						t = frags[0];
					}
					else
					{
						frags = archive.getHighlights(hash, ArchiveSchema.NAME, highlightQuery, t.length() + 35, 1);
						
						if(frags != null && frags.length > 0)
						{
							t = frags[0];
						}
					}
					
					// Only highlighted titles are wrapped as html; without a query, the title
					// stays plain text.
					t = toHtml(t);
				}
				catch(Exception e)
				{
					log.error(e.getMessage(), e);
				}
			}
			
			model.setTitle(t);
		}
		
		// Set the summary to the first value of summary, or a segment of text matching from the highlights
		t = null;
		boolean summaryMatchesQuery = false;
		String summary = null;
		
		List text = values.get(ArchiveSchema.SUMMARY);
		if(text != null && text.size() > 0)
		{
			t = summary = (String)text.get(0);
		}
		
		if(highlightQuery != null)
		{
			try
			{
				if(summary != null)
				{
					String[] frags = archive.getHighlights(hash, ArchiveSchema.SUMMARY, highlightQuery, 160, 1);
					if(frags != null && frags.length > 0)
					{
						t = frags[0];
					}
					else
					{
						// A summary that does not match the query is cleared, so highlights from
						// the body text can be tried in its place.
						t = null;
					}
				}
				
				if(t == null || "".equals(t))
				{
					t = getHighlights(archive, hash, highlightQuery);
				}
				
				// With nothing matched, falls back to the stored summary or an empty string;
				// summaryMatchesQuery is set only when some highlight was found.
				if(t == null || "".equals(t))
				{
					if(summary != null) t = summary;
					else t = "";
				}
				else
				{
					summaryMatchesQuery = true;
				}
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
		
		// The summary is always set; a null text gives empty html.
		model.setSummary(toHtml(t));
		
		// Set the description to the first value of description, or its highlighted segment when querying;
		// an unmatched description is kept only if the summary did not match
		t = null;
		String description = null;
		List descs = values.get(ArchiveSchema.DESCRIPTION);
		if(descs != null && descs.size() > 0)
		{
			t = description = (String)descs.get(0);
		}
		
		if(highlightQuery != null)
		{
			try
			{
				if(description != null)
				{
					String[] frags = archive.getHighlights(hash, ArchiveSchema.DESCRIPTION, highlightQuery, 160, 1);
					if(frags != null && frags.length > 0)
					{
						t = frags[0];
					}
					else
					{
						t = null;
					}
				}
				
				if(t == null || "".equals(t))
				{
					if(!summaryMatchesQuery && description != null)
					{
						t = description;
					}
				}
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
		
		// A null description stays null instead of becoming empty html.
		model.setDescription(t == null ? t : toHtml(t));
		
		// Set the date to the first value of date
		List<Date> dates = values.get(ArchiveSchema.DATE);
		if(dates != null && dates.size() > 0)
		{
			model.setDate(localDateFormat.get().format(dates.get(0)));
		}
		
		// Set the size to the first value of content length
		List<Long> sizes = values.get(ArchiveSchema.CONTENT_LENGTH);
		if(sizes != null && sizes.size() > 0)
		{
			String size = null;
			Long bytes = sizes.get(0);
			
			// Units step by powers of 1000: 1,536,000 bytes becomes 1.536 and prints as "1.5 MB".
			if(bytes < 1000)
			{
				size = localDecimalFormat.get().format(bytes).concat(" bytes");
			}
			else if(bytes < 1000000)
			{
				size = localDecimalFormat.get().format(bytes / 1000d).concat(" KB");
			}
			else if(bytes < 1000000000)
			{
				size = localDecimalFormat.get().format(bytes / 1000000d).concat(" MB");
			}
			else
			{
				size = localDecimalFormat.get().format(bytes / 1000000000d).concat(" GB");
			}
			
			model.setSize(size);
		}
		
		// Set the type to the identified type of content type and content sub type
		List<String> types = values.get(ArchiveSchema.CONTENT_TYPE);
		List<String> subTypes = values.get(ArchiveSchema.CONTENT_SUB_TYPE);
		
		// A type is set only when a sub type exists; a content type without a sub type leaves the
		// type unset.
		if(subTypes != null && subTypes.size() > 0)
		{
			if(types != null && types.size() > 0)
			{
				model.setType(TypeIdentifier.identifyType(types.get(0), subTypes.get(0)));
			}
			else
			{
				model.setType(subTypes.get(0));
			}
		}
		
		// Set the tags to all of the tags not ending in "/", separated by commas
		List<String> tags = values.get(ArchiveSchema.TAG);
		if(tags != null && tags.size() > 0)
		{
			boolean first = true;
			StringBuilder builder = new StringBuilder();
			
			for(int i = 0; i < tags.size(); i++)
			{
				String tag = tags.get(i);
				// Tags ending in "/" are skipped; if every tag is skipped, the tags string is
				// empty rather than null.
				if(!tag.endsWith("/"))
				{
					if(first) first = false;
					else builder.append(", ");
					
					builder.append(tags.get(i));
				}
			}
			
			model.setTags(builder.toString());
		}
		
		// Set the thumbnail data to be retrieved back at the calling method so we can handle it asynchronously
		List<String> thumb = values.get(ImageSchema.THUMBNAIL);
		boolean thumbed = false;
		
		if(thumb != null && thumb.size() > 0)
		{
			Hash thash = new Hash(thumb.get(0));
			
			try
			{
				// Only the archived data is fetched here; decoding happens later, in the public
				// method, through the image lookups.
				ArchivedData thumbData = archive.getArchivedData(thash);
				if(thumbData != null)
				{
					model.setHasThumb(true);
					model.setThumbData(thumbData);
				}
				else
				{
					model.setHasThumb(false);
				}
			}
			catch(Exception e)
			{
				// If fetching the thumbnail data fails, the error is logged and hasThumb is not
				// set here, so the model keeps its default.
				log.error(e.getMessage(), e);
			}
		}
		
		return model;
	}
}
