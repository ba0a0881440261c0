/*
 * Emits a Date or Calendar as ISO 8601 text in a single characters event; declare is empty because
 * a date adds no namespace.
 */
package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectWriter;

import java.util.Calendar;
import java.util.Date;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes date value in ISO8601 format
 */
public class DateXmlObjectWriter implements XmlObjectWriter {

	public void declare(Object object, NamespaceManager manager) throws SAXException {
		// No declare
	}

	public void write(Object object, ContentHandler handler, NamespaceManager manager) throws SAXException {
		Date date;
		if (object instanceof Date) {
			date = (Date) object;
		} else if (object instanceof Calendar) {
			// A Calendar is reduced to its instant, so its own time zone is not passed to the
			// formatter.
			date = ((Calendar) object).getTime();
		} else {
			// Null also lands here, since instanceof is false for null.
			throw new SAXException("Not a Date or Calendar: " + object);
		}
		ISO8601DateFormat formatter = ISO8601DateFormat.LOCAL.get();
		char[] chars = formatter.format(date).toCharArray();
		handler.characters(chars, 0, chars.length);
	}

}
