/*
 * Collects metadata, visible text, link targets and image sources from an HTML document as a SAX
 * parser reports it. Text goes into whichever buffer currentValue points at: a fresh one for
 * title, one for the first h1 when no title is known, or the body buffer, to which an h1 capture
 * returns afterwards. Block elements add spaces so words from adjacent blocks stay apart, and the
 * body text is stored with whitespace runs collapsed. Results are read from the public values,
 * images and links fields once parsing ends.
 */
package com.calvitia.archive.analyzer.html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HTMLHandler extends DefaultHandler {
	private static Logger log = LoggerFactory.getLogger(HTMLHandler.class);
	
	public static enum Tag {
		title,
		text,
		language,
		creator,
		subject,
		rightsHolder,
		description
	}
	
	public static Set<String> blockElements = new HashSet<String>(Arrays.asList(
		"address",
		"blockquote",
		"br",
		"center",
		"dir",
		"div",
		"dl",
		"fieldset",
		"form",
		"h1",
		"h2",
		"h3",
		"h4",
		"h5",
		"h6",
		"hr",
		"isindex",
		"menu",
		"noframes",
		"noscript",
		"ol",
		"p",
		"pre",
		"table",
		"ul",
		"dd",
		"dt",
		"frameset",
		"li",
		"tbody",
		"td",
		"tfoot",
		"th",
		"thead",
		"tr"
	));
	
	public static Set<String> skipElements = new HashSet<String>(Arrays.asList(
		"script",
		"style",
		"link"
	));
	
	/**
	 * Meta tags may store null here when their content attribute is absent; a later tag of the
	 * same kind overwrites an earlier one.
	 */
	public EnumMap<Tag, String> values = new EnumMap<Tag, String>(Tag.class);
	public ArrayList<String> images = new ArrayList<String>();
	public ArrayList<String> links = new ArrayList<String>();
	
	StringBuffer currentValue;
	StringBuffer bodyBuffer;
	
	/**
	 * Cleared at the start of every element, so it only suppresses text until the next element
	 * begins.
	 */
	boolean skip = false;
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		skip = false;
		
		// Only the first matching case applies. Name comparisons ignore case, and the http-equiv
		// check is reached only when name matched none of the four.
		if(localName.equals("meta")) {
			String name = attributes.getValue("name");
			String equiv = attributes.getValue("http-equiv");
			String content = attributes.getValue("content");
			if("author".equalsIgnoreCase(name)) {
				values.put(Tag.creator, content);
			}
			else if("copyright".equalsIgnoreCase(name)) {
				values.put(Tag.rightsHolder, content);
			}
			else if("description".equalsIgnoreCase(name)) {
				values.put(Tag.description, content);
			}
			else if("keywords".equalsIgnoreCase(name)) {
				values.put(Tag.subject, content);
			}
			else if("Content-Language".equalsIgnoreCase(equiv)) {
				values.put(Tag.language, content);
			}
		}
		else if("title".equals(localName)) {
			currentValue = new StringBuffer();
		}
		else if("h1".equals(localName)) {
			// The first h1 serves as title only when no title element has been seen; its text is
			// captured apart from the body.
			if(values.get(Tag.title) == null) {
				currentValue = new StringBuffer();
			}
		}
		else if("body".equals(localName)) {
			currentValue = new StringBuffer();
			bodyBuffer = currentValue;
		}
		else if("a".equals(localName)) {
			String href = attributes.getValue("href");
			// Empty targets, javascript links and in-page "#" anchors are left out; the prefix
			// checks are case-sensitive.
			if(href != null && href.trim().length() > 0 && ! (href.startsWith("javascript") || href.startsWith("#"))) {
				links.add(href);
			}
		}
		else if("img".equals(localName)) {
			String src = attributes.getValue("src");
			if(src != null) {
				images.add(src);
			}
			String alt = attributes.getValue("alt");
			// Alt text is padded with spaces so it does not run into neighbouring words.
			if(alt != null && currentValue != null) {
				currentValue.append(" ").append(alt).append(" ");
			}
		}
		else if(currentValue != null) { 
			if(blockElements.contains(localName)) {
				currentValue.append(" ");
			}
			else if(skipElements.contains(localName)) {
				skip = true;
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if("title".equals(localName)) {
			values.put(Tag.title, currentValue.toString());
			currentValue = null;
		}
		else if("h1".equals(localName)) {
			if(values.get(Tag.title) == null) {
				values.put(Tag.title, currentValue.toString());
				// Returns capture to the body buffer, or to null if no body has started.
				currentValue = bodyBuffer;
			}
		}
		else if("body".equals(localName)) {
			if(currentValue != null) {
				// Runs of two or more whitespace characters become one newline, while single
				// spaces stay. E.g. <p>a</p><p>b</p> collects " a  b ", stored as " a\nb ".
				values.put(Tag.text, currentValue.toString().replaceAll("\\s{2,}", "\n"));
				currentValue = null;
			}
		}
		else if(currentValue != null && blockElements.contains(localName)) {
			currentValue.append(" ");
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if(currentValue != null && ! skip) {
			currentValue.ensureCapacity(currentValue.length() + length);
			currentValue.append(ch, start, length);
		}
	}
}
