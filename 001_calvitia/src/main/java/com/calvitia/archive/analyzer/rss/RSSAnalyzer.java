package com.calvitia.archive.analyzer.rss;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.analyzer.html.HTMLAnalyzer;
import com.calvitia.archive.analyzer.html.HTMLHandler;
import com.calvitia.archive.analyzer.xml.XMLAnalyzer;
import com.calvitia.archive.analyzer.xml.XMLHandler;

import java.io.Reader;
import java.io.StringReader;

import org.apache.lucene.search.Query;

public class RSSAnalyzer extends XMLAnalyzer {

	private static Query query = CONTENT_SUB_TYPE.getQuery("rss+xml");

	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		// The parent class must run first because it fills TEXT with the feed's XML text, which
		// the next steps clean of HTML.
		super.doAnalysis(archivedData);
		//now super has set the TEXT field to just the text of the XML
		//it may contain some HTML that we should remove
		String text = archivedData.getValue(TEXT);
		if(isNotEmpty(text)) {
			Reader reader = new StringReader(text);
			text = HTMLAnalyzer.getHandler(reader).values.get(HTMLHandler.Tag.text);
			// If stripping the HTML leaves nothing, the parent's XML text is kept rather than
			// replaced with an empty value.
			if(isNotEmpty(text))
				archivedData.setValue(TEXT, text);
		}
	}

	@Override
	protected XMLHandler makeHandler()
	{
		return new RSSHandler(recordingAttributes);
	}

	@Override
	protected Query getDataQuery() {
		return query;
	}

	@Override
	protected Integer getVersion()
	{
		return 1;
	}

}
