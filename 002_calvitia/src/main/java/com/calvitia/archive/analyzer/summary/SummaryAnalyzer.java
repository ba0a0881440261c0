/*
 * Builds a SUMMARY from an entry's TEXT by picking the most representative run of words. The text
 * is tokenized with Lucene's StandardAnalyzer, and the number of times each term occurs is
 * counted. A window of maxWords tokens slides over the tokens. Each window scores the sum of the
 * total counts of its distinct terms. The best window is cut from the original text by character
 * offsets, with ellipses added where text was left out. getDataQuery returns null.
 */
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

public class SummaryAnalyzer extends DataAnalyzer
{
	private static Logger log = LoggerFactory.getLogger(SummaryAnalyzer.class);

	/**
	 * Window length in tokens.
	 */
	static final int maxSummaryWords = 40;

	protected void doAnalysis(ArchivedData archivedData) throws Exception
	{
		// Get the best summary snippet of the text
		String text = archivedData.getValue(TEXT);

		if(text!=null)
		{
			long s = System.currentTimeMillis();
			String summary = getSummary( text, maxSummaryWords );
			long e = System.currentTimeMillis();

			archivedData.setValue(SUMMARY, summary);
		}
	}

	protected Query getDataQuery()
	{
		return null;
	}

	protected Integer getVersion()
	{
		return 1;
	}

	public static String getSummary(String text, int maxWords)
	{
		ArrayList<Token> allWords = new ArrayList<Token>();
		HashMap<String, AtomicInteger> wordCounts = new HashMap<String, AtomicInteger>();

		StandardAnalyzer analyzer = new StandardAnalyzer();
		TokenStream stream = analyzer.tokenStream("", new StringReader(text));
		Token token = new Token();

		try
		{
			// Tokens are kept in order for offsets, and a shared counter per term tallies
			// occurrences over the whole text.
			while ((token = stream.next())!=null)
			{
				allWords.add(token);
				AtomicInteger counter = wordCounts.get(token.term());
				if(counter==null)
				{
					counter = new AtomicInteger(1);
					wordCounts.put(token.term(), counter);
				}
				else
				{
					counter.incrementAndGet();
				}
			}
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}

		// Empty text, or text the analyzer yields no tokens for, gives an empty summary.
		if(allWords.size()==0) return "";

		int startPos = 0;
		int endPos = allWords.size()-1;

		if(allWords.size()>maxWords)
		{
			int range = allWords.size()-maxWords;
			int maxScore = 0;

			HashSet<String> rangeUsed = new HashSet<String>();

			// Windows start at 0 through range-1; with 45 tokens and 40 words, range is 5 and
			// starts 0 to 4 are scored.
			for(int i=0; i<range; ++i)
			{
				rangeUsed.clear();

				final int score;
				{
					int score_ = 0;
					for(int x=i; x<i+maxWords; ++x)
					{
						String term = allWords.get(x).term();
						// A term repeated inside the window adds its count only once, so windows
						// with many frequent distinct terms win.
						if(rangeUsed.add(term))
						{
							score_ += wordCounts.get(term).get();
						}
					}
					score = score_;
				}

				// Strictly greater keeps the earliest window on ties.
				if(score>maxScore)
				{
					maxScore = score;
					startPos = i;
				}
			}

			endPos = startPos+maxWords-1;
		}

		// Offsets point into the original text, so its spacing and punctuation are kept.
		String substr = text.substring(allWords.get(startPos).startOffset(), allWords.get(endPos).endOffset());
		if(startPos!=0) substr = "... "+substr;
		if(endPos!=allWords.size()-1) substr = substr+" ...";

		return substr;
	}
}
