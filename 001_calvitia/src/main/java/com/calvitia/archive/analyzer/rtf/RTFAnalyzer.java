/*
 * Extracts plain text from RTF content by parsing the archived stream into a Swing styled document
 * and storing all of its text as the TEXT value.
 */
package com.calvitia.archive.analyzer.rtf;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;

import java.io.InputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.lucene.search.Query;

public class RTFAnalyzer extends DataAnalyzer {

	private Query query = CONTENT_SUB_TYPE.getQuery("rtf");

	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {

		DefaultStyledDocument styledDoc = new DefaultStyledDocument();
		InputStream is = archivedData.getInputStream();
		try{
			// Inserts at offset 0 of the new empty document; the stream is closed in the finally
			// block even when parsing throws.
			new RTFEditorKit().read(is, styledDoc, 0);
		}finally{
			is.close();
		}
		archivedData.setValue(TEXT, styledDoc.getText(0, styledDoc.getLength()));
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
