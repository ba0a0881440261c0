/*
 * Gathers selected core document properties as lists of strings per Tag. Each element start picks
 * a Tag by local name, with lastModifiedBy mapped to contributor. characters collects into a
 * buffer, and the element end stores the trimmed text only when it is not empty.
 */
package com.calvitia.archive.analyzer.msoffice;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the document properties of an Office Open XML file (docProps/core.xml).
 */
public class MSMetaHandler extends DefaultHandler {

	/**
	 * The properties read; other than created and keywords, they are named as the archive schema names them.
	 */
	enum Tag {
		title, subject, creator, contributor, description, keywords, created
	}

	Map<Tag, List<String>> values = new EnumMap<Tag, List<String>>(Tag.class);

	Tag tag;
	StringBuffer buffer;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The Tag is reset on each start, so a nested child replaces the parent's buffer and then
		// nulls it at its own end. Only leaf elements are recorded.
		tag = null;
		if ("lastModifiedBy".equals(localName)) {
			tag = Tag.contributor;
		} else {
			for (Tag t : Tag.values()) {
				if (t.name().equals(localName)) {
					tag = t;
				}
			}
		}
		buffer = tag == null ? null : new StringBuffer();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (buffer != null) {
			String text = buffer.toString().trim();
			if (text.length() > 0) {
				List<String> list = values.get(tag);
				if (list == null) {
					list = new ArrayList<String>();
					values.put(tag, list);
				}
				if (tag == Tag.keywords) {
					// Keywords are split on commas, semicolons and whitespace; for example, "a,
					// b;c" yields a, b and c.
					for (String keyword : text.split("[,;\\s]+")) {
						if (keyword.length() > 0) {
							list.add(keyword);
						}
					}
				} else {
					list.add(text);
				}
			}
			// Clearing the buffer stops the text between elements from being appended to anything.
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
