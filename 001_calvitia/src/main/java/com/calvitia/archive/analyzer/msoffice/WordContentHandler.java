/*
 * Collects the character data inside a body element into one trimmed string, and ignores text
 * outside body.
 */
package com.calvitia.archive.analyzer.msoffice;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class WordContentHandler extends DefaultHandler {
	
	StringBuffer buffer;
	String text;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (buffer == null) {
			if (localName.equals("body")) {
				buffer = new StringBuffer();
			}
		} else {
			// Each nested start tag adds a space, so text from adjacent runs and paragraphs does
			// not run together.
			buffer.append(" ");
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals("body")) {
			text = buffer.toString().trim();
			buffer = null;
		}
	}
	
	@Override
	public void characters(char ch[], int start, int length) {
		if (buffer != null) {
			buffer.append(ch, start, length);
		}
	}
	
	public String getText() {
		return text;
	}
	
}
