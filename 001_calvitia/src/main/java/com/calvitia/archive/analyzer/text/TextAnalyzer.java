/*
 * Reads plain-text content into the TEXT value through a BOM-aware reader using the recorded
 * character encoding, reading at most 2,000,000 characters.
 */
package com.calvitia.archive.analyzer.text;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;
import com.calvitia.io.BOMReader;

import java.io.InputStream;
import java.io.Reader;

import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextAnalyzer extends DataAnalyzer {
	
	private static Logger log = LoggerFactory.getLogger(TextAnalyzer.class);
	
	private Query query = CONTENT_SUB_TYPE.getQuery("plain");

	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		String encoding = archivedData.getValue(CHARACTER_ENCODING);
		Long length = archivedData.getValue(CONTENT_LENGTH);
		// Without a recorded CONTENT_LENGTH the buffer is sized at the cap.
		int len =(length!=null)?length.intValue():2000000;
		
		//cap the amount of text read
		if(len>2000000)
			len = 2000000;
		
		char[] buffer = new char[len];
		
		int c=0,o=0;
		InputStream is = archivedData.getInputStream();
		try{
			Reader reader = new BOMReader(is, encoding);
			// A single read may return fewer chars than asked for, so this loops until the buffer
			// is full or the reader reports end of stream; o ends as the count actually read.
			while(o< len && (c=reader.read(buffer, o, len-o))!=-1){
				o+=c;
			}
		}finally{
			is.close();
		}
		// Only the o chars filled are kept, so content shorter than the buffer yields a shorter
		// string.
		archivedData.setValue(TEXT, new String(buffer,0,o));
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
