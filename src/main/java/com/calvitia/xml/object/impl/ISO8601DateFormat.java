/*
 * Formats dates with a fixed millisecond UTC pattern and parses them through javax.xml.datatype,
 * falling back to the pattern when that parse fails.
 */
package com.calvitia.xml.object.impl;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Formats dates as ISO 8601 date time in UTC; parses any xsd:dateTime or xsd:date text
 */
public class ISO8601DateFormat extends SimpleDateFormat {

	/**
	 * One instance per thread, because SimpleDateFormat keeps mutable state and must not be shared
	 * between threads.
	 */
	public static final ThreadLocal<ISO8601DateFormat> LOCAL = new ThreadLocal<ISO8601DateFormat>() {
		@Override
		protected ISO8601DateFormat initialValue() {
			return new ISO8601DateFormat();
		}
	};

	private DatatypeFactory dataTypeFactory;

	public ISO8601DateFormat() {
		super("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			dataTypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Date parse(String source, ParsePosition pos) {
		try {
			// Parses everything from the current index to the end, with surrounding whitespace
			// trimmed.
			XMLGregorianCalendar cal = dataTypeFactory.newXMLGregorianCalendar(source.substring(pos.getIndex()).trim());
			if (cal.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
				// Text without a zone offset is read as UTC, matching the format's output.
				cal.setTimezone(0);
			}
			Date date = cal.toGregorianCalendar().getTime();
			// Marks the whole rest of the text as consumed, so callers that check the index see
			// success.
			pos.setIndex(source.length());
			return date;
		} catch (IllegalArgumentException e) {
			// Text the datatype factory rejects is retried with the pattern; a mismatch there
			// returns null, as SimpleDateFormat does.
			return super.parse(source, pos);
		}
	}
}
