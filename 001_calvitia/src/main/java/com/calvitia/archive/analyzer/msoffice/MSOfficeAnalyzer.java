/*
 * Extracts text and document metadata from Office files and stores them on the archived item.
 * Legacy binary files are opened as an OLE2 file system: the first recognised stream picks a POI
 * text extractor, and its text and summary fields are copied over. OpenXML files are read as a
 * zip, and each relevant part is handed to a SAX handler on a per-thread reader. Spreadsheet
 * sheets and presentation slides are collected by number and joined in numeric order at the end.
 * Any failure is logged, and the input stream is closed in every case.
 */
package com.calvitia.archive.analyzer.msoffice;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.poi.POIOLE2TextExtractor;
import org.apache.poi.hdgf.extractor.VisioTextExtractor;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hslf.extractor.PowerPointExtractor;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class MSOfficeAnalyzer extends DataAnalyzer {
	
	private static Logger log = LoggerFactory.getLogger(MSOfficeAnalyzer.class);
	
	/**
	 * One reader per thread, because doAnalysis reassigns its content handler for each part it
	 * parses. Validation is switched off, and loading of DTDs and external entities is disabled
	 * for every part.
	 */
	private static final ThreadLocal<XMLReader> localXMLReader = new ThreadLocal<XMLReader>() {
		@Override
		protected XMLReader initialValue() {
			try {
				XMLReader reader = XMLReaderFactory.createXMLReader();
				reader.setFeature("http://xml.org/sax/features/validation", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
				return reader;
			} catch (SAXException e) {
				log.error("Unable to configure XML reader ", e);
			}
			return null;
		}
	};

	/**
	 * Parses the created value from OpenXML core properties in the pattern
	 * yyyy-MM-dd'T'HH:mm:ss'Z' as UTC; it is kept per thread because SimpleDateFormat holds
	 * mutable parsing state.
	 */
	private static final ThreadLocal<DateFormat> localDateFormat = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sf.setTimeZone(TimeZone.getTimeZone("UTC"));
			return sf;
		}
	};

	final BooleanQuery query = new BooleanQuery();
	/**
	 * Every clause is SHOULD, so an item whose content subtype matches any one of these seven
	 * values is selected for analysis.
	 */
	public MSOfficeAnalyzer() {
		query.add(CONTENT_SUB_TYPE.getQuery("vnd.ms"), BooleanClause.Occur.SHOULD);
		query.add(CONTENT_SUB_TYPE.getQuery("vnd.ms-excel"), BooleanClause.Occur.SHOULD);
		query.add(CONTENT_SUB_TYPE.getQuery("vnd.ms-word"), BooleanClause.Occur.SHOULD);
		query.add(CONTENT_SUB_TYPE.getQuery("vnd.ms-powerpoint"), BooleanClause.Occur.SHOULD);
		query.add(CONTENT_SUB_TYPE.getQuery("vnd.openxmlformats-officedocument.spreadsheetml"), BooleanClause.Occur.SHOULD);
		query.add(CONTENT_SUB_TYPE.getQuery("vnd.openxmlformats-officedocument.wordprocessingml"), BooleanClause.Occur.SHOULD);
		query.add(CONTENT_SUB_TYPE.getQuery("vnd.openxmlformats-officedocument.presentationml"), BooleanClause.Occur.SHOULD);

	}
	
	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		XMLReader reader = localXMLReader.get();
		InputStream is = archivedData.getInputStream();
		
		try {
			// The subtype chooses the path: anything containing openxmlformats is unpacked as a
			// zip, and everything else is opened as an OLE2 compound file.
			String subtype = archivedData.getValue(CONTENT_SUB_TYPE);

			if (!subtype.contains("openxmlformats")) {
				POIFSFileSystem pfs = new POIFSFileSystem(is);
			
				// Walks the root entries in order and stops at the first document stream named for
				// Word, PowerPoint, Excel or Visio; if none matches, the extractor stays null and
				// nothing is stored.
				Iterator<?> entries = pfs.getRoot().getEntries();
				POIOLE2TextExtractor extractor = null;
				while (entries.hasNext()) {
					Entry entry = (Entry) entries.next();
					String name = entry.getName();
			
					if (entry instanceof DocumentEntry) {
						if ("WordDocument".equals(name)) {
							extractor = new WordExtractor(pfs);
						} else if ("PowerPoint Document".equals(name)) {
							extractor = new PowerPointExtractor(pfs);
						} else if ("Workbook".equals(name)) {
							extractor = new ExcelExtractor(pfs);
						}  else if ("VisioDocument".equals(name)) {
							extractor = new VisioTextExtractor(pfs);
						}
					}
					if (extractor != null) {
						break;
					}
				}
			
				if (extractor != null) {
					String text = extractor.getText();
					if (isNotEmpty(text)) {
						archivedData.setValue(TEXT, text);
					}
					SummaryInformation info = extractor.getSummaryInformation();
			
					if (isNotEmpty(info.getTitle())) {
						archivedData.setValue(TITLE, info.getTitle());
					}
			
					if (isNotEmpty(info.getAuthor())) {
						archivedData.setValue(CREATOR, info.getAuthor());
					}
			
					// The last author is stored as contributor only when it differs from the
					// author, so a document saved only by its creator gets no contributor.
					if (isNotEmpty(info.getLastAuthor()) && !info.getLastAuthor().equals(info.getAuthor())) {
						archivedData.setValue(CONTRIBUTOR, info.getLastAuthor());
					}
			
					if (isNotEmpty(info.getApplicationName())) {
						archivedData.setValue(GENERATOR, info.getApplicationName());
						// A generic vnd.ms subtype is narrowed using the application name. For
						// example, a name containing Excel turns it into vnd.ms-excel, while a
						// name matching none of the three leaves it unchanged.
						if ("vnd.ms".equals(archivedData.getValue(CONTENT_SUB_TYPE))) {
							if (info.getApplicationName().contains("Word")) {
								archivedData.setValue(CONTENT_SUB_TYPE, "vnd.ms-word");
							} else if (info.getApplicationName().contains("Excel")) {
								archivedData.setValue(CONTENT_SUB_TYPE, "vnd.ms-excel");
							} else if (info.getApplicationName().contains("PowerPoint")) {
								archivedData.setValue(CONTENT_SUB_TYPE, "vnd.ms-powerpoint");
							}
						}
					}
			
					if (info.getCreateDateTime() != null) {
						archivedData.setValue(DATE, info.getCreateDateTime());
					}
			
					if (isNotEmpty(info.getKeywords())) {
						// Splits on each run of characters that are not letters, marks, digits or
						// underscore, so "alpha, beta;gamma" gives alpha, beta and gamma. A
						// leading separator yields an empty first token, which the length check
						// drops.
						String[] keywords = info.getKeywords().split("[^\\p{L}\\p{M}\\p{N}_]+");
						for (String k : keywords) {
							k = k.trim();
							if (k.length() > 0) {
								archivedData.addValue(KEYWORD, k);
							}
						}
					}
			
					if (isNotEmpty(info.getSubject())) {
						archivedData.setValue(SUBJECT, info.getSubject());
					}
				}
			} else {
				// These stay null until a matching part appears, which is how the joins below tell
				// whether the file had sheets or slides at all.
				Map<Integer, String> slides = null;
				Map<Integer, ExcelSheet> sheets = null;
				List<String> sharedStrings = null;

				ZipInputStream zis = new ZipInputStream(is);
				ZipEntry entry = null;
				while ((entry = zis.getNextEntry()) != null) {
					if ("docProps/core.xml".equals(entry.getName())) { //Handle docProps/core.xml
						MSMetaHandler metaHandler = new MSMetaHandler();
						reader.setContentHandler(metaHandler);
						// The wrapper stops the parser from closing the zip stream when it
						// finishes this part, so getNextEntry can still move on to the following
						// entry.
						reader.parse(new InputSource(new ZipFilterInputStream(zis)));
						
						// The created value is parsed into a date and keywords are added one by
						// one. Every other tag becomes a text property named after the tag,
						// holding its first value.
						for (MSMetaHandler.Tag tag : metaHandler.values.keySet()) {
							switch (tag) {
							case created:
								List<String> ds = metaHandler.values.get(tag);
								if (ds.size() > 0) {
									Date date = localDateFormat.get().parse(ds.get(0));
									archivedData.setValue(DATE, date);
								}
								break;
							case keywords:
								List<String> ks = metaHandler.values.get(tag);
								for (String val : ks) {
									archivedData.addValue(KEYWORD, val);
								}
								break;
							default:
								List<String> vals = metaHandler.values.get(tag);
								if (vals.size() > 0) {
									archivedData.setValue(new Property<String>(tag.name(), ValueType.TEXT), vals.get(0));
								}
							}
						}
					
						//Handle word/document.xml
					} else if ("word/document.xml".equals(entry.getName())) {
						WordContentHandler handler = new WordContentHandler();
						reader.setContentHandler(handler);
						reader.parse(new InputSource(new ZipFilterInputStream(zis)));
						// The handler's text stays null when no body element was seen, and then
						// TEXT is left untouched.
						if (handler.getText() != null) {
							archivedData.setValue(TEXT, handler.getText());
						}
					} else if ("xl/sharedStrings.xml".equals(entry.getName())) {
						//Handle xl/sharedStrings.xml
						ExcelSharedStringContentHandler handler = new ExcelSharedStringContentHandler();
						reader.setContentHandler(handler);
						reader.parse(new InputSource(new ZipFilterInputStream(zis)));
						// Kept for the join below, because sheet cells refer to shared strings by
						// index and this part may come before or after the sheet parts in the zip.
						sharedStrings = handler.sharedStrings;
					} else if (entry.getName().startsWith("xl/worksheets/sheet") && entry.getName().endsWith(".xml")) {
						//Handle xl/worksheets/sheet*.xml
						String digits = entry.getName().replaceAll("[^\\d]", "");
						Integer page = Integer.valueOf(digits);
						ExcelSheetContentHandler handler = new ExcelSheetContentHandler();
						reader.setContentHandler(handler);
						reader.parse(new InputSource(new ZipFilterInputStream(zis)));
						if (sheets == null) {
							sheets = new HashMap<Integer, ExcelSheet>();
						}
						sheets.put(page, handler.sheet);
					} else if (entry.getName().startsWith("ppt/slides/slide") && entry.getName().endsWith(".xml")) {
						//Handle ppt/slides/slide*.xml
						String digits = entry.getName().replaceAll("[^\\d]", "");
						Integer page = Integer.valueOf(digits);
						PowerpointContentHandler handler = new PowerpointContentHandler();
						reader.setContentHandler(handler);
						reader.parse(new InputSource(new ZipFilterInputStream(zis)));
						if (slides == null) {
							slides = new HashMap<Integer, String>();
						}
						slides.put(page, handler.getText());
					}
				}
					
				// Sheets are joined in ascending number with CRLF between them, each rendered
				// through the shared strings collected above, and the result replaces any TEXT set
				// earlier.
				if (sheets != null) {
					List<Map.Entry<Integer,ExcelSheet>> list = new ArrayList<Map.Entry<Integer,ExcelSheet>>(sheets.entrySet());
					Collections.sort(list, new Comparator<Map.Entry<Integer,ExcelSheet>>() {
						@Override
						public int compare(Map.Entry<Integer,ExcelSheet> o1, Map.Entry<Integer,ExcelSheet> o2) {
							int diff = o1.getKey() - o2.getKey();
							if (diff < 0) return -1;
							if (diff > 0) return 1;
							return 0;
						}
					});
			
					StringBuilder builder = new StringBuilder();
					boolean first = true;
					for (Map.Entry<Integer, ExcelSheet> sheet : list) {
						if (!first) {
							builder.append("\r\n");
						}
						first = false;
						builder.append(sheet.getValue().toString(sharedStrings));
					}
					archivedData.setValue(TEXT, builder.toString());
				}
			
				if (slides != null) {
					// Slide texts are joined in ascending slide number, separated by CRLF, in the
					// same way as sheets.
					List<Map.Entry<Integer,String>> list = new ArrayList<Map.Entry<Integer,String>>(slides.entrySet());
					Collections.sort(list, new Comparator<Map.Entry<Integer,String>>() {
						@Override
						public int compare(Map.Entry<Integer,String> o1, Map.Entry<Integer,String> o2) {
							int diff = o1.getKey() - o2.getKey();
							if (diff < 0) return -1;
							if (diff > 0) return 1;
							return 0;
						}
					});
			
					StringBuilder builder = new StringBuilder();
					boolean first = true;
					for (Map.Entry<Integer, String> sheet : list) {
						if (!first) {
							builder.append("\r\n");
						}
						first = false;
						builder.append(sheet.getValue());
					}
					archivedData.setValue(TEXT, builder.toString());
				}
				
			}
		} catch (Exception e) {
			// Errors are logged rather than rethrown, so values set before the failure remain on
			// the item.
			log.error("MSOffice analysis error", e);
		} finally {
			is.close();
		}		
	}

	@Override
	protected Query getDataQuery() {
		// Returns the single query instance built in the constructor.
		return query;
	}
	
	@Override
	protected Integer getVersion() {
		return 1;
	}

}
