/*
 * Extracts page metadata, body text and, when enabled, image and link references from archived
 * HTML, and stores them as properties on the archived item. doAnalysis decodes the stream with the
 * item's recorded character encoding through a BOMReader. getHandler runs this thread's TagSoup
 * parser with a fresh HTMLHandler, and doAnalysis then copies what the handler collected onto the
 * item. getDataQuery limits the analyzer to items whose content subtype is "html".
 */
package com.calvitia.archive.analyzer.html;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.io.BOMReader;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.lucene.search.Query;
import org.ccil.cowan.tagsoup.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HTMLAnalyzer extends DataAnalyzer  implements HTMLSchema {

	private static Logger log = LoggerFactory.getLogger(HTMLAnalyzer.class);

	/**
	 * Built once when the class loads and returned on every getDataQuery call.
	 */
	private static Query query = CONTENT_SUB_TYPE.getQuery("html");
	
	/**
	 * Each thread creates one Parser on first use and reuses it, so concurrent analyses never
	 * share a parser's state.
	 */
	private static ThreadLocal<Parser> localParser = new ThreadLocal<Parser>() {
	    @Override
	    protected Parser initialValue() {
	        Parser parser = new Parser();
	        return parser;
	    }
	};

	/**
	 * Both flags start off, so the handler's image and link lists are discarded until a setter
	 * turns them on.
	 */
	private boolean recordingImages = false;
	
	private boolean recordingLinks = false;
	
	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		
		String encoding = archivedData.getValue(CHARACTER_ENCODING);
		
		// set up InputSource for XML parser.
		InputStream is = archivedData.getInputStream();
		HTMLHandler handler;
		try {
			
			Reader reader=new BOMReader(is, encoding);		
			handler = getHandler(reader);
			
		} finally {
			// The stream is closed even when parsing throws; the exception then leaves doAnalysis
			// before any property is written.
			is.close();
		}
		
		// Create and store properties
		for (HTMLHandler.Tag tag:handler.values.keySet()) {
			String val = handler.values.get(tag);
			switch (tag) {
			// Only language maps to the shared LANGUAGE property; every other tag becomes a TEXT
			// property named after the constant, so Tag.creator is stored as "creator".
			case language:
				archivedData.setValue(LANGUAGE, val);
				break;
			default:
				archivedData.setValue(new Property<String>(tag.name(), ValueType.TEXT), val);
			}
		}
		
		if (isRecordingImages()) {
			for (String ref:handler.images) {
				archivedData.addValue(IMAGE_URL, ref);
			}
		}

		if (isRecordingLinks()) {
			for (String ref:handler.links) {
				archivedData.addValue(LINK_URL, ref);
			}
		}
	}

	/**
	 * Parse the reader into an {@link HTMLHandler}
	 */
	public static HTMLHandler getHandler(Reader reader) throws SAXException, IOException {
		// The parser is reused, but each call gives it a new handler, so results from one document
		// never carry into the next.
		Parser parser = localParser.get();
		HTMLHandler handler = new HTMLHandler();
		parser.setContentHandler(handler);
		parser.parse(new InputSource(reader));
		return handler;
	}
	
	@Override
	protected Query getDataQuery() {
		return query;
	}

	@Override
	protected Integer getVersion() {
		return 1;
	}

	public void setRecordingImages(boolean recordingImages) {
		this.recordingImages = recordingImages;
	}

	public boolean isRecordingImages() {
		return recordingImages;
	}

	public void setRecordingLinks(boolean recordingLinks) {
		this.recordingLinks = recordingLinks;
	}

	public boolean isRecordingLinks() {
		return recordingLinks;
	}

}
