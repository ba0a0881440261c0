/*
 * Reads a run of child elements into a collection or array, handing each child to one shared
 * RootXmlObjectReader and adding its result when that child closes. delegateDepth counts elements
 * passed to the delegate, so elements nested inside one item stay with that item. Arrays are
 * gathered in an ArrayList first and copied into an array of the component type by getObject.
 */
package com.calvitia.xml.object.impl;

import com.calvitia.xml.object.ClassInfo;
import com.calvitia.xml.object.NamespaceManager;
import com.calvitia.xml.object.XmlObjectReader;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds collection or array of objects one at a time
 */
public class CollectionXmlObjectReader extends DefaultHandler implements
		XmlObjectReader {

	private static Logger log = LoggerFactory
			.getLogger(CollectionXmlObjectReader.class);

	private Collection collection;
	private NamespaceManager manager;
	private RootXmlObjectReader delegate;
	private int delegateDepth = 0;
	private Class type;

	public CollectionXmlObjectReader(Class type) throws InstantiationException,
			IllegalAccessException {
		this.type = type;
		ClassInfo info = ClassInfo.get(type);

		if (info.isArray()) {
			collection = new ArrayList();
		} else {
			try {
				// Interfaces and abstract types fail here; List types fall back to ArrayList, Set
				// types to LinkedHashSet, which keeps read order, and anything else rethrows.
				collection = (Collection) info.newInstance();
			} catch (InstantiationException e) {
				if (List.class.isAssignableFrom(type)) {
					collection = new ArrayList();
				} else if (Set.class.isAssignableFrom(type)) {
					collection = new LinkedHashSet();
				} else {
					throw e;
				}
			}
		}
	}

	public Object getObject() {
		if (type.isArray()) {
			// Array.set unboxes for primitive component types, so items 1 and 2 read as Integer
			// become int[]{1, 2}.
			Object array = Array.newInstance(type.getComponentType(), collection
					.size());
			int i = 0;
			for (Object o : collection) {
				Array.set(array, i++, o);
			}
			return array;
		} else {
			return collection;
		}
	}

	public void setNamespaceManager(NamespaceManager manager) {
		this.manager = manager;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		try {
			if (delegate == null) {
				delegate = new RootXmlObjectReader();
				delegate.setNamespaceManager(manager);
			}

			// Trace for <a><b/></a>: start a gives depth 1, start b 2, end b 1, end a 0, and only
			// then is one item added.
			delegateDepth++;
			delegate.startElement(uri, localName, qName, atts);

		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (delegate != null) {
			delegate.characters(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		try {
			if (delegate != null) {
				delegate.endElement(uri, localName, qName);
				delegateDepth--;
				if (delegateDepth == 0) {
					collection.add(delegate.getObject());
					// reset lets the same delegate read the next sibling item.
					delegate.reset();
				}
			}
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}
}
