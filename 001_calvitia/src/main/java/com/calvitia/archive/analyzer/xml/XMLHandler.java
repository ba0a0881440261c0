/*
 * Collects character data from SAX events into three buffers: one for the first title element, one
 * for the first description element, and one for everything else. currentBuffer points at
 * whichever buffer receives text. ignoreCount counts open elements rejected by acceptElement, and
 * text is dropped while it is above zero. Subclasses override acceptElement to filter elements.
 */
package com.calvitia.archive.analyzer.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler
	extends DefaultHandler
{

	public XMLHandler(boolean recordingAttributes) {
		this.recordingAttributes = recordingAttributes;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		if (acceptElement(uri, localName)) {
			// Only the first title or description gets its own buffer; a later one leaves
			// currentBuffer unchanged, so its text goes wherever current text goes.
			if ("title".equals(localName) && titleBuffer == null) {
				titleBuffer = new StringBuffer();
				currentBuffer = titleBuffer;
			} else if ("description".equals(localName) && descriptionBuffer == null) {
				descriptionBuffer = new StringBuffer();
				currentBuffer = descriptionBuffer;
			}
			if (recordingAttributes) {
				for (int i = 0; i < attributes.getLength(); i++) {
					currentBuffer.append(attributes.getValue(i)).append(" ");
				}
			}
		} else {
			ignoreCount++;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (acceptElement(uri, localName)) {
			if ("title".equals(localName) || "description".equals(localName)) {
				// Any closing title or description tag switches back to the text buffer, even one
				// that did not open a buffer.
				currentBuffer = textBuffer;
			}
			// The trailing space keeps words of adjacent elements apart, e.g. <a>x</a><b>y</b>
			// gives "x y ".
			currentBuffer.append(" ");
		} else {
			ignoreCount--;
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
	{
		if (currentBuffer != null && ignoreCount == 0) {
			currentBuffer.ensureCapacity(currentBuffer.length() + length);
			currentBuffer.append(ch, start, length);
		}
	}

	protected boolean acceptElement(String uri, String localName) {
		return true;
	}

	public String getTitle() {
		if (titleBuffer != null) {
			return titleBuffer.toString().trim().replaceAll("\\s+", " ");
		}
		return null;
	}

	public String getDescription() {
		if (descriptionBuffer != null) {
			return descriptionBuffer.toString().trim().replaceAll("\\s+", " ");
		}
		return null;
	}

	public String getText() {
		// Runs of two or more whitespace characters become one newline, so "a  b c" yields "a\nb
		// c".
		return textBuffer.toString().trim().replaceAll("\\s{2,}", "\n");
	}

	private StringBuffer titleBuffer;
	private StringBuffer descriptionBuffer;
	private StringBuffer textBuffer = new StringBuffer();
	private StringBuffer currentBuffer = textBuffer;
	private boolean recordingAttributes;
	private int ignoreCount = 0;

}
