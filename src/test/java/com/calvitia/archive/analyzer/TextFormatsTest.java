/*
 * Stores small documents in several text formats through the analyzer fixture. Each test then
 * finds a document by a word from its body and checks the content type, sub-type, title or
 * extracted text recorded for it. All storing comes before any lookup, so by the time findOne runs
 * the fixture must have analyzed every stored document.
 */
package com.calvitia.archive.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;

import org.junit.Rule;
import org.junit.Test;

/**
 * Implementing ArchiveSchema lets the field constants TEXT, TITLE, CONTENT_TYPE and the others be
 * used without a qualifier.
 */
public class TextFormatsTest implements ArchiveSchema {

	@Rule
	public AnalyzerFixture fx = new AnalyzerFixture();

	@Test
	public void plainTextWithAndWithoutBomAndWithoutExtension() throws Exception {
		fx.store("plain.txt", "alpha zebrafish".getBytes("UTF-8"));
		fx.store("bom.txt", ("\ufeffbeta \u00e9l\u00e9phant").getBytes("UTF-8"));
		fx.store("README", "gamma dugong".getBytes("US-ASCII"));

		assertEquals("plain", fx.findOne(fx.words(TEXT, "zebrafish")).getValue(CONTENT_SUB_TYPE));
		assertEquals("beta \u00e9l\u00e9phant", fx.findOne(fx.words(TEXT, "\u00e9l\u00e9phant")).getValue(TEXT));
		ArchivedData readme = fx.findOne(fx.words(TEXT, "dugong"));
		assertEquals("text", readme.getValue(CONTENT_TYPE));
		assertEquals("plain", readme.getValue(CONTENT_SUB_TYPE));
	}

	@Test
	public void htmlXmlAndRss() throws Exception {
		fx.store("page.html", "<html><head><title>Quokka page</title></head><body><p>html quokka</p></body></html>"
				.getBytes("UTF-8"));
		fx.store("note.xml", "<?xml version=\"1.0\"?><note><body>xml narwhal</body></note>".getBytes("UTF-8"));
		fx.store("feed.xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
				+ "<item><title>rss okapi</title><description>&lt;b&gt;bold&lt;/b&gt; wombat</description></item>"
				+ "</channel></rss>").getBytes("UTF-8"));

		ArchivedData html = fx.findOne(fx.words(TEXT, "quokka"));
		assertEquals("html", html.getValue(CONTENT_SUB_TYPE));
		// The title comes from the head's title element, not from the body paragraph.
		assertEquals("Quokka page", html.getValue(TITLE));
		assertEquals("xml", fx.findOne(fx.words(TEXT, "narwhal")).getValue(CONTENT_SUB_TYPE));
		// Both words must be found in the one item: "okapi" comes from the item title and "wombat"
		// from its description.
		ArchivedData rss = fx.findOne(fx.words(TEXT, "okapi wombat"));
		assertEquals("rss+xml", rss.getValue(CONTENT_SUB_TYPE));
		// The RSS sub-type is expected to carry text/xml as its parent type, which ties it back to
		// the XML case above.
		assertEquals("text/xml", rss.getValue(CONTENT_PARENT_TYPE));
		// The description holds escaped markup. Once unescaped it reads as a bold tag, and that
		// tag must not reach the extracted text; only the words are kept.
		assertFalse(rss.getValue(TEXT).contains("<b>"));
	}

	@Test
	public void rtf() throws Exception {
		// In the Java literal, doubled backslashes become single ones, so the stored bytes are
		// plain RTF control words.
		fx.store("letter.rtf", "{\\rtf1\\ansi {\\b rtf} capybara\\par}".getBytes("US-ASCII"));

		assertEquals("rtf", fx.findOne(fx.words(TEXT, "capybara")).getValue(CONTENT_SUB_TYPE));
	}
}
