package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectWriter;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes basic java types as character data using their toString method
 */
public class BasicXmlObjectWriter implements XmlObjectWriter {

	public void declare(Object object, NamespaceManager manager) throws SAXException {
		// No declare
	}

	public void write(Object object, ContentHandler handler, NamespaceManager manager) throws SAXException {
		char[] chars = object.toString().toCharArray();
		handler.characters(chars, 0, chars.length);
	}

}
