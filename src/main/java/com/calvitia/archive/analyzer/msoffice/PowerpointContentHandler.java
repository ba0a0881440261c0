/*
 * Accumulates slide text in one buffer, keeping characters only between the start and end of each
 * t element; getText returns that text trimmed.
 */
package com.calvitia.archive.analyzer.msoffice;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the text of a slide (ppt/slides/slideN.xml): the a:t runs, one line per paragraph.
 */
public class PowerpointContentHandler extends DefaultHandler {

	StringBuffer buffer = new StringBuffer();
	boolean inText;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("t".equals(localName)) {
			inText = true;
		} else if ("p".equals(localName) && buffer.length() > 0) {
			buffer.append("\r\n");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("t".equals(localName)) {
			inText = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		if (inText) {
			buffer.append(ch, start, length);
		}
	}

	public String getText() {
		return buffer.toString().trim();
	}
}
