/*
 * Guesses the character encoding of archived records that look textual, using the
 * juniversalchardet detector, and stores it under CHARACTER_ENCODING. The constructor builds the
 * Lucene query that picks which records reach doAnalysis. doAnalysis streams the data through a
 * per-thread detector and also tracks whether every byte seen is 7-bit, falling back to "ASCII"
 * when the detector gives no answer. Generic octet-stream records that turn out to be text are
 * relabelled text/plain.
 */
package com.calvitia.archive.analyzer.encoding;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;

import java.io.InputStream;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.mozilla.universalchardet.UniversalDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CharacterEncodingAnalyzer extends DataAnalyzer {
	
	private static Logger log = LoggerFactory.getLogger(CharacterEncodingAnalyzer.class);
	
	/**
	 * One detector per thread, reset on every get(), so each analysis starts clean and concurrent
	 * analyses never share detector state.
	 */
	private static ThreadLocal<UniversalDetector> localDetector = new ThreadLocal<UniversalDetector>() {
		@Override
		protected UniversalDetector initialValue() {
			return new UniversalDetector(null);
		}
		@Override
		public UniversalDetector get() {
			UniversalDetector detector = super.get();
			detector.reset();
			return detector;
		}
	};
	
	private BooleanQuery query = new BooleanQuery();
	
	/**
	 * With no MUST clause, Lucene requires at least one SHOULD clause to match: main type text,
	 * parent text/xml or subtype octet-stream. Any rtf subtype is excluded.
	 */
	public CharacterEncodingAnalyzer() {
		query.add(CONTENT_TYPE.getQuery("text"), BooleanClause.Occur.SHOULD);
		query.add(CONTENT_SUB_TYPE.getQuery("rtf"), BooleanClause.Occur.MUST_NOT);
		query.add(CONTENT_PARENT_TYPE.getQuery("text/xml"), BooleanClause.Occur.SHOULD);
		query.add(CONTENT_SUB_TYPE.getQuery("octet-stream"), BooleanClause.Occur.SHOULD);
	}
	
	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		UniversalDetector detector = localDetector.get();
		InputStream is = archivedData.getInputStream();
		try {
			boolean isAscii = true;
			byte[] buf = new byte[4096];
			int nread;
			// Reading stops at end of stream or as soon as the detector has decided, so later
			// bytes are neither fed to it nor checked for ASCII.
			while ((nread = is.read(buf)) > 0 && !detector.isDone()) {
				detector.handleData(buf, 0, nread);
				if(isAscii) {
					for(int i = 0; i < nread; i++) {
						// Java bytes are signed, so any byte with the high bit set, e.g. 0xC3 read
						// as -61, is outside 7-bit ASCII.
						if(buf[i] < 0) {
							isAscii = false;
							break;
						}
					}
				}
			}
			detector.dataEnd();
			String encoding = detector.getDetectedCharset();
			if (encoding != null) {
				archivedData.setValue(CHARACTER_ENCODING, encoding);
				if(log.isDebugEnabled()) log.debug("Detected encoding = " + encoding);
			}
			else if(isAscii) {
				archivedData.setValue(CHARACTER_ENCODING, "ASCII");
				if(log.isDebugEnabled()) log.debug("Detected encoding = ASCII");
			}
			else {
				if(log.isDebugEnabled()) log.debug("No encoding detected.");
			}
			// Only records still labelled octet-stream are reclassified, and only when some
			// encoding, detected or ASCII, was found.
			if("octet-stream".equals(archivedData.getValue(CONTENT_SUB_TYPE)) && (isAscii || encoding != null)) {
				archivedData.setValue(CONTENT_TYPE, "text");
				archivedData.setValue(CONTENT_SUB_TYPE, "plain");
			}
		}
		finally {
			is.close();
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
