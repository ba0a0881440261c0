/*
 * Turns the character data of one element into a value of the class given at construction:
 * characters gathers the text and getObject converts it afterwards. Supported targets are String,
 * the primitive types and their wrappers, BigInteger, BigDecimal, AtomicInteger and AtomicLong;
 * any other class, or an element that delivered no text, yields null.
 */
package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectReader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Returns basic java type from xml character data
 */
public class BasicXmlObjectReader extends DefaultHandler implements XmlObjectReader {

	/**
	 * Stays null until the first characters call, which is how getObject tells "no text" from
	 * text.
	 */
	StringBuilder builder;
	Class type;

	public BasicXmlObjectReader(Class type) {
		this.type = type;
	}

	public void setNamespaceManager(NamespaceManager manager) {
	}

	/**
	 * Text is converted as is, with no trimming, so numeric targets throw NumberFormatException on
	 * input such as " 42".
	 */
	public Object getObject() {
		if (builder != null) {
			String val = builder.toString();
			if (String.class.equals(type)) {
				return val;
			} else if (byte.class.equals(type)) {
				return Byte.valueOf(val);
			} else if (short.class.equals(type)) {
				return Short.valueOf(val);
			} else if (int.class.equals(type)) {
				return Integer.valueOf(val);
			} else if (long.class.equals(type)) {
				return Long.valueOf(val);
			} else if (float.class.equals(type)) {
				return Float.valueOf(val);
			} else if (double.class.equals(type)) {
				return Double.valueOf(val);
			} else if (boolean.class.equals(type)
					|| Boolean.class.equals(type)) {
				// Boolean.valueOf gives true only for "true" in any case; other text, such as "1",
				// gives false.
				return Boolean.valueOf(val);
			} else if (char.class.equals(type)
					|| Character.class.equals(type)) {
				// Only the first character is kept, so "xyz" gives 'x'.
				return val.charAt(0);
			} else if (Byte.class.equals(type)) {
				return Byte.valueOf(val);
			} else if (Short.class.equals(type)) {
				return Short.valueOf(val);
			} else if (Integer.class.equals(type)) {
				return Integer.valueOf(val);
			} else if (Long.class.equals(type)) {
				return Long.valueOf(val);
			} else if (Float.class.equals(type)) {
				return Float.valueOf(val);
			} else if (Double.class.equals(type)) {
				return Double.valueOf(val);
			} else if (BigInteger.class.equals(type)) {
				return new BigInteger(val);
			} else if (BigDecimal.class.equals(type)) {
				return new BigDecimal(val);
			} else if (AtomicInteger.class.equals(type)) {
				return new AtomicInteger(Integer.valueOf(val));
			} else if (AtomicLong.class.equals(type)) {
				return new AtomicLong(Long.valueOf(val));
			}
		}
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (builder == null) {
			builder = new StringBuilder();
		}
		// SAX may split one text node over several calls, so pieces are appended rather than
		// replaced.
		builder.append(ch, start, length);
	}

}
