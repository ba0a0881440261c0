/*
 * Reads an OpenDocument or OpenOffice.org 1 zip entry by entry from the data's stream. content.xml
 * goes through OpenOfficeContentHandler and becomes TEXT; meta.xml goes through
 * OpenOfficeMetaHandler and fills title, subject, description, generator, creator, contributor,
 * keywords and date. One SAX reader serves both entries and gets a fresh handler before each
 * parse, so the order of the entries does not matter. getDataQuery hands out the query built in
 * the constructor, which picks out data of the listed sub types.
 */
package com.calvitia.archive.analyzer.openoffice;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.archive.analyzer.msoffice.ZipFilterInputStream;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Indexes the text (content.xml) and the metadata (meta.xml) of OpenDocument and OpenOffice.org 1 files.
 */
public class OpenOfficeAnalyzer extends DataAnalyzer {

	private static Logger log = LoggerFactory.getLogger(OpenOfficeAnalyzer.class);

	private static final String[] subTypes = { "vnd.oasis.opendocument.text", "vnd.oasis.opendocument.text-template",
			"vnd.oasis.opendocument.spreadsheet", "vnd.oasis.opendocument.spreadsheet-template",
			"vnd.oasis.opendocument.presentation", "vnd.oasis.opendocument.presentation-template",
			"vnd.oasis.opendocument.graphics", "vnd.oasis.opendocument.graphics-template",
			"vnd.oasis.opendocument.formula", "vnd.sun.xml.writer", "vnd.sun.xml.calc", "vnd.sun.xml.impress",
			"vnd.sun.xml.draw", "vnd.sun.xml.math" };

	/**
	 * One SHOULD clause per entry of subTypes, so data matches when its sub type equals any one of
	 * them.
	 */
	final BooleanQuery query = new BooleanQuery();

	public OpenOfficeAnalyzer() {
		for (String subType : subTypes) {
			query.add(CONTENT_SUB_TYPE.getQuery(subType), BooleanClause.Occur.SHOULD);
		}
	}

	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		InputStream is = archivedData.getInputStream();
		try {
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// Turns off loading of external DTDs and external entities, so the parse reads only
			// the bytes of the zip entry.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if ("content.xml".equals(entry.getName())) {
					OpenOfficeContentHandler handler = new OpenOfficeContentHandler();
					reader.setContentHandler(handler);
					reader.parse(new InputSource(new ZipFilterInputStream(zis)));
					// An empty or missing body leaves TEXT untouched rather than storing an empty
					// value.
					if (isNotEmpty(handler.getText())) {
						archivedData.setValue(TEXT, handler.getText());
					}
				} else if ("meta.xml".equals(entry.getName())) {
					OpenOfficeMetaHandler handler = new OpenOfficeMetaHandler();
					reader.setContentHandler(handler);
					reader.parse(new InputSource(new ZipFilterInputStream(zis)));
					setMetadata(archivedData, handler);
				}
			}
		} catch (Exception e) {
			log.error("OpenOffice analysis error", e);
		} finally {
			is.close();
		}
	}

	private void setMetadata(ArchivedData archivedData, OpenOfficeMetaHandler meta) throws Exception {
		String title = meta.get("title");
		if (isNotEmpty(title)) archivedData.setValue(TITLE, title);
		String subject = meta.get("subject");
		if (isNotEmpty(subject)) archivedData.setValue(SUBJECT, subject);
		String description = meta.get("description");
		if (isNotEmpty(description)) archivedData.setValue(DESCRIPTION, description);
		String generator = meta.get("generator");
		if (isNotEmpty(generator)) archivedData.setValue(GENERATOR, generator);

		// the initial creator made the document, the creator last changed it
		String creator = meta.get("initial-creator");
		String lastCreator = meta.get("creator");
		// Worked cases: initial-creator A and creator B give CREATOR A and CONTRIBUTOR B. Both A
		// give only CREATOR A. No initial creator gives CREATOR B.
		if (isNotEmpty(creator)) {
			archivedData.setValue(CREATOR, creator);
			if (isNotEmpty(lastCreator) && !lastCreator.equals(creator)) {
				archivedData.setValue(CONTRIBUTOR, lastCreator);
			}
		} else if (isNotEmpty(lastCreator)) {
			archivedData.setValue(CREATOR, lastCreator);
		}

		// Keywords come from the handler's list of values, and each is added rather than set, so
		// all of them are kept.
		List<String> keywords = meta.values.get("keyword");
		if (keywords != null) {
			for (String keyword : keywords) {
				archivedData.addValue(KEYWORD, keyword);
			}
		}

		String date = meta.get("creation-date");
		if (date == null) date = meta.get("date");
		// creation-date wins over date. Only the first 19 characters are parsed, in the default
		// time zone, so 2009-03-14T10:15:30.45 is read as 2009-03-14T10:15:30. Shorter values are
		// skipped.
		if (date != null && date.length() >= 19) {
			archivedData.setValue(DATE, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date.substring(0, 19)));
		}
	}

	@Override
	protected Query getDataQuery() {
		return query;
	}

	@Override
	protected Integer getVersion() {
		return 1;
	}
}
