/*
 * Writes each map entry as an entry element holding the key and then the value, each through a
 * RootXmlObjectWriter, in the order MapXmlObjectReader reads them back.
 */
package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectFactory;
import com.calvitia.xml.object.XmlObjectWriter;

import java.util.Map;
import java.util.Set;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Used to write out Map instances
 */
public class MapXmlObjectWriter implements XmlObjectWriter<Map> {

	public void write(Map object, ContentHandler handler, NamespaceManager manager) throws SAXException {
		RootXmlObjectWriter writer = new RootXmlObjectWriter();
		Set<Map.Entry> entries = object.entrySet();
		for (Map.Entry entry : entries) {
			handler.startElement("", "entry", "entry", XmlObjectFactory.EMPTY_ATTRIBUTES);

			// The key must come before the value because the reader takes the first finished child
			// as the key.
			writer.write(entry.getKey(), handler, manager);
			writer.write(entry.getValue(), handler, manager);
			handler.endElement("", "entry", "entry");
		}
	}

	public void declare(Map object, NamespaceManager manager) throws SAXException {
		RootXmlObjectWriter writer = new RootXmlObjectWriter();
		Set<Map.Entry> entries = object.entrySet();
		for (Map.Entry entry : entries) {
			// declare skips null keys and values, while write passes them on unchanged.
			if (entry.getKey() != null) {
				writer.declare(entry.getKey(), manager);
			}
			if (entry.getValue() != null) {
				writer.declare(entry.getValue(), manager);
			}
		}
	}

}
