package com.calvitia.archive.analyzer.summary;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.DataAnalyzer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SummaryAnalyzer extends DataAnalyzer {
	
	private static Logger log = LoggerFactory.getLogger(SummaryAnalyzer.class);

	@Override
	protected void doAnalysis(ArchivedData archivedData) throws Exception {
		String text = archivedData.getValue(TEXT);
		
		if(text!=null){
			long st = System.currentTimeMillis();
			// The summary aims for a window of 40 tokens.
			String summary = getSummary(text, 40);
			long end = System.currentTimeMillis();
			
			archivedData.setValue(SUMMARY, summary);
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
	
	// This method returns a summary of the text that has a
	// length of around 'minWords' words including ellipses at either end.
	// It first looks for the maximum consecutive distinct word score/sum
	// and prepends an ellipsis if it doesnt start at the first word
	// and appends one if it doesnt end at the last word.
	public static String getSummary(String html, int minWords) {

		ArrayList<Token> tokens = new ArrayList<Token>();

		HashMap<String, AtomicInteger> totalMap = new HashMap<String,AtomicInteger>();
		
		StandardAnalyzer as = new StandardAnalyzer();
		TokenStream stream = as.tokenStream("", new StringReader(html));
		Token t=new Token();
		try {
			// Each term's count over the whole text is kept, and window scores are built from
			// these totals.
			while((t=stream.next())!=null){
				tokens.add(t);
				AtomicInteger in = totalMap.get(t.term());
				if(in==null){
					in = new AtomicInteger(1);
					totalMap.put(t.term(), in);
				}else{
					in.incrementAndGet();
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		if(tokens.size()==0)
			return "";

		int startTokenNum = 0;
		int endTokenNum = tokens.size()-1;

		// With no more than minWords tokens, the summary covers the first to the last token.
		if(tokens.size()>minWords){
			//if possible, find a better match using words not on the stop list
			int lastStartIndex = tokens.size()-minWords;
			int bestScore = 0;

			final HashSet<String> used = new HashSet<String>();
			for(int i=0;i<lastStartIndex;i++){
				used.clear();
				int score = 0;
				for(int j=i;j<(i+minWords);j++){
					String word = tokens.get(j).term();
					// Each distinct word adds its whole-text count once per window, so repeats
					// inside a window add nothing. For example, a window "a b a" where a occurs 5
					// times in all and b twice scores 7.
					if(used.add(word))
						score+=totalMap.get(word).get();
				}
				// The strict comparison keeps the earliest window on ties. If no window scores
				// above 0, the start stays at token 0.
				if(score>bestScore){
					bestScore = score;
					startTokenNum = i;
				}
			}
			endTokenNum = startTokenNum + minWords -1;
		}

		int startOffset = tokens.get(startTokenNum).startOffset();
		int endOffset = tokens.get(endTokenNum).endOffset();
		
		// An offset within 10 characters of either edge snaps to that edge, so a short lead-in or
		// tail is shown rather than cut. For example, a start offset of 7 becomes 0.
		if((startOffset!= 0) && startOffset<10)
			startOffset=0;
		if((endOffset!=html.length())&&(html.length()-endOffset)<10)
			endOffset=html.length();
		
		String summary = html.substring(startOffset, endOffset);

		// An ellipsis is added only at an end where text was cut.
		if(startOffset!=0)
			summary = "... "+summary;
		if(endOffset!=html.length())
			summary = summary + " ...";
		
		return summary;
	}
	
	
}
