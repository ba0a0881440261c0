/*
 * Writes or declares each item of a Collection or array in iteration order through a
 * RootXmlObjectWriter, with no wrapping element of its own. write and declare walk the items in
 * the same way. Any other type throws SAXException naming the class, and the object must not be
 * null because its class is read first.
 */
package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectWriter;

import java.lang.reflect.Array;
import java.util.Collection;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes collection by delegating each item to declaring/writing delegate writer for each collection value
 */
public class CollectionXmlObjectWriter implements XmlObjectWriter {

	public void write(Object object, ContentHandler handler, NamespaceManager manager) throws SAXException {
		RootXmlObjectWriter writer = new RootXmlObjectWriter();
		Class type = object.getClass();
		if (Collection.class.isAssignableFrom(type)) {
			Collection<?> collection = (Collection) object;
			for (Object o : collection) {
				writer.write(o, handler, manager);
			}

		} else if (type.isArray()) {
			// Array.get boxes primitive elements, so an int[] is handed over item by item as
			// Integer values.
			int len = Array.getLength(object);
			for (int i = 0; i < len; i++) {
				writer.write(Array.get(object, i), handler, manager);
			}
		} else {
			throw new SAXException(type.getName() + " is not a collection or array type");
		}
	}

	public void declare(Object object, NamespaceManager manager) throws SAXException {
		RootXmlObjectWriter writer = new RootXmlObjectWriter();
		Class type = object.getClass();
		if (Collection.class.isAssignableFrom(type)) {
			Collection<?> collection = (Collection) object;
			for (Object o : collection) {
				writer.declare(o, manager);
			}

		} else if (type.isArray()) {
			int len = Array.getLength(object);
			for (int i = 0; i < len; i++) {
				writer.declare(Array.get(object, i), manager);
			}
		} else {
			throw new SAXException(type.getName() + " is not a collection or array type");
		}
	}

}
