package com.calvitia.archive.analyzer.openoffice;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the text of the body of content.xml: paragraphs and headings on lines of their own,
 * cells, tabs and spaces as spaces.
 */
class OpenOfficeContentHandler extends DefaultHandler {

	StringBuffer buffer;
	String text;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (buffer == null) {
			if (localName.equals("body")) {
				buffer = new StringBuffer();
			}
		} else if (localName.equals("p") || localName.equals("h")) {
			buffer.append("\n");
		} else if (localName.equals("s") || localName.equals("tab") || localName.equals("line-break")
				|| localName.equals("table-cell")) {
			buffer.append(" ");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (buffer != null && localName.equals("body")) {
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
