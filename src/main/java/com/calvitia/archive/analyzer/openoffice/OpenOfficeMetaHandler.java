/*
 * Records the trimmed, non-empty text of meta.xml elements under their local name, keeping several
 * values per name in order; get returns the first value, or null if there is none.
 */
package com.calvitia.archive.analyzer.openoffice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads meta.xml: the text of each element holding only text, by the element's local name.
 */
class OpenOfficeMetaHandler extends DefaultHandler {

	Map<String, List<String>> values = new HashMap<String, List<String>>();

	StringBuffer buffer;

	String get(String name) {
		List<String> list = values.get(name);
		return list == null ? null : list.get(0);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Each start opens a fresh buffer and each end closes it. An element that contains a child
		// is therefore not recorded, because the child's end sets the buffer to null before the
		// parent's end runs.
		buffer = new StringBuffer();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (buffer != null) {
			String text = buffer.toString().trim();
			if (text.length() > 0) {
				// Namespaces are ignored, so elements with the same local name in different
				// namespaces share one list.
				List<String> list = values.get(localName);
				if (list == null) {
					list = new ArrayList<String>();
					values.put(localName, list);
				}
				list.add(text);
			}
			buffer = null;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		if (buffer != null) {
			buffer.append(ch, start, length);
		}
	}
}
