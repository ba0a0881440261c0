package com.calvitia.metadata;

/**
 * The analyzer of the metadata index: lowercased words split on non-word characters, no stop words.
 */
public class PatternAnalyzer extends org.apache.lucene.index.memory.PatternAnalyzer {

	public PatternAnalyzer() {
		super(NON_WORD_PATTERN, true, null);
	}
}
