/*
 * Sets a TITLE from the start of TEXT when none is set, using the longest run of 2 to 80 chars on
 * the first line that is followed by whitespace.
 */
package com.calvitia.archive.analyzer.title;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.search.Query;

public class TitleAnalyzer extends DataAnalyzer {
	
	final static Pattern titlePattern = Pattern.compile("(?s)^([^\\r\\n]{2,80})\\s");

	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		// An existing title is never replaced.
		if(!archivedData.hasValue(TITLE)){
			String text = archivedData.getValue(TEXT);
			if(text!=null){
				Matcher matcher = titlePattern.matcher(text);
				if(matcher.find())
					archivedData.setValue(TITLE, matcher.group(1));
			}
		}
	}
	
	@Override
	protected Query getDataQuery() {
		return null;
	}
	@Override
	protected Integer getVersion() {
		return 1;
	}

	/**
	 * The first string has 65 chars and no trailing whitespace, so the match backs off to the last
	 * space and prints it without " title"; the second stops at the line break, keeping the space
	 * before it.
	 */
	public static void main(String[] args) {
		try {
			String[] test =
				{"Hello world, this is some text that will be used to make a title",
					"Hello world, this is some text \n that will be used to make a title"
					};
			for(String t:test){
				Matcher m = titlePattern.matcher(t);
				if(m.find()){
					System.out.println(m.group(1));
				}}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	
	}

	
	
	
}
