/*
 * Pulls title, description and text out of XML data with a SAX parser. Each thread keeps one
 * XMLReader that does not validate and loads no external DTD or entities. Each analysis wraps the
 * data in a BOMReader using the stored CHARACTER_ENCODING. A fresh handler from makeHandler is
 * installed, and its results are copied onto the entry when non-empty. recordingAttributes is
 * passed to every handler made afterwards, and subclasses can supply their own handler.
 */
package com.calvitia.archive.analyzer.xml;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.io.BOMReader;

import java.io.InputStream;
import java.io.Reader;

import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Extracts title, description and text from XML data.
 */
public class XMLAnalyzer extends DataAnalyzer
{
	private final static Logger log = LoggerFactory.getLogger(XMLAnalyzer.class);

	/**
	 * Built from CONTENT_SUB_TYPE with the value "xml" and handed out by getDataQuery.
	 */
	private static Query query = CONTENT_SUB_TYPE.getQuery("xml");

	/**
	 * Each thread has its own reader
	 */
	private static final ThreadLocal<XMLReader> localXMLReader = new ThreadLocal<XMLReader>()
	{
		@Override
		protected XMLReader initialValue()
		{
			try
			{
				XMLReader reader = XMLReaderFactory.createXMLReader();
				// Validation, DTD grammar loading and external DTD, general and parameter entities
				// are all switched off, so parsing reads only the data itself.
				reader.setFeature("http://xml.org/sax/features/validation",false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar",false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
				reader.setFeature("http://xml.org/sax/features/external-general-entities",false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
				return reader;
			}
			catch (SAXException e)
			{
				log.error("Unable to configure XML reader", e);
				// The null becomes that thread's stored reader value.
				return null;
			}
		}
	};

	protected boolean recordingAttributes = false;

	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception
	{
		String encoding = archivedData.getValue(CHARACTER_ENCODING);

		InputStream is = archivedData.getInputStream();
		XMLHandler handler;
		try
		{
			Reader reader = new BOMReader(is, encoding);
			XMLReader xr = localXMLReader.get();
			// The reader is reused across calls on the same thread, so a new handler replaces the
			// previous one before each parse.
			handler = makeHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(reader));
		}
		finally
		{
			// The stream is closed even when parsing throws, and the exception then skips the
			// result copying.
			is.close();
		}

		// set data
		String title = handler.getTitle();
		if(isNotEmpty(title)) archivedData.setValue(TITLE, title);

		String description = handler.getDescription();
		if(isNotEmpty(description)) archivedData.setValue(DESCRIPTION, description);

		String text = handler.getText();
		if(isNotEmpty(text)) archivedData.setValue(TEXT, text);
	}

	/**
	 * Creates a new handler for parsing.
	 */
	protected XMLHandler makeHandler()
	{
		return new XMLHandler(recordingAttributes);
	}

	@Override
	protected Query getDataQuery()
	{
		return query;
	}

	@Override
	protected Integer getVersion()
	{
		return 1;
	}

	public void setRecordingAttributes(boolean recordingAttributes)
	{
		this.recordingAttributes = recordingAttributes;
	}

	public boolean isRecordingAttributes()
	{
		return recordingAttributes;
	}
}
