/*
 * Collects an element's text and parses it with the ISO 8601 formatter from
 * ISO8601DateFormat.LOCAL when getObject is called. The result is a Date, or a Calendar when the
 * target class is Calendar or a subclass; missing text or a parse failure yields null.
 */
package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectReader;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses ISO 8601 date time from XML character data
 */
public class DateXmlObjectReader extends DefaultHandler implements XmlObjectReader {

	protected static Logger log = LoggerFactory.getLogger(DateXmlObjectReader.class);

	protected static DatatypeFactory dataTypeFactory;

	static {
		try {
			dataTypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
		}

	}

	private Class type;
	StringBuilder builder;

	public DateXmlObjectReader(Class type) {
		this.type = type;
	}

	public void setNamespaceManager(NamespaceManager manager) {
	}

	public Object getObject() {
		if (builder != null) {
			try {
				Date date = ISO8601DateFormat.LOCAL.get().parse(builder.toString());
				// Any target not assignable to Calendar, including Date subclasses, gets a plain
				// Date.
				if (!Calendar.class.isAssignableFrom(type)) {
					return date;
				}
				// Calendar.getInstance uses the default time zone and locale; only the instant
				// comes from the parsed text.
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				return cal;
			} catch (ParseException e) {
				// Parse errors are logged and turned into null rather than thrown, so the caller
				// just sees a missing value.
				log.error("Error during date xml parse", e);
				return null;
			}
		}
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (builder == null) {
			builder = new StringBuilder();
		}
		builder.append(ch, start, length);
	}
}
