package org.apache.lucene.search.vectorhighlight;

import java.util.List;

import org.apache.lucene.search.vectorhighlight.FieldFragList.WeightedFragInfo;
import org.apache.lucene.search.vectorhighlight.FieldFragList.WeightedFragInfo.SubInfo;
import org.apache.lucene.search.vectorhighlight.FieldPhraseList.WeightedPhraseInfo.Toffs;

/**
 * Fragments builder which keeps fragments in document order and moves their edges to whitespace so that
 * no word is cut. It lives in Lucene's package because it needs the package-private offsets of the fragments
 * (Lucene 2.9 has no such builder).
 */
public class WhitespaceFragmentsBuilder extends BaseFragmentsBuilder {

	public WhitespaceFragmentsBuilder() {
		super();
	}

	@Override
	public List<WeightedFragInfo> getWeightedFragInfoList(List<WeightedFragInfo> src) {
		return src;
	}

	@Override
	protected String makeFragment(StringBuilder buffer, int[] index, String[] values, WeightedFragInfo fragInfo) {
		int s = fragInfo.startOffset;
		int e = fragInfo.endOffset;
		// loads the text up to one character past the fragment
		getFragmentSource(buffer, index, values, s, e + 1);
		int firstTerm = e;
		int lastTerm = s;
		for (SubInfo subInfo : fragInfo.subInfos) {
			for (Toffs to : subInfo.termsOffsets) {
				firstTerm = Math.min(firstTerm, to.startOffset);
				lastTerm = Math.max(lastTerm, to.endOffset);
			}
		}
		if (s > 0 && !Character.isWhitespace(buffer.charAt(s - 1))) {
			while (s < firstTerm && !Character.isWhitespace(buffer.charAt(s))) {
				s++;
			}
			if (s < firstTerm) {
				s++;
			}
		}
		if (e > buffer.length()) {
			e = buffer.length();
		}
		if (e < buffer.length() && !Character.isWhitespace(buffer.charAt(e))) {
			while (e > lastTerm && !Character.isWhitespace(buffer.charAt(e - 1))) {
				e--;
			}
			if (e > lastTerm) {
				e--;
			}
		}
		fragInfo.startOffset = s;
		fragInfo.endOffset = e;
		return super.makeFragment(buffer, index, values, fragInfo);
	}
}
