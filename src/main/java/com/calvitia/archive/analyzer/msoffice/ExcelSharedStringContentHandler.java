/*
 * Collects the text of each si entry, in document order, so that a cell's shared-string index
 * selects the matching list position. The start and end callbacks toggle flags for t runs and rPh
 * phonetic runs. characters appends only inside a t that is not within rPh, so phonetic readings
 * are left out.
 */
package com.calvitia.archive.analyzer.msoffice;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the shared strings of a workbook (xl/sharedStrings.xml), one per si element, in index order.
 */
public class ExcelSharedStringContentHandler extends DefaultHandler {

	List<String> sharedStrings = new ArrayList<String>();

	StringBuffer buffer;
	boolean inText;
	boolean inPhonetic;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("si".equals(localName)) {
			buffer = new StringBuffer();
		} else if ("rPh".equals(localName)) {
			inPhonetic = true;
		} else if ("t".equals(localName)) {
			inText = !inPhonetic;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("si".equals(localName)) {
			// The string is added even when it is empty, which keeps the indexes aligned with the
			// list positions.
			sharedStrings.add(buffer.toString());
			buffer = null;
		} else if ("rPh".equals(localName)) {
			inPhonetic = false;
		} else if ("t".equals(localName)) {
			inText = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		if (inText && buffer != null) {
			buffer.append(ch, start, length);
		}
	}
}
